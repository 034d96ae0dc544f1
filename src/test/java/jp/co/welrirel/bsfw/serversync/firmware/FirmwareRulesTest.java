/*
 * Checks the rules the firmware check rests on, none of which need a device or a server.
 * FirmwareInfo orders eight-character versions, and it accepts a server answer only when both
 * parts are absent, or when a valid URL comes with a well-formed newer version. SCUrl decides
 * which URLs are valid and escapes them.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URISyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the firmware check rests on: version order, validity of the server's answer, its URL. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

	/**
	 * Read as two lot letters, year 24, month 5, day 01 and branch 1, matching the field order of
	 * the malformed cases below.
	 */
	private static final String LOCAL = "AB245011";
	private static final String URL = "http://127.0.0.1:8080/firmware.nb0";

	@Test
	public void newerVersionIsDecidedByYearMonthDayThenBranch() {
		// Each value is later in one field: year 25, month X, month 6, day 02, branch 2.
		String[] newer = { "AB255011", "AB24X011", "AB246011", "AB245021", "AB245012" };
		for (String v : newer) {
			assertTrue(v, FirmwareInfo.isNewVersion(v, LOCAL));
		}
		// Months past 9 run X, Y, Z, each one later than the one before it.
		assertTrue(FirmwareInfo.isNewVersion("AB24Y011", "AB24X011"));
		assertTrue(FirmwareInfo.isNewVersion("AB24Z011", "AB24Y011"));
		// month before day, year before month
		assertFalse(FirmwareInfo.isNewVersion("AB244311", LOCAL));
		assertFalse(FirmwareInfo.isNewVersion("AB23Z311", LOCAL));
		// An equal version, a lower branch, an earlier year, another lot, and a malformed month or
		// year are all not newer; lot CD loses even with a later year.
		String[] notNewer = { LOCAL, "AB245010", "AB235011", "CD255011", "AB24A011", "AB2X5011" };
		for (String v : notNewer) {
			assertFalse(v, FirmwareInfo.isNewVersion(v, LOCAL));
		}
		// A missing version on either side is never newer.
		assertFalse(FirmwareInfo.isNewVersion(null, LOCAL));
		assertFalse(FirmwareInfo.isNewVersion("AB246011", null));
	}

	@Test
	public void firmwareInfoIsValidOnlyWhenBothMissingOrWellFormedAndNewer() {
		// No URL together with no version means there is no update, and that is a valid answer.
		assertTrue(FirmwareInfo.isValidFirmwareInfo(null, null, LOCAL));
		assertTrue(FirmwareInfo.isValidFirmwareInfo(URL, "AB24X011", LOCAL));
		// It is invalid when only one of the two is present, when the URL is not HTTP, when the
		// version equals the local one, or when there is no local version.
		assertFalse(FirmwareInfo.isValidFirmwareInfo(URL, null, LOCAL));
		assertFalse(FirmwareInfo.isValidFirmwareInfo(null, "AB246011", LOCAL));
		assertFalse(FirmwareInfo.isValidFirmwareInfo("ftp://127.0.0.1/firmware.nb0", "AB246011", LOCAL));
		assertFalse(FirmwareInfo.isValidFirmwareInfo(URL, LOCAL, LOCAL));
		assertFalse(FirmwareInfo.isValidFirmwareInfo(URL, "AB246011", null));
		// length, lot, year, month (1-9, X-Z), day and branch
		String[] malformed = { "AB24601", "AB2460111", "A-246011", "ABX46011", "AB240011", "AB24A011", "AB246X11", "AB24601Z" };
		for (String v : malformed) {
			assertFalse(v, FirmwareInfo.isValidFirmwareInfo(URL, v, LOCAL));
		}
	}

	@Test
	public void onlyHttpUrlsThatCanBeEscapedAreValid() throws Exception {
		assertTrue(SCUrl.isValidUrl(URL));
		// The case of the scheme does not matter, and spaces or a fragment still pass because they
		// can be escaped.
		assertTrue(SCUrl.isValidUrl("HTTPS://example.com/a b?q=1#top"));
		assertFalse(SCUrl.isValidUrl(null));
		assertFalse(SCUrl.isValidUrl(""));
		assertFalse(SCUrl.isValidUrl("ftp://example.com/firmware.nb0"));
		// The unclosed bracket in the host cannot be parsed, so the URL is refused.
		assertFalse(SCUrl.isValidUrl("http://[example.com/firmware.nb0"));

		// A space becomes %20 and ü becomes its UTF-8 bytes %C3%BC, while the port, the query
		// separator and the fragment mark stay as they are.
		assertEquals("http://example.com:80/a%20b/%C3%BC?q=x%20y#f",
				SCUrl.escapeURI("http://example.com:80/a b/\u00fc?q=x y#f"));
		// a '?' inside the fragment is no query
		assertEquals("http://example.com/p#f?x", SCUrl.escapeURI("http://example.com/p#f?x"));
		// A URL with no path comes back unchanged, with no slash added.
		assertEquals("http://example.com", SCUrl.escapeURI("http://example.com"));
		try {
			// A null URL throws URISyntaxException instead of returning a value.
			SCUrl.escapeURI(null);
			throw new AssertionError("null escaped");
		} catch (URISyntaxException expected) {
		}
	}
}
