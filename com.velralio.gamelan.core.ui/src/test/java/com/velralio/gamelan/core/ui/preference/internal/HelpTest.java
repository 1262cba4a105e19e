/*
 * Opens the preference dialog, selects each page in turn and clicks the first tool item of the
 * dialog's tool bar. It then waits until the path of that page's help file is appended to the log
 * that the test's file opener writes.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;

/**
 * ヘルプボタン: 各ページのヘルプを plugins/com.velralio.gamelan.core/help/en/pf_operation/int/ から、関連付けられた
 * アプリケーション (テストでは src/test/xdg の、開いたファイルを書き留めるもの) で開く。
 */
class HelpTest {

	@Test
	void eachPageOpensItsOwnHelpFile() throws Exception {
		System.setProperty("com.velralio.gamelan.core.ui.SslPreferencePage.visible", "true");
		start();
		// The log is deleted first, so entries from an earlier run cannot satisfy the checks
		// below.
		Path opened = Paths.get(System.getenv("GAMELAN_HELP_LOG"));
		Files.deleteIfExists(opened);
		Map<Class<?>, String> help = Map.of(AdminPreferencePage.class, "config_admin.htm",
				InstallPreferencePage.class, "config_install.htm", RemoteConfigPreferencePage.class, "config_remote.htm",
				MessagePreferencePage.class, "config_message.htm", UsageReportPreferencePage.class, "config_usagelog.htm",
				NetworkPreferencePage.class, "config_network.htm", SslPreferencePage.class, "config_network_ssl.htm");
		CorePreferenceDialog dialog = launch(null);
		for (Map.Entry<Class<?>, String> page : help.entrySet()) {
			ui(() -> dialog.selectNode(page.getKey().getName()));
			// asyncExec only queues the click, so the test thread goes on to poll the log while
			// the UI thread handles it.
			display.asyncExec(() -> find(dialog.getShell(), ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event()));
			Path file = install.resolve("plugins/com.velralio.gamelan.core/help/en/pf_operation/int").resolve(page.getValue());
			// Polls up to 100 times at 100 ms, about ten seconds per page; the trailing newline
			// requires a whole line to have been written.
			for (int i = 0; i < 100 && !(Files.exists(opened) && Files.readString(opened).contains(file + "\n")); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(opened).contains(file + "\n"), page.getValue());
		}
		close(dialog);
	}
}
