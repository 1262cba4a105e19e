/*
 * Dialog that asks for an import directory through a text field and a browse button. On OK, the
 * entered text is copied to a field before the dialog closes, and getDirectory returns that copy
 * afterwards.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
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
 * 設定情報をインポートするダイヤログ
 */
public class SettingImportDialog extends Dialog {

    /** インポートディレクトリ */
    private String  directory = null;

    /** テキスト インポートディレクトリ */
    private Text directoryText = null;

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
        // Fixed initial size of 500 by 130 pixels, shorter than the export dialog because there is
        // a single row.
        return new Point(500, 130);
    }

    /**
     * コンストラクタ
     * @param parentShell シェル
     */
    protected SettingImportDialog(Shell parentShell) {
        super(parentShell);
    }


    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(Composite parent) {

        Composite composite = (Composite)super.createDialogArea(parent);

        // グリッドレイアウト：ラベル・テキスト・ボタン
        GridLayout gridLayout = new GridLayout(3, false);
        // Three cells in the one row: label, stretching text field, and browse button.
        composite.setLayout(gridLayout);

        // インポートディレクトリ
        Label directoryLabel = new Label(composite, SWT.NONE);
        directoryLabel.setText(Messages.getString("SettingImportDialog.directory"));

        directoryText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        directoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button directoryButton = new Button(composite, SWT.NONE);
        directoryButton.setText(Messages.getString("SettingImportDialog.directory.refer"));

        directoryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

                // The directory chooser opens with no title or message set; open returns null on
                // cancel, leaving the text unchanged.
                DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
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
        //入力内容を保持する
        saveValue();
        // The text is copied before super.okPressed closes the dialog and disposes the text
        // widget.
        super.okPressed();
    }

    /**
     * ダイヤログで入力された内容を保存する<br>
     * 内容は取得メソッドで取得可能となる
     */
    private void saveValue() {
        directory = directoryText.getText();
    }

    /**
     * 設定をインポートするディレクトリを返却する
     * @return ディレクトリ
     */
    public String getDirectory() {
        // Stays null unless the dialog was confirmed with OK.
        return directory;
    }
}
