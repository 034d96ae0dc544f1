/*
 * Checks the firmware-check chain. The boot broadcast sets a repeating wall-clock alarm, and the
 * alarm's receiver starts CheckFirmwareService. The service asks a local firmware server, and when
 * the answer is newer than the build version it stores it and posts notification 401, which opens
 * SysUpdate. A boot also posts that notification at once when a newer version is already stored.
 * Each test boots a device and writes the local version into the "build" preferences, and serve
 * points the "config" preferences at the server.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.co.welrirel.apps.verupapp2.SysUpdate;
import jp.co.welrirel.bsfw.serversync.service.WifiStateObservable;
import jp.co.welrirel.stubs.Device;
import jp.co.welrirel.stubs.FirmwareServer;

/** Checking for new firmware on the timer and at boot, ending in the update-available notification. */
@RunWith(RobolectricTestRunner.class)
public class CheckFirmwareTimerAndBootTest {

	/**
	 * The local build version. A server version is newer when its year, month, day or branch is
	 * later, as FirmwareRulesTest shows.
	 */
	private static final String LOCAL = "AB245011";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private Device device;
	private FirmwareServer server;

	@Before
	public void boot() throws Exception {
		device = Device.boot(true, false);
		app.getSharedPreferences("build", Context.MODE_PRIVATE).edit().putString("version", LOCAL).commit();
	}

	@After
	public void shutdown() throws Exception {
		device.shutdown();
		if (server != null) {
			server.close();
		}
	}

	private void serve(String version) throws Exception {
		// A null version serves no firmware file, so the check finds nothing newer; otherwise a
		// temporary file is offered under that version.
		server = FirmwareServer.start(0, version == null ? null : tmp.newFile("firmware.nb0"), version);
		// The path is stored without its leading slash, because the check URL adds one (ConfigTest
		// turns "fw/check" into "/fw/check").
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("host", "127.0.0.1:" + server.getPort())
				.putString("path", FirmwareServer.CHECK_PATH.substring(1)).putString("scheme", "http").commit();
	}

	/** The boot broadcast, which reaches every BOOT_COMPLETED receiver of the manifest. */
	private void bootCompleted() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast only queues the receivers; idling runs them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertUpdateNotification() {
		// The notification's content intent must open SysUpdate.
		Notification n = notifications.getNotification(401);
		assertEquals(SysUpdate.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private boolean checkStarted() {
		// The check service is recognised by its class name used as the intent action.
		return shadowOf(app).getAllStartedServices().stream()
				.anyMatch(i -> CheckFirmwareService.class.getName().equals(i.getAction()));
	}

	@Test
	public void timerSetAtBootStartsCheckThatNotifiesNewerVersion() throws Exception {
		serve("AB246011");
		long before = System.currentTimeMillis();
		bootCompleted();
		long after = System.currentTimeMillis();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// Checks repeat every 25 h (90,000,000 ms), and the first check is due 120,000 ms, two
		// minutes, after boot.
		assertEquals(25 * 60 * 60 * 1000L, alarm.getIntervalMs());
		// RTC: the app reads the wall clock, which Robolectric's looper clock does not drive
		assertTrue(alarm.getTriggerAtMs() >= before + 120000 && alarm.getTriggerAtMs() <= after + 120000);
		// Setting the alarm must not start a check on its own.
		assertFalse(checkStarted());

		// Fired by hand, because the shadow alarm manager never fires an alarm by itself.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(checkStarted());

		// The check talks to the server asynchronously, so the notification is polled for up to 20
		// s.
		assertTrue(device.waitFor(() -> notifications.getNotification(401) != null, 20000));
		assertUpdateNotification();
		// AB246011 is newer than LOCAL (month 6 against 5), and it is stored for the next boot to
		// use.
		assertEquals("AB246011", FirmwareInfo.getStoredFirmwareInfo(app).getVersion());
	}

	@Test
	public void timerCheckWithNothingNewerPostsNoNotification() throws Exception {
		serve(null);
		// The timer's broadcast is sent straight to its receiver, without going through the alarm.
		app.sendBroadcast(new Intent(CheckFirmwareTimerReceiver.SOFTWARE_UPDATE_CHECK)
				.setClass(app, CheckFirmwareTimerReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// The started check service is run here, so that device.running can return it below.
		device.runStartedServices();
		// a second check queued behind the timer's tells when the timer's one is over
		CountDownLatch done = new CountDownLatch(1);
		device.running(CheckFirmwareService.class).enqueueCheckFirmwareRequest(new ISCCheckFirmwareCallback.Stub() {
			@Override
			public void onFinished(boolean result, String url, String version, int errorCode) {
				done.countDown();
			}
		});
		// Twenty seconds bounds both checks; the callback's arguments are ignored.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// A received form proves the timer's check reached the server, and since nothing newer was
		// offered, no notification follows.
		assertNotNull(server.lastForm());
		assertEquals(0, notifications.size());
	}

	/** The cancel of a check service that ended does not end the Wi-Fi wait of the next one. */
	@Test
	public void nextServiceStillWaitsForWifi() throws Exception {
		// Shuts down the device from @Before and boots a new one in the same application, so
		// whatever the first shutdown cancelled must not reach the new wait.
		device.shutdown();
		device = Device.boot(true, false);
		// True means the wait saw Wi-Fi as ready instead of being cut short.
		assertTrue(WifiStateObservable.CheckAndWaitForWifiReadyOnlyWifi(app));
	}

	@Test
	public void bootNotifiesOnlyWhenStoredVersionIsNewer() throws Exception {
		// Nothing is stored yet, so the boot posts no notification.
		bootCompleted();
		assertEquals(0, notifications.size());

		// Stores a version newer than LOCAL; this test only stores the URL and never fetches it.
		FirmwareInfo.store("http://127.0.0.1/firmware.nb0", "AB246011", app);
		bootCompleted();
		assertUpdateNotification();
	}
}
