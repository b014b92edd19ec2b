/*
 * Passes status ids to the listener stored by the latest constructor call. Before any constructor
 * call, updates are dropped.
 */
package kpn.soft.dev.kpntunnel.cores;

class ConnectionStatus {

	private static ConnectionStatusListener listener;

	ConnectionStatus(ConnectionStatusListener listener) {
		ConnectionStatus.listener = listener;
	}

	static void update(int id) {
		if (listener != null)
			listener.onStatusChanged(id);
	}
}
