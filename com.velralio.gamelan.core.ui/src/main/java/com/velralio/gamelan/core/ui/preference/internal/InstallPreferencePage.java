/*
 * Builds the installation settings page, which has an auto-update mode radio group and a location
 * group holding a directory path, an account checkbox, user name and password fields, and a
 * connection test button. Each editor is bound to a Property key and registered with addField, so
 * the base page loads and stores its value. Clicking the account checkbox re-runs
 * updatePartsStatus, which turns the credential fields on or off to match the checkbox before
 * anything is saved. The test button builds a NetworkFile from the values currently typed in the
 * editors, not the stored ones, and reports whether that location exists.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.network.file.NetworkFile;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonBooleanFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonDirectoryFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonPasswordFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonStringFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * インストール管理画面.
 */
public class InstallPreferencePage extends AbstractPreferencePage {

    /**
     * Each row pairs a localized label with the value written to the preference store. The radio
     * group shows the label and stores the value, and row order is display order.
     */
    private static final String[][] AUTO_UPDATE_SETTINGS = {
            {Messages.getString("InstallPreferencePage.autoInstall"), Property.VALUE_AUTO_UPDATE_AUTO_INSTALL}, //$NON-NLS-1$
            {Messages.getString("InstallPreferencePage.autoCheck"), Property.VALUE_AUTO_UPDATE_AUTO_CHECK}, //$NON-NLS-1$
            {Messages.getString("InstallPreferencePage.neverCheck"), Property.VALUE_AUTO_UPDATE_NEVER_CHECK} //$NON-NLS-1$
    };

    /** 自動更新の有無. */
    protected CommonRadioGroupFieldEditor useAutoUpdateEditor;

    /** 所在. */
    protected CommonDirectoryFieldEditor locationEditor;

    /** 接続に関するアカウントの設定. */
    protected CommonBooleanFieldEditor setAccountEditor;

    /** ユーザ名. */
    protected CommonStringFieldEditor userNameEditor;

    /** パスワード. */
    protected CommonPasswordFieldEditor passwordEditor;

    /** 接続確認ボタン. */
    protected Button connectionTestButton;

    @Override
    public String getID() {
        return Activator.PLUGIN_ID;
    }

    public Image getImage() {
        return ResourceManager.getImage("images/Set_ins.png"); //$NON-NLS-1$
    }

    @Override
    public Image getNodeImage() {
        return ResourceManager.getImage("images/Set_ins_s.png"); //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        return Messages.getString("InstallPreferencePage.title"); //$NON-NLS-1$
    }

    protected void createFieldEditors() {

        // 自動更新の有無
        Composite containerAutoUpdate = createGroupContainer(Messages.getString("autoUpdate")); //$NON-NLS-1$
        // One column stacks the three choices vertically. The label is empty because the
        // surrounding group already carries the title.
        useAutoUpdateEditor = new CommonRadioGroupFieldEditor(Property.PROPERTY_INSTALL_AUTO_UPDATE, "", 1, //$NON-NLS-1$
                AUTO_UPDATE_SETTINGS, createContainer(containerAutoUpdate));
        addField(useAutoUpdateEditor);

        // 所在
        Composite containerLocation = createGroupContainer(Messages.getString("location")); //$NON-NLS-1$

        locationEditor = new CommonDirectoryFieldEditor(Property.PROPERTY_INSTALL_AUTO_UPDATE_PATH,
                Messages.getString("path"), createContainer(containerLocation), 0, //$NON-NLS-1$
                256);
        addField(locationEditor);

        // On this first call setAccountEditor is still null, so the getter creates the checkbox
        // and attaches its click listener here.
        setAccountEditor = getBooleanFieldEditorSetAccount(containerLocation);
        addField(setAccountEditor);

        userNameEditor = new CommonStringFieldEditor(Property.PROPERTY_INSTALL_AUTO_UPDATE_USERNAME,
                Messages.getString("userName"), createContainer(containerLocation), 1, //$NON-NLS-1$
                256);
        addField(userNameEditor);

        passwordEditor = new CommonPasswordFieldEditor(Property.PROPERTY_INSTALL_AUTO_UPDATE_PASSWORD,
                Messages.getString("password"), createContainer(containerLocation), 0, //$NON-NLS-1$
                256);
        addField(passwordEditor);

        // The button is not passed to addField because it holds no preference value; it only acts
        // on the editors above.
        connectionTestButton = getConnectionTestButton(containerLocation);

    }

    @Override
    protected void updatePartsStatus() {

        // While the checkbox's own label control is disabled, the credential fields keep whatever
        // enablement they already had and only their check flag below is updated.
        if (setAccountEditor.getDescriptionControl().getEnabled()) {
            userNameEditor.setEnabled(setAccountEditor.getBooleanValue());
            passwordEditor.setEnabled(setAccountEditor.getBooleanValue());
        }

        // The user name is flagged for checking only while the account box is ticked, whether or
        // not the fields are currently enabled.
        userNameEditor.setNeedCheck(setAccountEditor.getBooleanValue());

        // The base update runs last so it sees the enablement and check flags set above.
        super.updatePartsStatus();
    }

    @Override
    public void performHelp() {
        // The help topic comes from the platform plugin's id, not this UI plugin's.
        showHelp(PlatformConsts.PLUGIN_ID, true, "config_install.htm"); //$NON-NLS-1$
        super.performHelp();
    }

    /**
     * 接続に関するアカウントの設定フィールドを取得する。
     * 
     * @param parent 親
     * @return 接続に関するアカウントの設定フィールド
     */
    private CommonBooleanFieldEditor getBooleanFieldEditorSetAccount(Composite parent) {
        // Lazy creation means a second call returns the same editor without adding a second
        // listener.
        if (setAccountEditor == null) {

            setAccountEditor = new CommonBooleanFieldEditor(Property.PROPERTY_INSTALL_AUTO_UPDATE_SET_ACCOUNT,
                    Messages.getString("setAccountForConnection"), createContainer(parent)); //$NON-NLS-1$

            // Re-evaluating on every click keeps the user name and password fields in step with
            // the checkbox immediately, before any store happens.
            setAccountEditor.getButton().addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    updatePartsStatus();
                }
            });

        }
        return setAccountEditor;
    }

    /**
     * 接続確認ボタンを取得する。
     * 
     * @param parent 親
     * @return 接続確認ボタン
     */
    private Button getConnectionTestButton(Composite parent) {
        // Lazy creation means a second call returns the same button with a single listener.
        if (connectionTestButton == null) {

            connectionTestButton = getButton(createContainer(parent), SWT.NONE);
            connectionTestButton.setText(Messages.getString("connectionTest")); //$NON-NLS-1$
            setButtonLayoutData(connectionTestButton);
            connectionTestButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The button stays disabled while the check and its result dialog run. The
                    // finally block re-enables it even when an unchecked exception escapes.
                    connectionTestButton.setEnabled(false);

                    boolean canConnect = false;
                    try {
                        try {
                            NetworkFile file = null;
                            // Credentials are passed only when the account box is ticked.
                            // Otherwise the location alone is used, and any typed user name and
                            // password are ignored.
                            if (setAccountEditor.getBooleanValue()) {
                                file = new NetworkFile(locationEditor.getStringValue(), userNameEditor.getStringValue(),
                                        passwordEditor.getStringValue());
                            } else {
                                file = new NetworkFile(locationEditor.getStringValue());
                            }
                            if (file != null) {
                                canConnect = file.exists();
                            }
                        } catch (IOException ex) {
                            // An IOException counts as a failed test. Other exceptions are not
                            // caught here and leave the handler after the finally block.
                            canConnect = false;
                        }
                        // Both outcomes use the same dialog title and differ only in dialog kind
                        // and message.
                        if (canConnect) {
                            MessageDialog.openInformation(getShell(), Messages.getString("connectionTest"), //$NON-NLS-1$
                                    Messages.getString("message.connectTestSuccess")); //$NON-NLS-1$
                        } else {
                            MessageDialog.openError(getShell(), Messages.getString("connectionTest"), //$NON-NLS-1$
                                    Messages.getString("message.connectTestFailed")); //$NON-NLS-1$
                        }
                    } finally {
                        connectionTestButton.setEnabled(true);
                    }
                }
            });
        }

        return connectionTestButton;
    }

}
