/*
 * Runs the device VPN that hands tunnel traffic to the native Tun2Socks engine. A
 * START_VPN_SERVICE intent stops any running engine, closes the old tun interface and pdnsd, then
 * restarts pdnsd and a VpnThread, which builds the interface and runs Tun2Socks. STOP_VPN_SERVICE
 * clears the instance, stops the engine and pdnsd, closes the interface and stops the service.
 * tunInterface and mtu are shared with VpnThread, which sets the interface from its own thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.utils.Logger;
import kpn.soft.dev.kpntunnel.utils.Shell;

public class Tun2SocksService extends VpnService {
	private static WeakReference instanceRef = null;

	@TargetApi(21)
	void allowFamilies(VpnService.Builder builder) {
		// Allowing both IPv4 and IPv6 means neither family is blocked by default while the VPN is
		// up.
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
	}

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

    /**
     * Returns true when DNS forwarding is off, so the start path still goes on to create the tun
     * thread; with forwarding on, the result is the success of the start script.
     */
    private boolean startPdnsd(boolean start) {
        if (App.isDnsForwardEnabled()) {
            Shell shell = new Shell();
            List<String> commands = new ArrayList<String>();

            if (start) {
                commands.add("/data/data/initux.soft.dev.siprovpns/files/pdnsd.sh start 0.0.0.0 "
                        + (App.isCustomDnsEnabled() ? App.getPrimaryDns() : "8.8.8.8") + " "
                        + (App.isCustomDnsEnabled() ? App.getSecondaryDns() : "8.8.4.4"));

                shell.runCommands(commands);

                if (!shell.isSuccessful()) {
                    shell.terminate();
                    Logger.log("Pdnsd", "Failed to starting pdnsd");
                    return false;
                } else
                    Logger.log("Pdnsd", "Pdnsd started");

            } else {
                shell.runCommand("/data/data/initux.soft.dev.siprovpns/files/pdnsd.sh stop");

                // The stop script always runs, but the log and flag reset happen only if a start
                // had succeeded.
                if (pdnsdStarted) {
                    pdnsdStarted = false;
                    Logger.log("Pdnsd", "Pdnsd stoped");
                }
            }
        }

        return true;
    }

	private void registerInstance() {
		instanceRef = new WeakReference(this);
	}

    @TargetApi(21)
    void addAllowedApplications(VpnService.Builder builder) {
        List<ApplicationInfo> packages = getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : packages) {

            String appPackageName = appInfo.packageName;

            if (!appPackageName.equals(getPackageName())) {
                try {
                    builder.addAllowedApplication(appPackageName);
                } catch (Exception e) {

                }
            }
        }
    }

	private void closeTunInterface(boolean setNull) {

		try {
			// Any error while closing, including a null interface, is swallowed.
			tunInterface.close();
		} catch (Exception e) {
		}

		if (setNull)
			tunInterface = null;
	}

	private void unregisterInstance() {
		instanceRef = null;
	}

	private void createTunThread() {
		tunThread = new VpnThread(this);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        registerInstance();

        Locale.setDefault(new Locale("en"));
    }

	/**
	 * Shared with VpnThread, which passes the same 7300 to both the interface builder and
	 * Tun2Socks.
	 */
	final int mtu = 7300;
	ParcelFileDescriptor tunInterface = null;
	private final String sessionName = "Vpn Service";

	private Thread tunThread = null;

	private boolean pdnsdStarted = false;

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A sticky restart delivers no intent
		String action = intent != null ? intent.getAction() : null;

		if (action != null) {
            if (action.equals("START_VPN_SERVICE")) {
                Tun2Socks.Stop();
                closeTunInterface(true);

                // Any earlier pdnsd is stopped before a new start, so only one instance runs.
                startPdnsd(false);

                if (VpnUtil.isReady(this)) {
                    // The tun thread starts only if the VPN is ready and pdnsd started or was not
                    // needed.
                    pdnsdStarted = startPdnsd(true);

                    if (pdnsdStarted) {
                        createTunThread();
                        tunThread.start();
                    }
                }
            } else if (action.equals("STOP_VPN_SERVICE")) {
                // Cleared first so isRunning reports false while the rest of the teardown runs.
                unregisterInstance();

                Tun2Socks.Stop();

                startPdnsd(false);

                closeTunInterface(false);

                stopSelf();
            }
        }

		return START_STICKY;
	}

}
