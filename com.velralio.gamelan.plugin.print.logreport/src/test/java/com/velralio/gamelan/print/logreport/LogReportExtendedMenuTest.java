/*
 * Runs the print log report end to end. An H2 TCP server on a free port backs the DatabaseManager,
 * the product schema is loaded, and old rows plus three jobs are written. The tray then starts on
 * its own thread, and the menu listener is called on its Display. Next the report is stepped back
 * and forward by weeks and switched to the day view, and the visible texts are collected at each
 * step. All widget access goes through syncExec, and the assertions run afterwards against periods
 * and rates computed from today.
 */
package com.velralio.gamelan.print.logreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.core.database.internal.DatabaseManagerImpl;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconImpl;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.print.logreport.data.PrintLogData;
import com.velralio.gamelan.print.logreport.data.PrintLogWriter;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * トレイのメニュー項目のリスナーを、トレイの Display 上で選ばれたときと同じに呼び、印刷ログレポートを確かめる。
 * データベースは core.database の DatabaseManager と H2 の TCP サーバ、表は製品の PrintLogDB.sql。
 */
class LogReportExtendedMenuTest {

	/**
	 * File name parts of the trend arrow images; texts writes the matching part for each Label
	 * that shows one of those images.
	 */
	private static final String[] ARROWS = { "Up", "Dn", "Eq" };

	/** 期間の文字列、ラベルの値、傾向の矢印を画面の順に並べる */
	private static String texts(Control control) {
		StringBuilder text = new StringBuilder();
		if (control instanceof Text) {
			text.append(((Text) control).getText()).append(' ');
		} else if (control instanceof Label && !((Label) control).getText().isEmpty()) {
			text.append(((Label) control).getText()).append(' ');
		} else if (control instanceof Label && ((Label) control).getImage() != null) {
			for (String arrow : ARROWS) {
				// Compared by identity, so this only matches if ResourceManager returns the same
				// Image object that the report set on the label.
				if (((Label) control).getImage() == ResourceManager.getImage(Activator.class.getClassLoader(), "images/Log_" + arrow + ".png")) {
					text.append(arrow).append(' ');
				}
			}
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				text.append(texts(child));
			}
		}
		return text.toString();
	}

	/**
	 * flags 1 marks the job as color, duplex and 2-up, and 0 marks none of these; the timestamp is
	 * 09:00 local time on the given day.
	 */
	private static PrintLogData job(String name, String user, LocalDate day, int paper, int pages, int copies, int flags) {
		PrintLogData data = new PrintLogData();
		data.setTimestamp(day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		data.setJobName(name);
		data.setUserName(user);
		data.setPrinterName("P1");
		data.setPaperCount(paper);
		data.setPageCount(pages);
		data.setCopies(copies);
		data.setColor((byte) flags);
		data.setDuplex((byte) flags);
		data.setNup((byte) (flags * 2));
		return data;
	}

	@Test
	void menuItemOpensTheReportOfTheCurrentUser(@TempDir Path dir) throws Exception {
		int port;
		// Binds port 0 to get a free port, then closes it so H2 can take that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Server h2 = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.toString()).start();
		DatabaseManagerImpl db = new DatabaseManagerImpl();
		db.activate(null);
		db.setPort(String.valueOf(port));
		List<String> usage = new ArrayList<String>();
		// Records the first three arguments of every call as one space-separated string, which is
		// checked against the single expected usage entry at the end.
		UsageLogger usageLogger = (UsageLogger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UsageLogger.class },
				(proxy, method, args) -> usage.add(args[0] + " " + args[1] + " " + args[2]));
		Activator activator = new Activator();
		activator.getDatabaseManager(db);
		activator.getLoggerProvider((LoggerProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LoggerProvider.class },
				(proxy, method, args) -> method.getName().equals("getUsageLogger") ? usageLogger : null));
		String user = System.getProperty("user.name");
		LocalDate today = LocalDate.now();
		try (Connection con = db.getConnection(Activator.DB_URL.replace("[PortNumber]", String.valueOf(port)), null, null)) {
			// The relative path is resolved against the working directory, so the test must run
			// from a folder next to product.
			con.createStatement().execute("RUNSCRIPT FROM '../product/src/gamelan/data/" + Activator.PLUGIN_ID + "/db/sc/PrintLogDB.sql'");
			// Adds 100 rows dated one year back for the current user. These fall outside every
			// period checked below, yet they fill the job table that is tested at the end.
			con.createStatement().execute("INSERT INTO PrintLog SELECT DATEADD('YEAR', -1, CURRENT_TIMESTAMP), 'old', '" + user
					+ "', 1, 1, 1, 'P1', 0, 0, 0 FROM SYSTEM_RANGE(1, 100)");
		}
		// A (today) and B (7 days back, which is always before this week's Monday) belong to the
		// current user; the other user's 50 sheets must never appear in the rates.
		PrintLogWriter.write(job("A", user, today, 2, 4, 1, 1));
		PrintLogWriter.write(job("B", user, today.minusDays(7), 4, 4, 2, 0));
		PrintLogWriter.write(job("other", "someone-else", today, 50, 50, 1, 1));

		// トレイ (core.ui) を製品と同じく自身のスレッドで開始し、その Display でメニュー項目が選ばれたことにする
		TrayIconImpl tray = new TrayIconImpl();
		com.velralio.gamelan.core.ui.Activator.trayIcon = tray;
		new Thread(tray).start();
		for (int i = 0; i < 100 && tray.getShell() == null; i++) {
			Thread.sleep(100);
		}
		Display display = tray.getShell().getDisplay();
		// SWT widgets may only be used on their Display's thread, so the listener runs through
		// syncExec.
		display.syncExec(() -> {
			Event event = new Event();
			event.display = display;
			event.widget = tray.getShell();
			new LogReportExtendedMenu().getListener().handleEvent(event);
		});
		AtomicReference<Shell> report = new AtomicReference<Shell>();
		// The report may open after the listener returns, so the shells are scanned every 100 ms
		// for up to 10 seconds.
		for (int i = 0; i < 100 && report.get() == null; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.getText().equals("Print Log Report") && shell.isVisible()) {
						report.set(shell);
					}
				}
			});
		}
		List<String> seen = new ArrayList<String>();
		int[] rows = new int[1];
		String[] last = new String[1];
		display.syncExec(() -> {
			List<Button> buttons = new ArrayList<Button>();
			// Buttons are collected in depth-first tree order: index 0 steps back and index 1
			// steps forward.
			collect(report.get(), Button.class, buttons);
			Combo combo = find(report.get(), Combo.class);
			seen.add(texts(report.get()));
			buttons.get(0).notifyListeners(SWT.Selection, new Event()); // 戻る
			seen.add(texts(report.get()));
			for (int i = 0; i < 5; i++) { // 2 つ前より前へは戻らず、いまより先へは進まない
				// Trace: going back twice reaches two weeks ago (seen[2]) and then stays there
				// (seen[3]). Going forward three times reaches last week, then this week, then
				// stays, so seen[6] equals seen[0].
				buttons.get(i < 2 ? 0 : 1).notifyListeners(SWT.Selection, new Event());
				seen.add(texts(report.get()));
			}
			combo.select(0); // 日
			combo.notifyListeners(SWT.Selection, new Event());
			seen.add(texts(report.get()));
			Table table = find(report.get(), Table.class);
			rows[0] = table.getItemCount();
			// Reads the last row, the first row and the second-to-last row: the test expects old
			// first, then B and A at the end, with column 4 showing Yes for A and No for B.
			last[0] = table.getItem(rows[0] - 1).getText(1) + table.getItem(rows[0] - 1).getText(4) + table.getItem(0).getText(1)
					+ table.getItem(rows[0] - 2).getText(1) + table.getItem(rows[0] - 2).getText(4);
			report.get().close();
		});
		h2.stop();

		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		String rates = "Total sheets %s %s Color rate %s %s Duplex rate %s %s N-up rate %s %s Reduction rate %s %s";
		assertTrue(seen.get(0).startsWith("Period " + day.format(monday) + " - " + day.format(today) + " "), seen.get(0));
		// Expected values for A alone: 2 sheets match 2 paper × 1 copy, 50% reduction matches 2
		// sheets for 4 pages, and color, duplex and 2-up are 100% because of flags 1.
		assertTrue(seen.get(0).contains(String.format(rates, "2", "Up", "100%", "Dn", "100%", "Up", "100%", "Up", "50%", "Up")), seen.get(0));
		assertTrue(seen.get(1).startsWith("Period " + day.format(monday.minusWeeks(1)) + " - " + day.format(monday.minusDays(1))), seen.get(1));
		// Expected values for B alone: 4 paper × 2 copies give 8 sheets, and flags 0 give 0% for
		// every rate.
		assertTrue(seen.get(1).contains(String.format(rates, "8", "Dn", "0%", "Eq", "0%", "Eq", "0%", "Eq", "0%", "Eq")), seen.get(1));
		assertTrue(seen.get(3).startsWith("Period " + day.format(monday.minusWeeks(2))), seen.get(3));
		assertEquals(seen.get(2), seen.get(3));
		assertEquals(seen.get(0), seen.get(6));
		assertTrue(seen.get(7).startsWith("Period " + day.format(today) + " - " + day.format(today)), seen.get(7));
		// The day view of today shows the same values as the week, but compared with an empty
		// yesterday, so the sheets arrow differs from the one in seen[0].
		assertTrue(seen.get(7).contains(String.format(rates, "2", "Dn", "100%", "Dn", "100%", "Up", "100%", "Up", "50%", "Up")), seen.get(7));
		assertEquals(100, rows[0]);
		assertEquals("AYesoldBNo", last[0]);
		// Opening the report logs exactly one usage record.
		assertEquals(List.of(Activator.PLUGIN_ID + " PrintLogReport null"), usage);
	}

	private static <T extends Control> T find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(parent, type, found);
		return found.get(0);
	}

	/**
	 * A matching control is not searched further, while other composites are searched depth first.
	 */
	private static <T extends Control> void collect(Composite parent, Class<T> type, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Composite) {
				collect((Composite) child, type, found);
			}
		}
	}
}
