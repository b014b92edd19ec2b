/*
 * Every 30 seconds, until interrupted, opens a connection through the local SOCKS forwarder to the
 * SSH server's own host and port, then closes it.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.utils.Logger;

class AuxiliaryThread extends Thread {

	@Override
	public void run() {
		try {
			while (true) {
				// An interrupt from shutdown during this sleep throws InterruptedException, and
				// the outer catch then ends the loop.
				Thread.sleep(30000);

				// Keeps the tunnel's link alive: a connection through the SOCKS forwarder
				Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS,
						new InetSocketAddress("127.0.0.1", App.getSocksPort())));
				try {
					socket.connect(InetSocketAddress.createUnresolved(App.getSshHost(), App.getSshPort()),
							App.getConnectTimeout() * 1000);
				} catch (Exception e) {
					Logger.log("Auxiliary Thread", e.getMessage());
				}
				socket.close();
			}
		} catch (Exception e) {}
	}

	void shutdown() {
		interrupt();
	}
}
