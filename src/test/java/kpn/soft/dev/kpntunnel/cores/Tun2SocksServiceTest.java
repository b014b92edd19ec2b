/*
 * Tests Tun2SocksService with VPN consent already granted and a shadowed builder that keeps the
 * builder establish was called on. A lambda listener records the latest status id. One test checks
 * the interface's routes, address and DNS and the stop path; one checks that dns_forward without
 * pdnsd builds no interface; one checks RouteList.
 */
package kpn.soft.dev.kpntunnel.cores;

import static kpn.soft.dev.kpntunnel.cores.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.IpPrefix;
import android.net.RouteInfo;
import android.net.VpnService;

import java.util.List;

import kpn.soft.dev.kpntunnel.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Tun2SocksServiceTest {

	private int status;

	@Before
	public void setUp() {
		ShadowVpnServiceBuilder.established = null;
		// A null prepare result means consent is already given, which is what VpnUtil.isReady
		// tests for.
		ShadowVpnService.setPrepareResult(null);
		// The constructor installs this listener statically for all later updates.
		new ConnectionStatus(id -> status = id);
		set("ssh_host", "192.0.2.7");
	}

	private ServiceController<Tun2SocksService> start() {
		return Robolectric.buildService(Tun2SocksService.class, new Intent("START_VPN_SERVICE")).create().startCommand(0, 1);
	}

	/**
	 * True when either range contains the other's base address, which for CIDR ranges means they
	 * overlap.
	 */
	private static boolean overlaps(List<RouteInfo> routes, String prefix) {
		IpPrefix range = new IpPrefix(prefix);
		for (RouteInfo route : routes)
			if (route.getDestination().contains(range.getAddress()) || range.contains(route.getDestination().getAddress()))
				return true;
		return false;
	}

	@Test
	public void buildsTheTunnelRunsTun2SocksAndStops() throws Exception {
		set("custom_dns", "true", "primary_dns", "1.0.0.1", "secondary_dns", "9.9.9.9");
		ServiceController<Tun2SocksService> vpn = start();
		await(() -> status == 5);

		VpnService.Builder builder = ShadowVpnServiceBuilder.established;
		List<RouteInfo> routes = builder.routes();
		assertTrue(overlaps(routes, "8.8.4.4/32"));
		for (String range : new String[] { "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "192.0.2.7/32", "224.0.0.0/3" })
			assertFalse(range, overlaps(routes, range));
		// Reads the builder's private fields, so the check depends on those field names.
		assertEquals("[" + new VpnAddress().getAddress() + "/24]", ReflectionHelpers.getField(builder, "mAddresses").toString());
		assertEquals("[1.0.0.1, 9.9.9.9]", ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "dnsServers").toString());

		// A second start command with STOP_VPN_SERVICE, the same one TunnelHandler sends, must
		// stop tun2socks and then the service itself.
		vpn.withIntent(new Intent("STOP_VPN_SERVICE")).startCommand(0, 2);
		await(() -> logged("Vpn Service", "Tun2Socks stoped"));
		assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
	}

	@Test
	public void dnsForwardingWithoutPdnsdBuildsNoInterface() throws Exception {
		set("dns_forward", "true");
		start();
		assertTrue(logged("Pdnsd", "Failed to starting pdnsd"));
		// Gives a late establish call time to show up before the null check.
		Thread.sleep(500);
		assertNull(ShadowVpnServiceBuilder.established);
	}

	@Test
	public void routeListKeepsTheMostSpecificEntry() {
		RouteList list = new RouteList();
		list.add(new CidrAddress("0.0.0.0", 0), true);
		list.add(new CidrAddress("10.0.0.0", 8), false);
		// Excluding 10/8 leaves the included siblings along the split path, in address order.
		assertEquals("0.0.0.0/5 8.0.0.0/7 11.0.0.0/8 12.0.0.0/6 16.0.0.0/4 32.0.0.0/3 64.0.0.0/2 128.0.0.0/1 ", text(list));

		list.add(new CidrAddress("10.1.0.0", 16), true);
		// An included /16 inside the excluded /8 reappears as a route of its own.
		assertTrue(text(list).startsWith("0.0.0.0/5 8.0.0.0/7 10.1.0.0/16 11.0.0.0/8 "));

		list.add(new CidrAddress("10.0.0.0", 8), true);
		assertEquals("0.0.0.0/0 ", text(list));
	}

	private static String text(RouteList list) {
		String text = "";
		for (Route route : list.getRoutes())
			text += route.getAddress() + "/" + route.prefixLength + " ";
		return text;
	}
}
