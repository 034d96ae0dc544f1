/*
 * Drives the download-status screen through its "status" extra. Value 1 shows the downloading
 * dialog, and its OK finishes the activity. Value 0, or no extra, finishes the activity at once
 * with no dialog. The tests reuse VerupStartTest's expect and click helpers, so texts are checked
 * against resources and each click is followed by an idle main looper.
 */
package jp.co.welrirel.apps.verupapp2;

import static jp.co.welrirel.apps.verupapp2.VerupStartTest.click;
import static jp.co.welrirel.apps.verupapp2.VerupStartTest.expect;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The download-status screen. */
@RunWith(RobolectricTestRunner.class)
public class SysUpdateStatusActivityTest {

	private Activity launch(Intent intent) {
		return Robolectric.buildActivity(SysUpdateStatusActivity.class, intent).setup().get();
	}

	private Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), SysUpdateStatusActivity.class);
	}

	@Test
	public void downloadWorkingShowsDialogWhoseOkCloses() {
		Activity activity = launch(intent().putExtra("status", 1));
		AlertDialog dialog = (AlertDialog) expect(R.string.sysupdate_app_dlg_dlm_downloading_title,
				R.string.sysupdate_app_dlg_dlm_downloading_message);
		// Checked before the click, so the finish is shown to come from OK and not from the
		// launch.
		assertFalse(activity.isFinishing());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherOrMissingStatusCloses() {
		assertTrue(launch(intent().putExtra("status", 0)).isFinishing());
		assertTrue(launch(intent()).isFinishing());
		// A null latest dialog shows that neither status 0 nor a missing extra opened any dialog
		// before finishing.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
