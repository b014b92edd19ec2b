/*
 * Builds both addresses by appending a last octet to one fixed three-octet prefix.
 */
package kpn.soft.dev.kpntunnel.cores;

/** The tunnel's own private /24: the interface is its .1, tun2socks' router its .2 */
class VpnAddress {

	private final String network = "10.1.10.";

	String getAddress() {
		return network + "1";
	}

	String getRouterAddress() {
		return network + "2";
	}

	int getPrefixLength() {
		return 24;
	}
}
