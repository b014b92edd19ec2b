/*
 * Opens one session on an already open SSH connection, runs the command there and logs each stdout
 * line until the stream ends or fails.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kpn.soft.dev.kpntunnel.utils.Logger;

class CommandThread extends Thread {

	private final Connection connection;
	private final String command;
	private Session session;

	CommandThread(Connection connection, String command) {
		this.connection = connection;
		this.command = command;
	}

	@Override
	public void run() {
		try {
			session = connection.openSession();
			session.execCommand(command);

			BufferedReader output = new BufferedReader(new InputStreamReader(session.getStdout()));
			for (String line; (line = output.readLine()) != null;)
				Logger.log("Remote Command", line);
		} catch (Exception e) {
			Logger.log("Remote Command", e.getMessage());
		}
	}

	/**
	 * session stays null until run has opened it, so a shutdown before that only sends the
	 * interrupt.
	 */
	void shutdown() {
		if (session != null)
			session.close();

		interrupt();
	}
}
