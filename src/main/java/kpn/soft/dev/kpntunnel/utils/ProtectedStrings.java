/*
 * Two public string constants, read by other classes.
 */
package kpn.soft.dev.kpntunnel.utils;

public class ProtectedStrings {

	// The protected values are not part of this source: empty placeholders
	public static final String PART_ONE = "";
	public static final String PART_TWO = "";
}
