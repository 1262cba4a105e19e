/*
 * Feeds a PrinterAgent stub a job table from a properties file. Two monitors on one printer each
 * poll every second, and the test checks the rows SNMPPrintJobMonitor reports for the first table
 * and again after the file is swapped. It then checks that stop(id) empties one monitor's rows
 * while the other keeps its own, and that stop() empties the rest.
 */
package com.velralio.gamelan.print.printermonitor.printjob.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobStatus;
import com.velralio.gamelan.stub.printer.PrinterAgent;

/**
 * PrintJobMonitor がプリンタのジョブ表 (代役 stubs/printer が SNMP で返す) を追跡 ID・状態・ページ数の行にして返すことを確かめる。
 */
class SNMPPrintJobMonitorTest {

	/**
	 * Builds trackId:status:printPage for each job, joined by spaces; for example, track ID 1001,
	 * status 0 and 3 pages give "1001:0:3". An empty array gives "".
	 */
	private static String rows(PrintJobStatus[] jobs) {
		StringBuilder text = new StringBuilder();
		for (PrintJobStatus job : jobs) {
			text.append(job.getTrackId()).append(':').append(job.getStatus()).append(':').append(job.getPrintPage()).append(' ');
		}
		return text.toString().trim();
	}

	private static void waitForRows(SNMPPrintJobMonitor monitor, String monitorId, String rows) throws InterruptedException {
		// Retries up to 80 times at 250 ms until the rows match, then asserts, so a timeout shows
		// the last rows seen.
		for (int i = 0; i < 80 && !rows(monitor.getStatus(monitorId)).equals(rows); i++) {
			Thread.sleep(250);
		}
		assertEquals(rows, rows(monitor.getStatus(monitorId)));
	}

	@Test
	void monitorReturnsTheJobTableRowsUntilStopped(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("printer.properties");
		Files.write(file, "job.1=1001,1,3,0\njob.2=1002,1,2,5\njob.3=1003,6,1,0\njob.4=1004,8,0,0\n".getBytes());
		System.setProperty("rncj.snmp.port", "16162");
		try (PrinterAgent agent = new PrinterAgent(file, 16162)) {
			SNMPPrintJobMonitor monitor = new SNMPPrintJobMonitor();
			Printer printer = new Printer();
			printer.setHostAddress("127.0.0.1");
			String first = monitor.start(printer, 1000);
			String second = monitor.start(printer, 1000);
			// 完了、利用者による取り消し、処理中、中断
			waitForRows(monitor, first, "1001:0:3 1002:2:2 1003:6:1 1004:1:0");

			Files.write(dir.resolve("new"), "job.1=1001,1,3,0\njob.2=1002,1,2,5\njob.3=1003,1,4,10\n".getBytes());
			// Writing a sibling file and moving it atomically keeps the agent from ever reading a
			// half-written table.
			Files.move(dir.resolve("new"), file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			// Waiting through the second monitor shows that it too follows the new table.
			waitForRows(monitor, second, "1001:0:3 1002:2:2 1003:4:4");

			// 止めた監視はもう行を返さず、同じプリンタのもう一方は続く
			monitor.stop(first);
			assertEquals("", rows(monitor.getStatus(first)));
			assertEquals("1001:0:3 1002:2:2 1003:4:4", rows(monitor.getStatus(second)));
			// stop() with no ID stops the remaining monitor as well.
			monitor.stop();
			assertEquals("", rows(monitor.getStatus(second)));
		}
	}
}
