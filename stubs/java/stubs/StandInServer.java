// Stand-in for every web server the code calls, which can't be reached here. It listens on
// 127.0.0.1:80; stubs/hosts, given to the JVM with -Djdk.net.hosts.file, sends the code's host
// names there. It answers the HLS hosts (HlsServices) and the geolocation services (GeoServices),
// serves files from stubs/www/<host>/<path> and records the /metrics/ hits and /debug/ reports.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
	/**
	 * The metrics URLs called, in order.
	 */
	public static final List<String> metricsHits = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The bodies posted to /debug/ URLs, in order.
	 */
	public static final List<String> debugReports = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	/**
	 * Starts the server once; a server already listening on the port is taken as this one.
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static File root() {
		return new File(System.getProperty("stubs.dir", "stubs"));
	}

	static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (HlsServices.answer(exchange))
				return;
			String answer = GeoServices.answer(exchange);
			if (answer != null) {
				respond(exchange, answer.isEmpty() ? 404 : 200, "text/plain; charset=UTF-8", answer.getBytes("UTF-8"));
				return;
			}
			if (path.startsWith("/metrics/")) {
				metricsHits.add("http://" + host(exchange) + exchange.getRequestURI());
				respond(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
				return;
			}
			if (path.startsWith("/debug/")) {
				debugReports.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				respond(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
				return;
			}
			File file = new File(root(), "www/" + host(exchange) + path);
			if (!file.isFile() || path.contains("..")) {
				respond(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				return;
			}
			respond(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		} finally {
			exchange.close();
		}
	}

	static String contentType(String name) {
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".xml"))
			return "text/xml; charset=UTF-8";
		// Every other file, .html, .json or .txt included, goes out as application/octet-stream,
		// where a web server would name its actual type.
		return "application/octet-stream";
	}

	static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
