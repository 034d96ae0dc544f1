/*
 * Wraps android.util.Log: the one-argument form uses a fixed default tag, and the other forms take
 * a tag and concatenate their parts into one message before logging.
 */
package jp.co.welrirel.util.logger;

import android.util.Log;

/**
 * Logger.
 * <p>
 * Writes to android.util.Log; the parts of a message are joined in order. <br/>
 */
public final class Logger {

	private static final String DEFAULT_TAG = "verupapp2";

	private Logger() {
	}

	public static void v(String message) {
		Log.v(DEFAULT_TAG, message);
	}

	public static void v(String tag, Object... parts) {
		Log.v(tag, join(parts));
	}

	public static void d(String tag, Object... parts) {
		Log.d(tag, join(parts));
	}

	public static void e(String tag, Object... parts) {
		Log.e(tag, join(parts));
	}

	public static void e(String tag, Throwable tr, Object[] parts) {
		Log.e(tag, join(parts), tr);
	}

	/**
	 * StringBuilder.append prints a null element as "null"; a null array gives an empty message.
	 */
	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
