/*
 * Builds the printer preference page, where the user moves installed printers from a combo box
 * into a list that is stored under PROPERTY_PRINTER. initialize loads the installed printer names
 * from the spooler service, lets the base class load the stored list, and then fills the combo
 * with the names not yet chosen. Any change raised by the list editor re-runs validation, the
 * device support check and the combo refill. validation requires a non-empty list in which every
 * entry is installed. performOk stores the list, writes the rule file and passes the chosen
 * printers to the monitor manager on a background thread.
 */
package com.velralio.gamelan.print.bindprint.ui;

import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonListEditor;
import com.velralio.gamelan.core.ui.util.Desktop;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.PluginConsts;
import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * プリンタ設定ページ
 * 
 */
public class PrinterPreferencePage extends AbstractPreferencePage {

	/**
	 * プリンタ編集エディット
	 */
	protected CommonListEditor printerEditor;
	/**
	 * インストールされているプリンタ名
	 */
	protected String[] printerNames;

	public String getTitle() {
		// The same "printer" key also captions the group container built in createFieldEditors.
		return getString("printer"); //$NON-NLS-1$
	}

	public String getID() {
		return PluginConsts.PLUGIN_ID;
	}

	public Image getImage() {
		// The image path is resolved through this class's own class loader.
		return ResourceManager.getImage(this.getClass().getClassLoader(), "images/Set_SelectPrt.png"); //$NON-NLS-1$
	}

	public Image getNodeImage() {
		return ResourceManager.getImage(this.getClass().getClassLoader(), "images/Set_SelectPrt_s.png"); //$NON-NLS-1$
	}

	/**
	 * フィールドエディタを生成する。
	 */
	protected void createFieldEditors() {
		Composite workComposite = createGroupContainer(getString("printer")); //$NON-NLS-1$

		// The editor's combo offers candidate printers, and its list holds the chosen ones that
		// are stored under PROPERTY_PRINTER.
		printerEditor = new CommonListEditor(
				PluginConsts.PROPERTY_PRINTER, getString("PrinterPreferencePage.printer.label"), createContainer(workComposite)); //$NON-NLS-1$
		addField(printerEditor);
		// Selecting a combo entry runs the support check, which can query the printer's status
		// synchronously on the UI thread behind a wait cursor.
		printerEditor.getCombo().addSelectionListener(new SelectionAdapter() {
			/**
			 * 選択部分が変更された際に呼び出されます。
			 * プリンタデバイス未サポートの警告を行います。
			 * 
			 * @param ev SelectionEvent
			 */
			public void widgetSelected(SelectionEvent ev) {
				checkUnsupportedPrinter();
			}
		});
	}

	/**
	 * Both checks always run. Each sets or clears the editor's error message, so when the page is
	 * invalid that message comes from whichever check failed. An empty list fails only the count
	 * check, because checkAvailablePrinters skips an empty list.
	 */
	protected void checkState() {
		super.checkState();

		boolean valid = true;
		if (true == checkPrinterCount()) {
		} else {
			valid = false;
		}

		if (true == checkAvailablePrinters()) {
		} else {
			valid = false;
		}

		if (valid) {
			setErrorMessage(null);
		} else {
			setErrorMessage(printerEditor.getErrorMessage());
		}

		printerEditor.setValid(valid);
		setValid(valid);
	}

	/**
	 * 起動時の初期化を行います。
	 */
	protected void initialize() {
		// printerNames is filled first because addPrinterToCombo and checkAvailablePrinters
		// compare against it.
		printerNames = Activator.getSpoolerUtilityService().getPrinterNames();
		super.initialize();
		// This runs after super.initialize so that the stored list items are already present and
		// are left out of the combo.
		addPrinterToCombo();
	}

	protected void performDefaults() {
		super.performDefaults();

		// Restoring defaults changes the list, so the combo is rebuilt to match it.
		addPrinterToCombo();
	}

	/**
	 * このページの設定情報をパーシスタンスストアに適用されます
	 * 
	 * @return this page's status is correct
	 */
	public boolean performOk() {
		// printerEditor is assigned only in createFieldEditors. While it is null there is nothing
		// to store, and the page reports success.
		if (printerEditor == null) return true;
		boolean result = super.performOk();
		// If the base class fails to store the values, the method returns before the rule file is
		// written or the monitor is changed.
		if (!result) {
			return false;
		}

		// ユーザーファイル
		new PrintRuleWriter().writeRuleFile();

		// 今回の対象プリンタ
		final String[] printers = printerEditor.getList().getItems();
		// The items are read into a final array on the UI thread beforehand, so the background
		// thread never touches the widget. The dialog does not wait for the monitor change.
		new Thread(new Runnable() {
			public void run() {
				Activator.getPrinterMonitorManager().change(printers);
			}
		}).start();

		return result;
	}

	/**
	 * この設定に関するヘルプを表示します。
	 */
	public void performHelp() {
		// wait cursor
		Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);
		// The wait cursor stays set while Desktop.open launches the locale-specific help page.
		getShell().setCursor(waitCursor);

		// launch help content
		Desktop.open(Activator.getLocationService().getPluginsPath(
				PluginConsts.PLUGIN_ID)
				+ "/help/" + Locale.getDefault().getLanguage() //$NON-NLS-1$
				+ "/operation/int/config_printer.htm"); //$NON-NLS-1$

		// wait cursor is canceled
		getShell().setCursor(null);
		// The cursor is reset on the shell before it is disposed.
		waitCursor.dispose();

		super.performHelp();
	}

	/**
	 * プリンタ一覧より選択済みのプリンタを除いたリストをコンボボックスに追加します。
	 */
	private void addPrinterToCombo() {
		// The combo is rebuilt from scratch. Index 0 is always the placeholder, followed by
		// installed names not in the list, in printerNames order. Example: installed {A, B, C}
		// with list {B} gives [placeholder, A, C].
		printerEditor.getCombo().removeAll();
		// プリンタを選択...
		printerEditor.getCombo().add(getString("PrinterPreferencePage.printer.selectPrinter")); //$NON-NLS-1$

		String[] values = printerEditor.getList().getItems();
		for (String printer : printerNames) {
			boolean isFound = false;
			for (String value : values) {
				if (printer.equals(value)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				printerEditor.getCombo().add(printer);
			}
		}
		// The placeholder is selected, so isUnsupportedPrinter treats the fresh combo as
		// supported.
		printerEditor.getCombo().select(0);
	}

	/**
	 * プロパティの値が変更された際に呼び出されます。状態のチェック、 デバイスのサポートチェック、プリンタ名リストを更新します。
	 * 
	 * @param event PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// Only changes raised by the list editor trigger revalidation.
		if (event.getSource() instanceof CommonListEditor) {
			checkState();
			checkUnsupportedPrinter();
			addPrinterToCombo();
		}
	}

	/**
	 * プリンタ数のチェックを行います。
	 * 
	 * @return nothing is in list false otherwise true
	 */
	private boolean checkPrinterCount() {
		// 少なくとも一つのプリンタを指定して下さい。
		if (printerEditor.getList().getItemCount() == 0) {
			// The same message goes to the error decoration and to the editor, where checkState
			// picks it up.
			printerEditor.getControlDecoration().showError(
					getString("PrinterPreferencePage.message.printerOneOrMore")); //$NON-NLS-1$
			printerEditor.setErrorMessage(getString("PrinterPreferencePage.message.printerOneOrMore")); //$NON-NLS-1$
			return false;
		}
		printerEditor.getControlDecoration().setNormal();
		printerEditor.setErrorMessage(null);
		return true;
	}

	/**
	 * プリンタがサポート対象かどうかのチェックを行います。 警告が表示されていない場合は、 現在選択されているデバイスに対して警告を表示させます。
	 */
	private void checkUnsupportedPrinter() {
		// プリンタデバイス未サポートのチェック
		if (isUnsupportedPrinter(printerEditor.getCombo().getItem(
				printerEditor.getCombo().getSelectionIndex()))) {
			// プリンタデバイス未サポートの警告が表示されていない場合は、
			// 警告メッセージを付加する。
			printerEditor.getControlDecorationCombo().showWarning(
					getString("PrinterPreferencePage.message.printerMonitorDisabled")); //$NON-NLS-1$
		} else {
			printerEditor.getControlDecorationCombo().setNormal();
		}
	}

	/**
	 * 指定の名前を持つプリンタの機能サポート・ベンダが未定義かどうかをチェックします。
	 * 
	 * @param printerName プリンタ名
	 * @return 機能サポートがないもしくはベンダが未定義ならtrue そうでないならfalse
	 */
	private boolean isUnsupportedPrinter(String printerName) {
		// The placeholder entry is never reported as unsupported.
		if (printerName.equals(getString("PrinterPreferencePage.printer.selectPrinter"))) { //$NON-NLS-1$
			return false;
		}
		String hostAddress = Activator.getSpoolerUtilityService().getHostAddress(printerName);
		// A printer with no host address counts as unsupported without any status query.
		if (hostAddress == null) {
			return true;
		}
		Printer printer = new Printer();
		printer.setHostAddress(hostAddress);
		// wait cursor
		Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);
		getShell().setCursor(waitCursor);
		// This is a synchronous status query on the UI thread, covered by the wait cursor.
		PrinterStatus status = Activator.getPrinterMonitor().getStatus(printer);
		// wait cursor is canceled
		getShell().setCursor(null);
		waitCursor.dispose();
		// A null status, NON_SUPPORT and NO_RESPONSE all count as unsupported. Any other status
		// counts as supported.
		if (status == null) {
			return true;
		}
		if (status.getStatus() == PrinterStatus.NON_SUPPORT) {
			return true;
		}
		if (status.getStatus() == PrinterStatus.NO_RESPONSE) {
			return true;
		}
		return false;
	}

	/**
	 * 設定で指定した名前を持つプリンタがインストールされたプリンタかどうかをチェックします。
	 * 
	 * @return 設定項目にインストールされていないプリンタがなければtrue そうでないならfalse
	 */
	private boolean checkAvailablePrinters() {
		if (printerEditor.getList().getItemCount() > 0) {
			List<String> noprinters = new ArrayList<String>();
			for (String item : printerEditor.getList().getItems()) {
				if (!contains(item, printerNames)) {
					noprinters.add(item);
				}
			}
			if (noprinters.size() > 0) {
				StringBuilder message = new StringBuilder();
				// 指定されたプリンタが環境に存在しないために無効となります。\r\n 対象のプリンタ
				message.append(getString("PrinterPreferencePage.message.printerNotDetected")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				// The editor's error message gets only the header line. The decoration gets the
				// header plus the missing names. Example: missing X and Y gives
				// "header\r\nX\r\nY", with no trailing break.
				printerEditor.setErrorMessage(message.toString());
				for (int i = 0; i < noprinters.size(); i++) {
					message.append(noprinters.get(i));
					if (i != noprinters.size() - 1) {
						message.append("\r\n"); //$NON-NLS-1$
					}
				}
				printerEditor.getControlDecoration().showError(message.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * 渡された文字列が配列内に存在するかチェックします。
	 * 
	 * @param target 文字列
	 * @param items チェック対象の配列
	 * @return true 存在する, false 存在しない
	 */
	private boolean contains(String target, String[] items) {
		for (String item : items) {
			// The match is exact and case-sensitive.
			if (item.equals(target)) return true;
		}
		return false;
	}

	/**
	 * リソース文字列を取得します。
	 * 
	 * @param key リソースに対応付けられたキー
	 */
	private static String getString(String key) {
		return Messages.getString(key);
	}
}
