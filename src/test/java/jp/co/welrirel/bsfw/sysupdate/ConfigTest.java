/*
 * Checks Config's two lookups. The check URL is built from the scheme, host and path keys of the
 * "config" preferences, each falling back to its own default. The system version comes from the
 * first eight-character line of Config.SYSTEM_VER_FILE, or otherwise from the "version" key of the
 * "build" preferences.
 */
package jp.co.welrirel.bsfw.sysupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.stubs.Device;

/** Where the app asks for firmware, and which version it believes it runs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final File versionFile = new File(Config.SYSTEM_VER_FILE);
	private Device device;

	@Before
	public void boot() throws Exception {
		device = Device.boot(true, false);
	}

	@After
	public void shutdown() throws Exception {
		// The version file and its directory are removed after each test, so no later test reads a
		// version from them.
		versionFile.delete();
		versionFile.getParentFile().delete();
		device.shutdown();
	}

	@Test
	public void checkUrlIsBuiltFromConfigWithDefaultsPerKey() {
		assertEquals("https://firmware-server.example/device/firmware", Config.getCheckFirmwareUrl(app));
		SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		config.edit().putString("host", "127.0.0.1:8080").commit();
		// Only the host was set, so the scheme and the path keep their defaults.
		assertEquals("https://127.0.0.1:8080/device/firmware", Config.getCheckFirmwareUrl(app));
		config.edit().putString("scheme", "http").putString("path", "fw/check").commit();
		assertEquals("http://127.0.0.1:8080/fw/check", Config.getCheckFirmwareUrl(app));
	}

	@Test
	public void systemVersionIsFirstLineOfEightInVersionFileElsePreference() throws Exception {
		app.getSharedPreferences("build", Context.MODE_PRIVATE).edit().putString("version", "AB245011").commit();
		assertEquals("AB245011", Config.getSystemVersion(app));

		versionFile.getParentFile().mkdirs();
		// abc has 3 characters and AB24601 has 7, so CD246011 is the first line of eight; CD247011
		// after it is ignored.
		Files.write(versionFile.toPath(), "abc\nAB24601\nCD246011\nCD247011\n".getBytes());
		assertEquals("CD246011", Config.getSystemVersion(app));

		// With no eight-character line in the file, the preference is used again.
		Files.write(versionFile.toPath(), "abc\nAB24601\n".getBytes());
		assertEquals("AB245011", Config.getSystemVersion(app));
	}
}
