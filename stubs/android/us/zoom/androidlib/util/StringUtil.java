// Stand-in for the Zoom SDK's us.zoom.androidlib.util.StringUtil (SDK not available from a registry).
package us.zoom.androidlib.util;

public class StringUtil {

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}
}
