/*
 * Shows a preferences page that imports SSL keystore or certificate files into the HTTP settings
 * and copies the current keystore out during a settings export. The file and file-type editors
 * built in createFieldEditors feed the import button's handler. That handler asks for a keyword
 * through SslImportDialog and passes the path, keyword and type to importFile, which hands them to
 * HttpSettingManager.importSslCerts. performImport(String) stores the import directory and records
 * in importedExportValue whether that directory holds a keystore. performExport reads the export
 * combo, or importedExportValue when the editors do not exist, to decide whether exportKeystore
 * copies the file.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.http.setting.HttpSettingManager;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonFileFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * HTTPS管理ページクラス
 */
public class SslPreferencePage extends AbstractPreferencePage {

	/** インポートファイル選択 */
	private CommonFileFieldEditor importFileEditor;

	/** ファイルタイプ選択 */
	private CommonRadioGroupFieldEditor fileTypeEditor;

	/** インポートボタン */
	private Button importButton;

	/** インポートしたファイルのエクスポート時のデフォルト設定値 */
	private int importedExportValue = 0;

	/** ファイルタイプ設定値 */
	private static final String[][] FILE_TYPE_SETTINGS = {
			{Messages.getString("SslPreferencePage.file.keystore"), Property.VALUE_SSL_FILE_KEYSTORE},
			{Messages.getString("SslPreferencePage.file.certificate"), Property.VALUE_SSL_FILE_CERT},
	};

	/** インポート時データディレクトリ */
	private String importedDataDir = null;

	/**
	 * コンストラクタ
	 */
	public SslPreferencePage() {
		super();
		this.setTitle(getTitle());
		// The Defaults and Apply buttons are hidden, since performDefaults does nothing and
		// performOk only returns true.
		noDefaultAndApplyButton();
	}

	@Override
	protected void initialize() {
		// This runs after the editors exist, so it links each one to this page. In admin mode the
		// stored import directory is then checked again, so the new file editor's export combo
		// matches what an earlier performImport(String) found.
		for (FieldEditor fileEditor : getFieldEditors()) {
			fileEditor.setPage(this);
			fileEditor.setPropertyChangeListener(this);
		}

		// 管理者モードの場合
		if (Activator.ADMIN_MODE) {
			// インポートチェック
			performImport();
		}
	}

	@Override
	public String getTitle() {
		return Messages.getString("SslPreferencePage.title");
	}

	@Override
	public String getID() {
		return Activator.PLUGIN_ID;
	}

	@Override
	public Image getImage(){
		return ResourceManager.getImage("images/Set_Netw.png");
	}

	@Override
	public Image getNodeImage(){
		return ResourceManager.getImage("images/Set_Netw_s.png");
	}

	@Override
	protected void performDefaults() {
		// do nothing
	}

	@Override
	public boolean performOk() {

		return true;
	}

	@Override
	public boolean performExport(String exportDataDir, String version) {

		// doExport starts false and becomes true only after a completed copy. The mode is 0 when
		// the combo shows the not-set text and 1 otherwise. If the page was never built, the value
		// saved by performImport(String) is used.
		doExport = false;

		// 未設定の場合は0、それ以外は1
		int exportModeValue = (importFileEditor == null ? importedExportValue
				: (Messages.getString("PreferencePage.notSet").equals(importFileEditor.getExportComboText())
						? 0 : 1));

		// A false result means either no keystore file exists or the copy failed.
		if (!exportKeystore(exportDataDir, version, exportModeValue)) {
			return false;
		}

		return true;
	}

	/**
	 * キーストアをエクスポートする。
	 * @param exportDataDir		エクスポート先パス
	 * @param version			構成バージョン
	 * @param value				エクスポートする場合は、1、それ以外は0
	 * @return					boolean	成功した場合はtrue
	 */
	private boolean exportKeystore(String exportDataDir, String version, int value) {

		// ストアファイルを取得する
		final HttpSettingManager httpSettingManager = Activator.getHttpSettingManager();
		// The source is whatever keystore path HttpSettingManager currently reports. If it is not
		// a regular file, the export reports failure even when the mode is 0.
		String storePath = httpSettingManager.getKeyStore();
		File storeFile = new File(storePath);

		// ストアファイルが存在しない場合、処理を終了する
		if (!storeFile.isFile()) {
			return false;
		}

		// エクスポート先ディレクトリ
		String targetDataDir = exportDataDir + File.separator
				+ "data" + File.separator
				+ getID();

		// エクスポート先ファイル
		File targetStoreFile = new File(targetDataDir, storeFile.getName());

		// エクスポート先ファイルが存在する場合、一旦削除
		if (targetStoreFile.isFile()){
			// Any earlier copy is removed first. With mode 0 the target folder is therefore left
			// without the keystore. Parent folders are created only when no old copy was found.
			targetStoreFile.delete();
		}
		// ディレクトリが存在しない場合、ディレクトリを作成する
		else {
			if(!targetStoreFile.getParentFile().exists()){
				targetStoreFile.getParentFile().mkdirs();
			}
		}

		// エクスポートなしの場合、処理を終了する
		if(value == 0){
			// For mode 0 this returns true and doExport stays false.
			return true;
		}

		// エクスポートする場合

		// コピー
		FileChannel in = null;
		// Both channels start as null so the finally block closes only those that were opened.
		FileChannel out = null;
		try {
			in = new FileInputStream(storeFile).getChannel();
			out = new FileOutputStream(targetStoreFile).getChannel();

			// This asks the channel to transfer in.size() bytes, starting at position 0, into the
			// new target file.
			in.transferTo(0, in.size(), out);
		} catch (FileNotFoundException e) {
			// A failure to open either file, or an I/O error, returns false and leaves doExport
			// false.
			return false;
		} catch (IOException e) {
			return false;
		}
		finally {
			// Errors while closing are ignored, so they do not change the result.
			try {
				if (in != null){
					in.close();
				}
				if (out != null){
					out.close();
				}
			} catch (IOException e) {
				// 何もしない
			}
		}

		// The page is flagged as exported only after the copy finishes without an exception.
		this.doExport = true;

		return true;
	}

	@Override
	public void performImport(String importDataDir) {

		// These values are reset on every call, so a result from an earlier import cannot carry
		// over.
		this.importedExportValue = 0;
		importedDataDir = importDataDir;

		// インポートファイルを取得する
		final HttpSettingManager httpSettingManager = Activator.getHttpSettingManager();
		// The expected file has the same name as the current keystore. For example, a keystore at
		// /x/ks.jks with importDataDir d gives d/<ID>/ks.jks.
		String keystorePath = httpSettingManager.getKeyStore();
		File keystoreFile = new File(keystorePath);
		String keystoreName = keystoreFile.getName();
		String importKeystorePath = importDataDir + File.separator
				+ getID() + File.separator
				+ keystoreName;
		File importedKeystoreFile = new File(importKeystorePath);
		// The editor is null until the page is built. In that case only importedExportValue
		// records the result.
		if (importFileEditor != null) {
			importFileEditor.setExportCombo(CommonFieldEditor.EXPORT_COMBO_NONE);
		}

		// インポートファイルが存在する場合
		if (importedKeystoreFile.isFile()) {
			if (importFileEditor != null) {
				importFileEditor.setExportCombo(CommonFieldEditor.EXPORT_COMBO_DEFAULT);
			}
			// A value of 1 makes a later performExport copy the keystore when the editors were
			// never built.
			this.importedExportValue = 1;
		}
	}

	/**
	 * インポート処理実行
	 */
    protected void performImport() {
    	// This has an effect only after performImport(String) has stored a directory.
    	if (importedDataDir != null) {
    		performImport(importedDataDir);
		}
    }

    @Override
	public void performHelp() {
    	// The page's help topic is shown before the base handling runs.
    	showHelp(PlatformConsts.PLUGIN_ID, true, "config_network_ssl.htm");
		super.performHelp();
	}

	/**
	 * フィールドエディタを生成する。
	 */
	protected void createFieldEditors() {

		// SSL設定
		Composite sslComp = createGroupContainer(Messages.getString("SslPreferencePage.sslConfig"));

		// インポートファイル
		importFileEditor = new CommonFileFieldEditor(Property.PROPERTY_SSL_FILE,
				Messages.getString("SslPreferencePage.fileLabel"),
				createContainer(sslComp),
				0,
				256);
		// The editor's value is the path that the import button passes to importFile.
		addField(importFileEditor);

		// ファイルタイプ
		fileTypeEditor = new CustomRadioGroupFieldEditor(
				Property.PROPERTY_SSL_FILE_TYPE,
				"", 1, FILE_TYPE_SETTINGS, createContainer(sslComp));
		// The keystore type is selected by default.
		fileTypeEditor.setSelection(Property.VALUE_SSL_FILE_KEYSTORE);
		addField(fileTypeEditor);

		// The button is kept in a field, so getImportButton creates it only on the first call.
		importButton = getImportButton(sslComp);
	}

	/**
	 * インポートボタンを取得する
	 * @param parent 親コンポジット
	 * @return インポートボタン
	 */
	private Button getImportButton(Composite parent) {
		if (importButton == null) {

			// The button and its listener are created only once. Later calls return the same
			// widget.
			importButton = getButton(createContainer(parent), SWT.NONE);
			importButton.setText(Messages.getString("SslPreferencePage.button.import"));
			setButtonLayoutData(importButton);

			importButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					// キーワード入力ダイアログ表示
					final SslImportDialog dialog = new SslImportDialog(null); // 親はなし
					String importFileType = null;

					// If no file type is selected, the import treats the file as a keystore.
					if (fileTypeEditor.getValue() != null) {
						importFileType = fileTypeEditor.getValue();
					}
					else {
						importFileType = Property.VALUE_SSL_FILE_KEYSTORE;
					}

					// The dialog mode is set before open so the dialog knows the file type.
					dialog.setMode(importFileType);

					// キャンセルされた場合、処理を終了する
					if (dialog.open() == Dialog.CANCEL) {
						// Cancelling ends the handler, and nothing is imported.
						return;
					}

					// ファイルのインポートに成功した場合
					if (importFile(
							importFileEditor.getStringValue(),
							dialog.getKeyword(), importFileType)) {
						// The user gets a success or warning box based only on importFile's
						// boolean result.
						MessageDialog.openInformation(getShell(),
								Messages.getString("SslPreferencePage.dialog.title"),
								Messages.getString("SslPreferencePage.dialog.message.success"));
					}
					// 失敗した場合
					else {
						MessageDialog.openWarning(getShell(),
								Messages.getString("SslPreferencePage.dialog.title"),
								Messages.getString("SslPreferencePage.dialog.message.error"));
					}

				}
			});
		}
		return importButton;
	}

	/**
	 * SSLファイルをインポートする。
	 * @param importKeystorePath インポートキーストアパス
	 * @param keyStorePwd キーストアインポートパスワード
	 * @param importFileType インポートファイルタイプ
	 * @return 成功した場合、true、それ以外は、false
	 */
	private boolean importFile(String importKeystorePath, String keyStorePwd, String importFileType)
	{
		Logger.getLogger().debug("importFile()");
		Logger.getLogger().debug("File: " + importKeystorePath);

		//ファイルの存在がない場合
		if(importKeystorePath == null || importKeystorePath.isEmpty()){
			Logger.getLogger().error("file isn't exist.");
			// A null or empty path fails without a call to the settings manager.
			return false;
		}

		final File importKeystoreFile = new File(importKeystorePath);
		if (!importKeystoreFile.isFile()) {
			// The path must name an existing regular file, not a folder.
			Logger.getLogger().error("path is not file.");
			return false;
		}

		// HTTP設定取得
		final HttpSettingManager httpSettingManager = Activator.getHttpSettingManager();
		if(httpSettingManager == null){
			// Without a settings manager the import cannot proceed, so it fails.
			return false;
		}

		int importType = 0;

		// 証明書の場合は2、キーストアの場合は1
		if(Property.VALUE_SSL_FILE_CERT.equals(importFileType)) {
			// Only the certificate value maps to FILE_TYPE_CERT. Null and every other value fall
			// through to FILE_TYPE_KEYSTORE.
			importType = HttpSettingManager.FILE_TYPE_CERT;
		}
		else {
			importType = HttpSettingManager.FILE_TYPE_KEYSTORE;
		}

		// The result of importSslCerts is returned as it is.
		return httpSettingManager.importSslCerts(importKeystoreFile, keyStorePwd, importType);
	}

}
