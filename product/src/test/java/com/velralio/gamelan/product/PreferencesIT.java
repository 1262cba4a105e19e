/*
 * Drives the Preferences dialog with xdotool keystrokes against a samba stub listening on port
 * 1445. The tray is started and stopped once for the class through TrayIT. The first dialog
 * session types the share and account and confirms with Return, and the test polls the saved
 * preferences file. The second session presses the connection test and waits for the stub's log to
 * record a connect to the gamelan service.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static com.velralio.gamelan.product.TrayIT.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 環境設定ダイアログを gamelan.sh のトレイのメニューから開く: インストールのページに更新共有 (stubs/samba) と
 * アカウントを入れて OK で保存し、開き直したページの接続確認がその共有に届く。キー操作は xdotool。アイコンの色を
 * 変えるバルーンを出さないよう、TrayIT と同じくバインド印刷は外す。
 */
class PreferencesIT {

	@BeforeAll
	static void tray() throws Exception {
		TrayIT.startTray();
	}

	@AfterAll
	static void noTray() throws Exception {
		TrayIT.stopTray();
	}

	/** トレイのメニューの下から 3 つ目 (環境設定) を選び、開いたダイアログにキー入力を向ける */
	private static void openPreferences() throws InterruptedException {
		TrayIT.waitForIcon(TrayIT.GRAY);
		// Button 3 opens the tray menu, and the one-second sleep gives the menu time to appear
		// before the keys are sent.
		x("mousemove", String.valueOf(TrayIT.ICON_X), String.valueOf(TrayIT.ICON_Y), "click", "3");
		Thread.sleep(1000);
		x("key", "Up", "Up", "Up", "Return");
		Gamelan.waitUntil(() -> !x("search", "--onlyvisible", "--name", "^Preferences").isEmpty(), 30);
		// The focus target is the window id that xdotool search prints; --sync waits until focus
		// has actually moved.
		x("windowfocus", "--sync", x("search", "--onlyvisible", "--name", "^Preferences"));
		Thread.sleep(1000);
	}

	private static Properties saved(Path file) {
		// A missing or unreadable file yields an empty Properties, so callers can poll containsKey
		// without handling errors.
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			saved.load(in);
		} catch (java.io.IOException e) {
			// まだ無い
		}
		return saved;
	}

	@Test
	void installPageStoresTheShareAndItsConnectionTestReachesIt() throws Exception {
		Path samba = Files.createTempDirectory("samba");
		Files.createDirectories(samba.resolve("share/updates"));
		// The port must be free before the stub starts and open before the product is launched;
		// both waits are bounded at 30 seconds.
		Gamelan.waitUntil(() -> !Gamelan.listening(1445), 30); // 前のテストの samba が居なくなるまで
		Process smbd = new ProcessBuilder("sh", "../stubs/samba/start.sh", samba.resolve("share").toString(),
				samba.resolve("run").toString()).inheritIO().start();
		Gamelan.waitUntil(() -> Gamelan.listening(1445), 30);
		try (Gamelan gamelan = new Gamelan().without("com.velralio.gamelan.plugin.print.bindprint").start()) {
			// 管理者のページから下のインストールへ: ラジオ、パス、参照、アカウント、ユーザ名、パスワードの順
			openPreferences();
			x("key", "Down");
			Thread.sleep(1000);
			x("key", "Tab", "Tab");
			x("type", "\\\\127.0.0.1:1445\\gamelan\\updates");
			// From the path field, two tabs reach the account checkbox, space ticks it, and one
			// more tab reaches the user name.
			x("key", "Tab", "Tab", "space", "Tab");
			x("type", "gamelan");
			x("key", "Tab");
			x("type", "gamelan");
			x("key", "Return");
			Path file = gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties");
			// The path key is polled because saving follows the Return. The password is then
			// expected to be stored in a form different from the typed text.
			Gamelan.waitUntil(() -> saved(file).containsKey(CORE + ".install.autoUpdate.path"), 60);
			Properties saved = saved(file);
			assertEquals("\\\\127.0.0.1:1445\\gamelan\\updates", saved.getProperty(CORE + ".install.autoUpdate.path"));
			assertEquals("true", saved.getProperty(CORE + ".install.autoUpdate.setAccount"));
			assertEquals("gamelan", saved.getProperty(CORE + ".install.autoUpdate.username"));
			assertNotEquals("gamelan", saved.getProperty(CORE + ".install.autoUpdate.password"));

			// 開き直すと前のページ (インストール) が出て、保存した値が読まれる: 7 つ目が接続確認ボタン
			openPreferences();
			x("key", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "Tab", "space");
			// A window titled Test Connection shows the press took effect; the smbd log below
			// shows that the connection actually reached the share.
			Gamelan.waitUntil(() -> !x("search", "--name", "^Test Connection").isEmpty(), 30);

			Path log = samba.resolve("run/smbd.log");
			Gamelan.waitUntil(() -> {
				try {
					return Files.readString(log).contains("connect to service gamelan");
				} catch (java.io.IOException e) {
					return false;
				}
			}, 30);
		} finally {
			// The stub is stopped and awaited in finally so port 1445 is released even on failure,
			// since a later run waits for that port to be free.
			smbd.destroy();
			smbd.waitFor();
		}
	}
}
