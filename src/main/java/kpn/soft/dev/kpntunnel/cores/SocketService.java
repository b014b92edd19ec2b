/*
 * Keeps the socket side of the tunnel running as a foreground service. onCreate builds a
 * SocketThread, starts an AuxiliaryThread when that setting is on, and takes a partial wake lock
 * when enabled. onStartCommand starts the main thread and shows the ongoing notification.
 * onDestroy sends message 0 to the handler, releases the wake lock and shuts both threads down.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import initux.soft.dev.siprovpns.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.utils.Logger;
import kpn.soft.dev.kpntunnel.utils.ProtectedStrings;
import kpn.soft.dev.kpntunnel.utils.Utils;

public class SocketService extends Service {

	/**
	 * Weak reference, so isRunning sees a live instance without keeping it from being collected.
	 */
	private static WeakReference instanceRef = null;

	private AuxiliaryThread auxThread;
	private SocketThread mainThread;
	
	private PowerManager.WakeLock wakeLock = null;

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

	@SuppressLint("HandlerLeak")
	Handler handler = new SocketHandler(this);

	private void showForegroundNotification() {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);

		String.format("%s %s",
				KPNCore.parseValidate(ProtectedStrings.PART_ONE),
				KPNCore.parseValidate(ProtectedStrings.PART_TWO));

		notificationBuilder.setContentTitle("Sipro VPN");
		notificationBuilder
				.setContentText("Running in Foreground");

		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);

		notificationBuilder.setContentIntent(Utils.getMainIntent(this));

		// Uses its own notification id, different from the SSH service's, so the two ongoing
		// notifications do not replace each other.
		startForeground(391995, notificationBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerInstance();

		Locale.setDefault(new Locale("en"));

		// The thread is built here but only started in onStartCommand.
		mainThread = new SocketThread(this);

        if (App.isAuxiliaryThreadEnabled()) {
            auxThread = new AuxiliaryThread();
            auxThread.start();
        }

		if (App.isWakeLockEnabled()) {
			// The lock is created once and reused; a partial wake lock keeps the CPU running with
			// the screen off.
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Sipro VPN");
			}

			wakeLock.acquire();
			Logger.log("Wakelock",
					"Wakelock acquired");
		}		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		handler.sendEmptyMessage(0);

		// Releases only a lock still held, so a disabled or already released lock is skipped.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Logger.log("Wakelock",
					"Wakelock released");
		}

		if (auxThread != null)
			auxThread.shutdown();

		if (mainThread != null)
			mainThread.shutdown();

		stopForeground(true);
		unregisterInstance();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

        mainThread.start();

		showForegroundNotification();

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
