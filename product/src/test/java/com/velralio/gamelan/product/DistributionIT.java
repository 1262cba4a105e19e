/*
 * Each test builds its own installation copy, writes remote-configuration preferences and share
 * contents, and starts the samba stub from UpdateIT. It then inspects the data folder, the
 * setting.distribution log and the UsageLog table through H2. The last test opens the product's
 * preference dialog inside this JVM: dialog() wires the core UI Activator to a preference service
 * and to proxies that point at a copy, and export() drives the admin export into the other copy's
 * share folder. That copy is then started and checked through a user-mode dialog.
 * Activator.ADMIN_MODE and Activator.trayIcon are static and outlive a test, which is why
 * ADMIN_MODE is reset in finally.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.internal.PreferenceServiceImpl;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.CommonFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.preference.internal.CorePreferenceDialog;
import com.velralio.gamelan.core.ui.preference.internal.SettingExportDialog;
import com.velralio.gamelan.core.ui.preference.internal.UsageReportPreferencePage;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconImpl;
import com.velralio.gamelan.core.util.Cryptographer;

/**
 * 起動時のリモート設定配布 (009 Distributor): 共有 (samba の代役) の data/&lt;プラグイン ID&gt;/version.txt が新しければ、
 * そのプラグインの default-/force-preferences.properties をシステムデータに置き換え、利用ログを残して設定を読み直す。
 */
class DistributionIT {

	static final String LOGREPORT = "com.velralio.gamelan.plugin.print.logreport";
	static final String FORCE = "force-preferences.properties";

	/** 共有の data/&lt;id&gt;/ に version.txt と強制設定を置く */
	static void share(Gamelan gamelan, String id, String version, String force) throws Exception {
		// createDirectories also succeeds when the folder exists, so calling share twice for one
		// ID just rewrites its files.
		Path dir = Files.createDirectories(gamelan.home.resolve("share/data").resolve(id));
		Files.writeString(dir.resolve("version.txt"), "version=" + version + "\n");
		Files.writeString(dir.resolve(FORCE), force);
	}

	/** リモート設定ページの設定: mode (check / neverCheck) と共有、アカウント。ログはデバッグまで */
	static void preferences(Gamelan gamelan, String mode) throws Exception {
		Path file = gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties");
		String key = CORE + ".remoteconfig.";
		gamelan.append(file, CORE + ".log.default.level=debug");
		gamelan.append(file, CORE + ".usagereport.sendLog=true");
		gamelan.append(file, key + "mode=" + mode);
		gamelan.append(file, key + "path=\\\\\\\\127.0.0.1:1445\\\\gamelan");
		gamelan.append(file, key + "setAccount=true");
		gamelan.append(file, key + "username=gamelan");
		// The password is written encrypted, as the hex string Cryptographer produces, not as
		// plain text.
		gamelan.append(file, key + "password=" + new Cryptographer(null).encryptToHexString("gamelan"));
	}

	/** samba の代役を共有 gamelan/ で起動し、閉じると止める */
	static AutoCloseable samba(Gamelan gamelan) throws Exception {
		// The returned closer stops the stub and waits for its process to end before the next test
		// starts another.
		Process samba = UpdateIT.samba(gamelan, "1.0.0");
		return () -> {
			samba.destroy();
			samba.waitFor();
		};
	}

	static int usageRows(String function) throws Exception {
		// Counts UsageLog rows for one Function value in the core's UsageLogDB on the H2 server at
		// port 59092.
		try (Connection con = Gamelan.database(59092, CORE, "UsageLogDB");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from UsageLog where Function='" + function + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static String log(Gamelan gamelan) {
		return UpdateIT.log(gamelan, "setting.distribution");
	}

	@Test
	void newerRemoteVersionReplacesThePreferencesWhichAreThenInForce() throws Exception {
		try (Gamelan gamelan = new Gamelan(); AutoCloseable samba = samba(gamelan)) {
			preferences(gamelan, "check");
			// A local forced file already exists, so the assertion below shows it was replaced,
			// not merely created.
			Files.writeString(gamelan.data(CORE).resolve(FORCE), CORE + ".messagecenter.level=error\n");
			share(gamelan, CORE, "2.0", CORE + ".usagereport.sendLog=false\n");
			// This share folder belongs to a plugin that is not installed; the test expects no
			// data folder for it.
			share(gamelan, "com.example.notinstalled", "9.0", "");
			gamelan.start();
			assertEquals(CORE + ".usagereport.sendLog=false\n", Files.readString(gamelan.data(CORE).resolve(FORCE)));
			assertEquals("version=2.0\n", Files.readString(gamelan.data(CORE).resolve("version.txt")));
			assertFalse(Files.exists(gamelan.data("com.example.notinstalled")));
			// A single RemoteConfiguration usage row records the replacement.
			assertEquals(1, usageRows("RemoteConfiguration"));
			// 強制された「利用ログを取らない」に従い、API の利用ログは記録されない
			assertEquals(200, Gamelan.status("POST", 58080, "/core/log/UsageLog/write", "id=it&function=Probe"));
			assertEquals(0, usageRows("Probe"));
		}
	}

	@Test
	void sameOrOlderRemoteVersionChangesNothing() throws Exception {
		try (Gamelan gamelan = new Gamelan(); AutoCloseable samba = samba(gamelan)) {
			preferences(gamelan, "check");
			for (String id : new String[] { CORE, LOGREPORT }) {
				// Both plugins are at 2.0.0 locally, while the share offers the same version for
				// core and an older one for logreport, so neither may change.
				Files.writeString(gamelan.data(id).resolve("version.txt"), "version=2.0.0\n");
				Files.writeString(gamelan.data(id).resolve(FORCE), "local=1\n");
			}
			share(gamelan, CORE, "2.0.0", CORE + ".usagereport.sendLog=false\n");
			share(gamelan, LOGREPORT, "1.9.9", "remote=1\n");
			gamelan.start();
			// Splitting on the phrase and subtracting one counts its occurrences; two matches
			// inside the text give three pieces. The log is passed as the failure message.
			assertEquals(2, log(gamelan).split("version.compareTo Result").length - 1, log(gamelan));
			for (String id : new String[] { CORE, LOGREPORT }) {
				assertEquals("local=1\n", Files.readString(gamelan.data(id).resolve(FORCE)));
			}
			assertEquals(0, usageRows("RemoteConfiguration"));
		}
	}

	@Test
	void offOrUnreachableShareStartsNormallyAndLogsWhy() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			preferences(gamelan, "neverCheck");
			gamelan.start();
			assertTrue(log(gamelan).contains("Distributor is OFF."), log(gamelan));
			// The product is stopped before preferences() appends again. The second start
			// therefore reads two mode lines, and Properties keeps the later one, check.
			gamelan.stop();
			preferences(gamelan, "check");
			gamelan.start();
			// No samba stub runs in this test, so the share cannot be reached and no forced file
			// is created.
			assertTrue(log(gamelan).contains("Server Path is not Exist."), log(gamelan));
			assertFalse(Files.exists(gamelan.data(CORE).resolve(FORCE)));
		}
	}

	/**
	 * 010 の設定ダイアログ (使用状況のページ) を install の設定ファイルの上に開く。設定は 007 の PreferenceServiceImpl、
	 * パスはインストールツリーの複製を指す LocationService、ロガーは何もしない。
	 */
	static CorePreferenceDialog dialog(Gamelan install, boolean admin) {
		ClassLoader loader = DistributionIT.class.getClassLoader();
		PreferenceServiceImpl preferences = new PreferenceServiceImpl();
		// getInstallPath answers the copy's home. Every other call is read as (location name,
		// plugin ID) and answers the user-data folder for "USER_DATA" and the data folder
		// otherwise.
		preferences.setLocationService((LocationService) Proxy.newProxyInstance(loader, new Class<?>[] { LocationService.class },
				(proxy, method, args) -> method.getName().equals("getInstallPath") ? install.home.toString()
						: ("USER_DATA".equals(args[0]) ? install.userData(install.appData, (String) args[1]) : install.data((String) args[1])).toString()));
		// Every logger call returns null, and the provider hands out this logger only from
		// getDefaultLogger.
		Object logger = Proxy.newProxyInstance(loader, new Class<?>[] { com.velralio.gamelan.core.log.logger.Logger.class }, (proxy, method, args) -> null);
		com.velralio.gamelan.core.ui.Logger.activate((LoggerProvider) Proxy.newProxyInstance(loader, new Class<?>[] { LoggerProvider.class },
				(proxy, method, args) -> method.getName().equals("getDefaultLogger") ? logger : null));
		// The preference service is set before the page is created so the page reads and stores
		// the copy's files.
		new Activator().setPreferenceService(preferences);
		// ADMIN_MODE is static; the last test resets it in finally.
		Activator.ADMIN_MODE = admin;
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode(CORE, new UsageReportPreferencePage()));
		CorePreferenceDialog dialog = new CorePreferenceDialog(null, manager);
		// Without blocking, open() returns at once, so the caller can read and drive the dialog's
		// widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static CommonRadioGroupFieldEditor sendLog(CorePreferenceDialog dialog) {
		// The first field editor on the usage page is the send-log radio group, which the tests
		// cast to.
		return (CommonRadioGroupFieldEditor) ((UsageReportPreferencePage) dialog.getSelectedPage()).getFieldEditors().get(0);
	}

	/**
	 * Searches depth-first in child order; a matching Composite is collected and not searched
	 * further.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	static void press(Shell shell, Object textOrId) {
		for (Button button : find(shell, Button.class)) {
			// A button matches on its text or on its data, so both Messages labels and
			// IDialogConstants IDs work; only the first match gets a Selection event.
			if (textOrId.equals(button.getText()) || textOrId.equals(button.getData())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + textOrId);
	}

	/** 管理者モードのエクスポート: 「利用ログを取らない」を強制にして dir へ版 version で書き出し、成功の知らせを返す */
	static String export(Display display, Gamelan install, Path dir, String version) {
		CorePreferenceDialog dialog = dialog(install, true);
		sendLog(dialog).setValue("false");
		sendLog(dialog).setExportCombo(CommonFieldEditor.EXPORT_COMBO_FORCE);
		// A one-element array lets the anonymous Runnable hand the message text back.
		String[] message = new String[1];
		// 開いたエクスポートダイアログに入力して OK を押し、続く知らせを読んで閉じる
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof SettingExportDialog && shell.isVisible()) {
						List<Text> texts = find(shell, Text.class);
						texts.get(0).setText(dir.toString());
						texts.get(1).setText(version);
						press(shell, IDialogConstants.OK_ID);
					} else if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						// Starts from "" so the label texts are concatenated without a leading
						// "null".
						message[0] = "";
						find(shell, Label.class).forEach(label -> message[0] += label.getText());
						((MessageDialog) shell.getData()).close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		press(dialog.getShell(), Messages.getString("export"));
		dialog.close();
		return message[0];
	}

	/** 010 は画像をトレイアイコンの Shell の Display に作る: テストのスレッドの Display (TrayIT と同じ) の Shell を渡す */
	static Display display() {
		Display display = Display.getDefault();
		if (Activator.trayIcon == null) {
			Shell shell = new Shell(display);
			// Only getShell is overridden, returning the shell made on the test thread's display.
			Activator.trayIcon = new TrayIconImpl() {
				@Override
				public Shell getShell() {
					return shell;
				}
			};
		}
		return display;
	}

	@Test
	void theAdminExportOfOneInstallPlacedOnTheShareIsTakenAsIsByAnother() throws Exception {
		Display display = display();
		try (Gamelan admin = new Gamelan(); Gamelan gamelan = new Gamelan(); AutoCloseable samba = samba(gamelan)) {
			// The admin copy exports version 3.0 into the other copy's share folder, and the
			// returned text must be the success message.
			assertEquals(Messages.getString("SettingExportDialog.message.success"),
					export(display, admin, gamelan.home.resolve("share"), "3.0"));
			preferences(gamelan, "check");
			gamelan.start();
			// 利用者のページには強制された値が選べない状態で出る
			CorePreferenceDialog dialog = dialog(gamelan, false);
			String seen = sendLog(dialog).getValue();
			for (Button button : sendLog(dialog).getRadioButtons()) {
				seen += button.isEnabled() ? " enabled" : " disabled";
			}
			dialog.close();
			// The value is false and both radio buttons are disabled, so the user cannot change
			// the forced setting.
			assertEquals("false disabled disabled", seen);
		} finally {
			// Reset even when the test fails, so later tests do not run in admin mode.
			Activator.ADMIN_MODE = false;
		}
	}
}
