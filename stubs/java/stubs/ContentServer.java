package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's content server: serves the files of one folder (stubs/content by
 * default) over HTTP on 127.0.0.1, on a free port.
 */
public class ContentServer {
	private final HttpServer server;

	public ContentServer(File root) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ContentServer s = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/content"));
		System.out.println("Serving at " + s.url());
	}
}
