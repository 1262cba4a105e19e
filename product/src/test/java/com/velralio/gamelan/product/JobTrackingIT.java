/*
 * Runs one product instance for all tests, set up once with a printer agent stub on port 16161
 * that answers from a properties file, and posts job-tracking requests to its HTTP API. Printer
 * state and the spooler queue change when the tests atomically replace the files the stubs read.
 * The tests then poll the tray balloon through the probe bundle until the expected title and text
 * appear. The instance, files and probe counter are shared static state, so each test writes the
 * printer or queue lines it needs before posting.
 */
package com.velralio.gamelan.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.stub.printer.PrinterAgent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 印刷アプリが知らせたジョブの追跡 (015 StartJobTrackingApi、016) と終わりのバルーンを gamelan.sh から確かめる。ジョブは
 * スプーラの代役の printers.txt の印刷キューとプリンタの代役のジョブ表にあり、バルーンの読み取りとクリックはテスト用バンドル
 * (BindPrintProbe) が行う。ブラウザは src/test/bin/xdg-open (開いた URL を APPDATA の browsed.txt に書く)。
 */
class JobTrackingIT {

	private static final String API = "/print/bindprint/JobTracking/start";
	/**
	 * Printer file body for an idle printer; tests append job lines or swap the errorState value
	 * on top of it.
	 */
	private static final String READY = "errorState=0\ndeviceStatus=2\nprinterStatus=3\nenergyState=1\n";

	private static Gamelan gamelan;
	private static Path printer;
	private static PrinterAgent agent;
	/**
	 * Appended to every probe command so that repeated commands differ; it keeps growing across
	 * all tests of the class.
	 */
	private static int probes;

	@BeforeAll
	static void start() throws Exception {
		printer = Files.createTempFile("printer", ".properties");
		// The printer file is written before the agent is created so the agent has values from the
		// start; 16161 must match the rncj.snmp.port added to config.ini below.
		printer(READY);
		agent = new PrinterAgent(printer, 16161);
		// chooseShowDetail is the starting operation that the click test later turns into
		// showDetail by answering Yes.
		gamelan = BindPrintIT.prepare("printer=Printer A", "notification.notify.operation=chooseShowDetail");
		gamelan.append(gamelan.home.resolve("configuration/config.ini"), "rncj.snmp.port=16161");
		gamelan.start();
		BindPrintIT.waitForLog(gamelan, "started", 1);
	}

	@AfterAll
	static void stop() throws Exception {
		gamelan.close();
		agent.close();
		Files.delete(printer);
	}

	/** 代役の読むファイルを書き換える (読みかけを読ませないよう置き換えで) */
	private static void write(Path file, String text) throws Exception {
		// Writing to a .new sibling and then moving it with ATOMIC_MOVE means a reader sees the
		// whole old file or the whole new one. The move throws if the file system cannot do it
		// atomically.
		Path next = file.resolveSibling(file.getFileName() + ".new");
		Files.write(next, text.getBytes(StandardCharsets.UTF_8));
		Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void printer(String values) throws Exception {
		write(printer, values);
	}

	/** スプーラの代役の印刷キュー (USB Printer のジョブ) */
	private static void queue(String usbJobs) throws Exception {
		// Lines are tab-separated and only USB Printer carries a job field, so Printer A jobs come
		// from the agent file and USB jobs from this queue.
		write(gamelan.home.resolve("plugins/com.velralio.gamelan.plugin.print.common/bin/printers.txt"),
				"Printer A\t127.0.0.1\tIP_127.0.0.1\tRPCS\nUSB Printer\t\tUSB001\tPCL6\t" + usbJobs + "\n");
	}

	/** テスト用バンドルに操作させる (同じ操作の繰り返しは番号で分ける) */
	private static String probe(String command) throws Exception {
		// The pre-increment runs before concatenation, so the first balloon probe is sent as
		// balloon1; only the balloon property of the reply is returned.
		return BindPrintIT.probe(gamelan, command + ++probes).getProperty("balloon");
	}

	/** トレイのバルーン ("タイトル|本文") が balloon になるまで待つ */
	private static void waitForBalloon(String balloon) throws Exception {
		// Polls every 500 ms for up to 60 seconds; the failure message reads gamelan.probe() once
		// more to show which balloon was actually seen.
		long end = System.currentTimeMillis() + 60000;
		while (!balloon.equals(probe("balloon"))) {
			assertTrue(System.currentTimeMillis() < end, "no balloon " + balloon + ", but " + gamelan.probe().getProperty("balloon"));
			Thread.sleep(500);
		}
	}

	private static String browsed() {
		return BindPrintIT.read(gamelan.appData.resolve("browsed.txt"));
	}

	@Test
	void jobOnANetworkPrinterShowsItsErrorsAndItsEnd() throws Exception {
		// The agent must hold job 2001 before the start request is posted. Every later write keeps
		// a job line and changes only errorState, until the last write changes the job fields and
		// gives Completed.
		printer(READY + "job.1=2001,3,0,0\n");
		assertEquals(200, Gamelan.status("POST", 58080, API,
				"jobId=7&trackId=2001&printerName=Printer+A&hostAddress=127.0.0.1&jobName=Report&interval=1500&timeout=30"));
		printer(READY.replace("errorState=0", "errorState=4") + "job.1=2001,3,0,0\n");
		waitForBalloon("Printer A|Paper jam - \"Report\"");
		printer(READY.replace("errorState=0", "errorState=8") + "job.1=2001,3,0,0\n");
		waitForBalloon("Printer A|Cover open - \"Report\"");
		printer(READY + "job.1=2001,1,3,0\n");
		waitForBalloon("Printer A|Completed - \"Report\"");
	}

	@Test
	void jobOnAPrinterWithoutHostAddressEndsWithTheSpooler() throws Exception {
		queue("8:2 9");
		// An empty hostAddress sends this job down the spooler path. The second request has
		// neither trackId nor hostAddress and is still accepted with 200.
		assertEquals(200, Gamelan.status("POST", 58080, API, "jobId=8&trackId=5&printerName=USB+Printer&hostAddress=&jobName=Memo"));
		assertEquals(200, Gamelan.status("POST", 58080, API, "jobId=9&printerName=USB+Printer&jobName=Draft"));
		Thread.sleep(2000); // スプーラの代役が 2 つのジョブを追い始めるまで
		// The queue goes from '8:2 9' to '9' and then to '9!', and the tests expect the Memo
		// balloon and then the Draft balloon.
		queue("9");
		waitForBalloon("USB Printer|Data sent to the printer - \"Memo\"");
		queue("9!");
		waitForBalloon("USB Printer|Cancelled - \"Draft\"");
	}

	@Test
	void clickOnTheBalloonFollowsTheNotificationPage() throws Exception {
		printer(READY + "job.1=2002,1,1,0\n");
		// This request has only a trackId and no jobId, and it is still accepted.
		assertEquals(200, Gamelan.status("POST", 58080, API, "trackId=2002&printerName=Printer+A&hostAddress=127.0.0.1&jobName=Click"));
		waitForBalloon("Printer A|Completed - \"Click\"");

		// Ask each time, then a click, then Yes is expected to open the page once and also store
		// showDetail as the preference.
		probe("notify/Ask_each_time");
		probe("click");
		probe("answer/&Yes"); // 今後表示しない
		Gamelan.waitUntil(() -> browsed().equals("http://127.0.0.1\n"), 30);
		assertTrue(BindPrintIT.read(gamelan.userData(gamelan.appData, BindPrintIT.ID).resolve("preferences.properties"))
				.contains(BindPrintIT.ID + ".notification.notify.operation=showDetail"));
		probe("click"); // 尋ねずに開く
		// The length is compared because the file now holds the URL twice: 2 × 17 = 34 characters.
		Gamelan.waitUntil(() -> browsed().length() == 2 * "http://127.0.0.1\n".length(), 30);

		// Do nothing adds no line and the printer page click adds a third. The one-second pause
		// lets any extra entry arrive before the exact count of 3 is checked.
		probe("notify/Do_nothing");
		probe("click");
		probe("notify/Show_the_printer's_web_page");
		probe("click");
		Gamelan.waitUntil(() -> browsed().length() >= 3 * "http://127.0.0.1\n".length(), 30);
		Thread.sleep(1000);
		assertEquals(3, browsed().split("\n").length);
	}

	@Test
	void requestsWithoutTheJobOrThePrinterAreRejected() {
		// The first request lacks any job id and the second lacks printerName; both must be
		// answered with 400.
		assertEquals(400, Gamelan.status("POST", 58080, API, "printerName=Printer+A&hostAddress=127.0.0.1"));
		assertEquals(400, Gamelan.status("POST", 58080, API, "jobId=1&trackId=1&hostAddress=127.0.0.1"));
	}
}
