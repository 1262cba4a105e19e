package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.velralio.gamelan.core.util.Cryptographer;

/**
 * 起動時の自動更新 (011 Updater): 更新共有 (samba の代役) に新しい版の製品があれば、設定に従い確認してから、または確認なしで
 * ダウンロードし、更新エージェント (stubs/updateagent) を起動して終了する。次の起動が結果を知らせる。
 */
class UpdateIT {

	/**
	 * Written into the shared Setup.ini and expected again in the agent's "installed …" log line.
	 */
	static final String GUID = "F7ECC6DE-B97C-4239-A39D-B32522002681";

	/** samba の代役を起動する: 共有 gamelan の updates/ に製品 GUID の version 版を置く */
	static Process samba(Gamelan gamelan, String version) throws Exception {
		share(gamelan, version);
		// start.sh gets the share directory and a samba working directory, and its output goes to
		// samba.log. The method returns only after port 1445 accepts connections.
		Process samba = new ProcessBuilder("sh", "../stubs/samba/start.sh", gamelan.home.resolve("share").toString(),
				gamelan.home.resolve("samba").toString()).redirectErrorStream(true)
				.redirectOutput(gamelan.home.resolve("samba.log").toFile()).start();
		Gamelan.waitUntil(() -> Gamelan.listening(1445), 30);
		return samba;
	}

	/** 更新共有の updates/VelralioGamelan/ に製品 GUID の version 版を置く */
	static void share(Gamelan gamelan, String version) throws IOException {
		Path product = gamelan.home.resolve("share/updates/VelralioGamelan");
		Files.createDirectories(product);
		// Setup.ini lines end in CRLF. ProductVersion carries the version offered, and
		// assertUpdated expects 1.1.0 there.
		Files.writeString(product.resolve("Setup.ini"), "[Product]\r\nProductGuid=" + GUID
				+ "\r\nProductName=Velralio Gamelan\r\nProductVersion=" + version + "\r\nOSArchitecture=x64\r\n");
		Files.writeString(product.resolve("Summery.txt"), "Velralio Gamelan " + version);
	}

	/** インストールページの設定: 自動更新の方法と更新共有 (samba の代役の updates フォルダ、アカウントつき) */
	static void preferences(Gamelan gamelan, String autoUpdate) throws Exception {
		Path file = gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties");
		String key = CORE + ".install.autoUpdate";
		gamelan.append(file, key + "=" + autoUpdate);
		gamelan.append(file, key + ".path=\\\\\\\\127.0.0.1:1445\\\\gamelan\\\\updates");
		gamelan.append(file, key + ".setAccount=true");
		gamelan.append(file, key + ".username=gamelan");
		// The account password is stored as the hex string from Cryptographer(null), not as plain
		// text.
		gamelan.append(file, key + ".password=" + new Cryptographer(null).encryptToHexString("gamelan"));
	}

	/** タイトルが title の SWT のウィンドウが開くのを待ち、キーを送り、閉じるのを待つ */
	static void answer(String title, String key) throws Exception {
		// A one-element array lets the lambda store the window id it found for use after
		// waitUntil.
		String[] window = new String[1];
		Gamelan.waitUntil(() -> (window[0] = window(title)) != null, 60);
		xdotool("windowfocus", "--sync", window[0]);
		xdotool("key", key);
		// getwindowgeometry fails, and xdotool() gives null, once the window no longer exists;
		// this is how closing is detected.
		Gamelan.waitUntil(() -> xdotool("getwindowgeometry", window[0]) == null, 30);
	}

	/** 見えている SWT のウィンドウのうちタイトルが title のもの (なければ null) */
	static String window(String title) {
		String windows = xdotool("search", "--onlyvisible", "--class", "SWT");
		// A null result from a failed search gives no candidates, and the ids are separated by
		// whitespace.
		for (String window : windows == null ? new String[0] : windows.split("\\s+")) {
			// A window whose name cannot be read compares as "", so it never matches a real title.
			if (title.equals(Objects.requireNonNullElse(xdotool("getwindowname", window), ""))) {
				return window;
			}
		}
		return null;
	}

	/** xdotool を実行し、成功すれば標準出力を、失敗すれば null を返す */
	static String xdotool(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList("xdotool"));
		command.addAll(Arrays.asList(args));
		try {
			Process process = new ProcessBuilder(command).start();
			// All of standard output is read before waitFor, so the process cannot block on a full
			// pipe. Output is returned only for exit code 0.
			String out = new String(process.getInputStream().readAllBytes()).trim();
			return process.waitFor() == 0 ? out : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	/** プログラムが自分で終了したこと */
	static void assertExited(Process run) throws InterruptedException {
		// The update path must end the program by itself within 60 seconds, with exit code 0.
		assertTrue(run.waitFor(60, TimeUnit.SECONDS), "the program did not exit for the update");
		assertEquals(0, run.exitValue());
	}

	/** 更新エージェントが製品を入れ替え、成功を残したこと */
	static void assertUpdated(Gamelan gamelan) throws Exception {
		// The success file under exe/ marks a finished agent run. The product's Setup.ini must
		// then show 1.1.0, the version placed on the share.
		Path success = gamelan.data(CORE).resolve("exe/success.update.txt");
		Gamelan.waitUntil(() -> Files.isRegularFile(success), 30);
		assertTrue(Files.readString(gamelan.home.resolve("products/VelralioGamelan/Setup.ini")).contains("ProductVersion=1.1.0"));
		String agentLog = Files.readString(gamelan.home.resolve("logs/" + CORE + "/updateNative.log"));
		assertTrue(agentLog.contains("installed VelralioGamelan (" + GUID + ")"), agentLog);
	}

	/** ログ logs/com.velralio.gamelan.core/com.velralio.gamelan.core.&lt;name&gt;.log (なければ空) */
	static String log(Gamelan gamelan, String name) {
		try {
			// A missing log file gives "", so polling callers see "not yet" instead of an
			// exception.
			return Files.readString(gamelan.home.resolve("logs/" + CORE + "/" + CORE + "." + name + ".log"));
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	void autoCheckAsksDownloadsRunsTheAgentAndTheNextStartReportsSuccess() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Process samba = samba(gamelan, "1.1.0");
			try {
				preferences(gamelan, "autoCheck");
				// launch is used instead of start because the program is expected to exit by
				// itself after downloading. Return accepts the confirm dialog.
				Process run = gamelan.launch(gamelan.appData);
				answer("Confirm - Velralio Gamelan", "Return");
				assertExited(run);
				assertUpdated(gamelan);
				assertTrue(Files.isRegularFile(gamelan.data(CORE).resolve("products/VelralioGamelan/Summery.txt")));

				// The next start reads the success file, shows a balloon, logs "After Update -
				// Success." and deletes the file. It also records one AutoUpdate usage row with
				// the message AutoCheck.
				gamelan.start();
				Gamelan.waitUntil(() -> log(gamelan, "ui").contains("ShowBalloonApi, doPost"), 30);
				assertTrue(log(gamelan, "update").contains("After Update - Success."));
				assertTrue(log(gamelan, "ui").contains("TrayIconImpl, showBalloon") && !log(gamelan, "ui").contains("Not needed"));
				assertFalse(Files.exists(gamelan.data(CORE).resolve("exe/success.update.txt")));
				try (Connection con = Gamelan.database(59092, CORE, "UsageLogDB");
						ResultSet rs = con.createStatement().executeQuery(
								"select count(*) from UsageLog where Function='AutoUpdate' and Message='AutoCheck'")) {
					rs.next();
					assertEquals(1, rs.getInt(1));
				}
			} finally {
				samba.destroy();
				samba.waitFor();
			}
		}
	}

	@Test
	void neverCheckSkipsARefusedUpdateLetsTheTrayStartAndAutoInstallDoesNotAsk() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Process samba = samba(gamelan, "1.1.0");
			try {
				// With neverCheck, the start shows no dialog and can be stopped normally. The
				// settings are then appended again, and the later lines carry the new value.
				preferences(gamelan, "neverCheck");
				gamelan.start();
				gamelan.stop();
				preferences(gamelan, "autoCheck");
				gamelan.start();
				// alt+n refuses the update. The program must go on to start its tray, shown by
				// ui.log appearing, and keep running with version 1.0.0 installed.
				answer("Confirm - Velralio Gamelan", "alt+n");
				Path ui = gamelan.home.resolve("logs/" + CORE + "/" + CORE + ".ui.log");
				Gamelan.waitUntil(() -> Files.isRegularFile(ui), 30);
				assertTrue(gamelan.isRunning());
				gamelan.stop();
				assertTrue(Files.readString(gamelan.home.resolve("products/VelralioGamelan/Setup.ini")).contains("ProductVersion=1.0.0"));

				// autoInstall downloads and hands over to the agent without a dialog, so no
				// answer() call comes before assertExited.
				preferences(gamelan, "autoInstall");
				assertExited(gamelan.launch(gamelan.appData));
				assertUpdated(gamelan);
			} finally {
				samba.destroy();
				samba.waitFor();
			}
		}
	}
}
