/*
 * Starts the product once with a probe bundle that exercises the print common plugin inside the
 * running program and writes its findings as properties. Each test then reads those properties
 * back. Setup seeds the stub spooler queue and two stored printer preferences before start, then
 * waits until the probe reports done or error. One test also rewrites the queue file to make a
 * tracked job end, and waits for the probe's callback entry.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velralio.gamelan.product.probe.PrintCommonProbe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 019 の SpoolerUtilityService (SpoolerUtil の代役と印刷キューのファイル)、013 NetworkUtils (NativeApi の代役)、
 * 019 CommonPrinterEditor のジョブを確かめる。呼び出す HTTP API や画面はまだないため、プラグインマネージャが
 * installed/ からインストールして起動した 019 を、起動中のプログラムに入れたテスト用バンドル (PrintCommonProbe) から呼ぶ。
 */
class PrintCommonIT {

	private static final String COMMON = "com.velralio.gamelan.plugin.print.common";
	/**
	 * Tab-separated queue lines: %s fills the job field of Printer A, and USB Printer has no job
	 * field.
	 */
	private static final String QUEUE = "Printer A\t127.0.0.1\tIP_127.0.0.1\tRPCS\t%s\nUSB Printer\t\tUSB001\tPCL6\n";

	private static Gamelan gamelan;
	private static Path printers;

	@BeforeAll
	static void start() throws Exception {
		gamelan = new Gamelan();
		printers = gamelan.home.resolve("plugins/" + COMMON + "/bin/printers.txt");
		// The queue starts as '7:3 8'; the spooler test later writes '8' and expects the ended.7
		// callback.
		Files.write(printers, String.format(QUEUE, "7:3 8").getBytes(StandardCharsets.UTF_8));
		Path preferences = gamelan.userData(gamelan.appData, COMMON).resolve("preferences.properties");
		// One stored printer is absent from the queue and one is listed, so the editor shows both
		// the warning case and the plain case.
		gamelan.append(preferences, "gone.printer=Old Printer");
		gamelan.append(preferences, "kept.printer=Printer A");
		gamelan.installProbe(PrintCommonProbe.class, "org.eclipse.swt.widgets,com.sun.jna,"
				+ "com.velralio.gamelan.core.util.win32.net,com.velralio.gamelan.core.ui.preference,com.velralio.gamelan.print.util,"
				+ "com.velralio.gamelan.print.util.spooler,com.velralio.gamelan.print.util.preference");
		gamelan.start();
		// Waits up to 60 seconds for either key, so a probe that failed ends the wait early and
		// the tests see its error.
		Gamelan.waitUntil(() -> probe().containsKey("done") || probe().containsKey("error"), 60);
	}

	@AfterAll
	static void stop() throws Exception {
		gamelan.close();
	}

	private static Properties probe() {
		return gamelan.probe();
	}

	@Test
	void spoolerAnswersFromItsQueueAndCallsBackWhenTheJobEnds() throws Exception {
		Properties probe = probe();
		assertNull(probe.getProperty("error"));
		assertEquals("Printer A,USB Printer", probe.getProperty("names"));
		// Probe values are joined with '|'. An Unknown printer gives three nulls and -1, the
		// answer for a printer missing from the queue.
		assertEquals("127.0.0.1|IP_127.0.0.1|RPCS|2", probe.getProperty("Printer A"));
		assertEquals("null|USB001|PCL6|0", probe.getProperty("USB Printer"));
		assertEquals("null|null|null|-1", probe.getProperty("Unknown"));
		// Job 99 is not queued, so its callback '-1 0' arrives without any queue change. Job 7
		// ends only after the rewrite drops it, with '0 3'.
		Gamelan.waitUntil(() -> probe().containsKey("ended.99"), 10);
		assertEquals("-1 0", probe().getProperty("ended.99"));
		assertNull(probe().getProperty("ended.7"));
		Files.write(printers, String.format(QUEUE, "8").getBytes(StandardCharsets.UTF_8));
		Gamelan.waitUntil(() -> probe().containsKey("ended.7"), 10);
		assertEquals("0 3", probe().getProperty("ended.7"));
	}

	@Test
	void hostAddressOfLocalhostIsResolved() {
		assertEquals("127.0.0.1", probe().getProperty("localhost"));
	}

	@Test
	void printerFieldListsTheSpoolersPrintersAndWarnsWhenTheStoredOneIsGone() {
		// Before the '|' is the list offered, after it the warning. A stored printer that is gone
		// puts the placeholder at the top of the list and uses the same text as the warning.
		assertEquals("Select a printer.,Printer A,USB Printer|Select a printer.", probe().getProperty("gone.printer"));
		assertEquals("Printer A,USB Printer|", probe().getProperty("kept.printer"));
	}
}
