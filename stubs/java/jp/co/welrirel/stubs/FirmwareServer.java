/*
 * Stand-in for the firmware server that the devices ask for updates: answers the firmware check
 * POST with a software XML describing one image file, and serves that file (with Range resume).
 * JDK only (com.sun.net.httpserver), bound to 127.0.0.1.
 */
package jp.co.welrirel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer implements Closeable {

	/** Path of the firmware check; the app's "config" preference "path" is this without the "/". */
	public static final String CHECK_PATH = "/device/firmware";

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File image;
	private final String version;
	private final String imagePath;
	private Map<String, String> lastForm;
	private String lastUserAgent;
	private String lastRange;
	private volatile String imageType = "application/octet-stream";

	private FirmwareServer(HttpServer server, ExecutorService executor, File image, String version) {
		this.server = server;
		this.executor = executor;
		this.image = image;
		this.version = version;
		this.imagePath = image == null ? null : "/" + image.getName();
	}

	/** Starts serving image (may be null: nothing to offer) as version on 127.0.0.1:port (0 = any). */
	public static FirmwareServer start(int port, File image, String version) throws IOException {
		if (image != null && !image.isFile()) {
			throw new FileNotFoundException(image.getPath());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "FirmwareServer");
			t.setDaemon(true);
			return t;
		});
		FirmwareServer fs = new FirmwareServer(server, executor, image, version);
		server.createContext("/", fs::handle);
		server.setExecutor(executor);
		server.start();
		return fs;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/<image file name>, or null when there is no image. */
	public String getImageUrl() {
		if (image == null) {
			return null;
		}
		try {
			return new URI("http", null, "127.0.0.1", getPort(), imagePath, null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Form fields of the last check request, or null before any check arrived. */
	public synchronized Map<String, String> lastForm() {
		return lastForm;
	}

	/** User-Agent of the last check request, or null. */
	public synchronized String lastUserAgent() {
		return lastUserAgent;
	}

	/** Range header of the last GET of the image, or null when it had none. */
	public synchronized String lastRange() {
		return lastRange;
	}

	/** Content-Type the image is served with (a misconfigured server or proxy may send another). */
	public void setImageType(String type) {
		imageType = type;
	}

	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (CHECK_PATH.equals(path)) {
				check(ex);
			} else if (imagePath != null && imagePath.equals(path) && image.isFile()) {
				download(ex);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private void check(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Allow", "POST");
			ex.sendResponseHeaders(405, -1);
			return;
		}
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		synchronized (this) {
			lastForm = Collections.unmodifiableMap(form);
			lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
			ex.sendResponseHeaders(415, -1);
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<software");
		if (image != null) {
			SimpleDateFormat release = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			release.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (version != null) {
				xml.append(" version=\"").append(escape(version)).append('"');
			}
			xml.append(" download_url=\"").append(escape(getImageUrl())).append('"');
			xml.append(" release=\"").append(release.format(new Date(image.lastModified()))).append('"');
		}
		byte[] out = xml.append("/>\n").toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private void download(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Allow", "GET");
			ex.sendResponseHeaders(405, -1);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		synchronized (this) {
			lastRange = range;
		}
		long size = image.length();
		long start = 0;
		long end = size - 1;
		int status = 200;
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		// A Range that is not one well-formed byte range is ignored and the whole file is sent.
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			try {
				if (m.group(1).isEmpty()) {
					start = Math.max(0, size - Long.parseLong(m.group(2)));
				} else {
					start = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						end = Math.min(end, Long.parseLong(m.group(2)));
					}
				}
				status = 206;
			} catch (NumberFormatException e) {
				start = 0;
			}
			if (status == 206 && (start >= size || end < start)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				ex.sendResponseHeaders(416, -1);
				return;
			}
		}
		long length = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", imageType);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (status == 206) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		// -1 makes HttpServer send "Content-Length: 0" for an empty file; 0 would mean chunked.
		ex.sendResponseHeaders(status, length > 0 ? length : -1);
		if (length <= 0) {
			return;
		}
		try (FileChannel ch = FileChannel.open(image.toPath()); OutputStream os = ex.getResponseBody()) {
			ch.position(start);
			InputStream in = Channels.newInputStream(ch);
			byte[] buf = new byte[8192];
			long left = length;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				os.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
