/*
 * Tests the usage log report sent at startup. prepare() starts a stub server (UsageLogServer.java
 * run as a Java source file) that answers with a chosen HTTP status and saves what it receives in
 * received/. It also points the program's manual proxy at that stub. UsageLogRecord.txt holds the
 * last sent date; writing OLD into it makes the next start due to send, and today's date is
 * expected after a successful send. The @AfterEach method stops the stub after every test.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 起動時の利用ログ送信 (012) を gamelan.sh から確かめる。送信先は手動プロキシに設定した stubs/usagelog-server。
 */
class UsageReportIT {

	private static final int PROXY_PORT = 58090;
	/**
	 * One day in milliseconds, used for yesterday's date and for timestamps a day old.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * A date far enough back that the send interval has always passed.
	 */
	private static final String OLD = "2000/01/01";

	private Process server;
	private Path received;

	@AfterEach
	void stopServer() throws InterruptedException {
		// server stays null when prepare() was never reached.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	private static String date(long time) {
		// Same yyyy/MM/dd form as the record file, so the two compare as plain strings.
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
	}

	/** 複製したツリーに手動プロキシ (stand-in) の設定を書き、stand-in を status で応答させて起動する */
	private Gamelan prepare(int status) throws Exception {
		Gamelan gamelan = new Gamelan();
		received = gamelan.home.resolve("received");
		// The stub is found relative to the gamelan.dir system property and run with this JDK's
		// java launcher. Its arguments are the port, the directory for received files and the
		// status to answer.
		Path stub = Paths.get(System.getProperty("gamelan.dir"), "../../../stubs/usagelog-server/UsageLogServer.java");
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), stub.toString(),
				String.valueOf(PROXY_PORT), received.toString(), String.valueOf(status)).inheritIO().start();
		Gamelan.waitUntil(() -> Gamelan.listening(PROXY_PORT), 60);
		for (String line : new String[] { "log.default.level=debug", "network.proxy=manual",
				"network.proxy.server=127.0.0.1", "network.proxy.port=" + PROXY_PORT }) {
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + "." + line);
		}
		return gamelan;
	}

	private static Path record(Gamelan gamelan) {
		return gamelan.data(CORE).resolve("UsageLogRecord.txt");
	}

	private static void setRecord(Gamelan gamelan, String date) throws IOException {
		// The record is one ASCII line holding the date; lastSent trims the newline when reading
		// it back.
		Files.write(record(gamelan), (date + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	private static String lastSent(Gamelan gamelan) throws IOException {
		return new String(Files.readAllBytes(record(gamelan)), StandardCharsets.US_ASCII).trim();
	}

	/** 起動して 012 の起動時処理が終わるまで待つ */
	private static void run(Gamelan gamelan) throws Exception {
		Path log = gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".usagelog.sender.log");
		// The old log is deleted so the wait matches only this start. "Activator End." ends it
		// when sending ran, and "UsageLog Setting is OFF." when the report is off.
		Files.deleteIfExists(log);
		gamelan.start();
		Gamelan.waitUntil(() -> {
			try {
				String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
				return text.contains("Activator End.") || text.contains("UsageLog Setting is OFF.");
			} catch (IOException e) {
				return false;
			}
		}, 60);
	}

	/** 送信まで日がある起動で利用ログを 3 行 (と rows) 書いて止め、間隔が過ぎた記録にして起動し直す */
	private void runWithRowsWhenDue(Gamelan gamelan, String... rows) throws Exception {
		// With yesterday as the last sent date, the first start is not due and sends nothing. This
		// gives time to write rows timestamped a day back: two ManualUpdate, one MessageCenter,
		// plus any extra rows.
		String yesterday = date(System.currentTimeMillis() - DAY);
		setRecord(gamelan, yesterday);
		run(gamelan);
		for (String function : new String[] { "ManualUpdate", "ManualUpdate", "MessageCenter" }) {
			assertEquals(200, Gamelan.status("POST", 58080, "/core/log/UsageLog/write",
					"id=" + CORE + "&function=" + function + "&timestamp=" + (System.currentTimeMillis() - DAY)));
		}
		for (String row : rows) {
			assertEquals(200, Gamelan.status("POST", 58080, "/core/log/UsageLog/write", row + "&timestamp=" + (System.currentTimeMillis() - DAY)));
		}
		gamelan.stop();
		// Before the due start, nothing has reached the stub and the record still holds yesterday.
		assertEquals(0, received.toFile().list().length);
		assertEquals(yesterday, lastSent(gamelan));
		setRecord(gamelan, OLD);
		run(gamelan);
	}

	private static int rows() throws Exception {
		try (Connection con = Gamelan.database(59092, CORE, "UsageLogDB");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from UsageLog")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void dueStartSendsTheCountsThroughTheProxyAndRemovesTheSentRows() throws Exception {
		try (Gamelan gamelan = prepare(200)) {
			runWithRowsWhenDue(gamelan);
			String csv = new String(Files.readAllBytes(received.resolve("1-actionlog.csv")), StandardCharsets.UTF_8);
			// The first report carries the three rows as counts, so the two ManualUpdate rows and
			// the one MessageCenter row appear as the 2 and the 1 in both count groups.
			assertTrue(csv.matches("[^,]*,3F2B6C1E-8D4A-4E7B-9C15-2A6D0E5B7F91,.*"
					+ ",Velralio Gamelan,1\\.0\\.0,,0;0;2;0;1;0;0,0;0;2;0;1"), csv);
			// After a 200 answer, every sent row is deleted and the record becomes today's date.
			assertEquals(0, rows());
			assertEquals(date(System.currentTimeMillis()), lastSent(gamelan));
		}
	}

	@Test
	void firstStartRecordsTheDateAndNothingIsSentWithTheReportOff() throws Exception {
		try (Gamelan gamelan = prepare(200)) {
			run(gamelan);
			assertEquals(date(System.currentTimeMillis()), lastSent(gamelan));
			gamelan.stop();
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"),
					CORE + ".usagereport.sendLog=false");
			setRecord(gamelan, OLD);
			run(gamelan);
			// With sendLog=false, the due start neither sends nor updates the record, which stays
			// at OLD.
			assertEquals(OLD, lastSent(gamelan));
			assertEquals(0, received.toFile().list().length);
		}
	}

	@Test
	void proxyRefusalShowsTheProxyErrorDialogAndKeepsTheRows() throws Exception {
		try (Gamelan gamelan = prepare(407)) {
			runWithRowsWhenDue(gamelan);
			Gamelan.waitUntil(() -> {
				try {
					// A 407 (proxy authentication required) answer should raise a window titled
					// "Velralio Gamelan : Usage Report"; an xdotool exit status of 0 means a
					// window with that name was found.
					return new ProcessBuilder("xdotool", "search", "--name", "Velralio Gamelan : Usage Report").start()
							.waitFor() == 0;
				} catch (IOException | InterruptedException e) {
					return false;
				}
			}, 60);
			// A failed send keeps all three rows and leaves the record at OLD, so the next start
			// tries again.
			assertEquals(3, rows());
			assertEquals(OLD, lastSent(gamelan));
		}
	}

	@Test
	void serverErrorKeepsTheRowsAndTheLastSentDate() throws Exception {
		try (Gamelan gamelan = prepare(500)) {
			runWithRowsWhenDue(gamelan);
			assertEquals(3, rows());
			assertEquals(OLD, lastSent(gamelan));
		}
	}

	@Test
	void printProductCountsAreSentInItsOwnReport() throws Exception {
		// Rows from the print plugins go into a second report file, 2-actionlog.csv. In the
		// messages, %3B is the URL encoding of ";".
		String print = "id=com.velralio.gamelan.plugin.print.";
		try (Gamelan gamelan = prepare(200)) {
			runWithRowsWhenDue(gamelan, print + "bindprint&function=Print", print + "bindprint&function=Print",
					print + "bindprint&function=JobTrackingDetail&message=ShowConfirm", print + "bindprint&function=PrinterDriver&message=2",
					print + "bindprint&function=PrintSetting&message=0%3B1%3B0%3B0%3B0", print + "bindprint&function=EcoCheck&message=1%3B0%3B1",
					print + "logreport&function=PrintLogReport");
			String csv = new String(Files.readAllBytes(received.resolve("2-actionlog.csv")), StandardCharsets.UTF_8);
			assertTrue(csv.matches(".*,Velralio Gamelan Print,1\\.0\\.0,,0;0;2;0;1;0;0,2;0;0;0;0;0;1;1;0;0;1;0;0;0;0;0;1"
					+ "(;0){18};0;0;1(;0){5}"), csv);
			// After both reports are accepted, the rows of every product are gone.
			assertEquals(0, rows());
		}
	}
}
