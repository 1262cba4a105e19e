/*
 * Tests that start the program, each through a Gamelan object in try-with-resources so it is
 * closed when the test ends. The tests check log files, the lock file, the H2 UsageLog table and
 * how preferences are layered. Any preference is appended before start() so that it is already in
 * place at startup. The database is reached on port 59092 unless a test moves it.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * 起動、ログ、データベース、設定、利用ログ記録の各ジョブを gamelan.sh から確かめる。
 */
class StartIT {

	private static final String LOG_WRITE = "/core/log/UsageLog/write";

	/**
	 * Counts the UsageLog rows whose Id is id, on the H2 server at port. A count query always
	 * returns exactly one row, so rs.next() is called once before column 1 is read.
	 */
	private static int rows(int port, String id) throws Exception {
		try (Connection con = Gamelan.database(port, CORE, "UsageLogDB");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from UsageLog where Id='" + id + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void startsEveryCoreBundleWithPlainPaths() throws Exception {
		try (Gamelan gamelan = new Gamelan().start()) {
			// The usage log sender's log file shows that startup has got that far, so the
			// framework log is checked only after it appears.
			Gamelan.waitUntil(() -> Files.isRegularFile(gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".usagelog.sender.log")), 30);
			// "!ENTRY" begins each entry in the Equinox framework log, so any entry at all fails
			// the test, and the whole log is printed as the message.
			assertFalse(gamelan.frameworkLog().contains("!ENTRY"), gamelan.frameworkLog());
			assertTrue(Files.isRegularFile(gamelan.userData(gamelan.appData, CORE).resolve("lock")));
			assertTrue(Files.isDirectory(gamelan.data(CORE)));
			assertTrue(Files.isRegularFile(gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".update.log")));
		}
	}

	@Test
	void defaultLoggerWritesAtThePreferenceLevel() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			// The level is set in the user preferences before start(), so the logger picks it up
			// while the program starts.
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + ".log.default.level=debug");
			gamelan.start();
			Path log = gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".update.log");
			Gamelan.waitUntil(() -> Files.isRegularFile(log), 30);
			assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("[DEBUG]"));
		}
	}

	@Test
	void usageLogTableIsCreatedAndKeptAcrossStarts() throws Exception {
		try (Gamelan gamelan = new Gamelan().start()) {
			// The row is written over HTTP on port 58080 and then read straight from the database.
			assertEquals(200, Gamelan.status("POST", 58080, LOG_WRITE, "id=kept&function=Test&message=m"));
			assertEquals(1, rows(59092, "kept"));
			// Stopping and starting again shows that a second start keeps the existing table and
			// its rows.
			gamelan.stop();
			gamelan.start();
			assertEquals(1, rows(59092, "kept"));
		}
	}

	@Test
	void userPreferenceOverridesDefaultAndForcedValueWins() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + ".database.h2.port=59093");
			gamelan.start();
			// The user preference moves the H2 port from 59092 to 59093. After the restart, the
			// value in force-preferences.properties (59094) wins, even though the user file still
			// says 59093.
			Gamelan.waitUntil(() -> Gamelan.listening(59093), 30);
			assertFalse(Gamelan.listening(59092));
			gamelan.stop();
			gamelan.append(gamelan.data(CORE).resolve("force-preferences.properties"), CORE + ".database.h2.port=59094");
			gamelan.start();
			Gamelan.waitUntil(() -> Gamelan.listening(59094), 30);
			assertFalse(Gamelan.listening(59093));
		}
	}

	@Test
	void usageLogIsRecordedOnlyWhenTheReportIsOn() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + ".usagereport.sendLog=false");
			gamelan.start();
			// The write API still answers 200 when the report is off, so only the row count of 0
			// shows that nothing was recorded.
			assertEquals(200, Gamelan.status("POST", 58080, LOG_WRITE, "id=off&function=Test"));
			assertEquals(0, rows(59092, "off"));
		}
	}
}
