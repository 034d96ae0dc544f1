/*
 * Queries the app's MessageManager content provider with an error code as the selection string and
 * checks the row it returns. Column 0 holds the title, and column 1 holds the message with the
 * code label, the number and the closing bracket appended. Codes from each range are checked,
 * together with the cancel code, which gives no row.
 */
package jp.co.welrirel.apps.verupapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MessageManager provider: a title and a message, with the code appended, by error code. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The code travels as the selection argument, not in the URI; projection, selection arguments
	 * and sort order are all null.
	 */
	private Cursor query(int code) {
		return app.getContentResolver().query(Uri.parse("content://jp.co.welrirel.apps.verupapp2.MessageManager/"),
				null, String.valueOf(code), null, null);
	}

	private void expect(int code, int title, int message) {
		// try-with-resources closes the cursor even when an assertion fails, and each assertion
		// carries the code as its message, so a failure names the code.
		try (Cursor cursor = query(code)) {
			assertTrue(String.valueOf(code), cursor.moveToNext());
			assertEquals(String.valueOf(code), app.getString(title), cursor.getString(0));
			assertEquals(app.getString(message) + app.getString(R.string.error_message_code) + code
					+ app.getString(R.string.error_message_right_bracket), cursor.getString(1));
		}
	}

	@Test
	public void eachCodeRangeGivesItsTitleAndMessage() {
		// Several codes are checked per range, and neighbouring codes such as 10003 and 10004 get
		// different messages, so a range edge moved by one shows up as a failure.
		expect(10001, R.string.login_error_title_default, R.string.login_error_message_info_error);
		expect(10003, R.string.login_error_title_default, R.string.login_error_message_info_error);
		expect(10004, R.string.login_error_title_default, R.string.login_error_message_id_not_registed);
		expect(10005, R.string.login_error_title_default, R.string.login_error_message_id_limit_over);
		expect(10006, R.string.login_error_title_default, R.string.login_error_message_info_failed);
		expect(10007, R.string.login_error_title_in_processing, R.string.login_error_message_in_processing);
		expect(20001, R.string.sdcard_error_title, R.string.sdcard_error_message_no_sdcard);
		expect(20002, R.string.sdcard_error_title, R.string.sdcard_error_message_shortage_error);
		expect(20010, R.string.sdcard_error_title, R.string.sdcard_error_message_io_error);
		expect(30001, R.string.network_error_title, R.string.network_error_message);
		expect(40007, R.string.ssl_error_title, R.string.ssl_error_message);
		expect(50018, R.string.server_error_title, R.string.server_error_message_default);
		expect(52413, R.string.server_error_title, R.string.server_error_message_default);
		expect(50012, R.string.server_error_title, R.string.server_error_message_not_support_network);
		expect(60001, R.string.service_error_title, R.string.service_error_message);
		expect(71500, R.string.system_error_title, R.string.system_error_message);
		expect(73330, R.string.system_error_title, R.string.system_error_message);
		// 70015 falls back to the default title and message, while 70038, 71005 and 70200 each
		// have their own; 99999 also gets the default.
		expect(70015, R.string.default_error_title, R.string.default_error_message);
		expect(70038, R.string.service_error_title, R.string.service_sample_store_error_message);
		expect(71005, R.string.activate_idstore_error_title, R.string.activate_idstore_error_message);
		expect(70200, R.string.verup_sdcard_error_title, R.string.verup_sdcard_error_message);
		expect(99999, R.string.default_error_title, R.string.default_error_message);
	}

	@Test
	public void cancelGivesAnEmptyCursor() {
		// Cancel 80001 yields a cursor with no rows rather than null, so callers must check the
		// count.
		try (Cursor cursor = query(80001)) {
			assertEquals(0, cursor.getCount());
		}
	}
}
