/*
 * Walks VerupStart's dialog chain from the start dialog through confirmation to the reboot into
 * recovery. It also covers the branches for low battery, cancel, a missing image, the ICS flag, an
 * encrypted device without a card, and failed copies. On an encrypted device
 * EncryptedVerupStartService copies the image to the card, shows a progress dialog, and reboots
 * after a delay. The static constants and the expect and click helpers are shared with the other
 * verupapp2 tests, so changing them changes those tests as well.
 */
package jp.co.welrirel.apps.verupapp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import jp.co.welrirel.stubs.Device;

/** Starting the version-up: VerupStart's dialogs, and the copy to the card on an encrypted device. */
@RunWith(RobolectricTestRunner.class)
public class VerupStartTest {

	/**
	 * The running version as the build property reports it. The version file written before the
	 * reboot must hold exactly this value.
	 */
	static final String RUNNING = "01120401";
	static final File IMAGE = new File(Device.MNT_SDCARD, "firmware.nb0");
	static final File ICS_IMAGE = new File(Device.MNT_SDCARD, "firmware.nb0.ics");
	static final File CARD_IMAGE = new File(Device.SDCARD2, "firmware.nb0");
	static final File VERSION = new File(Device.VERUP_DIR, "version");
	static final File COMMAND = new File(Device.RECOVERY, "command");
	/**
	 * 100,000 zero bytes with 7 as the last byte, so a copy that is cut short, or zero-filled at
	 * its end, fails the byte comparison.
	 */
	static final byte[] DATA = new byte[100_000];
	static {
		DATA[DATA.length - 1] = 7;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	@Before
	public void build() {
		// the tablet's build property that names the running version
		Device.runningVersion(RUNNING);
	}

	@After
	public void shutdown() throws Exception {
		// Guarded because each test boots its own device, and the boot can throw before device is
		// set.
		if (device != null) {
			device.shutdown();
		}
	}

	/**
	 * Checks that the latest dialog is showing and has the expected title, then returns it. A
	 * message of 0 skips the message check, for texts that differ between cases or are checked
	 * elsewhere.
	 */
	static Dialog expect(int title, int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(title), shadowOf((AlertDialog) dialog).getTitle().toString());
		if (message != 0) {
			assertEquals(app.getString(message),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		}
		return dialog;
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, so the next dialog or the finish
		// is in place when the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service's copy has ended: it takes its wake lock whatever the outcome. */
	private static boolean copied() {
		// With no lock yet, or a lock not held, the copy has not reached its end and waitFor keeps
		// polling.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	private List<String> reboots() {
		// The reboot reasons Robolectric's power manager recorded. An empty list means no reboot
		// was requested.
		return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
	}

	private Activity verupStart(Intent intent) {
		return Robolectric.buildActivity(VerupStart.class, intent).setup().get();
	}

	private Intent verupStartIntent() {
		return new Intent(app, VerupStart.class);
	}

	/** Confirms the start and the confirmation dialogs (normal texts). */
	private void startAndConfirm() {
		// The start dialog's message is not checked here because it differs between encrypted and
		// plain devices.
		click(expect(R.string.verupstart_start_dialog_title, 0), AlertDialog.BUTTON_POSITIVE);
		click(expect(R.string.verupstart_confirmation_dialog_title, R.string.verupstart_confirmation_dialog_message),
				AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void sysUpdateWithImageStartsVersionUpAndRebootsIntoRecovery() throws Exception {
		device = Device.boot(true, false);
		// 50 % on AC is enough to start; the next test shows that 49 % is not.
		device.battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		Files.write(IMAGE.toPath(), DATA);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SysUpdate.class.getName());
		Activity sysUpdate = Robolectric.buildActivity(SysUpdate.class, launch).setup().get();
		assertTrue(device.waitFor(sysUpdate::isFinishing, 5000));
		// SysUpdate finishes once it has started VerupStart. Robolectric does not run a started
		// activity itself, so the test reads the intent and builds VerupStart from it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VerupStart.class.getName(), started.getComponent().getClassName());

		Activity activity = verupStart(started);
		expect(R.string.verupstart_start_dialog_title, R.string.verupstart_start_dialog_message);
		startAndConfirm();
		// Before the reboot, the running version is saved for the check at the next boot, and
		// recovery is told to load the image from SDCARD1.
		assertEquals(RUNNING, Files.readString(VERSION.toPath()));
		assertEquals("--nb0_download=SDCARD1:firmware.nb0\n", Files.readString(COMMAND.toPath()));
		assertEquals(List.of("recovery"), reboots());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lowBatteryCancelAndMissingImageEndWithoutUpdate() throws Exception {
		device = Device.boot(true, false);
		// 49 %: the start dialog leads to the not-ready dialog, whose OK closes
		device.battery(49, BatteryManager.BATTERY_PLUGGED_AC);
		Activity activity = verupStart(verupStartIntent());
		click(expect(R.string.verupstart_start_dialog_title, 0), AlertDialog.BUTTON_POSITIVE);
		click(expect(R.string.verupstart_notready_dialog_title, R.string.verupstart_notready_dialog_message),
				AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// Cancel in the start dialog and in the confirmation dialog: the cancel dialog
		device.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		// The 100 % level holds for both cancel runs and for the missing-image run below.
		activity = verupStart(verupStartIntent());
		click(expect(R.string.verupstart_start_dialog_title, 0), AlertDialog.BUTTON_NEGATIVE);
		click(expect(R.string.verupstart_cancel_title, R.string.verupstart_cancel_message), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		activity = verupStart(verupStartIntent());
		click(expect(R.string.verupstart_start_dialog_title, 0), AlertDialog.BUTTON_POSITIVE);
		click(expect(R.string.verupstart_confirmation_dialog_title, 0), AlertDialog.BUTTON_NEGATIVE);
		expect(R.string.verupstart_cancel_title, R.string.verupstart_cancel_message);

		// no image: OK in the confirmation gives the error dialog and writes nothing
		activity = verupStart(verupStartIntent());
		// No file was written to the image path in this test, so confirming finds no image.
		startAndConfirm();
		click(expect(R.string.verupstart_error_title, R.string.verupstart_error_message), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// The error path must stop before writing the version file or the recovery command, and
		// before rebooting.
		assertFalse(VERSION.exists());
		assertFalse(COMMAND.exists());
		assertTrue(reboots().isEmpty());
	}

	@Test
	public void icsFlagFourUsesHcToIcsTextsImageAndMarker() throws Exception {
		device = Device.boot(true, false);
		// Only the ICS image exists; the plain image path stays empty until the start moves the
		// image there.
		Files.write(ICS_IMAGE.toPath(), DATA);
		verupStart(verupStartIntent().putExtra("ics_flag", 4));
		click(expect(R.string.verupapp_for_dialog_title_hc_to_ics_with_tm,
				R.string.verupstart_start_dialog_for_ics_update_message), AlertDialog.BUTTON_POSITIVE);
		click(expect(R.string.verupapp_for_dialog_title_hc_to_ics, 0), AlertDialog.BUTTON_POSITIVE);
		// The ICS image is moved, not copied: its name is gone, and the plain name holds the same
		// bytes.
		assertFalse(ICS_IMAGE.exists());
		assertArrayEquals(DATA, Files.readAllBytes(IMAGE.toPath()));
		// The flag value is kept in the icsvup marker file as the text 4.
		assertEquals("4", Files.readString(new File(Device.VERUP_DIR, "icsvup").toPath()));
		assertEquals("--nb0_download=SDCARD1:firmware.nb0\n", Files.readString(COMMAND.toPath()));
		assertEquals(List.of("recovery"), reboots());
	}

	@Test
	public void encryptedDeviceCopiesImageToCardThenRebootsAfterItsWait() throws Exception {
		// Booted encrypted and with a card; the card-less test below passes false as the first
		// argument.
		device = Device.boot(true, true);
		Files.write(IMAGE.toPath(), DATA);
		Activity activity = verupStart(verupStartIntent());
		expect(R.string.verupstart_start_dialog_title, R.string.verupstart_start_dialog_encrypted_message);
		startAndConfirm();
		// The activity finishes at once, and the copy and the reboot continue in the service.
		assertTrue(activity.isFinishing());
		assertEquals(RUNNING, Files.readString(VERSION.toPath()));
		// Unlike the plain device's command, this one names no SDCARD1 location.
		assertEquals("--nb0_download\n", Files.readString(COMMAND.toPath()));

		// The copy ends asynchronously, so the held wake lock is polled for up to 10 s.
		assertTrue(device.waitFor(VerupStartTest::copied, 10000));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		expect(R.string.verupstart_file_copying_title, 0);
		assertArrayEquals(DATA, Files.readAllBytes(CARD_IMAGE.toPath()));
		// The reboot is due 30 s after the copy. At 29,999 ms of looper time none has happened,
		// and one more millisecond triggers it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
		assertTrue(reboots().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(List.of("recovery"), reboots());
		assertFalse(progress.isShowing());
		// device.running returns the service instance, which by now has stopped itself.
		assertTrue(shadowOf(device.running(EncryptedVerupStartService.class)).isStoppedBySelf());
	}

	@Test
	public void encryptedDeviceWithoutCardShowsSdNotReady() throws Exception {
		// First argument false: no card, so the start is refused before any command is written.
		device = Device.boot(false, true);
		Files.write(IMAGE.toPath(), DATA);
		Activity activity = verupStart(verupStartIntent());
		click(expect(R.string.verupstart_start_dialog_title, 0), AlertDialog.BUTTON_POSITIVE);
		click(expect(R.string.verupstart_sdnotready_title, R.string.verupstart_sdnotready_message),
				AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(COMMAND.exists());
	}

	@Test
	public void failedCopyShowsErrorOrNoSpaceAndOkRemovesCopyAndVersion() throws Exception {
		device = Device.boot(true, true);
		// no image to copy: the error dialog
		copyAndExpect(R.string.verupstart_error_title, R.string.verupstart_error_message);
		// a full card (its free space ends at once): the no-space dialog
		Files.write(IMAGE.toPath(), DATA);
		// Writes through this link go to /dev/full, which rejects every write with a no-space
		// error.
		Files.createSymbolicLink(CARD_IMAGE.toPath(), new File("/dev/full").toPath());
		copyAndExpect(R.string.verupstart_sd_no_left_space_title, R.string.verupstart_sd_no_left_space_message);
		// NOFOLLOW_LINKS tests the link itself, because /dev/full always exists; the OK must have
		// deleted the link.
		assertFalse(Files.exists(CARD_IMAGE.toPath(), LinkOption.NOFOLLOW_LINKS));
		// Neither failure may lead to a reboot.
		assertTrue(reboots().isEmpty());
	}

	/** Starts the service as VerupStart does, expects its failure dialog, and presses OK. */
	private void copyAndExpect(int title, int message) throws Exception {
		// Writes the version file as VerupStart does before it starts the service, so the test can
		// see the failure's OK delete it.
		Files.writeString(VERSION.toPath(), RUNNING);
		app.startService(new Intent(app, EncryptedVerupStartService.class));
		assertTrue(device.waitFor(VerupStartTest::copied, 10000));
		click(expect(title, message), AlertDialog.BUTTON_POSITIVE);
		// After OK the service stops itself; device.running finds the instance started just above.
		assertTrue(device.waitFor(() -> shadowOf(device.running(EncryptedVerupStartService.class)).isStoppedBySelf(), 5000));
		assertFalse(VERSION.exists());
	}
}
