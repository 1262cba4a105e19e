/*
 * Drives SNMPPrinterMonitor against a local PrinterAgent stub that serves values from a properties
 * file. The test first waits until a monitor reports PAPER_JAM. It then starts a second monitor on
 * the same printer and stops both while the stub's lock is held, so a query is in flight. Finally
 * it checks that a new monitor begins with NON_SUPPORT status and an unknown colour.
 */
package com.velralio.gamelan.print.printermonitor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterCapability;
import com.velralio.gamelan.print.printermonitor.PrinterStatus;
import com.velralio.gamelan.stub.printer.PrinterAgent;

/**
 * PrinterMonitor が問い合わせの途中で止めた監視の状態を、その後に同じプリンタで始めた監視に残さないことを確かめる。
 */
class SNMPPrinterMonitorTest {

	@Test
	void monitorStoppedWhilePollingLeavesNoStatusBehind(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("printer.properties");
		Files.write(file, "errorState=4\ndeviceStatus=2\nprinterStatus=3\nenergyState=1\ncolorants=4\nfunctions=2000\n".getBytes());
		// The property and the agent's constructor both get port 16163, and the property is set
		// before the monitor is created.
		System.setProperty("rncj.snmp.port", "16163");
		try (PrinterAgent agent = new PrinterAgent(file, 16163)) {
			SNMPPrinterMonitor monitor = new SNMPPrinterMonitor("images");
			Printer printer = new Printer();
			printer.setHostAddress("127.0.0.1");
			String first = monitor.start(printer, 60000);
			// Polls at most 80 times at 250 ms, about 20 seconds; the assertion after the loop
			// turns a timeout into a wrong-status failure.
			for (int i = 0; i < 80 && monitor.getStatus(first).getStatus() != PrinterStatus.PAPER_JAM; i++) {
				Thread.sleep(250);
			}
			assertEquals(PrinterStatus.PAPER_JAM, monitor.getStatus(first).getStatus());
			// 代役は要求を synchronized で処理するので、そのロックを持つ間はプリンタが応答しない。
			// 2 つ目の監視の開始で監視スレッドがすぐ問い合わせ、その応答を待つ間に両方を止める (問い合わせは割り込まれて終わる)
			synchronized (agent) {
				String second = monitor.start(printer, 60000);
				Thread.sleep(300);
				monitor.stop(first);
				monitor.stop(second);
			}
			// Sleeping outside the lock lets the blocked request through and gives the stopped
			// monitors time to wind down before the next start.
			Thread.sleep(500);
			// Holding the lock again keeps the new monitor's first query unanswered, so getStatus
			// right after start shows only what start itself set up, not a fresh poll.
			synchronized (agent) {
				String next = monitor.start(printer, 60000);
				assertEquals(PrinterStatus.NON_SUPPORT, monitor.getStatus(next).getStatus());
				assertEquals(PrinterCapability.COLOR_UNKNOWN, monitor.getCapability(next).getColor().intValue());
				monitor.stop(next);
			}
		}
	}
}
