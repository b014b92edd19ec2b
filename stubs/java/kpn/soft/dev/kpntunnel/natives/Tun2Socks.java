// Plain stand-in for the native tun2socks library (a user-space TCP/IP stack that can't be had
// here): Start holds its thread until Stop, as the native loop does, and moves no packets.
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

public class Tun2Socks {

	private static boolean running;

	public static synchronized void Start(ParcelFileDescriptor tun, int mtu, String router, String netmask,
			String socks, String udpgw, String dnsgw, boolean transparentDns) throws InterruptedException {
		running = true;
		while (running)
			Tun2Socks.class.wait();
	}

	public static synchronized void Stop() {
		running = false;
		Tun2Socks.class.notifyAll();
	}
}
