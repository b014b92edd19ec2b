package kpn.soft.dev.kpntunnel.cores;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.utils.Logger;

class SocketThread extends Thread {

	private final SocketService service;
	private ServerSocket server;
	/**
	 * Holds clients and targets until close removes them. shutdown iterates over a copy because
	 * close changes this set.
	 */
	private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

	SocketThread(SocketService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			server = new ServerSocket(App.getLocalProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			Logger.log("Local Proxy", "Can't listen: " + e.getMessage());
			service.stopSelf();
			return;
		}

		try {
			while (true) {
				final Socket client = server.accept();
				sockets.add(client);

				new Thread() {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			}
		} catch (Exception e) {}
	}

	private void serve(Socket client) {
		try {
			InputStream input = client.getInputStream();
			StringBuilder head = new StringBuilder();

			// Reads one byte at a time up to the blank line, so no tunnelled byte past the head is
			// consumed.
			for (int c; !head.toString().endsWith("\r\n\r\n") && (c = input.read()) != -1;)
				head.append((char) c);

			String[] request = head.toString().split(" ");

			if (!request[0].equals("CONNECT"))
				throw new Exception("Not a CONNECT request");

			int colon = request[1].lastIndexOf(':');
			final Socket target = new Socket(request[1].substring(0, colon),
					Integer.parseInt(request[1].substring(colon + 1)));
			sockets.add(target);

			// Sent only once the target socket has connected, so an unreachable target is answered
			// 502 instead.
			client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());

			new Thread() {
				@Override
				public void run() {
					relay(target, client);
				}
			}.start();

			// Whichever direction ends first closes both sockets, which also ends the other
			// relay's read.
			relay(client, target);
		} catch (Exception e) {
			Logger.log("Local Proxy", e.getMessage());

			try {
				client.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
			} catch (Exception ignored) {}

			close(client);
		}
	}

	private void relay(Socket from, Socket to) {
		try {
			byte[] buffer = new byte[8192];
			InputStream input = from.getInputStream();

			for (int n; (n = input.read(buffer)) != -1;)
				to.getOutputStream().write(buffer, 0, n);
		} catch (Exception e) {}

		close(from);
		close(to);
	}

	private void close(Socket socket) {
		sockets.remove(socket);

		try {
			socket.close();
		} catch (Exception e) {}
	}

	void shutdown() {
		try {
			server.close();
		} catch (Exception e) {}

		for (Socket socket : sockets.toArray(new Socket[0]))
			close(socket);
	}
}
