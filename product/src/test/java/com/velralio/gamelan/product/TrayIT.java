/*
 * UI tests that drive the running program with xdotool and inspect the screen through SWT. A
 * trayer process started once for the class hosts the tray at the top left, so the icon sits at
 * fixed screen coordinates. Icon and list states are read as single-pixel colours, for example
 * pixel(5, 10) for the icon. Each test starts the program without the bindprint plugin, sends
 * balloons over HTTP on port 58080 and clicks fixed positions, so these coordinates depend on the
 * 100x30 tray geometry.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * タスクトレイアイコン、バルーン (HTTP API)、メッセージセンター、ポップアップメニュー、バージョン情報の各ジョブを
 * gamelan.sh から確かめる。トレイは Debian の trayer (画面左上) が受け持つ。アイコンの状態は画素の色
 * (Tsk_Nomal 灰, Tsk_Info 青, Tsk_Warn 黄, Tsk_Err 赤) で見る。
 */
class TrayIT {

	private static final String BALLOON = "/core/ui/TrayIcon/showBalloon";
	/**
	 * Exact colours compared with RGB.equals. There is no tolerance, so a pixel that is slightly
	 * off never matches and the wait times out.
	 */
	static final RGB GRAY = new RGB(128, 128, 128), YELLOW = new RGB(240, 200, 30), RED = new RGB(210, 40, 40);
	private static final RGB WHITE = new RGB(255, 255, 255);
	/** トレイアイコンをクリックする位置。メッセージセンターはここ (カーソル位置) を左上にして開くので、色は (5, 10) で見る */
	static final int ICON_X = 9, ICON_Y = 15;

	private static Process trayer;

	@BeforeAll
	static void startTray() throws Exception {
		// A 100x30 pixel tray panel at the top-left edge; the click coordinates in this class
		// assume this size and placement.
		trayer = new ProcessBuilder("trayer", "--edge", "top", "--align", "left", "--widthtype", "pixel", "--width",
				"100", "--heighttype", "pixel", "--height", "30").start();
	}

	@AfterAll
	static void stopTray() throws Exception {
		// waitFor after destroy, so that the tray process has really gone when the class finishes.
		trayer.destroy();
		trayer.waitFor();
	}

	@Test
	void balloonsAreFilteredByLevelStoredNewestFirstAndColourTheIcon() throws Exception {
		try (Gamelan gamelan = new Gamelan().without("com.velralio.gamelan.plugin.print.bindprint")) {
			// With the message centre level set to warning, the INFO balloon does not change the
			// icon, and it stays grey until the WARNING arrives. The ERROR balloon with an empty
			// body does not turn the icon red either. The lowercase "error" type is still taken as
			// an error.
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + ".messagecenter.level=warning");
			gamelan.start();
			waitForIcon(GRAY);
			// Retried until the API answers 200, because the icon can appear before the HTTP
			// endpoint is ready.
			Gamelan.waitUntil(() -> Gamelan.status("POST", 58080, BALLOON, "title=t&body=info&type=INFO") == 200, 30);
			assertEquals(200, Gamelan.status("POST", 58080, BALLOON, "title=t&body=&type=ERROR"));
			assertEquals(200, Gamelan.status("POST", 58080, BALLOON, "title=t&body=warning&type=WARNING&autoHide=true"));
			waitForIcon(YELLOW);
			assertEquals(200, Gamelan.status("POST", 58080, BALLOON, "title=&body=error&type=error&autoHide=true"));
			waitForIcon(RED);

			openMessageCenter();
			// Opening the message centre writes one MessageCenter usage row; usageRows returns -1
			// while the database cannot be read, so polling continues.
			Gamelan.waitUntil(() -> usageRows("MessageCenter") == 1, 30);
			// The list shows the newest message first: the error row at y=91 is red, the warning
			// at y=130 is yellow, and y=169 is white because no third stored message exists.
			Gamelan.waitUntil(() -> RED.equals(pixel(33, 91)), 10);
			assertEquals(YELLOW, pixel(33, 130));
			assertEquals(WHITE, pixel(33, 169));
		}
	}

	@Test
	void balloonAndMessageCenterDeleteMessagesAndTheLinkOpensThePreferences() throws Exception {
		try (Gamelan gamelan = new Gamelan().without("com.velralio.gamelan.plugin.print.bindprint").start()) {
			waitForIcon(GRAY);
			Gamelan.waitUntil(() -> Gamelan.status("POST", 58080, BALLOON, "title=w&body=warning&type=WARNING") == 200, 30);
			waitForIcon(YELLOW);
			Gamelan.status("POST", 58080, BALLOON, "title=e&body=error&type=ERROR");
			waitForIcon(RED);
			// A click at (20, 60) in the open balloon removes the error, so the icon falls back to
			// yellow for the remaining warning.
			x("mousemove", "20", "60", "click", "1");
			waitForIcon(YELLOW);

			Gamelan.status("POST", 58080, BALLOON, "title=e&body=error&type=ERROR&autoHide=true");
			waitForIcon(RED);
			openMessageCenter();
			Gamelan.waitUntil(() -> RED.equals(pixel(33, 91)), 30);
			// Clicks a point on the error row at y=91 in the message centre; the icon drops to
			// yellow. The next click, at (273, 41), leaves no message, so the icon turns grey.
			x("mousemove", "293", "91", "click", "1");
			waitForIcon(YELLOW);
			x("mousemove", "273", "41", "click", "1");
			waitForIcon(GRAY);
			// This position is expected to be the preferences link; success is a window whose name
			// starts with "Preferences".
			x("mousemove", "159", "292", "click", "1");
			Gamelan.waitUntil(() -> !x("search", "--name", "^Preferences").isEmpty(), 30);
		}
	}

	@Test
	void menuOpensTheAboutDialogAndExitStopsTheProgram() throws Exception {
		try (Gamelan gamelan = new Gamelan().without("com.velralio.gamelan.plugin.print.bindprint")) {
			gamelan.append(gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties"), CORE + ".product.version=2.3.4");
			Files.write(gamelan.home.resolve("plugins/" + CORE + "/copyright.txt"), "(c) TrayIT".getBytes(StandardCharsets.UTF_8));
			gamelan.start();
			waitForIcon(GRAY);
			// A right-click (button 3) on the icon opens the popup menu. The one-second sleep
			// gives the menu time to appear before keys are sent.
			x("mousemove", String.valueOf(ICON_X), String.valueOf(ICON_Y), "click", "3");
			Thread.sleep(1000);
			// From the opened menu, Up twice and then Return is the key path this test relies on
			// to reach the About entry.
			x("key", "Up", "Up", "Return");
			Gamelan.waitUntil(() -> !x("search", "--name", "^About Velralio Gamelan").isEmpty(), 30);
			String about = x("search", "--name", "^About Velralio Gamelan");
			// Clicking inside the About dialog gives it focus, so that ctrl+a and ctrl+c copy its
			// text to the clipboard, which clipboard() then reads.
			x("mousemove", "--window", about, "100", "60", "click", "1");
			x("key", "ctrl+a", "ctrl+c");
			Gamelan.waitUntil(() -> clipboard().contains("Version: 2.3.4"), 10);
			assertTrue(clipboard().contains("(c) TrayIT"), clipboard());
			x("key", "Escape");

			x("mousemove", String.valueOf(ICON_X), String.valueOf(ICON_Y), "click", "3");
			Thread.sleep(1000);
			// A single Up and Return reaches the exit entry, and a window named "Velralio
			// Gamelan…" then asks for confirmation, which Return accepts.
			x("key", "Up", "Return");
			Gamelan.waitUntil(() -> !x("search", "--name", "^Velralio Gamelan").isEmpty(), 30);
			x("key", "--window", x("search", "--name", "^Velralio Gamelan"), "Return");
			// Exit must stop the process within 60 and leave no entry in the framework log.
			Gamelan.waitUntil(() -> !gamelan.isRunning(), 60);
			assertFalse(gamelan.frameworkLog().contains("!ENTRY"), gamelan.frameworkLog());
		}
	}

	/**
	 * トレイアイコンをクリックしてメッセージセンターを開く。ウィンドウマネージャの無い X ではフォーカスがポインタに
	 * 従い、開いた直後のダイアログに非アクティブ化が届いて閉じてしまうので、先にトレイのパネルへフォーカスを置く。
	 */
	private static void openMessageCenter() {
		// x("search") returns the first matching window id, and windowfocus --sync waits until
		// focus has really moved before the click.
		x("windowfocus", "--sync", x("search", "--name", "^panel$"));
		x("mousemove", String.valueOf(ICON_X), String.valueOf(ICON_Y), "click", "1");
	}

	static void waitForIcon(RGB colour) throws InterruptedException {
		// (5, 10) lies on the tray icon; a message centre opened at the cursor would cover other
		// points.
		Gamelan.waitUntil(() -> colour.equals(pixel(5, 10)), 30);
	}

	/**
	 * Any failure (for example the database not yet reachable) gives -1 instead of an exception,
	 * so callers can keep polling.
	 */
	private static int usageRows(String function) {
		try (Connection con = Gamelan.database(59092, CORE, "UsageLogDB");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from UsageLog where Function='" + function + "'")) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			return -1;
		}
	}

	/** 画面の 1 画素の色 (SWT で root ウィンドウから写す) */
	private static RGB pixel(int x, int y) {
		// Copies one screen pixel into a 1x1 image and maps it through the image palette to RGB.
		// The GC and the image are both disposed before returning.
		Display display = Display.getDefault();
		GC gc = new GC(display);
		Image image = new Image(display, 1, 1);
		gc.copyArea(image, x, y);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data.palette.getRGB(data.getPixel(0, 0));
	}

	private static String clipboard() {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		Object text = clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		// Gives "" when the clipboard holds no text, so contains() checks simply fail instead of
		// throwing.
		return text == null ? "" : (String) text;
	}

	/** xdotool を実行し、出力の 1 行目を返す */
	static String x(String... args) {
		// Builds "xdotool" followed by args. Standard error is merged into the output, so the line
		// returned can be an error message. Only the first line is read, and "" is returned when
		// there is no output, which the !isEmpty() checks treat as no window found.
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line = out.readLine();
				process.waitFor();
				return line == null ? "" : line;
			}
		} catch (Exception e) {
			// Failures to start or wait are rethrown unchecked, so x can be used inside waitUntil
			// lambdas.
			throw new IllegalStateException(e);
		}
	}
}
