/*
 * Shares one product installation across ordered tests 1 to 5. start() seeds the SNMP stub,
 * printers.txt, the preferences and the probe bundle, launches the product, and waits for the app
 * stub's first "started" line. The tests then read that stub's log, the rule files and the stored
 * preferences, and drive the UI through probe(). The order matters: test 3 rewrites the files test
 * 2 checked, test 4 restarts the app, and test 5 exits the product. exitEndsAnAppThatDoesNotAnswer
 * has no @Order, so under OrderAnnotation it sorts after the ordered tests; it stops the shared
 * instance and builds its own.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.product.probe.BindPrintProbe;
import com.velralio.gamelan.stub.printer.PrinterAgent;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * バインド印刷 (015) の起動、ルールファイル、3 つの設定ページ、再起動、終了を gamelan.sh から確かめる。印刷ワークフロー
 * アプリは stubs/rulebasedapp、プリンタはスプーラの代役の printers.txt とプリンタの代役 (Printer A だけが SNMP に応える)。
 * バルーン、設定ページ、トレイからの終了は起動中のプログラムに入れたテスト用バンドル (BindPrintProbe) が行う。
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BindPrintIT {

	/**
	 * ID is the prefix of the preference keys and the name of the plugin's log, data and user-data
	 * folders.
	 */
	static final String ID = "com.velralio.gamelan.plugin.print.bindprint";

	private static Gamelan gamelan;
	private static PrinterAgent agent;

	@BeforeAll
	static void start() throws Exception {
		Path status = Files.createTempFile("printer", ".properties");
		Files.write(status, "errorState=0\ndeviceStatus=2\nprinterStatus=3\nenergyState=1\n".getBytes());
		// The agent listens on 16161, the same port written into config.ini below for the started
		// product.
		agent = new PrinterAgent(status, 16161);
		// The printer list names Printer A, which is in printers.txt, and Gone Printer, which is
		// not; test 1 expects a balloon for the missing one, and test 3 expects it in the printer
		// page's initial state.
		gamelan = prepare("printer=Printer A,Gone Printer", "print.operation=onlyEcoCheck", "print.operation.theme=green",
				"print.ecoCheck.duplexSelected=true");
		gamelan.append(gamelan.home.resolve("configuration/config.ini"), "rncj.snmp.port=16161");
		gamelan.start();
		// Tests begin only after the app stub has logged one "started" line.
		waitForLog(gamelan, "started", 1);
	}

	@AfterAll
	static void stop() throws Exception {
		gamelan.close();
		agent.close();
	}

	/** 複製したツリーにスプーラの印刷キュー、015 の設定、テスト用バンドルを入れる */
	static Gamelan prepare(String... preferences) throws Exception {
		Gamelan gamelan = new Gamelan();
		Files.write(gamelan.home.resolve("plugins/com.velralio.gamelan.plugin.print.common/bin/printers.txt"),
				"Printer A\t127.0.0.1\tIP_127.0.0.1\tRPCS\nUSB Printer\t\tUSB001\tPCL6\n".getBytes(StandardCharsets.UTF_8));
		for (String preference : preferences) {
			// Each preference is prefixed with ID and a dot, so "printer=Printer A" is stored as
			// ID + ".printer=Printer A" in the user preferences file.
			gamelan.append(gamelan.userData(gamelan.appData, ID).resolve("preferences.properties"), ID + "." + preference);
		}
		// The jar is built from BindPrintProbe's package, and these packages are added to its
		// Import-Package so its classes resolve inside the framework.
		gamelan.installProbe(BindPrintProbe.class, "org.eclipse.swt,org.eclipse.swt.widgets,org.eclipse.jface.fieldassist,"
				+ "com.velralio.gamelan.core.ui.preference,com.velralio.gamelan.core.ui.tasktray,com.velralio.gamelan.print.bindprint.ui");
		return gamelan;
	}

	static String read(Path file) {
		// An unreadable or missing file gives "", so waits on it keep polling instead of failing.
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static String log() {
		return read(gamelan.home.resolve("logs/" + ID + "/RuleBasedApp.log"));
	}

	/** アプリの代役の記録に line で始まる行が count 行になるまで待つ */
	static void waitForLog(Gamelan gamelan, String line, int count) throws InterruptedException {
		// Without MULTILINE, ^ matches only the start of the text, so a line counts when it opens
		// the log or follows a newline. One leading "started" splits into "" and the rest, and the
		// length 2 is greater than count 1.
		Gamelan.waitUntil(() -> read(gamelan.home.resolve("logs/" + ID + "/RuleBasedApp.log")).split("(^|\n)" + line, -1).length > count, 60);
	}

	/** テスト用バンドルに操作をさせ、結果を返す */
	static Properties probe(Gamelan gamelan, String command) throws Exception {
		Files.write(gamelan.home.resolve("probe.new"), command.getBytes()); // 書きかけを読ませないよう置き換えで
		Files.move(gamelan.home.resolve("probe.new"), gamelan.home.resolve("probe.cmd"), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		// Either "done.<command>" or an "error" key ends the wait; the caller reads the returned
		// properties to tell which one occurred.
		Gamelan.waitUntil(() -> gamelan.probe().containsKey("done." + command) || gamelan.probe().containsKey("error"), 60);
		return gamelan.probe();
	}

	private static String rule(String file) {
		// Dropping whitespace between tags lets the assertions compare XML regardless of
		// indentation.
		return read(gamelan.userData(gamelan.appData, ID).resolve("rule/" + file)).replaceAll(">\\s+<", "><");
	}

	@Test
	@Order(1)
	void startRunsTheAppMonitorsThePrintersAndShowsTheMissingOne() throws Exception {
		String user = gamelan.userData(gamelan.appData, ID).toString();
		// The first log line is the app's launch argument list joined by tabs, built from ID, the
		// user-data rule path, the data and log folders and fixed values; any change to the launch
		// arguments shows up here.
		assertEquals("started\t/I\t" + ID + "\t/R\t" + user + "/rule/Rule.xml\t/S\t" + gamelan.data(ID) + "\t/U\t" + user + "\t/L\t"
				+ gamelan.home.resolve("logs/" + ID) + "\t/N\tDEBUG\t/X\tERROR\t/P\t58080\t/D\tVelralio Gamelan Print\n", log());
		assertTrue(read(gamelan.home.resolve("logs/com.velralio.gamelan.plugin.print.printermonitor/com.velralio.gamelan.plugin.print.printermonitor.log"))
				.contains("Host Address: 127.0.0.1, Printer Name: Printer A"));
		// Gone Printer is the only configured printer missing from printers.txt, so it is the one
		// reported.
		assertEquals("The specified printer is not found on this computer and is disabled.|Click here to check the printer settings.",
				probe(gamelan, "balloon").getProperty("balloon"));
	}

	@Test
	@Order(2)
	void ruleFilesFollowTheEcoCheckModeAndTheAvailablePrinters() {
		// With onlyEcoCheck, rule 0 runs EcoCheck and redirects: per RuleRedirectOption, FALSE
		// goes to rule 1 (dialog then print) and TRUE goes to rule 2 (print only).
		assertEquals("<Rules><Input type=\"DrvInput\"/><RuleSet><Rule id=\"0\" start=\"true\" next=\"1\"><ConditionParts><Conditions>"
				+ "<Condition type=\"EcoCheck\" option=\"EcoCheckOption.xml\"/></Conditions></ConditionParts><ActionParts><Actions>"
				+ "<Action type=\"RuleRedirector\" option=\"RuleRedirectOption.xml\"/></Actions></ActionParts></Rule>"
				+ "<Rule id=\"1\" end=\"true\"><ActionParts><Actions><Action type=\"PrintDialog\" option=\"PrintDialogOption.xml\"/>"
				+ "<Action type=\"Print\" option=\"PrintOption.xml\"/></Actions></ActionParts></Rule>"
				+ "<Rule id=\"2\" end=\"true\"><ActionParts><Actions><Action type=\"Print\" option=\"PrintOption.xml\"/></Actions>"
				+ "</ActionParts></Rule></RuleSet></Rules>", rule("Rule.xml"));
		assertEquals("<RuleRedirectorOption><RedirectInfoCollection><RedirectInfo result=\"FALSE\" next=\"1\"/>"
				+ "<RedirectInfo result=\"TRUE\" next=\"2\"/></RedirectInfoCollection></RuleRedirectorOption>", rule("RuleRedirectOption.xml"));
		assertEquals("<EcoCheckOption><CheckColor>false</CheckColor><CheckDuplex>true</CheckDuplex><CheckNUp>false</CheckNUp></EcoCheckOption>",
				rule("EcoCheckOption.xml"));
		// PrinterList holds Printer A alone; the missing Gone Printer is left out.
		assertEquals("<PrintDialogOption><ShowPrintDialog>EasyPrintDialog</ShowPrintDialog><BackgroundImage>green</BackgroundImage>"
				+ "<CheckColor>false</CheckColor><CheckDuplex>true</CheckDuplex><CheckNUp>false</CheckNUp>"
				+ "<PrinterList><PrinterInfo><Name>Printer A</Name></PrinterInfo></PrinterList></PrintDialogOption>", rule("PrintDialogOption.xml"));
		assertEquals("<PrintOption><PrinterName>Printer A</PrinterName><TrackingJob>false</TrackingJob><OutputPrintLog>true</OutputPrintLog>"
				+ "</PrintOption>", rule("PrintOption.xml"));
	}

	@Test
	@Order(3)
	void preferencePagesCheckStoreAndWriteTheRuleFilesAgain() throws Exception {
		Properties probe = probe(gamelan, "pages");
		String gone = "The specified printer is not found on this computer and is disabled.\n";
		assertEquals("false|" + gone + "|" + gone + "Gone Printer", probe.getProperty("printer.initial"));
		assertEquals("false|Specify at least one printer.|Specify at least one printer.", probe.getProperty("printer.none"));
		assertEquals("Select a printer...,Printer A,USB Printer", probe.getProperty("printer.combo"));
		// Keys replace spaces in printer names with underscores, so the assertions name Printer_A
		// and USB_Printer.
		assertEquals("", probe.getProperty("printer.warning.Printer_A"));
		assertEquals("The status of this printer cannot be monitored.", probe.getProperty("printer.warning.USB_Printer"));
		assertEquals("true|null||true", probe.getProperty("printer.ok"));
		assertEquals("", probe.getProperty("print.initial"));
		assertEquals("No eco check item is selected.", probe.getProperty("print.none"));
		assertEquals("|true", probe.getProperty("print.ok"));
		assertEquals("true", probe.getProperty("notification.ok"));

		Properties stored = new Properties();
		stored.load(new StringReader(read(gamelan.userData(gamelan.appData, ID).resolve("preferences.properties"))));
		// The stored values are those the probe set on the pages: USB Printer first, printPreview
		// with the pop theme, duplex off, n-up on and notification on.
		assertEquals("USB Printer,Printer A|printPreview|pop|false|true|true|chooseShowDetail", String.join("|",
				stored.getProperty(ID + ".printer"), stored.getProperty(ID + ".print.operation"), stored.getProperty(ID + ".print.operation.theme"),
				stored.getProperty(ID + ".print.ecoCheck.duplexSelected"),
				stored.getProperty(ID + ".print.ecoCheck.nupSelected"), stored.getProperty(ID + ".notification.notify"),
				stored.getProperty(ID + ".notification.notify.operation")));
		// Without the eco check, the rule set has no redirect: rule 0 shows the dialog and prints,
		// and PrintOption now names USB Printer with TrackingJob true.
		assertEquals("<Rules><Input type=\"DrvInput\"/><RuleSet><Rule id=\"0\" start=\"true\" end=\"true\"><ActionParts><Actions>"
				+ "<Action type=\"PrintDialog\" option=\"PrintDialogOption.xml\"/><Action type=\"Print\" option=\"PrintOption.xml\"/></Actions>"
				+ "</ActionParts></Rule><Rule id=\"1\" end=\"true\"><ActionParts><Actions><Action type=\"Print\" option=\"PrintOption.xml\"/>"
				+ "</Actions></ActionParts></Rule></RuleSet></Rules>", rule("Rule.xml"));
		assertEquals("<PrintDialogOption><ShowPrintDialog>PreviewDialog</ShowPrintDialog><BackgroundImage>pop</BackgroundImage>"
				+ "<CheckColor>false</CheckColor><CheckDuplex>false</CheckDuplex><CheckNUp>true</CheckNUp><PrinterList>"
				+ "<PrinterInfo><Name>USB Printer</Name></PrinterInfo><PrinterInfo><Name>Printer A</Name></PrinterInfo></PrinterList>"
				+ "</PrintDialogOption>", rule("PrintDialogOption.xml"));
		assertEquals("<PrintOption><PrinterName>USB Printer</PrinterName><TrackingJob>true</TrackingJob><OutputPrintLog>true</OutputPrintLog>"
				+ "</PrintOption>", rule("PrintOption.xml"));
	}

	@Test
	@Order(4)
	void restartClosesTheAppThroughItsPipeAndStartsItAgain() throws Exception {
		// After the restart call, the stub logs "closed" and then a second "started" line.
		assertEquals(200, Gamelan.status("POST", 58080, "/print/bindprint/App/restart", ""));
		waitForLog(gamelan, "started", 2);
		String[] lines = log().split("\n");
		assertEquals("closed", lines[1]);
		// The new start line equals the first one with an extra "\t/A\t1" field at the end.
		assertEquals(lines[0] + "\t/A\t1", lines[2]);
	}

	@Test
	@Order(5)
	void exitFromTheTrayClosesTheApp() throws Exception {
		// The app process is found among this JVM's descendants by command line before exiting, so
		// its disappearance can be checked afterwards.
		long app = ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("RuleBasedApp.exe"))
				.findFirst().get().pid();
		probe(gamelan, "exit");
		// Two "closed" lines are expected because the first one came from the restart in test 4.
		waitForLog(gamelan, "closed", 2);
		Gamelan.waitUntil(() -> !gamelan.isRunning(), 30);
		// Checks that the app process ended, not only the product.
		assertFalse(ProcessHandle.of(app).isPresent());
	}

	@Test
	void exitEndsAnAppThatDoesNotAnswer() throws Exception {
		// The shared instance is stopped first so this instance can use the same ports; the later
		// stop() in @AfterAll is harmless because Gamelan.stop checks for a null process.
		BindPrintIT.gamelan.stop();
		try (Gamelan gamelan = prepare("printer=Printer A")) {
			Path app = gamelan.home.resolve("plugins/" + ID + "/RuleBasedApp.exe");
			// The app becomes a shell script that writes its PID and then execs sleep, so the same
			// PID stays alive for 600 s without answering.
			Files.write(app, ("#!/bin/sh\necho $$ > " + gamelan.home.resolve("app.pid") + "\nexec sleep 600\n").getBytes());
			gamelan.start();
			Gamelan.waitUntil(() -> !read(gamelan.home.resolve("app.pid")).isEmpty(), 60);
			long pid = Long.parseLong(read(gamelan.home.resolve("app.pid")).trim());
			// Even with the app unresponsive, the product must end within 30 s and take the app
			// process with it, and its log must record the pipe close error.
			probe(gamelan, "exit");
			Gamelan.waitUntil(() -> !gamelan.isRunning(), 30);
			assertFalse(ProcessHandle.of(pid).isPresent());
			assertTrue(read(gamelan.home.resolve("logs/" + ID + "/" + ID + ".log")).contains("Pipe Close Error."));
		}
	}
}
