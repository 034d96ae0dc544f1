/*
 * Robolectric tests of the firmware check made on request: SysUpdate is launched, OK is pressed on
 * its update-confirm dialog, and the next dialog is awaited by title. Each test points the app's
 * config preferences at one of three targets: a FirmwareServer stub, a JDK HttpServer with fixed
 * answers, or a bare ServerSocket that never replies. The build preferences hold the local version
 * and model that the request reports. After each test the device shuts down first, then any server
 * that was started is closed.
 */
package jp.co.welrirel.apps.verupapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.bsfw.serversync.firmware.FirmwareInfo;
import jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService;
import jp.co.welrirel.stubs.Device;
import jp.co.welrirel.stubs.FirmwareServer;

/** Checking for new firmware on request: SysUpdate's update-confirm OK, through to its next dialog. */
@RunWith(RobolectricTestRunner.class)
public class SysUpdateCheckFirmwareTest {

	private static final String LOCAL = "AB245011";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;
	private FirmwareServer server;

	@Before
	public void boot() throws Exception {
		device = Device.boot(true, false);
		app.getSharedPreferences("build", Context.MODE_PRIVATE).edit()
				.putString("version", LOCAL).putString("model", "TAB01").commit();
	}

	@After
	public void shutdown() throws Exception {
		device.shutdown();
		if (server != null) {
			server.close();
		}
	}

	/**
	 * A null version starts the server with no image and no version; otherwise an empty temporary
	 * file is served under that version. substring(1) drops the first character of CHECK_PATH,
	 * giving the same form as the other paths stored here, such as device/firmware.
	 */
	private void serve(String version) throws Exception {
		File image = tmp.newFile("firmware.nb0");
		server = FirmwareServer.start(0, version == null ? null : image, version);
		pointAt("127.0.0.1:" + server.getPort(), FirmwareServer.CHECK_PATH.substring(1));
	}

	/**
	 * Overwrites all three keys each time, so a later call fully retargets the next check, as the
	 * loop in failedRequestsShowNetworkError relies on.
	 */
	private void pointAt(String host, String path) {
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("host", host).putString("path", path).putString("scheme", "http").commit();
	}

	private ActivityController<SysUpdate> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SysUpdate.class.getName());
		return Robolectric.buildActivity(SysUpdate.class, launch).setup();
	}

	/** Launches SysUpdate and presses OK on its update-confirm dialog. */
	private ActivityController<SysUpdate> launchAndCheck() {
		ActivityController<SysUpdate> screen = launch();
		// Allows five seconds for the confirm dialog to appear before OK is pressed on it.
		assertTrue(device.waitFor(() -> showing(R.string.sysupdate_app_dlg_update_confirm_title), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return screen;
	}

	/**
	 * False when no dialog has been shown or the latest one is dismissed, so it suits polling.
	 */
	private boolean showing(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& app.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	private void expectDialog(int title) {
		assertTrue(app.getString(title), device.waitFor(() -> showing(title), 20000));
	}

	@Test
	public void newerVersionIsStoredAndDownloadConfirmShows() throws Exception {
		serve("AB246011");
		// Sets a device ID so the request carries an imei field; without one only serial is sent,
		// as the next test checks.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
		launchAndCheck();
		expectDialog(R.string.sysupdate_app_dlg_dlm_run_confirm_title);

		FirmwareInfo stored = FirmwareInfo.getStoredFirmwareInfo(app);
		assertEquals(server.getImageUrl(), stored.getUrl());
		assertEquals("AB246011", stored.getVersion());
		assertEquals("352099001761481", server.lastForm().get("imei"));
		assertTrue(server.lastForm().containsKey("serial"));
		// The agent must read bsfw/ and the local version, then the model and four numbers in
		// parentheses, two of them joined by x.
		assertTrue(server.lastUserAgent(), server.lastUserAgent().matches("bsfw/" + LOCAL + " \\(TAB01;\\d+;\\d+x\\d+;\\d+\\)"));
	}

	@Test
	public void nothingOnServerShowsNotUpdateAndStoresNothing() throws Exception {
		serve(null);
		launchAndCheck();
		expectDialog(R.string.sysupdate_app_dlg_not_update_title);
		// An empty answer stores no version.
		assertNull(FirmwareInfo.getStoredFirmwareInfo(app).getVersion());
		assertEquals(1, server.lastForm().size()); // no valid IMEI: the serial only
	}

	@Test
	public void versionNotNewerClearsStoredInfoAndShowsNetworkError() throws Exception {
		// An older stored offer must be cleared when the server's version equals the local one.
		FirmwareInfo.store("http://127.0.0.1/old.nb0", "AB244011", app);
		serve(LOCAL);
		launchAndCheck();
		expectDialog(R.string.sysupdate_app_dlg_network_error_title);
		assertNull(FirmwareInfo.getStoredFirmwareInfo(app).getUrl());
	}

	/** Server down, a wrong content type, a bad XML: each ends in the network-error dialog. */
	@Test
	public void failedRequestsShowNetworkError() throws Exception {
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		answer(bad, "/html", "text/html", "<html><body>maintenance</body></html>");
		// The XML stops in the middle of an attribute, so parsing must fail.
		answer(bad, "/broken", "text/xml", "<?xml version=\"1.0\"?><software version=\"AB246011");
		bad.start();
		int down;
		// A ServerSocket on port 0 is opened and closed only to learn a free port; connecting to
		// it later is refused, which stands for a server that is down.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			down = s.getLocalPort();
		}
		try {
			// Each target gets a fresh launch, and all three must end in the network-error dialog.
			String[][] targets = { { "127.0.0.1:" + down, "device/firmware" },
					{ "127.0.0.1:" + bad.getAddress().getPort(), "html" },
					{ "127.0.0.1:" + bad.getAddress().getPort(), "broken" } };
			for (String[] target : targets) {
				pointAt(target[0], target[1]);
				launchAndCheck();
				expectDialog(R.string.sysupdate_app_dlg_network_error_title);
			}
		} finally {
			bad.stop(0);
		}
	}

	private static void answer(HttpServer server, String path, String type, String body) {
		server.createContext(path, ex -> {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			// Sends the exact body length before writing the body, then close ends the exchange.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
	}

	/** The download service bound first: no check is offered until the check service is bound too. */
	@Test
	public void nothingOfferedBeforeCheckServiceIsBound() {
		// Binding to the check service's action fails, so only the download service gets bound and
		// the confirm dialog must not show.
		shadowOf(app).declareActionUnbindable(ISCCheckFirmwareService.class.getName());
		launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// After ten seconds of looper time, a system-error dialog is expected instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertTrue(showing(R.string.system_error_title));
	}

	/** Left during the check and opened again, the update-confirm dialog shown again still starts a check. */
	@Test
	public void confirmShownAgainAfterReturnStillAnswers() throws Exception {
		// With backlog 1 and no accept, the request is never answered, so only a time-out can end
		// a check.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			pointAt("127.0.0.1:" + silent.getLocalPort(), "device/firmware");
			ActivityController<SysUpdate> screen = launchAndCheck();
			shadowOf(Looper.getMainLooper()).idle();
			// Leaving and coming back brings the confirm dialog back, and its OK must start a new
			// check.
			screen.pause().stop().restart().resume();
			assertTrue(device.waitFor(() -> showing(R.string.sysupdate_app_dlg_update_confirm_title), 5000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// the first check never answers: the new one's time-out tells that it was started
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
			assertTrue(showing(R.string.sysupdate_app_dlg_network_error_title));
		}
	}

	@Test
	public void noAnswerWithinTimeOutShowsNetworkError() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The accept below waits at most ten seconds for the app's request and throws if none
			// arrives.
			silent.setSoTimeout(10000);
			pointAt("127.0.0.1:" + silent.getLocalPort(), "device/firmware");
			launchAndCheck();
			shadowOf(Looper.getMainLooper()).idle(); // the OK click's handler
			// The accepted socket is held open without an answer while idleFor advances the main
			// looper 30 seconds; the network-error dialog must then be showing.
			try (Socket request = silent.accept()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
				assertTrue(showing(R.string.sysupdate_app_dlg_network_error_title));
			}
		}
	}
}
