// Plain stand-in for the app's native core library, which can't be had here:
// hands back what it is given and decodes nothing.
package kpn.soft.dev.kpntunnel.natives;

public class KPNCore {

	public static String parseValidate(String value) { return value; }
}
