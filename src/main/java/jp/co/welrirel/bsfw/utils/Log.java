/*
 * Forwards each call, with its tag and message unchanged, to the android.util.Log method of the
 * same name, giving bsfw code one route for its log output.
 */
package jp.co.welrirel.bsfw.utils;

/**
 * Log.
 * <p>
 * The bsfw parts' log, written to android.util.Log. <br/>
 */
public final class Log {

	private Log() {
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
