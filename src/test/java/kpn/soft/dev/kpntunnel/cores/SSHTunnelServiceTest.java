/*
 * End-to-end tests of SSHTunnelService against an in-process SSHD server on 127.0.0.1. The server
 * takes password "secret", allows all forwarding and runs commands as real processes. Each test
 * points the preferences at it, starts SocketService, then starts the tunnel and waits on the text
 * of its last foreground notification.
 */
package kpn.soft.dev.kpntunnel.cores;

import static kpn.soft.dev.kpntunnel.cores.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SSHTunnelServiceTest {

	private final SshServer sshd = SshServer.setUpDefaultServer();
	/**
	 * getenv gives null when SU_LOG is unset, and new File(null) throws NullPointerException, so
	 * every test here needs the variable. The global-proxy test reads the commands that were run
	 * through su from this file.
	 */
	private final File suLog = new File(System.getenv("SU_LOG"));
	private int socksPort;
	private ServiceController<SocketService> proxy;
	private ServiceController<SSHTunnelService> tunnel;

	@Before
	public void setUp() throws Exception {
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();

		// Found by binding port 0 and released before the service binds it.
		socksPort = freePort();
		set("ssh_host", "127.0.0.1", "ssh_port", "" + sshd.getPort(), "ssh_user", "user", "ssh_password", "secret",
				"socks_port", "" + socksPort, "local_proxy_port", "" + freePort(), "remote_command", "echo remote-ok");
		proxy = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		// Cleared so the global-proxy test reads only this test's root commands.
		suLog.delete();
	}

	@After
	public void tearDown() throws Exception {
		if (tunnel != null) tunnel.destroy();
		proxy.destroy();
		sshd.stop();
	}

	private void startAndAwait(String status) throws Exception {
		tunnel = Robolectric.buildService(SSHTunnelService.class).create().startCommand(0, 1);
		awaitStatus(status);
	}

	private void awaitStatus(String status) throws Exception {
		// Polls with the main looper idled each time. If no foreground notification exists yet,
		// the lambda throws and the test fails at once.
		await(() -> {
			Notification notification = shadowOf(tunnel.get()).getLastForegroundNotification();
			return status.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		});
	}

	@Test
	public void connectsServesSocksRunsTheCommandAndStops() throws Exception {
		startAndAwait("Connected (Socks5)");

		Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
		socket.connect(new InetSocketAddress("127.0.0.1", echoServer()));
		// An echo that comes back through the SOCKS port shows that forwarding over SSH works.
		assertEquals("through ssh", exchange(socket, "through ssh"));
		await(() -> logged("Remote Command", "remote-ok"));

		tunnel.destroy();
		// Binding the SOCKS port again succeeds only if destroy released it; otherwise it throws
		// BindException.
		new ServerSocket(socksPort, 50, java.net.InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void wrongPasswordInPrivacyModeLosesTheConnection() throws Exception {
		set("ssh_password", "wrong", "privacy_mode", "true");
		startAndAwait("Connection Lost");
		assertTrue(logged("Sipro VPN", "Hostname: ***.*.*.*:*"));
	}

	@Test
	public void changedHostKeyIsRefused() throws Exception {
		startAndAwait("Connected (Socks5)");
		tunnel.destroy();
		// A new generator provider gives the next handshake a different host key. The second start
		// must therefore end in Connection Lost, unlike the first.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		startAndAwait("Connection Lost");
	}

	@Test
	public void reconnectActionConnectsAgain() throws Exception {
		startAndAwait("Connected (Socks5)");

		// After this broadcast, the service must log the reconnect and reach Connected (Socks5)
		// again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("RECONNECT_SSHTUNNEL"));
		await(() -> logged("Sipro VPN", "Reconnecting Sipro VPN Core"));
		awaitStatus("Connected (Socks5)");
	}

	@Test
	public void globalProxyRunsItsCommandsAsRoot() throws Exception {
		set("routing_mode", "global");
		startAndAwait("Connected (Global Proxy)");
		String commands = new String(Files.readAllBytes(suLog.toPath()));
		assertTrue(commands.contains("redsocks.sh start " + socksPort));
		// Together with the line above, shows that both the redsocks start and the redirect rule
		// went through su.
		assertTrue(commands.contains("-j REDIRECT --to-ports 8394"));

		tunnel.destroy();
		// After destroy, the NAT OUTPUT flush must also have gone through su.
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("iptables -t nat -F OUTPUT"));
	}
}
