/*
 * Handles message 0 by sending STOP_VPN_SERVICE to Tun2SocksService through startService. Other
 * messages are ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class TunnelHandler extends Handler {

	private final SSHTunnelService service;

	TunnelHandler(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == 0)
			service.startService(new Intent(service, Tun2SocksService.class)
					.setAction("STOP_VPN_SERVICE"));
	}
}
