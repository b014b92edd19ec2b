/*
 * Tests SocketService's local CONNECT proxy. One test relays to an echo server, then checks that
 * destroying the service frees the port, closes the relayed client and stops SSHTunnelService. The
 * other checks that an unreachable target is not answered 200.
 */
package kpn.soft.dev.kpntunnel.cores;

import static kpn.soft.dev.kpntunnel.cores.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

	private int port;
	private ServiceController<SocketService> proxy;

	@Before
	public void startProxy() throws Exception {
		port = freePort();
		set("local_proxy_port", "" + port);
		proxy = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
	}

	private Socket connect(int target) throws Exception {
		Socket[] sockets = new Socket[1];
		// Retries because SocketThread binds the port on its own thread after startCommand
		// returns.
		await(() -> {
			try {
				sockets[0] = new Socket("127.0.0.1", port);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		Socket socket = sockets[0];
		socket.getOutputStream().write(("CONNECT 127.0.0.1:" + target + " HTTP/1.0\r\n\r\n").getBytes());
		// Target 0 must get a non-200 status line, since connecting to port 0 fails; any other
		// target must get 200.
		assertEquals(target == 0, !new BufferedReader(new InputStreamReader(socket.getInputStream()))
				.readLine().startsWith("HTTP/1.0 200"));
		return socket;
	}

	@Test
	public void relaysConnectAndStopsTheTunnelWhenDestroyed() throws Exception {
		Socket socket = connect(echoServer());
		assertEquals("ping", exchange(socket, "ping"));

		Robolectric.buildService(SSHTunnelService.class).create();
		proxy.destroy();
		// Idling the main looper lets queued handler messages run before the stopped service is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		await(() -> {
			try {
				new ServerSocket(port).close();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// -1 shows that shutdown closed the relayed client socket.
		assertEquals(-1, socket.getInputStream().read());
		assertEquals(SSHTunnelService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void unreachableTargetIsNotAnswered200() throws Exception {
		connect(0);
	}
}
