/*
 * Starts the product through the Gamelan helper and checks its HTTP side from outside. It covers
 * the port read from httpsetting.properties, the certificate served over TLS, and what a second
 * launch does for the same user data directory or for another one. Each test opens its own Gamelan
 * in try-with-resources, so the instance is closed even when an assertion fails. The second-start
 * tests drive the launched process, and for another user they drive its dialog through the xdotool
 * command.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * HTTP サービス (004 のカスタマイザ)、利用ログ API、二重起動の各ジョブを gamelan.sh から確かめる。
 */
class HttpIT {

	@Test
	void portsComeFromHttpSettingsAndHttpsUsesTheKeystore() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Path settings = gamelan.data(Gamelan.CORE).resolve("httpsetting.properties");
			// The port is changed before start. If the file lacks the exact text http.port=58080,
			// the replace changes nothing, so this test depends on that default line.
			Files.write(settings, new String(Files.readAllBytes(settings)).replace("http.port=58080", "http.port=58081").getBytes());
			gamelan.start(58081);
			// A POST with a function but no id is expected to be rejected with 400. Any answer on
			// 58081 shows the server moved, and the next line shows the old port is free.
			assertEquals(400, Gamelan.status("POST", 58081, "/core/log/UsageLog/write", "function=NoId"));
			assertFalse(Gamelan.listening(58080));

			SSLContext ssl = SSLContext.getInstance("TLS");
			// The trust manager accepts any chain so that the handshake completes and the test can
			// read the certificate the keystore supplies.
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			// getSession drives the handshake, and index 0 of the peer chain is the server's own
			// certificate.
			try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.1", 58443)) {
				X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
				// getName returns RFC 2253 form with no space after commas, so the commas are
				// widened before comparing.
				assertEquals("CN=localhost, O=Velralio", cert.getSubjectX500Principal().getName().replace(",", ", "));
			}
		}
	}

	@Test
	void secondStartOfTheSameUserExitsAndLeavesTheFirstRunning() throws Exception {
		try (Gamelan gamelan = new Gamelan().start()) {
			// Reusing the same appData stands for the same user starting again; the second process
			// must exit with 0 within 60 seconds while the first keeps serving.
			Process second = gamelan.launch(gamelan.appData);
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
			assertTrue(gamelan.isRunning());
			assertEquals(400, Gamelan.status("GET", 58080, "/core/log/UsageLog/write", ""));
		}
	}

	@Test
	void secondStartOfAnotherUserShowsTheRunningProducts() throws Exception {
		try (Gamelan gamelan = new Gamelan().start()) {
			// A different data directory under home stands for another user, whose second start is
			// expected to stay alive and show a window.
			Process second = gamelan.launch(gamelan.home.resolve("otheruser"));
			String window = "";
			// Polls up to 120 times at 500 ms, about a minute, for a window of the second process
			// whose title starts with Velralio Gamelan; only the first id xdotool prints is kept.
			for (int i = 0; i < 120 && window.isEmpty(); i++) {
				Thread.sleep(500);
				Process search = new ProcessBuilder("xdotool", "search", "--all", "--pid", String.valueOf(second.pid()), "--name", "^Velralio Gamelan").start();
				try (BufferedReader out = new BufferedReader(new InputStreamReader(search.getInputStream()))) {
					String line = out.readLine();
					window = line == null ? "" : line;
				}
			}
			assertFalse(window.isEmpty(), "no dialog");
			assertTrue(second.isAlive());
			// 表示直後のダイアログにはキーが届かないことがあるので、閉じるまで Return を送る
			for (int i = 0; i < 30 && second.isAlive(); i++) {
				new ProcessBuilder("xdotool", "windowfocus", "--sync", window, "key", "Return").start().waitFor();
				second.waitFor(2, TimeUnit.SECONDS);
			}
			// After at most 30 rounds of Return with 2-second waits, the dialog process must have
			// ended while the first instance still runs.
			assertFalse(second.isAlive());
			assertTrue(gamelan.isRunning());
		}
	}
}
