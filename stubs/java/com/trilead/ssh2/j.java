// Stand-in for the SSH library's HTTP proxy settings under their shrunk name: sshlib's HTTPProxyData.
package com.trilead.ssh2;

public class j extends HTTPProxyData {

	public j(String host, int port) { super(host, port); }
}
