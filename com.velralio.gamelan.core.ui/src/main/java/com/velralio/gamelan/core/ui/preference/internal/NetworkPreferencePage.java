/*
 * Builds the proxy settings page, which has a mode combo followed by server, port, user name and
 * password editors, all in one group and each bound to a Property key. Selecting a combo entry
 * calls updatePartsStatus, which enables or disables the four editors according to the chosen
 * mode. The same method also runs through the base page, so it guards against being called before
 * the editors exist. The toggling happens at selection time, before anything is stored.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonComboFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonPasswordFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonSpinnerFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonStringFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * ネットワークの管理画面.
 */
public class NetworkPreferencePage extends AbstractPreferencePage {

    /**
     * Rows pair a localized label with the stored proxy mode value. updatePartsStatus compares the
     * combo's value against these same constants.
     */
    private static final String[][] PROXY_SETTINGS = {
            {Messages.getString("NetworkPreferencePage.proxySetting.donotuse"), Property.VALUE_PROXY_DO_NOT_USE}, //$NON-NLS-1$
            {Messages.getString("NetworkPreferencePage.proxySetting.system"), Property.VALUE_PROXY_SYSTEM}, //$NON-NLS-1$
            {Messages.getString("NetworkPreferencePage.proxySetting.manual"), Property.VALUE_PROXY_MANUAL} //$NON-NLS-1$
    };


    /** プロキシ設定. */
    protected CommonComboFieldEditor proxyCombo;

    /** サーバー. */
    protected CommonStringFieldEditor serverNameEditor;

    /** ポート番号. */
    protected CommonSpinnerFieldEditor portSpinner;

    /** ユーザー名. */
    protected CommonStringFieldEditor userNameEditor;

    /** パスワード. */
    protected CommonStringFieldEditor passwordEditor;

    @Override
    public String getTitle() {
        return Messages.getString("NetworkPreferencePage.title"); //$NON-NLS-1$
    }

    @Override
    public String getID() {
        return Activator.PLUGIN_ID;
    }

    public Image getImage() {
        return ResourceManager.getImage("images/Set_Netw.png"); //$NON-NLS-1$
    }

    @Override
    public Image getNodeImage() {
        return ResourceManager.getImage("images/Set_Netw_s.png"); //$NON-NLS-1$
    }

    @Override
    public void performHelp() {
        showHelp(PlatformConsts.PLUGIN_ID, true, "config_network.htm"); //$NON-NLS-1$
        super.performHelp();
    }

    protected void createFieldEditors() {
        // プロキシ設定
        Composite composite = createGroupContainer(Messages.getString("NetworkPreferencePage.proxySetting")); //$NON-NLS-1$
        proxyCombo = new CommonComboFieldEditor(Property.PROPERTY_NETWORK_PROXY, Messages.getString("proxy"), //$NON-NLS-1$
                PROXY_SETTINGS, createContainer(composite));
        // Without this listener the editors would only change state on the base page's own
        // refreshes, not when the user picks a new mode.
        proxyCombo.getCombo().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updatePartsStatus();
            }
        });
        addField(proxyCombo);
        serverNameEditor = new CommonStringFieldEditor(Property.PROPERTY_NETWORK_PROXY_SERVER,
                Messages.getString("server"), createContainer(composite), 1, 256); //$NON-NLS-1$
        addField(serverNameEditor);
        // The spinner range 0 to 65535 matches the full range of TCP and UDP port numbers.
        portSpinner = new CommonSpinnerFieldEditor(Property.PROPERTY_NETWORK_PROXY_PORT, Messages.getString("port"), //$NON-NLS-1$
                createContainer(composite), 0, 65535);
        addField(portSpinner);
        userNameEditor = new CommonStringFieldEditor(Property.PROPERTY_NETWORK_PROXY_USERNAME,
                Messages.getString("userName"), createContainer(composite), 0, 256); //$NON-NLS-1$
        addField(userNameEditor);
        passwordEditor = new CommonPasswordFieldEditor(Property.PROPERTY_NETWORK_PROXY_PASSWORD,
                Messages.getString("password"), createContainer(composite), 0, 256); //$NON-NLS-1$
        addField(passwordEditor);
    }

    @Override
    protected void updatePartsStatus() {
        // If this is called before createFieldEditors has built the combo, no editor is touched
        // and only the base update runs.
        if (proxyCombo != null) {
            // The three mode checks are independent. Do not use disables all four editors, system
            // disables server and port but enables the credentials, and manual enables all four. A
            // value matching none of the constants leaves every editor as it was.
            if (Property.VALUE_PROXY_DO_NOT_USE.equals(proxyCombo.getValue())) {
                serverNameEditor.setEnabled(false);
                portSpinner.setEnabled(false);
                userNameEditor.setEnabled(false);
                passwordEditor.setEnabled(false);
            }
            if (Property.VALUE_PROXY_SYSTEM.equals(proxyCombo.getValue())) {
                serverNameEditor.setEnabled(false);
                portSpinner.setEnabled(false);
                userNameEditor.setEnabled(true);
                passwordEditor.setEnabled(true);
            }

            if (Property.VALUE_PROXY_MANUAL.equals(proxyCombo.getValue())) {
                serverNameEditor.setEnabled(true);
                portSpinner.setEnabled(true);
                userNameEditor.setEnabled(true);
                passwordEditor.setEnabled(true);
            }
        }

        // The base update runs after the toggling so it sees the final enablement.
        super.updatePartsStatus();
    }
}
