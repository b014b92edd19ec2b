/*
 * Handles message 0 by stopping SSHTunnelService when it reports running. Other messages are
 * ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class SocketHandler extends Handler {

	private final SocketService service;

	SocketHandler(SocketService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message message) {
		// The SSH connection goes through this proxy
		if (message.what == 0 && SSHTunnelService.isRunning())
			service.stopService(new Intent(service, SSHTunnelService.class));
	}
}
