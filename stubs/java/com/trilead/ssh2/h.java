// Stand-in for the SSH library's SOCKS (dynamic) forwarder under its shrunk name: hands on to sshlib.
package com.trilead.ssh2;

public class h {

	private final DynamicPortForwarder forwarder;

	h(DynamicPortForwarder forwarder) { this.forwarder = forwarder; }

	public void a() { forwarder.close(); }
}
