// Stand-in for the SSH library's connection under its shrunk name: hands on to sshlib's Connection.
package com.trilead.ssh2;

import java.io.IOException;
import java.net.InetSocketAddress;

public class a_2 extends Connection {

	public a_2(String host, int port) { super(host, port); }

	public void a(j proxy) { setProxyData(proxy); }

	public void a(e_2 monitor) { addConnectionMonitor(monitor::a); }

	public void a(boolean compression) throws IOException { setCompression(compression); }

	public void a(l verifier, int connectTimeout, int kexTimeout) throws IOException {
		connect(verifier::a, connectTimeout, kexTimeout);
	}

	public boolean b() { return isAuthenticationComplete(); }

	public boolean a(String user) throws IOException { return authenticateWithNone(user); }

	public boolean b(String user, String method) throws IOException { return isAuthMethodAvailable(user, method); }

	public boolean a(String user, String password) throws IOException { return authenticateWithPassword(user, password); }

	public boolean a(String user, p callback) throws IOException { return authenticateWithKeyboardInteractive(user, callback::a); }

	public h a(int port) throws IOException {
		return new h(createDynamicPortForwarder(new InetSocketAddress("127.0.0.1", port)));
	}

	public void a() { close(); }
}
