// Stand-in for the SSH library's fingerprint helper under its shrunk name: hands on to sshlib's KnownHosts.
package com.trilead.ssh2;

public class m {

	public static String a(String algorithm, byte[] key) { return KnownHosts.createHexFingerprint(algorithm, key); }
}
