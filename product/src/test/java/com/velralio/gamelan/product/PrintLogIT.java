package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/**
 * 印刷ログ (017) の書き込み API と月次の削除を gamelan.sh から確かめる。
 */
class PrintLogIT {

	private static final String ID = "com.velralio.gamelan.plugin.print.logreport";
	private static final String WRITE = "/print/logreport/PrintLog/write";
	/**
	 * JobName and Timestamp are appended per request by post.
	 */
	private static final String JOB = "UserName=u&PrinterName=p&PaperCount=2&PageCount=4&Copies=1&Color=1&Duplex=0&Nup=2";

	private static String rows(String where) throws Exception {
		try (Connection con = Gamelan.database(59092, ID, "PrintLogDB");
				ResultSet rs = con.createStatement().executeQuery("select JobName, PrintTimestamp from PrintLog where " + where + " order by 1")) {
			StringBuilder text = new StringBuilder();
			while (rs.next()) {
				text.append(rs.getString(1)).append('@').append(rs.getTimestamp(2).getTime()).append(' ');
			}
			return text.toString().trim();
		}
	}

	private static int post(String job, long time) {
		return Gamelan.status("POST", 58080, WRITE, JOB + "&JobName=" + job + "&Timestamp=" + time);
	}

	/** 起動して、プラグインマネージャが開始した 017 がサービスを得て書き込めるまで待つ */
	private static Gamelan start(Gamelan gamelan) throws Exception {
		gamelan.start();
		// This warm-up post also stores a row named "start", which later queries count or exclude.
		Gamelan.waitUntil(() -> post("start", 0) == 200, 30);
		return gamelan;
	}

	@Test
	void printLogPostStoresARowAndRefusesABadCount() throws Exception {
		try (Gamelan gamelan = start(new Gamelan())) {
			assertEquals(200, post("doc", 1700000000000L));
			assertEquals("doc@1700000000000", rows("JobName='doc'"));
			assertEquals(400, Gamelan.status("POST", 58080, WRITE, JOB.replace("&PaperCount=2", "")));
			assertEquals(400, Gamelan.status("POST", 58080, WRITE, JOB.replace("Copies=1", "Copies=one")));
			// Two rows: the warm-up and doc. Neither refused post stored anything.
			assertEquals(2, rows("true").split(" ").length);
		}
	}

	@Test
	void rowsOlderThanThreeFullMonthsAreDeletedAtTheFirstStartOfAMonthOnly() throws Exception {
		// This is the first day of the month three months back: a run in month 5 gives day 1 of
		// month 2.
		LocalDate cut = LocalDate.now().withDayOfMonth(1).minusMonths(3);
		// old is noon the day before the cut. kept is the cut's own midnight, the earliest instant
		// that is kept.
		long old = cut.minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long kept = cut.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		try (Gamelan gamelan = start(new Gamelan())) {
			// The month has no leading zero, so month 3 appends just 3 after the year.
			Path marker = gamelan.data(ID).resolve("removeaction." + DateTimeFormatter.ofPattern("yyyyM").format(LocalDate.now()));
			Gamelan.waitUntil(() -> Files.isRegularFile(marker), 30);
			assertEquals(200, post("old", old));
			assertEquals(200, post("kept", kept));
			gamelan.stop();
			start(gamelan);
			Thread.sleep(2000); // activate の削除が走るなら、その後で見る
			// This month's marker blocks a second deletion, so old survives this start.
			assertEquals("kept@" + kept + " old@" + old, rows("JobName<>'start'"));
			gamelan.stop();
			// Without the marker the next start counts as the month's first and deletes old.
			Files.delete(marker);
			start(gamelan);
			Gamelan.waitUntil(() -> Files.isRegularFile(marker), 30);
			assertEquals("kept@" + kept, rows("JobName<>'start'"));
		}
	}
}
