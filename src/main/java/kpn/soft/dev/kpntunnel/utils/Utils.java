/*
 * Static helpers: an API level 21 check, a PendingIntent that opens the app's launcher activity,
 * and masking for logged addresses.
 */
package kpn.soft.dev.kpntunnel.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Utils {

	public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= 21;

	public static PendingIntent getMainIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());

		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	public static String mask(String text) {
		return text.replaceAll("[^.:]", "*");
	}
}
