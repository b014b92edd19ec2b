// Stand-in for the support library's notification builder under its shrunk name, which no
// registry serves: hands on to android.app.Notification.Builder.
package android.support.v7.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public class bm {

	public final ArrayList<Notification.Action> v = new ArrayList<Notification.Action>();
	private final Notification.Builder builder;

	public bm(Context context) { builder = new Notification.Builder(context); }

	public void a(int icon) { builder.setSmallIcon(icon); }

	public void a(CharSequence title) { builder.setContentTitle(title); }

	public void b(CharSequence text) { builder.setContentText(text); }

	public void c(CharSequence ticker) { builder.setTicker(ticker); }

	public void a(boolean ongoing) { builder.setOngoing(ongoing); }

	public void b(boolean autoCancel) { builder.setAutoCancel(autoCancel); }

	public void a(PendingIntent intent) { builder.setContentIntent(intent); }

	public void a(Uri sound) { builder.setSound(sound); }

	public void a(int icon, CharSequence title, PendingIntent intent) {
		v.add(new Notification.Action(icon, title, intent));
	}

	public Notification a() {
		return builder.setActions(v.toArray(new Notification.Action[0])).build().clone();
	}
}
