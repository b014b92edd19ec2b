/*
 * Static VPN helpers: a consent check, and resolution of the SSH host.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.App;

class VpnUtil {

	static boolean isReady(Context context) {
		// prepare returns null once the app holds VPN consent, else an Intent that asks the user.
		return VpnService.prepare(context) == null;
	}

	/** The SSH server's address, kept out of the tunnel; null when it can't be resolved */
	static String getHostAddress() {
		try {
			return InetAddress.getByName(App.getSshHost()).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}
}
