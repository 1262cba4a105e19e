/*
 * Stand-in for the usage-log server that 012 UsageLogSender posts to (a fixed host name). The program reaches it
 * through its own manual proxy setting, so this server is the proxy and answers the proxied request itself: it takes
 * the multipart upload (part "file" = actionlog.zip), unzips it and keeps each entry in <dir> as <n>-<entry name>,
 * and answers 200. Given a status (e.g. 407), it answers that instead and keeps nothing.
 *
 * Start: java stubs/usagelog-server/UsageLogServer.java <port> <dir> [<status>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UsageLogServer {

	private static Path dir;
	private static int status = 200;
	private static int received = 0;

	public static void main(String[] args) throws IOException {
		dir = Files.createDirectories(Paths.get(args[1]));
		if (args.length > 2) {
			status = Integer.parseInt(args[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", UsageLogServer::handle);
		server.start();
		System.out.println("usagelog-server on 127.0.0.1:" + args[0] + ", answering " + status);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
		if (status == 200) {
			keep(body, exchange.getRequestHeaders().getFirst("Content-Type"));
		} else if (status == 407) {
			exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"usagelog-server\"");
		}
		byte[] answer = ("status " + status).getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Unzips the first part of a multipart/form-data body into dir. */
	private static void keep(byte[] body, String contentType) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		received++;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, end - start))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				Files.copy(zip, dir.resolve(received + "-" + Paths.get(entry.getName()).getFileName()));
			}
		}
	}
}
