/*
 * Preference page for printing behavior: the print operation (preview, easy print or eco check
 * only), the preview theme, and three eco check checkboxes. The stored operation and theme values
 * are what PrintRuleWriter passes to RuleAccessor.setPrintOperation and setBackgroundImage. Each
 * checkbox toggle and page initialization runs checkEcoSettings, which puts a warning on the color
 * checkbox while none of the three is selected. A successful OK regenerates the rule files, and
 * Help opens a help page chosen by locale.
 */
package com.velralio.gamelan.print.bindprint.ui;

import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonBooleanFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.util.Desktop;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.PluginConsts;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * 印刷の設定画面クラス
 *
 */
public class PrintPreferencePage extends AbstractPreferencePage {
    /** このプラグインのID */
    private static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.bindprint";

    /**
     * The second column holds the values that RuleAccessor.setPrintOperation compares against to
     * choose the dialog and rules.
     */
    private static final String[][] PRINT_OPERATIONS = { //
            { getString("printPreview"), PluginConsts.VALUE_PRINT_PREVIEW }, // 印刷プレビュー画面を表示
            { getString("easyPrint"), PluginConsts.VALUE_EASY_PRINT }, // 簡単印刷画面を表示
            { getString("PrintPreferencePage.onlyEcoCheck"), PluginConsts.VALUE_ONLY_ECO_CHECK }, // エコチェックのみを実行
    };

    /**
     * The stored theme value is passed unchanged to RuleAccessor.setBackgroundImage.
     */
    private static final String[][] PRINT_OPERATION_THEME = { //
            { getString("PrintPreferencePage.green"), PluginConsts.VALUE_GREEN }, //
            { getString("PrintPreferencePage.pop"), PluginConsts.VALUE_POP }, //
            { getString("PrintPreferencePage.simple"), PluginConsts.VALUE_SIMPLE }, //
    };

    /**
     * These three editors are kept in fields so that checkEcoSettings can read their current
     * values.
     */
    private CommonBooleanFieldEditor isColorEditor;

    private CommonBooleanFieldEditor isDuplexEditor;

    private CommonBooleanFieldEditor isNupEditor;

    /**
     * コンストラクタ
     */
    public PrintPreferencePage() {
        super();
    }

    @Override
    public String getTitle() {
        return getString("print");
    }

    @Override
    public String getID() {
        return PLUGIN_ID;
    }

    /**
     * checkEcoSettings dereferences the three eco editors, so this relies on createFieldEditors
     * having run before initialize.
     */
    @Override
    protected void initialize() {
        super.initialize();
        checkEcoSettings();
    }

    // 画面要素の生成
    @Override
    protected void createFieldEditors() {
        Composite operations = createGroupContainer(getString("PrintPreferencePage.actionPrinting")); // 印刷時の動作
        addField(new CommonRadioGroupFieldEditor(PluginConsts.PROPERTY_PRINT_OPERATION, "", 1,
                PRINT_OPERATIONS, createContainer(operations)));

        Composite theme = createGroupContainer(getString("PrintPreferencePage.theme")); // テーマ
        CommonRadioGroupFieldEditor themes = new CommonRadioGroupFieldEditor(
                PluginConsts.PROPERTY_PRINT_OPERATION_THEME, "", 1, PRINT_OPERATION_THEME,
                createContainer(theme));
        addField(themes);

        // Unlike the two radio groups, the eco editors are built by getBooleanFieldEditor so that
        // each one gets a selection listener.
        Composite ecoCheck = createContainer(createGroupContainer(getString("ecoCheck"))); // エコチェック
        isColorEditor = getBooleanFieldEditor(ecoCheck,
                PluginConsts.PROPERTY_PRINT_ECO_CHECK_COLOR_SELECTED, // 色のエコチェックを実行する
                getString("blackAndWhite"));
        isDuplexEditor = getBooleanFieldEditor(ecoCheck,
                PluginConsts.PROPERTY_PRINT_ECO_CHECK_DUPLEX_SELECTED, // 両面のエコチェックを実行する
                getString("duplexOrBinding"));
        isNupEditor = getBooleanFieldEditor(ecoCheck,
                PluginConsts.PROPERTY_PRINT_ECO_CHECK_NUP_SELECTED, // 複数面のエコチェックを実行する
                getString("nup"));
    }

    @Override
    public Image getImage() {
        return ResourceManager.getImage(getClass().getClassLoader(), "images/Set_Prt.png");
    }

    @Override
    public Image getNodeImage() {
        return ResourceManager.getImage(getClass().getClassLoader(), "images/Set_Prt_s.png");
    }

    @Override
    public boolean performOk() {
        // The rule files are regenerated only after the base page accepts OK; the result of
        // writeRuleFile is not used.
        boolean isOK = super.performOk();

        if (!isOK) {
            return false;
        }

        new PrintRuleWriter().writeRuleFile();
        return isOK;
    }

    @Override
    public void performHelp() {
        Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);
        getShell().setCursor(waitCursor);

        // ヘルプを開く
        StringBuilder path = new StringBuilder();
        // Uses this class's own PLUGIN_ID; with a default language of "ja", the path ends in
        // /help/ja/operation/int/config_print.htm.
        path.append(Activator.getLocationService().getPluginsPath(PLUGIN_ID)).append("/help/");
        path.append(Locale.getDefault().getLanguage()).append("/");
        path.append("operation/int/config_print.htm");
        Desktop.open(path.toString());

        getShell().setCursor(null);
        waitCursor.dispose();

        super.performHelp();
    }

    /**
     * 指定されたコンテナを親とするCheckBoxのフィールドエディタを返す
     *
     * @param container 親コンテナ(Composite)
     * @param preferenceKey 保存先キー
     * @param labelText ラベルテキスト
     * @return 生成したフィールドエディタ
     */
    private CommonBooleanFieldEditor getBooleanFieldEditor(Composite container, String preferenceKey, String labelText) {
        CommonBooleanFieldEditor result = new CommonBooleanFieldEditor(preferenceKey, labelText, container);
        // The warning is re-evaluated on every toggle, so it appears as soon as the last eco check
        // box is cleared.
        result.getButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                checkEcoSettings();
            }
        });
        addField(result);

        return result;
    }

    // エコチェックの項目が一つも選択されていない場合は警告を表示する
    private void checkEcoSettings() {
        // The warning is attached only to the color editor's decoration, whichever box was
        // cleared. Selecting any one of the three boxes clears it.
        if (isColorEditor.getBooleanValue() || isDuplexEditor.getBooleanValue() || isNupEditor.getBooleanValue()) {
            isColorEditor.getControlDecoration().setNormal();
        } else {
            isColorEditor.getControlDecoration().showWarning(getString("PrintPreferencePage.message.neverCheck"));
        }
    }

    private static String getString(String key) {
        return Messages.getString(key);
    }
}
