/*
 * Test bundle activator that reads commands from probe.cmd in the install path. A daemon thread
 * polls for the file every 200 ms, reads it, deletes it, runs the command on the SWT UI thread
 * with syncExec, and then writes done.<command>. Results are written by put as key=value lines in
 * probe.txt, flushed at once, so the test can read them while the program runs. Balloon, click and
 * exit commands act on the tray, answer/ and notify/ act on dialogs and the notification page, and
 * any other command drives the three print preference pages.
 */
package com.velralio.gamelan.product.probe;

import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonBooleanFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonListEditor;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;
import com.velralio.gamelan.print.bindprint.ui.NotificationPreferencePage;
import com.velralio.gamelan.print.bindprint.ui.PrintPreferencePage;
import com.velralio.gamelan.print.bindprint.ui.PrinterPreferencePage;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * テスト用バンドル (BindPrintIT が起動中のプログラムに入れる): インストール先の probe.cmd に書かれた操作
 * (balloon: トレイのバルーン、pages: 015 の 3 つの設定ページ、exit: トレイの終了と同じくトレイの Shell を閉じる、
 * click: バルーンのクリック、notify/ラベル: 印刷完了通知のページでクリック時の動作を選ぶ、answer/ボタン: 確認に
 * 「今後表示しない」を付けて答える。ラベルの空白は _ で書く。同じ操作を繰り返すときは名前の後に番号を付ける) を
 * トレイの Display 上で行い、結果を key=value で probe.txt に書く。
 */
public class BindPrintProbe implements BundleActivator {

	/**
	 * Opened with autoflush, so each put is on disk as soon as it is written.
	 */
	private PrintWriter out;
	private ServiceTracker<TrayIconManager, TrayIconManager> tray;

	/**
	 * Synchronized because the polling thread and the UI thread both write. CRLF is turned into a
	 * literal \n, so each value stays on one line.
	 */
	private synchronized void put(String key, Object value) {
		out.println(key + "=" + String.valueOf(value).replace("\r\n", "\\n"));
	}

	@Override
	public void start(BundleContext context) throws IOException {
		Path home = Paths.get(System.getProperty("com.velralio.gamelan.installPath"));
		out = new PrintWriter(new FileWriter(home.resolve("probe.txt").toFile()), true);
		tray = new ServiceTracker<>(context, TrayIconManager.class, null);
		tray.open();
		Thread thread = new Thread(() -> {
			Path command = home.resolve("probe.cmd");
			while (true) {
				try {
					if (Files.exists(command)) {
						String name = new String(Files.readAllBytes(command)).trim();
						// Deleted before running, so a command is executed once; repeating one
						// needs a new file, and a numbered name keeps its done key distinct.
						Files.delete(command);
						// syncExec blocks until the command has run on the UI thread, so
						// done.<name> is written only afterwards.
						Display.getDefault().syncExec(() -> run(name));
						put("done." + name, true);
					}
					Thread.sleep(200);
				} catch (Exception e) {
					put("error", e);
				}
			}
		});
		// A daemon thread does not keep the JVM alive when the program exits.
		thread.setDaemon(true);
		thread.start();
	}

	private void run(String command) {
		Display display = Display.getDefault();
		// startsWith lets numbered names such as balloon2 run the same action.
		if (command.startsWith("balloon")) {
			for (TrayItem item : display.getSystemTray().getItems()) {
				ToolTip tip = item.getToolTip();
				// One balloon line per tray item: "text|message", or null when the item has no
				// tooltip.
				put("balloon", tip == null ? null : tip.getText() + "|" + tip.getMessage());
			}
		} else if (command.startsWith("click")) {
			// Sending Selection to the first tray item's tooltip has the effect of a balloon
			// click.
			display.getSystemTray().getItem(0).getToolTip().notifyListeners(SWT.Selection, new Event());
		} else if (command.startsWith("answer/")) {
			// A dialog is recognised by its "Do not ask again" button. That box is ticked first,
			// then the named button is pressed. The label comes after "answer/" with trailing
			// digits removed and _ turned into spaces, so "answer/Yes_all2" presses "Yes all".
			for (Shell dialog : display.getShells()) {
				if (find(dialog, "Do not ask again") != null) {
					press(dialog, "Do not ask again");
					press(dialog, command.substring(7).replaceAll("[0-9]+$", "").replace('_', ' '));
				}
			}
		} else if (command.startsWith("notify/")) {
			// Uses a new notification page in its own shell. The chosen option is saved with
			// performOk before the shell is disposed.
			NotificationPreferencePage page = new NotificationPreferencePage();
			page.createControl(new Shell(display));
			press(page, command.substring(7).replaceAll("[0-9]+$", "").replace('_', ' '));
			page.performOk();
			page.getShell().dispose();
		} else if (command.equals("exit")) {
			// Disposing the tray icon's shell has the same effect as the tray's exit.
			tray.getService().getTrayIcon().getShell().dispose();
		} else {
			// Any other command runs the printer, print and notification page checks in turn on
			// one opened shell.
			Shell shell = new Shell(display);
			shell.open();
			printerPage(shell);
			printPage(shell);
			notificationPage(shell);
			shell.dispose();
		}
	}

	/** プリンタ: 無いプリンタ、SNMP で状態の取れないプリンタ、追加と削除、1 台以上 */
	private void printerPage(Shell shell) {
		PrinterPreferencePage page = new PrinterPreferencePage();
		page.createControl(shell);
		// The printer page's first field editor is used as a CommonListEditor; its list, combo and
		// decorations are what the checks read.
		CommonListEditor editor = (CommonListEditor) page.getFieldEditors().get(0);
		Combo combo = editor.getCombo();
		List list = editor.getList();
		put("printer.initial", state(page, editor.getControlDecoration()));
		// Selects both listed printers and deletes them, so "printer.none" records the page with
		// no printer left.
		list.setSelection(new String[] { "Printer A", "Gone Printer" });
		press(page, "Delete");
		put("printer.none", state(page, editor.getControlDecoration()));
		put("printer.combo", String.join(",", combo.getItems()));
		// Selecting each printer in the combo records the warning, if any, shown on the combo for
		// it.
		for (String printer : new String[] { "Printer A", "USB Printer" }) {
			select(combo, printer);
			put("printer.warning." + printer.replace(' ', '_'), shown(editor.getControlDecorationCombo()));
		}
		// Adds both printers back, so "printer.ok" records the state with printers present and the
		// result of performOk.
		for (String printer : new String[] { "USB Printer", "Printer A" }) {
			select(combo, printer);
			press(page, "Add");
		}
		put("printer.ok", state(page, editor.getControlDecoration()) + "|" + page.performOk());
	}

	/** 印刷: 操作、テーマ、エコチェック (1 つも選ばないと警告) */
	private void printPage(Shell shell) {
		PrintPreferencePage page = new PrintPreferencePage();
		page.createControl(shell);
		// The third field editor's decoration carries the warning shown when no eco check is
		// chosen.
		CommonBooleanFieldEditor color = (CommonBooleanFieldEditor) page.getFieldEditors().get(2);
		put("print.initial", shown(color.getControlDecoration()));
		// Each press toggles a checkbox. After this one, "print.none" records the warning; the
		// next three presses tick other options before "print.ok".
		press(page, "Suggest duplex");
		put("print.none", shown(color.getControlDecoration()));
		press(page, "Show the print preview");
		press(page, "Pop");
		press(page, "Suggest N-up");
		put("print.ok", shown(color.getControlDecoration()) + "|" + page.performOk());
	}

	/** 印刷完了通知: 通知する、クリックで毎回確認 */
	private void notificationPage(Shell shell) {
		NotificationPreferencePage page = new NotificationPreferencePage();
		page.createControl(shell);
		press(page, "Receive the notification of completed printing from the tray icon");
		press(page, "Ask each time");
		put("notification.ok", page.performOk());
	}

	private static String state(AbstractPreferencePage page, ControlDecoration decoration) {
		// Gives "valid|error message|decoration text", where the text is "" when the decoration is
		// hidden.
		return page.isValid() + "|" + page.getErrorMessage() + "|" + shown(decoration);
	}

	private static String shown(ControlDecoration decoration) {
		return decoration.isVisible() ? decoration.getDescriptionText() : "";
	}

	private static void select(Combo combo, String item) {
		// select does not send Selection events, so one is sent by hand for the page's listeners.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** ラベルの文字列でボタン (チェックボックス、ラジオボタン) を押す */
	private static void press(AbstractPreferencePage page, String text) {
		press((Composite) page.getControl(), text);
	}

	private static void press(Composite parent, String text) {
		Button button = find(parent, text);
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			// A checkbox is toggled, while a radio button is always set on. Selection is then sent
			// by hand because setSelection fires no event.
			button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first search by exact label; it returns the first match in child order, or null when
	 * no button has that text.
	 */
	private static Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().equals(text)) {
				return (Button) child;
			} else if (child instanceof Composite && find((Composite) child, text) != null) {
				return find((Composite) child, text);
			}
		}
		return null;
	}

	@Override
	public void stop(BundleContext context) {
	}
}
