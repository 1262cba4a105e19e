/*
 * Dialog that asks for the keyword of an SSL file, in either keystore or certificate mode. The
 * mode defaults to the keystore value and must be set with setMode before the dialog is opened,
 * because configureShell and createDialogArea read it only when the shell is built, to pick the
 * title and label. Each keyword edit is checked against an allowed character set that enables or
 * disables OK, and on OK the keyword is saved for getKeyword.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * SSL設定ファイルのインポートダイヤログ<br>
 * ファイルと一緒にキーワードを退避する
 */
public class SslImportDialog extends Dialog {

    /** テキスト長さ最大値 */
    private static final int MAX_LENGTH = 256;

    /** テキスト パスワード */
    private Text keywordText = null;

    /** キーストアモード */
    private String mode = Property.VALUE_SSL_FILE_KEYSTORE;

    /** キーワード */
    private String keyword = null;

    /** {@inheritDoc} */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
        // Only the certificate value selects the certificate title; any other mode, including the
        // keystore default, gets the keystore title.
        if (Property.VALUE_SSL_FILE_CERT.equals(mode)) {
            newShell.setText(Messages.getString("SslImportDialog.title.cert"));
        } else {
            newShell.setText(Messages.getString("SslImportDialog.title.keystore"));
        }
    }

    /**
     * キーストアモードを設定する
     * @param mode モード
     */
    public void setMode(String mode) {
        // Takes effect only if called before the shell is created. The mode must not be null,
        // because createDialogArea calls mode.equals.
        this.mode = mode;
    }

    /** {@inheritDoc} */
    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 500 by 170 pixels.
        return new Point(500, 170);
    }

    /**
     * コンストラクタ
     * @param parentShell シェル
     */
    protected SslImportDialog(Shell parentShell) {
        super(parentShell);
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(Composite parent) {

        Composite composite = (Composite) super.createDialogArea(parent);
        // グリッドレイアウト：ラベル・テキスト
        GridLayout gridLayout = new GridLayout(2, false);
        composite.setLayout(gridLayout);

        // キーワード
        Label keywordLabel = new Label(composite, SWT.NONE);
        String labelKey = "SslImportDialog.label.keystore";
        if (mode.equals(Property.VALUE_SSL_FILE_CERT)) {
            labelKey = "SslImportDialog.label.cert";
        }
        keywordLabel.setText(Messages.getString(labelKey));

        keywordText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // Input is capped at MAX_LENGTH, 256 characters.
        keywordText.setTextLimit(MAX_LENGTH);
        keywordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        keywordText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                Text text = (Text) event.widget;
                String password = text.getText();

                Button button = getButton(IDialogConstants.OK_ID);

                // Accepts empty text, spaces, ASCII letters and digits, and ASCII punctuation; for
                // example "pass-word 1!" enables OK, while a tab or any non-ASCII character
                // disables it.
                Pattern p = Pattern.compile("^[ a-zA-Z0-9\\p{Punct}]*$");
                Matcher m = p.matcher(password);

                if (m.matches()) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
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
        // The keyword is copied before super.okPressed disposes the text widget.
        super.okPressed();
    }

    /**
     * ダイヤログで入力された内容を保存する<br>
     * 内容は取得メソッドで取得可能となる
     */
    private void saveValue() {
        keyword = keywordText.getText();
    }

    /**
     * キーワードを返却する
     * @return キーワード
     */
    public String getKeyword() {
        // Stays null unless OK was pressed.
        return keyword;
    }
}
