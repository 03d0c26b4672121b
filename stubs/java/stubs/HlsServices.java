// Stand-in for the HLS web servers and the local NetSession interface, which can't be reached
// here. A test or run registers a folder for a host name with serve(); its files are served with
// byte ranges. A folder with a cookie.txt ("name=value") sets that cookie with a playlist asked
// for without it, and refuses its other files (403) to requests without it. Key files (.bin)
// expire in a minute. NetSession (127.0.0.1:9421), once started, answers
// /api?function=serveFile&url=... with the body of that url, fetched with the request's headers;
// netSessionRequests counts them.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsServices {
	private static final Map<String, File> folders = new ConcurrentHashMap<String, File>();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static HttpServer netSession;
	public static final AtomicInteger netSessionRequests = new AtomicInteger();

	/**
	 * Serves the files of a folder for a host name (which stubs/hosts must send here).
	 */
	public static void serve(String host, File folder) throws IOException {
		StandInServer.start();
		folders.put(host, folder);
	}

	/**
	 * Starts or stops the NetSession interface.
	 */
	public static synchronized void netSession(boolean up) throws IOException {
		if (up && netSession == null) {
			try {
				netSession = HttpServer.create(new InetSocketAddress("127.0.0.1", 9421), 0);
			} catch (BindException e) {
				return;
			}
			netSession.createContext("/api", HlsServices::serveFile);
			netSession.setExecutor(Executors.newCachedThreadPool());
			netSession.start();
		} else if (!up && netSession != null) {
			netSession.stop(0);
			netSession = null;
		}
	}

	/**
	 * Answers a request for a registered host; false when the host is not one.
	 */
	static boolean answer(HttpExchange exchange) throws IOException {
		File folder = folders.get(StandInServer.host(exchange));
		if (folder == null)
			return false;
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (!file.isFile() || path.contains("..")) {
			StandInServer.respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		File cookieFile = new File(folder, "cookie.txt");
		if (cookieFile.isFile()) {
			String cookie = new String(Files.readAllBytes(cookieFile.toPath()), StandardCharsets.UTF_8).trim();
			String sent = exchange.getRequestHeaders().getFirst("Cookie");
			if (sent == null || !Arrays.asList(sent.split(";\\s*")).contains(cookie)) {
				if (!path.endsWith(".m3u8")) {
					StandInServer.respond(exchange, 403, "text/plain", "no session cookie".getBytes(StandardCharsets.UTF_8));
					return true;
				}
				exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
			}
		}
		if (path.endsWith(".bin"))
			exchange.getResponseHeaders().add("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(1)));
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range);
		// Only the forms bytes=start-end and bytes=start- are honoured here. A suffix range such
		// as bytes=-500, or a list of ranges, gets the whole file with 200. A request such as
		// bytes=N- with N at or past the file's length gets an empty 206, where HTTP servers
		// answer 416.
		if (m.matches()) {
			int start = Integer.parseInt(m.group(1));
			int end = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
			body = Arrays.copyOfRange(body, Math.min(start, body.length), end + 1);
			// No Content-Range header goes with this 206, though HTTP requires one on a
			// single-range partial answer.
			code = 206;
		}
		StandInServer.respond(exchange, code, path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream", body);
		return true;
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		netSessionRequests.incrementAndGet();
		try {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || !query.startsWith("function=serveFile&url=")) {
				StandInServer.respond(exchange, 400, "text/plain", "unknown function".getBytes(StandardCharsets.UTF_8));
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(query.substring("function=serveFile&url=".length())).openConnection();
			for (String header : new String[] { "Range", "Cookie", "User-Agent" }) {
				if (exchange.getRequestHeaders().getFirst(header) != null)
					connection.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] body = in == null ? new byte[0] : in.readAllBytes();
			StandInServer.respond(exchange, code, "application/octet-stream", body);
		} finally {
			exchange.close();
		}
	}
}
