/*
 * Packs a dotted IPv4 string into a long, with a prefix length.
 */
package kpn.soft.dev.kpntunnel.cores;

class CidrAddress {

	final long address;
	final int prefixLength;

	CidrAddress(String ip, int prefixLength) {
		long value = 0;

		for (String part : ip.split("\\."))
			value = value << 8 | Integer.parseInt(part);

		address = value;
		this.prefixLength = prefixLength;
	}
}
