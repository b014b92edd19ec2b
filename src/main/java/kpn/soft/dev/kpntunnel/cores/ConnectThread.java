/*
 * Runs the connection steps in order on its own thread: SSH connect, authentication, SOCKS
 * forwarder, remote command, then the routing mode's setup, storing each result in the service's
 * fields. A failure before the forwarder is up reports status 2 and closes the connections.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

class ConnectThread extends Thread {

	private final SSHTunnelService service;

	ConnectThread(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.connected = service.connectSsh();

		if (service.connected && service.authenticate()) {
			service.socksActive = service.startSocksForwarder();

			if (service.socksActive) {
				service.startCommandThread();
				service.reconnectPending = true;

				if (App.getRoutingMode().equals("global")) {
					service.globalProxyEnabled = service.startGlobalProxy();
					// 4 when the global proxy started, else 3. In vpn mode the status is left to
					// Tun2SocksService.
					ConnectionStatus.update(service.globalProxyEnabled ? 4 : 3);
				} else if (App.getRoutingMode().equals("vpn"))
					service.startService(new Intent(service, Tun2SocksService.class)
							.setAction("START_VPN_SERVICE"));
				else
					ConnectionStatus.update(3);

				return;
			}
		}

		ConnectionStatus.update(2);
		service.closeConnections();
	}
}
