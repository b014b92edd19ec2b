/*
 * On a broadcast, tears down the service's connections and starts a fresh connection. The work
 * runs on a new thread, so onReceive returns at once.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReconnectReceiver extends BroadcastReceiver {

	private final SSHTunnelService service;

	ReconnectReceiver(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new Thread() {
			@Override
			public void run() {
				// sshlib reports the closed connection to the service at once, on this thread:
				// it must not reconnect from there, or closeConnections would end the new worker
				service.reconnectPending = false;
				service.closeConnections();

				// Raised again only after closeConnections has returned, so that the
				// connectionLost call below is the one that reconnects.
				service.reconnectPending = true;
				service.connectionLost(new Exception("Reconnect requested"));
			}
		}.start();
	}
}
