/*
 * An IPv4 network with its host bits cleared, a prefix length and an include flag.
 */
package kpn.soft.dev.kpntunnel.cores;

class Route {

	final long network;
	final int prefixLength;
	final boolean include;

	Route(CidrAddress cidr, boolean include) {
		this(cidr.address, cidr.prefixLength, include);
	}

	Route(long address, int prefixLength, boolean include) {
		network = address >>> (32 - prefixLength) << (32 - prefixLength);
		this.prefixLength = prefixLength;
		this.include = include;
	}

	String getAddress() {
		return (network >>> 24) + "." + (network >>> 16 & 255) + "." + (network >>> 8 & 255) + "." + (network & 255);
	}

	/** Whether the other route's network lies inside this one */
	boolean contains(Route other) {
		return other.prefixLength >= prefixLength && (other.network ^ network) >>> (32 - prefixLength) == 0;
	}
}
