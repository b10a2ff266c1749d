package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the game's server (not the real one): serves the files of a folder over HTTP on
 * this machine. A request path, with "?query" when there is one, names a file under the folder;
 * answers carry Last-Modified, and If-Modified-Since at or after the file's time gets 304.
 */
public class FileServer {
	private final HttpServer server;

	public FileServer(File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(root, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		File file = new File(root, exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long seconds = file.lastModified() / 1000;
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= seconds) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC)));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** java server.FileServer <folder> <port>: serves the folder until the process ends. */
	public static void main(String[] args) throws IOException {
		new FileServer(new File(args[0]), Integer.parseInt(args[1]));
	}
}
