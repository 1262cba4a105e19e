/*
 * Compiles a small probe bundle from source, installs it through PluginManagerIT helpers, and
 * starts the product. The probe opens the software list dialog and writes a text dump of it to
 * dialog.txt. Tests read that dump for table rows and description text and click buttons at the
 * screen coordinates it records. They answer the dialogs that follow through UpdateIT helpers. One
 * test saves the system log and inspects the zip; the other walks the update check through a
 * silent server, no server, no update and an update.
 */
package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * ソフトウェア一覧 (010 ProductListDialog): 導入済み製品の一覧、システムログの保存、手動の更新確認。
 * ダイアログはトレイの Display 上に試験用プラグイン (probe.ListProbe) が開き、ボタンの位置を dialog.txt に書く。
 */
class SoftwareListIT {

	/** ソフトウェア一覧をトレイの Display で開き、表の行、1 行目を選んだ説明、ボタンの中心 (画面座標) を dialog.txt に書く */
	private static final String PROBE = "package probe; import org.eclipse.swt.widgets.*;"
			+ "public class ListProbe implements org.osgi.framework.BundleActivator {"
			+ " public void start(org.osgi.framework.BundleContext c) { Display.getDefault().asyncExec(() -> {"
			+ "  var d = new com.velralio.gamelan.core.ui.management.product.ProductListDialog(new Shell());"
			+ "  d.setBlockOnOpen(false); d.open(); StringBuilder s = new StringBuilder(); dump(d.getShell(), s);"
			+ "  try { java.nio.file.Files.writeString(java.nio.file.Paths.get(\"dialog.txt\"), s); } catch (Exception e) {} }); }"
			+ " static void dump(Control c, StringBuilder s) {"
			+ "  if (c instanceof Table) { for (TableItem i : ((Table) c).getItems())"
			+ "   s.append(i.getText(0) + '|' + i.getText(1) + '|' + i.getText(2).trim() + '\\n');"
			+ "   ((Table) c).select(0); c.notifyListeners(org.eclipse.swt.SWT.Selection, new Event()); }"
			+ "  if (c instanceof Text) s.append(((Text) c).getText().replace(\"\\r\\n\", \"/\") + '\\n');"
			+ "  if (c instanceof Button) { var p = c.toDisplay(c.getSize().x / 2, c.getSize().y / 2);"
			+ "   s.append(((Button) c).getText() + '|' + p.x + '|' + p.y + '\\n'); }"
			+ "  if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) dump(k, s); }"
			+ " public void stop(org.osgi.framework.BundleContext c) {} }";

	/** 一覧を開いたプログラムを起動し、dialog.txt の行を返す */
	static List<String> open(Gamelan gamelan) throws Exception {
		// The probe is installed under the name list with the ListProbe activator before start, so
		// the dialog opens once the bundle starts.
		PluginManagerIT.installed(gamelan, PluginManagerIT.compile(gamelan, PROBE), "list", "ListProbe");
		gamelan.start();
		Path dialog = gamelan.home.resolve("dialog.txt");
		// The probe writes dialog.txt relative to the working directory, which the test expects to
		// be home. The file can exist before writeString has finished, so a short sleep comes
		// before reading.
		Gamelan.waitUntil(() -> Files.isRegularFile(dialog), 60);
		Thread.sleep(500);
		return Files.readAllLines(dialog);
	}

	/** 一覧のボタンを押す */
	static void click(List<String> dialog, String button) {
		// Button lines have the form 'text|x|y'; findFirst().get() throws NoSuchElementException
		// when no button has that text.
		String[] line = dialog.stream().filter(l -> l.startsWith(button + "|")).findFirst().get().split("\\|");
		assertTrue(UpdateIT.xdotool("mousemove", line[1], line[2], "click", "1") != null);
	}

	@Test
	void listsTheInstalledProductsAndSavesTheSystemLog() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			List<String> dialog = open(gamelan);
			// Table rows are 'name|version|description', with the description trimmed.
			assertTrue(dialog.contains("Velralio Gamelan|1.0.0|The platform of Velralio Gamelan: tray icon, message center,"
					+ " preferences, HTTP API, plugins and updates."), dialog.toString());
			// The Text content has CRLF replaced by '/', so a blank line shows up as '//'.
			assertTrue(dialog.contains("Velralio Gamelan/Version: 1.0.0//Velralio Gamelan keeps its print plugins running from the"
					+ " task tray./It installs their plugins, updates the installed products from the update server and records"
					+ " their usage./"), dialog.toString());
			// A framework log with one entry is written so that the zip has an org.eclipse.osgi
			// entry to check.
			Files.writeString(gamelan.home.resolve("configuration/framework.log"), "!ENTRY test");
			click(dialog, "Save System Log...");
			// Two dialogs follow the click: the first is matched with an empty title and the
			// second is titled Velralio Gamelan, and each is answered with Return.
			UpdateIT.answer("", "Return");
			UpdateIT.answer("Velralio Gamelan", "Return");
			Set<String> entries = new HashSet<>();
			try (ZipFile zip = new ZipFile(gamelan.home.resolve("DesktopAgent.zip").toFile())) {
				zip.stream().forEach(entry -> entries.add(entry.getName()));
			}
			assertTrue(entries.contains("org.eclipse.osgi/framework.log"), entries.toString());
			assertTrue(entries.contains(CORE + "/" + CORE + ".update.log"), entries.toString());
			// The zip is expected at home/DesktopAgent.zip, and no logs/org.eclipse.osgi folder
			// may be left after saving.
			assertFalse(Files.exists(gamelan.home.resolve("logs/org.eclipse.osgi")));
		}
	}

	/** 「最新バージョンの確認」を押して確認に OK と答える */
	static void checkForUpdates(List<String> dialog) throws Exception {
		click(dialog, "Check for Updates");
		UpdateIT.answer("Confirm", "Return");
	}

	@Test
	void checkForUpdatesCancelsReportsServerFailureNoUpdateAndUpdates() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			UpdateIT.preferences(gamelan, "neverCheck");
			List<String> dialog = open(gamelan);
			// A socket that listens on 1445 but never answers stands for a silent server. After
			// the progress and error dialogs, no Information dialog may appear within two seconds.
			try (ServerSocket silent = new ServerSocket(1445, 5, InetAddress.getLoopbackAddress())) {
				checkForUpdates(dialog);
				UpdateIT.answer("Progress Information", "Return");
				UpdateIT.answer("Error", "Return");
				Thread.sleep(2000);
				assertNull(UpdateIT.window("Information"));
			}
			// With the socket closed, nothing listens on 1445 and only an Error dialog follows.
			checkForUpdates(dialog);
			UpdateIT.answer("Error", "Return");
			// A samba stub offering 1.0.0 gives the Information answer for no update. Sharing
			// 1.1.0 then gives a Confirm, and answering it ends the program before assertUpdated
			// checks the result.
			Process samba = UpdateIT.samba(gamelan, "1.0.0");
			try {
				checkForUpdates(dialog);
				UpdateIT.answer("Information", "Return");
				UpdateIT.share(gamelan, "1.1.0");
				checkForUpdates(dialog);
				UpdateIT.answer("Confirm", "Return");
				Gamelan.waitUntil(() -> !gamelan.isRunning(), 60);
				UpdateIT.assertUpdated(gamelan);
			} finally {
				// The stub is destroyed and awaited even on failure, so port 1445 is free for
				// later tests.
				samba.destroy();
				samba.waitFor();
			}
		}
	}
}
