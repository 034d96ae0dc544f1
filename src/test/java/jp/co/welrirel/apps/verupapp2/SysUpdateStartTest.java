/*
 * Launches SysUpdate the way the home screen does and checks which confirmation dialog it opens,
 * depending on whether the device reports a network. Each test boots a device before it runs and
 * shuts it down after. The shared launchAndExpect helper polls for the dialog, then compares its
 * title and message with the given string resources.
 */
package jp.co.welrirel.apps.verupapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class SysUpdateStartTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	@Before
	public void boot() throws Exception {
		device = Device.boot(true, false);
	}

	@After
	public void shutdown() throws Exception {
		device.shutdown();
	}

	/**
	 * Builds SysUpdate from a launcher intent. The dialog can appear after setup returns, so the
	 * latest dialog is polled for up to 5 s before its texts are read.
	 */
	private void launchAndExpect(int title, int message) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SysUpdate.class.getName());
		Robolectric.buildActivity(SysUpdate.class, launch).setup();
		assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void launcherShowsUpdateConfirmDialogWhenNetworkIsUp() {
		launchAndExpect(R.string.sysupdate_app_dlg_update_confirm_title,
				R.string.sysupdate_app_dlg_update_confirm_message);
	}

	@Test
	public void launcherShowsNetworkConfirmDialogWithoutNetwork() {
		// The network is turned off before launch. The boot in @Before leaves it up, and the other
		// test relies on that default.
		device.network(false);
		launchAndExpect(R.string.sysupdate_app_dlg_network_confirm_title,
				R.string.sysupdate_app_dlg_network_confirm_message);
	}
}
