/*
 * Keeps one SSH session up as a foreground service and exposes it as a local SOCKS forwarder.
 * onStartCommand starts a ConnectThread worker, which uses connectSsh, authenticate,
 * startSocksForwarder, startCommandThread and, where set up, startGlobalProxy. ConnectionStatus
 * ids come back through onStatusChanged and set the persistent notification. connectionLost and
 * the Reconnect action tear everything down and start a new worker only while reconnectPending is
 * set. The flags connected, socksActive and globalProxyEnabled record which resources
 * closeConnections and stopGlobalProxy must release.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import initux.soft.dev.siprovpns.R;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.utils.Logger;
import kpn.soft.dev.kpntunnel.utils.Shell;
import kpn.soft.dev.kpntunnel.utils.Utils;

public class SSHTunnelService extends Service implements ConnectionMonitor, ServerHostKeyVerifier, InteractiveCallback, ConnectionStatusListener {

	/**
	 * Weak reference, so isRunning can report a live instance without keeping the service from
	 * being collected.
	 */
	private static WeakReference instanceRef = null;

	private Connection connection = null;
	private CommandThread commandThread;

	private final String tag = "Sipro VPN";
	private NotificationCompat.Builder notificationBuilder;

	@SuppressLint("HandlerLeak")
	Handler handler = new TunnelHandler(this);

	/**
	 * These flags gate teardown: closeConnections and stopGlobalProxy release a resource only when
	 * its flag is true, and clear the flag first so a second call does nothing.
	 */
	boolean connected = false;
	boolean globalProxyEnabled = false;

	private DynamicPortForwarder socksForwarder = null;

	/**
	 * Read by connectionLost and reconnect; onDestroy clears it before teardown so a lost
	 * connection during shutdown does not start a new worker.
	 */
	boolean reconnectPending = false;
	private BroadcastReceiver reconnectReceiver = null;

	private Thread worker = null;
	boolean socksActive = false;

	private void showNotification(String title, boolean showReconnect) {
		// The builder is reused across calls, so old actions are cleared or each connected status
		// would add another Reconnect button.
		notificationBuilder.mActions.clear();

		notificationBuilder.setContentText(title);
		notificationBuilder.setTicker(title);

		notificationBuilder.setOngoing(true);

		notificationBuilder.setSound(null);
		notificationBuilder.setAutoCancel(false);

		// Only the connected states (ids 3 to 5 in onStatusChanged) pass true, so the Reconnect
		// action and the optional ringtone appear only after a successful connect.
		if (showReconnect) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("RECONNECT_SSHTUNNEL");

			reconnectReceiver = new ReconnectReceiver(this);

			registerReceiver(reconnectReceiver, intentFilter);

			// FLAG_ONE_SHOT lets the broadcast fire once; a later connected status builds a new
			// action with a fresh PendingIntent.
			notificationBuilder.addAction(R.drawable.ic_reconnect_notification,
					"Reconnect", PendingIntent.getBroadcast(this, 391997,
							new Intent("RECONNECT_SSHTUNNEL"),
							PendingIntent.FLAG_ONE_SHOT));

			if (App.isRingtoneEnabled())
				notificationBuilder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}

		// The same notification id is reused, so each status replaces the previous notification
		// instead of stacking.
		startForeground(391996, notificationBuilder.build());
	}

	/**
	 * Also drops a reference whose instance has been collected, so a stale entry reads as not
	 * running.
	 */
	public static boolean isRunning() {
		boolean isActive = false;

		if (instanceRef != null) {
			if (instanceRef.get() == null)
				instanceRef = null;
			else
				isActive = true;
		}

		return isActive;
	}

	private void registerInstance() {
		instanceRef = new WeakReference(this);
	}

	private void unregisterInstance() {
		instanceRef = null;
	}

	/**
	 * Runs only if a reconnect was armed and disarms it first, so overlapping triggers start at
	 * most one new worker.
	 */
	private void reconnect() {
		if (reconnectPending) {
			reconnectPending = false;

			ConnectionStatus.update(1);

			Logger.log("Sipro VPN", "Reconnecting Sipro VPN Core");

			startWorker();
		}
	}

	final boolean connectSsh() {
		try {
			// The setting is in seconds; for example 15 becomes 15000 ms, used as both the connect
			// and key-exchange timeouts.
			int timeOut = (App.getConnectTimeout() * 1000);

			connection = new Connection(App.getSshHost(),
					App.getSshPort());

			// The SSH socket is opened through an HTTP proxy on the loopback address at the
			// configured local proxy port, not straight to the SSH host.
			connection.setProxyData(new HTTPProxyData("127.0.0.1", App.getLocalProxyPort()));
			connection.addConnectionMonitor(this);

			if (App.isCompressionEnabled()) {
				connection.setCompression(true);
				Logger.log("Sipro VPN", "Sipro VPN compression enabled");
			}

			connection.connect(this, timeOut, timeOut);

		} catch (Exception e) {

			String msg = e.getMessage();

			// In privacy mode the exception text, which may name the host, is replaced by a
			// generic message.
			if (App.isPrivacyMode())
				msg = "There was problem during connect to ssh server";

			Logger.log("Sipro VPN", msg);

			return false;
		}

		return true;
	}

	final boolean authenticate() {

		try {
			int loop = 0;

			// At most two rounds; each round tries none, then password, then keyboard-interactive,
			// and the first success breaks out.
			while (!connection.isAuthenticationComplete() && loop < 2) {
				loop++;

				if (connection.authenticateWithNone(App.getSshUser())) {
					Logger.log("Sipro VPN", "Authenticate with none");
					break;
				}

				// Password and keyboard-interactive are tried only if the server lists them for
				// this user, so an unsupported method is never attempted.
				if (connection.isAuthMethodAvailable(App.getSshUser(),
						"password")) {
					if (connection.authenticateWithPassword(App.getSshUser(),
							App.getSshPassword())) {
						Logger.log("Sipro VPN", "Authenticate with password");
						break;
					}
				}

				if (connection.isAuthMethodAvailable(App.getSshUser(),
						"keyboard-interactive")) {
					if (connection.authenticateWithKeyboardInteractive(App.getSshUser(), this)) {
						Logger.log("Sipro VPN", "Authenticate with keyboard-interactive");
						break;
					}
				}
			}

			// The return value comes from the connection state, not from the loop, so two failed
			// rounds fall through to the error log and false.
			if (connection.isAuthenticationComplete())
				return true;

			Logger.log("Sipro VPN", "No authenticate method are supported, invalid username or invalid password");

		} catch (Exception e) {

			String msg = e.getMessage();

			if (App.isPrivacyMode())
				msg = "There was problem during authenticate to ssh server";

			Logger.log("Sipro VPN", msg);
		}

		return false;
	}

	final boolean startSocksForwarder() {
		try {
			socksForwarder = connection
					.createDynamicPortForwarder(new InetSocketAddress("127.0.0.1", App.getSocksPort()));

			Logger.log("Sipro VPN", "Socks forwarder listening to 127.0.0.1:"
					+ App.getSocksPort());

		} catch (Exception e) {
			Logger.log("Sipro VPN", e.getMessage());

			return false;
		}

		return true;
	}

	/**
	 * Only the receiver from the most recent connected notification is tracked and unregistered
	 * here.
	 */
	private void stopForwarding() {
		if (reconnectReceiver != null) {
			unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}

		// Message 0 goes to the handler only while Tun2SocksService is running.
		if (Tun2SocksService.isRunning())
			handler.sendEmptyMessage(0);

		stopGlobalProxy();
	}

	/**
	 * Teardown runs from the command thread through the forwarder and connection to the worker, so
	 * nothing still uses the connection once it is closed; errors while closing are ignored.
	 */
	final void closeConnections() {
		if (commandThread != null) {
			commandThread.shutdown();
			commandThread = null;
		}

		if (socksActive) {
			socksActive = false;

			try {
				socksForwarder.close();
			} catch (Exception e) {}

			socksForwarder = null;
		}

		if (connected) {
			connected = false;

			try {
				connection.close();
			} catch (Exception e) {}

			connection = null;
		}

		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	final void startCommandThread() {
		String command = App.getRemoteCommand();

		// An empty remote command means no command thread is started and commandThread stays null.
		if (!command.equals("")) {
			commandThread = new CommandThread(connection, command);
			commandThread.start();
		}
	}

	private void startWorker() {
		worker = new ConnectThread(this);
		worker.start();
	}

	/**
	 * Needs root; it returns true only if every command succeeds, and otherwise terminates the
	 * shell and returns false.
	 */
	final boolean startGlobalProxy() {
		Shell shell = new Shell();
		List<String> commands = new ArrayList<String>();

		if (shell.checkRoot(true)) {
			if (App.isDnsForwardEnabled()) {
				commands.add("/data/data/initux.soft.dev.siprovpns/files/pdnsd.sh start 127.0.0.1 "
                        + (App.isCustomDnsEnabled() ? App.getPrimaryDns() : "8.8.8.8") + " "
                        + (App.isCustomDnsEnabled() ? App.getSecondaryDns() : "8.8.4.4"));
            }

			commands.add("/data/data/initux.soft.dev.siprovpns/files/redsocks.sh start " + App.getSocksPort());
			// Rules are appended in order: loopback traffic and TCP port 53 return untouched,
			// other TCP is redirected to local port 8394, and UDP port 53 goes to 8395 only when
			// DNS forwarding is on.
			commands.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			commands.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			commands.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
			if (App.isDnsForwardEnabled())
                commands.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");

			shell.runAsRoot(commands);

			if (shell.isSuccessful()) {
				shell.close();
				Logger.log("Global Proxy",
						"Global proxy started");

				return true;
			} else {
				shell.terminate();
				Logger.log("Global Proxy",
						"Failed start global proxy");
			}

		} else
			Logger.log("Global Proxy",
					"Global proxy need root access");

		return false;
	}

	private void stopGlobalProxy() {
		if (globalProxyEnabled) {
			globalProxyEnabled = false;

			Shell shell = new Shell();
			List<String> commands = new ArrayList<String>();

			// Flushes the whole nat OUTPUT chain rather than deleting the rules one by one, so any
			// other rules in that chain are removed too.
			commands.add("iptables -t nat -F OUTPUT");
			commands.add("/data/data/initux.soft.dev.siprovpns/files/redsocks.sh stop");

			if (App.isDnsForwardEnabled())
                commands.add("/data/data/initux.soft.dev.siprovpns/files/pdnsd.sh stop");

			shell.runAsRoot(commands);
			shell.close();

			Logger.log("Global Proxy",
					"Global proxy stopped");
		}
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerInstance();

		// Forces an English default locale for the whole process.
		Locale.setDefault(new Locale("en"));

		notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notificationBuilder
				.setContentTitle(getString(R.string.title_activity_sshtunnel));
		notificationBuilder.setContentIntent(Utils.getMainIntent(this));

		new ConnectionStatus(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared before stopForwarding and closeConnections, so connectionLost raised by the
		// teardown cannot call reconnect.
		reconnectPending = false;

		stopForwarding();
		closeConnections();
		unregisterInstance();

		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		ConnectionStatus.update(0);

		Logger.log("Sipro VPN", "Starting Sipro VPN Core");

		startWorker();

		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and starts a new worker.
		return START_STICKY;
	}

	@Override
	public void onStatusChanged(int id) {
		// Ids 0 to 2 show no Reconnect action and ids 3 to 5 do; any other id leaves the
		// notification unchanged.
		if (id == 0)
			showNotification("Connecting", false);
		else if (id == 1)
			showNotification("Reconnecting", false);
		else if (id == 2)
			showNotification("Connection Lost", false);
		else if (id == 3)
			showNotification("Connected (Socks5)", true);
		else if (id == 4)
			showNotification("Connected (Global Proxy)", true);
		else if (id == 5)
			showNotification("Connected (VPN Service)", true);
	}

	@Override
	public void connectionLost(Throwable reason) {
		Logger.log("Sipro VPN", reason.getMessage());

		ConnectionStatus.update(2);

		try {
			// One-second pause after status 2 before forwarding is torn down.
			Thread.sleep(1000);
		} catch (Exception e) {}

		stopForwarding();

		// Without a pending reconnect the session stays down and only forwarding is stopped.
		if (reconnectPending) {
			closeConnections();
			reconnect();
		}
	}

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
			byte[] serverHostKey) {

		String fingerPrint = KnownHosts.createHexFingerprint(
				serverHostKeyAlgorithm, serverHostKey);

		String name = hostname + ":" + port;

		Logger.log("Sipro VPN", "Hostname: "
				+ (App.isPrivacyMode() ? Utils.mask(name) : name)
				+ "\nKey Algorithm: " + serverHostKeyAlgorithm
				+ "\nFingger Print: " + fingerPrint);

		SharedPreferences knownHosts = getSharedPreferences("known_hosts", MODE_PRIVATE);
		String key = Base64.encodeToString(serverHostKey, Base64.NO_WRAP);
		// On first sight of host:port the default is the presented key, so it is stored and
		// accepted; later, the stored key is compared and a different key is rejected.
		String knownKey = knownHosts.getString(name, key);

		// Writes back the stored key, never the new one, so a mismatched key does not replace it.
		knownHosts.edit().putString(name, knownKey).commit();

		return knownKey.equals(key);
	}

	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts,
			String[] prompt, boolean[] echo) {

		// Only prompts whose text contains "password" in any case get the password; the other
		// entries stay null.
		String[] response = new String[numPrompts];

		for (int i = 0; i < numPrompts; i++) {
			if (prompt[i].toLowerCase().contains("password"))
				response[i] = App.getSshPassword();
		}

		return response;
	}

}
