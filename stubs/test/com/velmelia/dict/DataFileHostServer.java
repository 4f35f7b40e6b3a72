/*
 * Stand-in for the file host www.datafilehost.com, which DataFileHostDownloader fetches
 * dictionaries from. Runs and tests map that host name to 127.0.0.1 (-Djdk.net.hosts.file), and
 * this server answers there from a local folder:
 *   - any page (e.g. /download-<id>.html) gives a small HTML page that sets a session cookie;
 *   - /get.php?file=<id> gives the file named <id> in the folder, for a request carrying the cookie.
 * Standalone: java com.velmelia.dict.DataFileHostServer FOLDER [PORT]
 */
package com.velmelia.dict;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DataFileHostServer {

	/**
	 * Every client gets this same fixed session id, unlike a PHP session cookie, whose id is
	 * generated per session.
	 */
	private static final String COOKIE = "PHPSESSID=standin";

	private final HttpServer server;

	public DataFileHostServer(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getQuery();
				byte[] body;
				int status = 200;
				if ("/get.php".equals(path)) {
					String cookie = exchange.getRequestHeaders().getFirst("Cookie");
					File file = new File(folder, query == null ? "" : query.replace("file=", ""));
					if (cookie == null || !cookie.contains(COOKIE)) {
						status = 403;
						body = "no session".getBytes("UTF-8");
					} else if (!file.isFile() || !file.getParentFile().equals(folder)) {
						status = 404;
						body = "not found".getBytes("UTF-8");
					} else {
						body = Files.readAllBytes(file.toPath());
						exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
					}
				} else {
					exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "; path=/");
					exchange.getResponseHeaders().add("Content-Type", "text/html");
					body = "<html><body>Download</body></html>".getBytes("UTF-8");
				}
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new DataFileHostServer(new File(args[0]).getAbsoluteFile(), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
