/*
 * Stand-in for the tablet that this app runs on, under Robolectric, its host here.
 * It does what a tablet does for this app and Robolectric leaves out, and no more:
 * - hands the real CheckFirmwareService and FileDownloadService binders to bindService for
 *   their two actions, and runs the services that the app starts with startService (created
 *   once, then onStartCommand; a bind starts nothing), as Android would;
 * - the battery broadcast (level and plugged source), the card's free space for StatFs, a
 *   connected Wi-Fi network, the running system version (its build property);
 * - the folders the code names, made on this machine by boot() and removed by shutdown():
 *   /sdcard as a link to /mnt/sdcard, /mnt/sdcard2 (with its SND entry when a card is wanted),
 *   /cache/recovery, /data/data/jp.co.welrirel.apps.verupapp2/verup, and /dev/block/dm-0 only
 *   when an encrypted device is wanted.
 * Implicit service intents are let through by DeviceContextImpl (robolectric.properties).
 */
package jp.co.welrirel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

public final class Device {

	public static final File SDCARD = new File("/sdcard");
	public static final File MNT_SDCARD = new File("/mnt/sdcard");
	public static final File SDCARD2 = new File("/mnt/sdcard2");
	public static final File SND = new File(SDCARD2, "SND");
	public static final File RECOVERY = new File("/cache/recovery");
	public static final File VERUP_DIR = new File("/data/data/jp.co.welrirel.apps.verupapp2/verup");
	public static final File DM0 = new File("/dev/block/dm-0");

	private static final String[] BOUND_ACTIONS = {
		"jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService",
		"jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService" };

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
	private final List<File> mMade = new ArrayList<>();
	private int mStartId = 0;

	private Device() {
	}

	/**
	 * Boots the device: its folders, a charged battery on AC, a card with 1 GiB free, Wi-Fi
	 * connected, and the two bound services.
	 */
	public static Device boot(boolean card, boolean encrypted) throws IOException {
		Device device = new Device();
		device.mkdirs(MNT_SDCARD);
		if (!SDCARD.exists()) {
			Files.createSymbolicLink(SDCARD.toPath(), MNT_SDCARD.toPath());
			device.mMade.add(SDCARD);
		}
		device.mkdirs(card ? SND : SDCARD2);
		device.mkdirs(RECOVERY);
		device.mkdirs(VERUP_DIR);
		if (encrypted) {
			device.mkdirs(DM0.getParentFile());
			if (DM0.createNewFile()) {
				device.mMade.add(DM0);
			}
		}
		device.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		device.freeSpace(1L << 30);
		device.network(true);
		// Both bound services are created here at boot, before the app binds anything, whereas
		// Android creates a bound service only when a bind with BIND_AUTO_CREATE reaches it.
		for (String action : BOUND_ACTIONS) {
			device.service(new Intent(action));
		}
		return device;
	}

	/** The battery broadcast: level in percent, plugged source (0 when on battery). */
	public void battery(int level, int plugged) {
		// Only level, scale, plugged source and status are sent, while Android's battery broadcast
		// also carries health, voltage, temperature and other extras; a plugged battery at 100
		// still reads as charging here, never as full.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
						? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
	}

	/** The version of the system that the device runs, as its build property gives it. */
	public static void runningVersion(String version) {
		ShadowSystemProperties.override("ro.image.version.sharp", version);
	}

	/** Free space on the card, as StatFs reports it for each of its paths. */
	public void freeSpace(long bytes) {
		// Total and free blocks are the same count, so the card looks empty, and bytes short of a
		// whole 4096-byte block are dropped: 1 GiB gives 262144 blocks.
		long blocks = bytes / 4096;
		for (File dir : new File[] { SDCARD, MNT_SDCARD, SDCARD2 }) {
			ShadowStatFs.registerStats(dir, (int) Math.max(blocks, 1), (int) blocks, (int) blocks);
		}
	}

	/** Wi-Fi connected, or no network at all. */
	public void network(boolean connected) {
		Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.WIFI_ON, connected ? 1 : 0);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T running(Class<T> cls) {
		ServiceController<? extends Service> controller = mServices.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs what the app has asked of startService since the last call. */
	public void runStartedServices() {
		Intent intent;
		// Services the app starts wait here until this runs, either called directly or from
		// waitFor, whereas Android runs them on its own.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (!DeviceContextImpl.BOUND.remove(intent)) {
				// The start id counts up across every service of this device, while Android
				// numbers the starts of each service on its own.
				service(intent).withIntent(intent).startCommand(0, ++mStartId);
			}
		}
	}

	/**
	 * Lets the device run (main looper, started services, the app's own threads) until the
	 * condition holds or the time in real milliseconds is over.
	 */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Stops the services and removes the folders that boot() made. */
	public void shutdown() throws IOException {
		try {
			for (ServiceController<? extends Service> controller : mServices.values()) {
				controller.destroy();
			}
		} finally {
			mServices.clear();
			DeviceContextImpl.BOUND.clear();
			for (int i = mMade.size() - 1; i >= 0; i--) {
				delete(mMade.get(i));
			}
		}
	}

	private ServiceController<? extends Service> service(Intent intent) {
		String name;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
			name = info.serviceInfo.name;
		}
		ServiceController<? extends Service> controller = mServices.get(name);
		// A service that stopped itself is destroyed here only when the next start or bind for it
		// comes.
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(name, e);
			}
			mServices.put(name, controller);
			// a new instance of a bound service hands its own binder to the next binds
			for (String action : BOUND_ACTIONS) {
				Intent bind = new Intent(action);
				if (name.equals(mApp.getPackageManager().resolveService(bind, 0).serviceInfo.name)) {
					shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
							new ComponentName(mApp, name), controller.get().onBind(bind));
				}
			}
		}
		return controller;
	}

	private void mkdirs(File dir) {
		File top = dir;
		while (top.getParentFile() != null && !top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		if (!top.exists()) {
			mMade.add(top);
		}
		dir.mkdirs();
	}

	private static void delete(File file) throws IOException {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		Files.deleteIfExists(file.toPath());
	}
}
