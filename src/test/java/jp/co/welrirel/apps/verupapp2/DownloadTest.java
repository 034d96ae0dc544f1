/*
 * Robolectric tests that drive the firmware download end to end. A FirmwareServer stub serves a
 * random 300,000-byte image, and OK on SysUpdate's download-confirm dialog starts
 * DLStatusUpdateService and FileDownloadService. The tests then check the progress screen,
 * notification 402, the finished or partial file on the stub SD card, and the dialog that follows.
 * After each test the server is closed and the device shut down, the device even if closing the
 * server throws. Services report back on the main looper, so helpers poll for dialogs by title.
 */
package jp.co.welrirel.apps.verupapp2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.bsfw.serversync.firmware.FirmwareInfo;
import jp.co.welrirel.bsfw.sysupdate.download.FileDownloadService;
import jp.co.welrirel.stubs.Device;
import jp.co.welrirel.stubs.FirmwareServer;

/** Downloading the firmware image from SysUpdate's download-confirm dialog: progress, resume, errors. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The version served and stored as the firmware to fetch; it must be written to verchk once
	 * the download is confirmed.
	 */
	private static final String NEW = "AB129302";
	/**
	 * Bytes already on disk in the resume tests, 100,000 of the 300,000, so a resumed fetch asks
	 * for bytes=100000- and needs 200,000 more.
	 */
	private static final int PARTIAL = 100_000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	/**
	 * A finished download lands in image and an unfinished one is kept in partial; tests check
	 * that partial is gone once image is complete.
	 */
	private final File image = new File(Device.SDCARD, "firmware.nb0");
	private final File partial = new File(Device.SDCARD, "firmware.nb0.tmp");
	private final File verchk = new File(Device.VERUP_DIR, "verchk");
	private Device device;
	private FirmwareServer server;
	/**
	 * Filled from Random(5) in boot, so every run serves the same content and the downloaded file
	 * can be compared byte for byte.
	 */
	private byte[] bytes = new byte[300_000];

	@Before
	public void boot() throws Exception {
		device = Device.boot(true, false);
		new Random(5).nextBytes(bytes);
		File file = folder.newFile("firmware.bin");
		Files.write(file.toPath(), bytes);
		server = FirmwareServer.start(0, file, NEW);
		app.getSharedPreferences("build", 0).edit().putString("version", "AB129301").commit();
		// as a finished check would have stored it
		FirmwareInfo.store(server.getImageUrl(), NEW, app);
	}

	@After
	public void shutdown() throws Exception {
		try {
			server.close();
		} finally {
			device.shutdown();
		}
	}

	/**
	 * Waits up to 20 seconds for the latest dialog to be showing with this title, then returns it;
	 * on time-out the assertion fails the test.
	 */
	private AlertDialog dialogTitled(int title) {
		assertTrue(device.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && app.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles the main looper after the click so that the handlers it posts have run before the test
	 * goes on.
	 */
	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		main.idle();
	}

	/**
	 * Builds the error text the app shows: the message string, the code label, the code number and
	 * the closing bracket, the same form MessageManagerTest expects from the provider.
	 */
	private String code(int message, int code) {
		return app.getString(message) + app.getString(R.string.error_message_code) + code
				+ app.getString(R.string.error_message_right_bracket);
	}

	private void confirmDownload() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SysUpdate.class.getName());
		Robolectric.buildActivity(SysUpdate.class, launch).setup();
		click(dialogTitled(R.string.sysupdate_app_dlg_dlm_run_confirm_title), BUTTON_POSITIVE);
	}

	/**
	 * Takes the activity SysUpdate started and sets it up; the assertion fails if the next started
	 * activity is anything else.
	 */
	private DownloadProgressActivity progressActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadProgressActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadProgressActivity.class, intent).setup().get();
	}

	/** The percent text and post time of the download notification 402, as shown. */
	private String[] notification402() {
		// Returns null when 402 is not active. The percent is read by applying the notification's
		// RemoteViews to a throwaway layout, because only the rendered view holds the text.
		for (StatusBarNotification s : nm.getActiveNotifications()) {
			if (s.getId() == 402) {
				TextView percent = s.getNotification().contentView.apply(app, new FrameLayout(app))
						.findViewById(R.id.sysupdate_download_percent_text);
				return new String[] { percent.getText().toString(), String.valueOf(s.getPostTime()) };
			}
		}
		return null;
	}

	@Test
	public void downloadShowsProgressAndOffersVersionUp() throws Exception {
		confirmDownload();
		assertEquals(NEW, new String(Files.readAllBytes(verchk.toPath())));
		DownloadProgressActivity activity = progressActivity();
		assertEquals(NEW, ((TextView) activity.findViewById(R.id.sysupdate_download_status_text)).getText().toString());
		TextView percent = activity.findViewById(R.id.sysupdate_download_percent_text);
		ProgressBar bar = activity.findViewById(R.id.sysupdate_download_status_progress);
		// Back is consumed with a toast and does not close the progress screen during the
		// download.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(app.getString(R.string.sysupdate_app_toast_download_backkey), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// DLStatusUpdateService binds FileDownloadService, which starts fetching, and shows 402 at 0%
		device.runStartedServices();
		// Runs main-thread tasks one at a time, up to 100, and stops as soon as 402 appears, so
		// the first report is seen before later ones run.
		for (int i = 0; i < 100 && notification402() == null; i++) {
			main.runOneTask();
		}
		String[] shown = notification402();
		assertEquals("0%", shown[0]);
		// the fetch runs to its end (FileDownloadService stops itself after its last report) while
		// its reports wait on the main thread
		FileDownloadService fetcher = device.running(FileDownloadService.class);
		// The fetch runs off the main thread, so the test waits in real time, up to 20 seconds,
		// while the looper stays paused with the reports queued.
		for (long end = System.currentTimeMillis() + 20000; !shadowOf(fetcher).isStoppedBySelf()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertTrue(shadowOf(fetcher).isStoppedBySelf());
		assertArrayEquals(bytes, Files.readAllBytes(image.toPath()));
		assertFalse(partial.exists());
		// the shadow keeps the posted object itself, so only a later post time tells a re-post
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// Drains up to 1000 queued reports until the screen reads 99%, the value the test expects
		// it to end on.
		for (int i = 0; i < 1000 && !"99%".equals(percent.getText().toString()); i++) {
			main.runOneTask();
		}
		assertEquals("99%", percent.getText().toString());
		assertEquals(99, bar.getProgress());
		String[] progressed = notification402();
		assertEquals("99%", progressed[0]);
		assertTrue("402 posted again", Long.parseLong(progressed[1]) > Long.parseLong(shown[1]));

		// Success removes 402 and finishes the progress screen; OK on its dialog starts
		// VerupStart.
		AlertDialog success = dialogTitled(R.string.downloadmanager_app_vup_success_title);
		assertNull(notification402());
		assertTrue(activity.isFinishing());
		click(success, BUTTON_POSITIVE);
		assertEquals(VerupStart.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Leaves the first PARTIAL bytes in the temporary file and the new version in verchk, as an
	 * interrupted download would, so confirming asks whether to resume. Either answer must still
	 * end with the full image and no temporary file.
	 */
	private void resume(int button) throws Exception {
		Files.write(partial.toPath(), Arrays.copyOf(bytes, PARTIAL));
		Files.write(verchk.toPath(), NEW.getBytes());
		confirmDownload();
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(resume.isShowing());
		assertEquals(app.getString(R.string.sysupdate_app_dlg_resume), shadowOf(resume).getMessage().toString());
		click(resume, button);
		dialogTitled(R.string.downloadmanager_app_vup_success_title);
		assertArrayEquals(bytes, Files.readAllBytes(image.toPath()));
		assertFalse(partial.exists());
	}

	@Test
	public void resumeYesFetchesOnlyTheRest() throws Exception {
		resume(BUTTON_POSITIVE);
		assertEquals("bytes=" + PARTIAL + "-", server.lastRange());
	}

	@Test
	public void resumeFitsWhenOnlyTheRestFits() throws Exception {
		// 250,000 bytes is below the 300,000 of the whole image and above the 200,000 still
		// missing.
		device.freeSpace(250_000); // less than the whole image, more than the rest
		resume(BUTTON_POSITIVE);
	}

	@Test
	public void resumeNoStartsAgain() throws Exception {
		resume(BUTTON_NEGATIVE);
		// Answering no fetches the whole file, so no Range header is sent.
		assertNull(server.lastRange());
	}

	/** Restarted by the system after its process was killed, the service has no intent and so no URL. */
	@Test
	public void restartWithoutIntentReportsTheMissingUrl() {
		Robolectric.buildService(DLStatusUpdateService.class).create().get().onStartCommand(null, 0, 1);
		AlertDialog error = dialogTitled(R.string.server_error_title);
		assertEquals(code(R.string.server_error_message_default, 50011), shadowOf(error).getMessage().toString());
	}

	@Test
	public void offChargerShowsAcError() {
		// With this battery state the AC check fails: no service is running afterwards and verchk
		// is never written.
		device.battery(50, 0);
		confirmDownload();
		AlertDialog error = dialogTitled(R.string.sysupdate_app_dlg_dlm_error_title);
		assertEquals(app.getString(R.string.sysupdate_app_ac_check_error_message), shadowOf(error).getMessage().toString());
		assertNull(device.running(DLStatusUpdateService.class));
		assertFalse(verchk.exists());
	}

	/** The download fails with code: its dialog, the progress screen closed, OK gives back 401. */
	private AlertDialog downloadFails(int code, int title, int message) {
		confirmDownload();
		DownloadProgressActivity activity = progressActivity();
		AlertDialog error = dialogTitled(title);
		assertEquals(code(message, code), shadowOf(error).getMessage().toString());
		assertTrue(activity.isFinishing());
		assertNull(notification402());
		// A failed download leaves no finished image behind.
		assertFalse(image.exists());
		return error;
	}

	private void ok(AlertDialog error) {
		click(error, BUTTON_POSITIVE);
		// After OK, notification 401 must be active.
		assertNotNull(shadowOf(nm).getNotification(401));
	}

	@Test
	public void missingImageGivesServerErrorAndCancelGivesNone() {
		// Points the stored URL at a path the server does not have.
		FirmwareInfo.store(server.getImageUrl() + ".gone", NEW, app);
		AlertDialog error = downloadFails(50001, R.string.server_error_title, R.string.server_error_message_default);
		// a cancel reaches the service like any code, but the provider has no text for it
		FileDownloadService.broadcastReceivedError(80001);
		main.idle();
		// The dialog already shown is still the latest one, so the cancel code added no dialog.
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		ok(error);
	}

	@Test
	public void wrongContentTypeGivesServerError() {
		server.setImageType("text/html");
		ok(downloadFails(50002, R.string.server_error_title, R.string.server_error_message_default));
	}

	@Test
	public void tooLittleFreeSpaceGivesCardError() {
		// Half the image, 150,000 bytes, is less than the 300,000 needed, which must give code
		// 70200.
		device.freeSpace(bytes.length / 2);
		ok(downloadFails(70200, R.string.verup_sdcard_error_title, R.string.verup_sdcard_error_message));
	}
}
