/*
 * Dialog that collects an export target directory and a configuration version string.
 * createDialogArea lays out a three-column grid with a directory row (text plus browse button), a
 * version row, and a wrapping error label beneath it. Each edit of the version text is validated
 * by constructing a Version, which toggles the OK button and the error message. On OK, both texts
 * are copied into fields before the dialog closes, and the getters read those copies.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.core.util.Version;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 設定情報をエクスポートするダイヤログ
 */
public class SettingExportDialog extends Dialog {

    /** 出力先ディレクトリ */
    private String directory = null;

    /** 出力バージョン */
    private String version = null;

    /** テキスト 出力先ディレクトリ */
    private Text directoryText = null;

    /** テキスト バージョン */
    private Text versionText = null;

    /** ラベル バージョンエラー */
    private Label versionMessage = null;

    /**
     * コンストラクタ
     * @param parentShell シェル
     */
    protected SettingExportDialog(Shell parentShell) {
        super(parentShell);
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
        newShell.setText(Messages.getString("productName"));
    }

    /** {@inheritDoc} */
    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 500 by 200 pixels, independent of content.
        return new Point(500, 200);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite composite = (Composite) super.createDialogArea(parent);
        // グリッドレイアウト：ラベル・テキスト・ボタン
        GridLayout gridLayout = new GridLayout(3, false);
        // Three cells per row: label, input, and either the browse button or a filler label.
        composite.setLayout(gridLayout);

        // 出力先
        Label directoryLabel = new Label(composite, SWT.NONE);
        directoryLabel.setText(Messages.getString("SettingExportDialog.directory"));

        directoryText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // Only the directory text stretches horizontally; the version text keeps its default
        // width.
        directoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button directoryButton = new Button(composite, SWT.NONE);
        directoryButton.setText(Messages.getString("SettingExportDialog.directory.refer"));

        // バージョン
        Label versionLabel = new Label(composite, SWT.NONE);
        versionLabel.setText(Messages.getString("SettingExportDialog.version"));

        versionText = new Text(composite, SWT.BORDER | SWT.SINGLE);

        GridData versionData = new GridData(GridData.FILL_BOTH);
        // The layout data spans two columns and two rows so the wrapping error message has room
        // under the version field.
        versionData.horizontalSpan = 2;
        versionData.verticalSpan = 2;

        // Filler cells: blankLabel1 takes the third column of the version row, and blankLabel2
        // takes the first column of the next row, so the message lands under the version field.
        Label blankLabel1 = new Label(composite, SWT.NONE);
        blankLabel1.setText("");
        Label blankLabel2 = new Label(composite, SWT.NONE);
        blankLabel2.setText("");
        versionMessage = new Label(composite, SWT.WRAP);
        // バージョン不適合時のメッセージ
        versionMessage.setText("");
        versionMessage.setLayoutData(versionData);

        // The Version object is discarded; only whether its constructor throws
        // IllegalArgumentException matters. Valid text clears the message and enables OK, invalid
        // text shows the error and disables OK. The OK button exists by the time this runs,
        // because JFace builds the button bar after the dialog area and edits come later.
        versionText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                Text text = (Text) event.widget;
                String version = text.getText();

                Button button = getButton(IDialogConstants.OK_ID);

                try {
                    new Version(version);
                    versionMessage.setText("");
                    button.setEnabled(true);
                } catch (IllegalArgumentException e) {
                    versionMessage.setText(Messages.getString("SettingExportDialog.version.error"));
                    button.setEnabled(false);
                }

            }
        });

        // 空行
        Label blankLabel3 = new Label(composite, SWT.NONE);
        // blankLabel3 fills the first column beside the message's second row, keeping the grid
        // aligned.
        blankLabel3.setText("");
        Label blankLabel4 = new Label(composite, SWT.NONE);
        blankLabel4.setText("");

        directoryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
                dialog.setText(Messages.getString("SettingExportDialog.directory.title"));
                dialog.setMessage(Messages.getString("SettingExportDialog.directory.message"));

                // DirectoryDialog.open returns null on cancel, so the text field keeps what it
                // had.
                String directory = dialog.open();
                if (directory != null) {
                    directoryText.setText(directory);
                }
            }
        });
        return composite;
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        // 入力内容を保持する
        saveValue();
        // The texts are copied first because super.okPressed closes the dialog and disposes the
        // widgets; afterwards only the saved strings can be read.
        super.okPressed();
    }

    /**
     * ダイヤログで入力された内容を保存する<br>
     * 内容は取得メソッドで取得可能となる
     */
    private void saveValue() {
        directory = directoryText.getText();
        version = versionText.getText();
    }

    /**
     * 設定をエクスポートするディレクトリを返却する
     * @return ディレクトリ
     */
    public String getDirectory() {
        // Stays null unless OK was pressed, since only saveValue assigns it.
        return directory;
    }

    /**
     * エクスポートする構成バージョンを返却する
     * @return 構成バージョン
     */
    public String getVersion() {
        // Same rule as getDirectory; returns the text as entered, not a parsed Version.
        return version;
    }
}
