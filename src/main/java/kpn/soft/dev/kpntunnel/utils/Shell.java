/*
 * Starts a sh or su process, writes the commands to its stdin one per line, logs its merged stdout
 * and stderr line by line, and records the exit status. process and exitStatus describe the latest
 * run only, which isSuccessful and terminate rely on.
 */
package kpn.soft.dev.kpntunnel.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class Shell {

	private Process process;
	/**
	 * -1 before any run completes, and after a run whose start or I/O failed.
	 */
	private int exitStatus = -1;

	private void run(String shell, List<String> commands) {
		try {
			process = new ProcessBuilder(shell).redirectErrorStream(true).start();

			OutputStream input = process.getOutputStream();
			for (String command : commands)
				input.write((command + "\n").getBytes());
			// Closing stdin gives the shell end of input, so it exits after the last command.
			// Without it, the read loop below would never end.
			input.close();

			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = output.readLine()) != null;)
				Logger.log("Shell", line);

			exitStatus = process.waitFor();
		} catch (Exception e) {
			exitStatus = -1;
			Logger.log("Shell", e.getMessage());
		}
	}

	public void runCommand(String command) {
		runCommands(Collections.singletonList(command));
	}

	public void runCommands(List<String> commands) {
		run("sh", commands);
	}

	public void runAsRoot(List<String> commands) {
		run("su", commands);
	}

	/**
	 * Runs su with no commands, so the result is true only when su started and exited with 0.
	 */
	public boolean checkRoot(boolean request) {
		runAsRoot(Collections.<String>emptyList());

		return isSuccessful();
	}

	public boolean isSuccessful() {
		return exitStatus == 0;
	}

	public void terminate() {
		if (process != null)
			process.destroy();
	}

	public void close() {
		terminate();
	}
}
