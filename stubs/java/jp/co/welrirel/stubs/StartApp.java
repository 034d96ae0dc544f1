/*
 * The start command's driver (see README): starts the app as the tablet would, with the
 * firmware server stand-in serving a newer image and the device stand-in doing the tablet's
 * part. It launches SysUpdate as the launcher does, prints each screen it reaches (a dialog's
 * title, message and buttons, or an activity and its text) with a PNG of it under
 * target/screens, presses the buttons named in -Dpresses (for example ok,ok) in order, and
 * prints what each press led to: notifications, files written, the reboot asked for.
 * Run by Maven's test runner under Robolectric, the app's host here.
 */
package jp.co.welrirel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.apps.verupapp2.SysUpdate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final String LOCAL_VERSION = System.getProperty("localVersion", "CS24X150");
	private static final String SERVER_VERSION = System.getProperty("serverVersion", "CS24X151");
	private static final long WAIT_MILLIS = 60000;
	private static final File[] WATCHED = {
		new File("/sdcard/firmware.nb0.tmp"), new File("/sdcard/firmware.nb0"),
		new File("/mnt/sdcard2/firmware.nb0"), new File("/cache/recovery/command"),
		new File(Device.VERUP_DIR, "verchk"), new File(Device.VERUP_DIR, "version") };

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<Activity> mActivities = new ArrayList<>();
	private final Set<Dialog> mSeen = new HashSet<>();
	private final Map<File, Long> mFiles = new HashMap<>();
	private final Map<Integer, String> mNotifications = new HashMap<>();
	private int mReboots = 0;
	private int mScreens = 0;
	private Device mDevice;

	@Test
	public void start() throws Exception {
		String presses = System.getProperty("presses", "");
		mDevice = Device.boot(true, false);
		Device.runningVersion(LOCAL_VERSION);
		File image = new File("target/screens/firmware.nb0");
		image.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(image)) {
			byte[] block = new byte[4096];
			for (int i = 0; i < 256; i++) {
				java.util.Arrays.fill(block, (byte) i);
				out.write(block);
			}
		}
		try (FirmwareServer server = FirmwareServer.start(0, image, SERVER_VERSION)) {
			mApp.getSharedPreferences("config", 0).edit().putString("host", "127.0.0.1:" + server.getPort())
					.putString("path", FirmwareServer.CHECK_PATH.substring(1)).putString("scheme", "http").commit();
			mApp.getSharedPreferences("build", 0).edit().putString("version", LOCAL_VERSION).commit();
			System.out.println("firmware server: http://127.0.0.1:" + server.getPort() + FirmwareServer.CHECK_PATH
					+ " offers " + SERVER_VERSION + "; this device runs " + LOCAL_VERSION);

			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(mApp, SysUpdate.class.getName());
			// The launcher intent is handled directly by a Robolectric activity controller, which
			// brings SysUpdate up to resumed.
			mActivities.add(Robolectric.buildActivity(SysUpdate.class, launch).setup().get());
			Object screen = nextScreen(null);
			for (String press : presses.isEmpty() ? new String[0] : presses.split(",")) {
				if (!(screen instanceof AlertDialog)) {
					System.out.println("no button to press for '" + press + "'");
					break;
				}
				Button button = button((AlertDialog) screen, press.trim());
				if (button == null) {
					System.out.println("no button '" + press + "' on this screen");
					break;
				}
				System.out.println("> press " + button.getText());
				button.performClick();
				screen = nextScreen(screen);
			}
		} finally {
			mDevice.shutdown();
		}
	}

	/** Lets the device run until a new screen with buttons shows, printing what happens on the way. */
	private Object nextScreen(Object current) throws IOException {
		Object[] found = new Object[1];
		mDevice.waitFor(() -> {
			launchStartedActivities();
			report();
			// A reboot only records its reason here, while on a device the process would end, so
			// the wait stops at the first one.
			if (mReboots > 0) {
				return true;
			}
			Object screen = currentScreen();
			if (screen != null && screen != current && !mSeen.contains(screen)) {
				if (screen instanceof Dialog) {
					mSeen.add((Dialog) screen);
				}
				print(screen);
				if (screen instanceof AlertDialog && button((AlertDialog) screen, null) != null) {
					found[0] = screen;
					return true;
				}
			}
			return false;
		}, WAIT_MILLIS);
		if (mReboots > 0) {
			System.out.println("(the device reboots)");
		} else if (found[0] == null) {
			System.out.println("(no further screen with buttons)");
		}
		return found[0];
	}

	private void launchStartedActivities() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// Each started activity is built and resumed here without its launch flags or mode
				// being applied, and the one before it is never paused or stopped as Android would
				// do.
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				mActivities.add(activity);
				if (!activity.isFinishing() && activity.getWindow().getDecorView().isShown()) {
					print(activity);
				}
			} catch (ClassNotFoundException e) {
				System.out.println("activity not in this app: " + intent);
			}
		}
	}

	private Object currentScreen() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).isFinishing()) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	private void print(Object screen) {
		mScreens++;
		View root;
		if (screen instanceof Dialog) {
			Dialog dialog = (Dialog) screen;
			root = dialog.getWindow().getDecorView();
			System.out.println("== screen " + mScreens + ": dialog");
			if (dialog instanceof AlertDialog) {
				System.out.println("   title:   " + shadowOf((AlertDialog) dialog).getTitle());
			}
		} else {
			Activity activity = (Activity) screen;
			root = activity.getWindow().getDecorView();
			System.out.println("== screen " + mScreens + ": activity " + activity.getClass().getSimpleName());
		}
		List<String> texts = new ArrayList<>();
		List<String> buttons = new ArrayList<>();
		collect(root, texts, buttons);
		for (String text : texts) {
			System.out.println("   text:    " + text);
		}
		if (!buttons.isEmpty()) {
			System.out.println("   buttons: " + String.join(" | ", buttons));
		}
		System.out.println("   png:     " + snapshot(root, mScreens));
	}

	private static void collect(View view, List<String> texts, List<String> buttons) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			buttons.add(((Button) view).getText().toString());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, buttons);
			}
		}
	}

	/**
	 * The PNG is drawn at a fixed 720-pixel width, at most 1280 high, on a dark grey ground, not
	 * at the device's own screen size or theme background.
	 */
	private static String snapshot(View root, int number) {
		int width = 720;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
		int height = Math.max(root.getMeasuredHeight(), 1);
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff303030);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d.png", number));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return "not saved: " + e;
		}
		return file.getPath();
	}

	/** The dialog's button whose label is the given one (any case), or its first button. */
	private static Button button(AlertDialog dialog, String label) {
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
				AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE
					&& (label == null || button.getText().toString().equalsIgnoreCase(label))) {
				return button;
			}
		}
		return null;
	}

	/** Prints the notifications, files and reboots that are new since the last look. */
	private void report() {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
		Map<Integer, String> now = new HashMap<>();
		for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			String text = n.tickerText + (n.contentView != null ? " " + remoteTexts(n) : "");
			now.put(sbn.getId(), text);
			if (!mNotifications.containsKey(sbn.getId())) {
				System.out.println("   notification " + sbn.getId() + ": " + text);
			}
		}
		for (Integer id : mNotifications.keySet()) {
			if (!now.containsKey(id)) {
				System.out.println("   notification " + id + " removed");
			}
		}
		mNotifications.clear();
		mNotifications.putAll(now);
		for (File file : WATCHED) {
			Long size = file.exists() ? file.length() : null;
			Long before = mFiles.get(file);
			if (size != null && !size.equals(before) && (before == null || size == image())) {
				System.out.println("   file written: " + file + " (" + size + " bytes)" + content(file));
			} else if (size == null && before != null) {
				System.out.println("   file removed: " + file);
			}
			mFiles.put(file, size);
		}
		List<String> reboots = shadowOf((PowerManager) mApp.getSystemService(Application.POWER_SERVICE)).getRebootReasons();
		for (; mReboots < reboots.size(); mReboots++) {
			System.out.println("   reboot asked for: \"" + reboots.get(mReboots) + "\"");
		}
	}

	private static long image() {
		return new File("target/screens/firmware.nb0").length();
	}

	private static String content(File file) {
		if (file.length() > 100) {
			return "";
		}
		try {
			return ": " + new String(java.nio.file.Files.readAllBytes(file.toPath())).trim();
		} catch (IOException e) {
			return "";
		}
	}

	private String remoteTexts(Notification n) {
		ViewGroup parent = new android.widget.FrameLayout(mApp);
		View view = n.contentView.apply(mApp, parent);
		List<String> texts = new ArrayList<>();
		collect(view, texts, new ArrayList<>());
		return String.join(" ", texts);
	}
}
