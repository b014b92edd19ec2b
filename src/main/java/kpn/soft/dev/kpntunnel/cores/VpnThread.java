/*
 * Builds the VPN interface and runs Tun2Socks on its own thread for Tun2SocksService. It gets an
 * address from VpnAddress and routes from RouteList, adds DNS servers and allowed apps as
 * configured, then calls establish. On success it reports status 5 and runs Tun2Socks on the
 * interface, directing TCP to the local SOCKS port and UDP to a udpgw address. Errors are logged,
 * and the thread interrupts itself at the end.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.utils.Logger;
import kpn.soft.dev.kpntunnel.utils.Utils;

class VpnThread extends Thread {

	final Tun2SocksService service;

	VpnThread(Tun2SocksService instance) {
		super();
		service = instance;
	}

	@Override
	public void run() {
		try {
			VpnAddress vpnIp = new VpnAddress();
			RouteList routeList = new RouteList();

			String hostAddress = VpnUtil.getHostAddress();

			// Without a host address, nothing is built and the thread just ends.
			if (hostAddress != null) {

				String vpnGateway = vpnIp.getAddress();
				String routerAddress = vpnIp.getRouterAddress();
				int cidr = vpnIp.getPrefixLength();

				VpnService.Builder builder = service.new Builder();

				builder.setSession("Sipro VPN");
				builder.setMtu(service.mtu);
				builder.addAddress(vpnGateway, cidr);

				// The default route and, further down, the DNS server hosts go in with true; the
				// host address and the 10/8, 192.168/16 and 172.16/12 private ranges go in with
				// false.
				routeList.add(new CidrAddress("0.0.0.0", 0), true);
				routeList.add(new CidrAddress(hostAddress, 32), false);
	
				routeList.add(new CidrAddress("10.0.0.0", 8), false);
				routeList.add(new CidrAddress("192.168.0.0", 16), false);
				routeList.add(new CidrAddress("172.16.0.0", 12), false);

				// On Lollipop or later the app allow-list is used only when custom DNS is off.
				if (Utils.isLollipopOrLater) {
					service.allowFamilies(builder);

					if (!App.isCustomDnsEnabled())
						service.addAllowedApplications(builder);
				}

				if (App.isCustomDnsEnabled()) {
					builder.addDnsServer(App.getPrimaryDns());
					builder.addDnsServer(App.getSecondaryDns());

					routeList.add(new CidrAddress(App.getPrimaryDns(), 32), true);
					routeList.add(new CidrAddress(App.getSecondaryDns(), 32), true);

					Logger.log("Custom DNS",
							"Primary DNS : " + App.getPrimaryDns()
									+ "\nSecondary DNS : " + App.getSecondaryDns());
				} else if (App.isDnsForwardEnabled()) {
					builder.addDnsServer("8.8.8.8");
					builder.addDnsServer("8.8.4.4");

					routeList.add(new CidrAddress("8.8.8.8", 32), true);
					routeList.add(new CidrAddress("8.8.4.4", 32), true);
				}

				Route multicastRange = new Route(new CidrAddress("224.0.0.0", 3), true);

				// Routes inside the multicast range are not added
				for (Route route : routeList.getRoutes()) {
					// A failure on one route is logged and the loop moves on to the rest.
					try {
						if (!multicastRange.contains(route))
							builder.addRoute(route.getAddress(), route.prefixLength);
					} catch (Exception e) {
						Logger.log(
								"VPN Service",
								"Get ipv4 address error, " + e.getMessage());
					}
				}

				String localSocks = "127.0.0.1:" + App.getSocksPort();
				String udpgw = App.getUdpgwPort();
				String baddr = App.isDnsForwardEnabled() ? vpnGateway + ":8395"
								: "0.0.0.0:0";

				if (!udpgw.equals("")) {
                    Logger.log("UDPGW",
                            "Port : " + udpgw);

					udpgw = "127.0.0.1:" + udpgw;
                } else
					udpgw = baddr;

				builder.setConfigureIntent(Utils
						.getMainIntent(service));

				// establish returns null if the interface cannot be built, handled in the else
				// branch.
				service.tunInterface = builder.establish();

				if (service.tunInterface != null) {

					Logger.log("Vpn Service", "Tun2Socks started");

					ConnectionStatus.update(5);

					Tun2Socks.Start(service.tunInterface, service.mtu,
							routerAddress, "255.255.255.0", localSocks,
							udpgw, baddr, true);

					Logger.log("Vpn Service", "Tun2Socks stoped");

				} else
					Logger.log(
							"Vpn Service",
							"Building vpn interface failed. reboot this device required");
			}

		} catch (Exception e) {
			Logger.log("Vpn Service", e.getMessage());
		}

		interrupt();
	}
}
