/*
 * Starts one product instance against a printer agent stub on port 16161 and checks the printer
 * monitor plugin through its HTTP form API. The post helper returns the code and body as one
 * string, so tests drop the first four characters to get the body. The agent reads
 * printer.properties, which the tests change by atomic replacement to move the printer through
 * states. They then poll getStatus until the expected status number appears. The last test
 * restarts the instance, so the static state set up once is reused across a stop and start.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velralio.gamelan.stub.printer.PrinterAgent;

/**
 * プリンタ監視 (018) の監視と即時の状態・能力の問い合わせを、プリンタの代役 (stubs/printer) を相手に gamelan.sh から確かめる。
 */
class PrinterMonitorIT {

	private static final String API = "/print/printermonitor/";
	/**
	 * Ready printer values, including colorants and functions, which getCapability is expected to
	 * echo as color and option.
	 */
	private static final String READY = "errorState=0\ndeviceStatus=2\nprinterStatus=3\nenergyState=1\ncolorants=4\nfunctions=2000,3003\n";

	private static Gamelan gamelan;
	private static Path printer;
	private static PrinterAgent agent;

	@BeforeAll
	static void start() throws Exception {
		gamelan = new Gamelan();
		printer = gamelan.home.resolve("printer.properties");
		// Written before the agent is created so it answers with these values from the start.
		write(READY);
		agent = new PrinterAgent(printer, 16161);
		gamelan.append(gamelan.home.resolve("configuration/config.ini"), "rncj.snmp.port=16161");
		gamelan.start();
		waitForMonitor();
	}

	/** プラグイン管理が installed/ から入れて開始し、監視サービスができるまで待つ */
	private static void waitForMonitor() throws InterruptedException {
		// Stopping an unknown monitor id serves as a probe: a 200 means the service is up, and any
		// other answer, including an exception string from post, keeps the wait going.
		Gamelan.waitUntil(() -> post("Monitor/stop", "monitorId=none").startsWith("200"), 60);
	}

	@AfterAll
	static void stop() throws Exception {
		gamelan.close();
		agent.close();
	}

	/** POST して "応答コード 本文" を返す */
	private static String post(String path, String form) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:58080" + API + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			int code = con.getResponseCode();
			// For codes other than 200 the body comes from the error stream, which may be null;
			// that gives just the code and a space, such as '400 '.
			try (InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream()) {
				return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// Failures return the exception text instead of throwing, so waitUntil loops keep
			// polling while the server is down.
			return e.toString();
		}
	}

	/** 代役のファイルを書き換える (読みかけを読ませないよう置き換えで) */
	private static void write(String values) throws IOException {
		Path next = printer.resolveSibling("printer.new");
		Files.write(next, values.getBytes());
		Files.move(next, printer, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void change(String from, String to) throws IOException {
		// Replaces one setting in the current file. If the from text is absent, the printer state
		// stays the same and the following wait runs out.
		write(new String(Files.readAllBytes(printer)).replace(from, to));
	}

	private static void waitForStatus(String monitorId, int status) throws InterruptedException {
		// The monitorId reply is itself a form, so it is posted as-is. Matching '&status=N&' needs
		// a field after status, and iconPath is that field.
		Gamelan.waitUntil(() -> post("Printer/getStatus", monitorId).contains("&status=" + status + "&"), 20);
	}

	@Test
	void monitorReportsEachChangeOfThePrinterUntilStopped() throws Exception {
		String noName = post("Monitor/start", "hostAddress=127.0.0.1");
		assertTrue(noName.startsWith("400"), noName);
		// Two monitors are opened on the same printer; substring(4) drops the '200 ' prefix.
		String first = post("Monitor/start", "printerName=P1&hostAddress=127.0.0.1&interval=1000").substring(4);
		String second = post("Monitor/start", "printerName=P1&hostAddress=127.0.0.1&interval=1000").substring(4);
		assertTrue(first.matches("monitorId=[-0-9a-f]{36}"), first);
		// The first change starts from the ready file, for which status 14 with message Ready is
		// expected.
		waitForStatus(first, 14);
		Matcher icon = Pattern.compile("message=Ready&status=14&iconPath=(.*)").matcher(post("Printer/getStatus", first).substring(4));
		assertTrue(icon.matches(), icon.toString());
		// The icon path must point into the plugin's images folder under home, and the file must
		// exist there.
		assertEquals(gamelan.home.resolve("plugins/com.velralio.gamelan.plugin.print.printermonitor/images/deviceStReady16_r.png"),
				Paths.get(icon.group(1)));
		assertTrue(Files.isRegularFile(Paths.get(icon.group(1))));
		assertEquals("200 color=4&option=2000,3003", post("Printer/getCapability", first));

		change("errorState=0", "errorState=4");
		waitForStatus(first, 3); // paper jam
		change("errorState=4", "errorState=16");
		waitForStatus(first, 2); // no toner
		change("errorState=16", "errorState=0");
		// Two changes are made before one wait: errorState goes back to 0 and printerStatus to 4,
		// so only status 9 is expected.
		change("printerStatus=3", "printerStatus=4");
		waitForStatus(first, 9); // printing
		change("printerStatus=4", "printerStatus=3");
		change("energyState=1", "energyState=2");
		waitForStatus(first, 13); // energy save

		// 同じプリンタを監視するもう一方は止めた後も続く
		assertEquals("200 ", post("Monitor/stop", first));
		// A stopped monitor id still answers 200, with Not supported and status 0.
		assertEquals("200 message=Not supported&status=0", post("Printer/getStatus", first).replaceAll("&iconPath=.*", ""));
		change("energyState=2", "energyState=1");
		// The second monitor still sees the energy change after the first was stopped.
		waitForStatus(second, 14);
		assertEquals("200 ", post("Monitor/stop", second));
	}

	@Test
	void statusAndCapabilityAreAskedAtOnceAndNoAgentMeansNoResponse() throws Exception {
		write(READY);
		String printer = "printerName=P2&hostAddress=127.0.0.1";
		String status = post("Printer/getStatus", printer);
		assertTrue(status.startsWith("200 message=Ready&status=14&iconPath="), status);
		assertEquals("200 color=4&option=2000,3003", post("Printer/getCapability", printer));
		String none = "printerName=P3&hostAddress=127.0.0.2";
		status = post("Printer/getStatus", none);
		assertTrue(status.startsWith("200 message=No response&status=1&iconPath="), status);
		assertEquals("200 color=-1", post("Printer/getCapability", none));
	}

	@Test
	void pluginIsInstalledAndStartedAgainAtTheNextStart() throws Exception {
		// Restarts while the static agent keeps running; the monitor must come back, and its
		// feature.xml must be under installed/.
		gamelan.stop();
		gamelan.start();
		waitForMonitor();
		assertTrue(Files.isRegularFile(gamelan.home.resolve("installed/com.velralio.gamelan.plugin.print.printermonitor/feature.xml")));
	}
}
