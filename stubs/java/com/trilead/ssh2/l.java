// Stand-in for the SSH library's host key verifier under its shrunk name.
package com.trilead.ssh2;

public interface l {
	boolean a(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey);
}
