/*
 * Checks how SSConnectionManager turns each kind of failure into an SCResult result class and
 * detail code. The cases are bad arguments rejected before any connection, a port with no
 * listener, an unexpected HTTP status, a response with no body, and a read time-out. Loopback
 * sockets and servers on free ports produce each condition, so the real connection code runs every
 * time.
 */
package jp.co.welrirel.bsfw.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.bsfw.serversync.apis.SCErrorCode;
import jp.co.welrirel.stubs.FirmwareServer;

/** How a failed check request is reported: result class and detail code. */
@RunWith(RobolectricTestRunner.class)
public class SSConnectionManagerTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * JUnit creates a new test instance for each test, so a response code or time-out set in one
	 * test never reaches another.
	 */
	private final SSConnectionManager cm = new SSConnectionManager(RuntimeEnvironment.getApplication());

	private SCResult post(String url) {
		// The length 8 matches the eight bytes of "serial=1".
		return cm.sendPostRequest(url, FORM, new ByteArrayInputStream("serial=1".getBytes()), 8);
	}

	private static void assertResult(int result, int detail, SCResult actual) {
		assertEquals(result, actual.result);
		assertEquals(detail, actual.detail);
	}

	@Test
	public void requestsRejectedBeforeSending() {
		// A null URL and a zero body length are system errors, while a non-HTTP scheme counts as a
		// server parameter error.
		assertResult(SCResult.ERROR_SYSTEM, SCErrorCode.Parameter_Is_Null, post(null));
		assertResult(SCResult.ERROR_SYSTEM, SCErrorCode.Parameter_Is_Null,
				cm.sendPostRequest("http://127.0.0.1/", FORM, new ByteArrayInputStream(new byte[0]), 0));
		assertResult(SCResult.ERROR_SERVER, SCErrorCode.Server_Parameter_is_wrong, post("ftp://127.0.0.1/device/firmware"));
		// No request went out, so the response code is still 0.
		assertEquals(0, cm.getResCode());
	}

	@Test
	public void serverDownAndUnexpectedStatusAreMapped() throws Exception {
		int down;
		// Binds a free loopback port and closes it at once, so the port number is known and
		// nothing listens on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			down = s.getLocalPort();
		}
		// A refused connection is reported as a network error, not a server error.
		assertResult(SCResult.ERROR_NETWORK, 30003, post("http://127.0.0.1:" + down + "/device/firmware"));

		FirmwareServer server = FirmwareServer.start(0, null, null);
		try {
			// The firmware server has no handler for this path, so it answers 404.
			SCResult notFound = post("http://127.0.0.1:" + server.getPort() + "/no/such/path");
			assertResult(SCResult.ERROR_SERVER, SCErrorCode.Http_Unexpected_Response, notFound);
			// The 404 is kept both in the result and on the manager.
			assertEquals(404, notFound.responseCode);
			assertEquals(404, cm.getResCode());
		} finally {
			server.close();
		}
	}

	/** A response that has no body, such as 204, gives no body stream. */
	@Test
	public void responseWithoutBodyGivesNoStream() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 makes HttpServer send no body at all, as a 204 requires.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			// The GET's return value is not used; the outcome is read back from the manager.
			cm.sendGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware.nb0", 0);
			assertEquals(204, cm.getResCode());
			assertNull(cm.getBody());
		} finally {
			server.stop(0);
		}
	}

	/** The read time-out (30 s in the app) shortened through the manager's own setter. */
	@Test
	public void noAnswerWithinReadTimeOutIsMapped() throws Exception {
		// With backlog 1 the connection completes even though accept() is never called, so the
		// request is sent and no answer ever comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// 500 ms keeps the test short. The time-out must be set before the post for it to
			// apply.
			cm.setSocketTimeout(500);
			assertResult(SCResult.ERROR_NETWORK, 30012, post("http://127.0.0.1:" + silent.getLocalPort() + "/device/firmware"));
		}
	}
}
