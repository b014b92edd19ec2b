/*
 * Logs at info level. String.valueOf turns a null message, such as an exception's, into "null".
 */
package kpn.soft.dev.kpntunnel.utils;

import android.util.Log;

public class Logger {

	public static void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}
}
