/*
 * Callback that receives the ids passed to ConnectionStatus.update.
 */
package kpn.soft.dev.kpntunnel.cores;

interface ConnectionStatusListener {

	/** 0 connecting, 1 reconnecting, 2 connection lost, 3 SOCKS, 4 global proxy, 5 VPN */
	void onStatusChanged(int id);
}
