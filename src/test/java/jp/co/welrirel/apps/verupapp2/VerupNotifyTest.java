/*
 * Checks what happens at boot after a version-up attempt. The boot broadcast leads to a comparison
 * of the version file with the running version. That gives a success or failure dialog and a
 * result broadcast, and the firmware images are deleted; on an encrypted device the card copy is
 * deleted as well. The version file must survive until the user presses OK, after which the
 * service stops itself and the file is gone. A boot with no version file shows and broadcasts
 * nothing, but it still cleans up.
 */
package jp.co.welrirel.apps.verupapp2;

import static jp.co.welrirel.apps.verupapp2.VerupStartTest.CARD_IMAGE;
import static jp.co.welrirel.apps.verupapp2.VerupStartTest.RUNNING;
import static jp.co.welrirel.apps.verupapp2.VerupStartTest.VERSION;
import static jp.co.welrirel.apps.verupapp2.VerupStartTest.click;
import static jp.co.welrirel.apps.verupapp2.VerupStartTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.stubs.Device;

/** The result at boot: VerupNotifyReceiver and VerupNotifyService. */
@RunWith(RobolectricTestRunner.class)
public class VerupNotifyTest {

	/**
	 * Prefix of the result actions. results() keeps only broadcasts that start with it, so success
	 * and failure appear as this prefix plus SUCCEED or FAILED.
	 */
	private static final String RESULT = "jp.co.welrirel.apps.verupapp2.VERSION_UP_";
	/**
	 * Every image name the cleanup must delete under Device.MNT_SDCARD: the plain and ICS images
	 * and their .tmp files.
	 */
	private static final File[] IMAGES = { new File(Device.MNT_SDCARD, "firmware.nb0"),
			new File(Device.MNT_SDCARD, "firmware.nb0.tmp"), new File(Device.MNT_SDCARD, "firmware.nb0.ics"),
			new File(Device.MNT_SDCARD, "firmware.nb0.ics.tmp") };

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	@Before
	public void build() {
		// Fixes the running version before each boot, so the version a test writes can equal it or
		// differ from it.
		Device.runningVersion(RUNNING);
	}

	@After
	public void shutdown() throws Exception {
		device.shutdown();
	}

	/** Boots with the images and the card copy in place and the version file as given (null: none). */
	private void boot(boolean encrypted, String version) throws Exception {
		device = Device.boot(true, encrypted);
		for (File image : IMAGES) {
			// One byte is enough, because only whether these files exist is checked afterwards.
			Files.write(image.toPath(), new byte[] { 1 });
		}
		Files.write(CARD_IMAGE.toPath(), new byte[] { 1 });
		if (version != null) {
			Files.writeString(VERSION.toPath(), version + "\n");
		}
		// All files are in place before the broadcast, so the boot handling finds them from its
		// first look.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	private List<String> results() {
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
				.filter(a -> a.startsWith(RESULT)).collect(Collectors.toList());
	}

	private boolean imagesRemoved() {
		for (File image : IMAGES) {
			if (image.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only once a service instance exists and has called stopSelf. A service that was never
	 * created counts as not stopped.
	 */
	private boolean stopped() {
		VerupNotifyService service = device.running(VerupNotifyService.class);
		return service != null && shadowOf(service).isStoppedBySelf();
	}

	/** Waits for the result dialog and the cleanup, checks the version file stays until OK. */
	private void expectResultThenOk(int title, int message) {
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && imagesRemoved(), 5000));
		AlertDialog dialog = (AlertDialog) expect(title, message);
		assertTrue(VERSION.exists());
		// The service must still be running while the dialog is up; it may stop only after OK.
		assertFalse(stopped());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(device.waitFor(this::stopped, 5000));
		assertFalse(VERSION.exists());
	}

	@Test
	public void bootAfterUpdateShowsSuccessBroadcastsAndCleansUp() throws Exception {
		// 01120301 differs from RUNNING (01120401), so the boot counts as a completed update.
		boot(false, "01120301");
		expectResultThenOk(R.string.verupnotify_success_title, R.string.verupnotify_success_message);
		assertEquals(List.of(RESULT + "SUCCEED"), results());
		// not an encrypted device: the card's copy is not the app's to remove
		assertTrue(CARD_IMAGE.exists());
	}

	@Test
	public void bootWithUnchangedVersionShowsFailureAndCleansCardOnEncryptedDevice() throws Exception {
		// The version file holds the running version itself, so the update did not take effect.
		// The result is failure, and on this encrypted device the card copy is removed too.
		boot(true, RUNNING);
		expectResultThenOk(R.string.verupnotify_failure_title, R.string.verupnotify_failure_message);
		assertEquals(List.of(RESULT + "FAILED"), results());
		assertFalse(CARD_IMAGE.exists());
	}

	@Test
	public void normalBootShowsNothingAndRemovesImages() throws Exception {
		// With no version file there is no result to report. Even so, the images and the card copy
		// are removed and the service stops.
		boot(true, null);
		assertTrue(device.waitFor(() -> stopped() && imagesRemoved() && !CARD_IMAGE.exists(), 5000));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(results().isEmpty());
	}
}
