/*
 * Preference page for print completion notices: a checkbox for notification through the tray icon,
 * and a radio group for what clicking a notice does. The field editors store their values under
 * this plugin's preference keys. After a successful OK, the page rewrites the print rule files
 * through PrintRuleWriter, which reads the notify key as the tracking-job flag. Help opens an HTML
 * page under the plugin folder, chosen by the default locale's language.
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
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * 印刷通知の設定設定画面クラス
 *
 */
public class NotificationPreferencePage extends AbstractPreferencePage {

    /**
     * 印刷通知の設定設定画面クラスのデフォルトコンストラクタ
     */
    public NotificationPreferencePage() {
        super();
    }

    @Override
    public String getTitle() {
        return getString("printingCompleteNotification");
    }

    @Override
    public String getID() {
        return PluginConsts.PLUGIN_ID;
    }

    @Override
    public Image getImage() {
        return ResourceManager.getImage(getClass().getClassLoader(), "images/Set_PrtInfo.png");
    }

    @Override
    public Image getNodeImage() {
        return ResourceManager.getImage(getClass().getClassLoader(), "images/Set_PrtInfo_s.png");
    }

    /**
     * Each row is {label, stored value}. Labels are resolved through Messages once, when the class
     * is loaded.
     */
    private static final String[][] OPERATIONS = { //
            { getString("NotificationPreferencePage.showDetail"), PluginConsts.VALUE_SHOW_DETAIL }, // 詳細を表示
            { getString("NotificationPreferencePage.chooseShowDetail"), PluginConsts.VALUE_CHOOSE_SHOW_DETAIL }, // 毎回選択
            { getString("NotificationPreferencePage.notShowDetail"), PluginConsts.VALUE_NEVER_SHOW_DETAIL }, // 何もしない
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createFieldEditors() {
        // 通知する・しないの項目部分を初期化
        Composite notify = createGroupContainer(getString("NotificationPreferencePage.title")); // 印刷完了を通知
        // PrintRuleWriter reads this boolean and passes it to RuleAccessor.setTrackingJob.
        addField(new CommonBooleanFieldEditor(PluginConsts.PROPERTY_NOTIFICATION_NOTIFY,
                getString("NotificationPreferencePage.receive"), // 印刷の完了をトレイアイコンによる通知で受け取る
                createContainer(notify)));

        // 通知をクリックしたときの項目部分を初期化
        Composite operationWhenClicked = createGroupContainer(getString("NotificationPreferencePage.actionClicked")); // 通知をクリックしたときの動作
        addField(new CommonRadioGroupFieldEditor(
                PluginConsts.PROPERTY_NOTIFICATION_NOTIFY_OPERATION, "", 1, OPERATIONS,
                createContainer(operationWhenClicked)));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performOk() {
        boolean isOK = super.performOk();

        // The rule files are written only when the base page accepts OK. The path or null returned
        // by writeRuleFile is ignored.
        if (!isOK) {
            return false;
        }

        new PrintRuleWriter().writeRuleFile();
        return isOK;
    }

    @Override
    public void performHelp() {
        // The wait cursor is shown while the help page opens. It must be disposed afterwards
        // because an SWT Cursor holds an OS resource that is not freed automatically.
        Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);
        getShell().setCursor(waitCursor);

        // ヘルプを開く

        StringBuilder path = new StringBuilder();
        path.append(Activator.getLocationService().getPluginsPath(PluginConsts.PLUGIN_ID))
                .append("/help/");
        // With a default language of "en", the result is <plugins
        // path>/help/en/operation/int/config_printnotification.htm.
        path.append(Locale.getDefault().getLanguage()).append("/");
        path.append("operation/int/config_printnotification.htm");

        Desktop.open(path.toString());

        getShell().setCursor(null);
        waitCursor.dispose();

        super.performHelp();

    }

    private static String getString(String key) {
        return Messages.getString(key);
    }
}
