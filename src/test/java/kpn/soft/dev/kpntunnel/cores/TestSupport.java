/*
 * Helpers shared by the Robolectric tests: free ports, preference writes, a one-client echo
 * server, a line exchange, log lookup and polling.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

class TestSupport {

	/**
	 * Port 0 lets the system pick a free port, which is released on return for the caller to bind.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void set(String... pairs) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Pairs are key then value. "true" is stored as a boolean, because App.isEnabled reads
		// getBoolean; anything else is stored as text, which App's number getters parse.
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1].equals("true"))
				editor.putBoolean(pairs[i], true);
			else
				editor.putString(pairs[i], pairs[i + 1]);
		// commit writes synchronously, so code started afterwards reads the new values.
		editor.commit();
	}

	static int echoServer() throws Exception {
		ServerSocket server = new ServerSocket(0);
		// Echoes bytes for one client, then closes it.
		new Thread(() -> {
			try (Socket client = server.accept()) {
				InputStream input = client.getInputStream();
				for (int c; (c = input.read()) != -1;)
					client.getOutputStream().write(c);
			} catch (Exception e) {}
		}).start();
		return server.getLocalPort();
	}

	static String exchange(Socket socket, String line) throws Exception {
		socket.getOutputStream().write((line + "\n").getBytes());
		// Each call makes a new reader, which may buffer bytes past the line, so each test
		// exchanges once per socket.
		return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
	}

	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Up to 300 tries 100 ms apart, about 30 seconds, idling the main looper so posted work
		// runs.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// One last check after the loop, so a condition met during the final sleep still passes.
		if (!condition.call())
			throw new AssertionError("timed out");
	}
}
