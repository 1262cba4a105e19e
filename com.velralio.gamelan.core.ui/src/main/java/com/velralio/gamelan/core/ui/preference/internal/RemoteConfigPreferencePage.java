/*
 * Builds the remote configuration preference page. A radio pair chooses whether remote
 * configuration is used. A location group holds the path, an optional account checkbox with user
 * name and password fields, and a connection test button. createFieldEditors creates and registers
 * the editors, caches the "never use" radio button and attaches selection listeners that call
 * updatePartsStatus, which enables or disables the location group from the current radio and
 * checkbox state. The connection test reads the current on-screen editor values, which may be
 * unsaved, and reports in a message dialog whether the entered location exists.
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
 * リモート構成の設定画面（遠隔管理）
 */
public class RemoteConfigPreferencePage extends AbstractPreferencePage {
    
    /** 遠隔管理ラジオボタン */
    private static final String[][] REMOTE_CONFIG_SETTINGS = {
            {Messages.getString("RemoteConfigPreferencePage.useRemoteConfig"), Property.VALUE_REMOTE_CONFIG_CHECK},
            {Messages.getString("RemoteConfigPreferencePage.notUseRemoteConfig"),
                    Property.VALUE_REMOTE_CONFIG_NEVER_CHECK}};
    
    /** 遠隔管理を指定するラジオボタン選択 */
    protected CommonRadioGroupFieldEditor useRemoteConfigEditor;
    
    /** 遠隔管理場所(path)指定 */
    protected CommonDirectoryFieldEditor locationEditor;
    
    /** 遠隔管理時に指定するアカウントの使用を指定 */
    protected CommonBooleanFieldEditor setAccountEditor;
    
    /** 遠隔管理時アカウントのユーザ名指定 */
    protected CommonStringFieldEditor userNameEditor;
    
    /** 遠隔管理時アカウントのパスワード指定 */
    protected CommonPasswordFieldEditor passwordEditor;
    
    /** 接続テストボタン */
    protected Button connectionTestButton;
    
    /** ラジオボタン「遠隔管理を使用しない」 */
    protected Button radioButtonNeverUse;
    
    /** {@inheritDoc} */
    public String getID() {
        return Activator.PLUGIN_ID;
    }
    
    /** {@inheritDoc} */
    public Image getImage() {
        return ResourceManager.getImage("images/Set_Remo.png");
    }
    
    /**
     * {@inheritDoc}
     */
    public Image getNodeImage() {
        return ResourceManager.getImage("images/Set_Remo_s.png");
    }
    
    /** {@inheritDoc} */
    public String getTitle() {
        return Messages.getString("remotoConfig");
    }
    
    /**
     * {@inheritDoc}
     */
    public void performHelp() {
        // Opens config_remote.htm under the platform plug-in's ID, not this UI plug-in's, and then
        // still runs the inherited help handling.
        showHelp(PlatformConsts.PLUGIN_ID,
                true, "config_remote.htm");
        super.performHelp();
    }
    
    /**
     * {@inheritDoc}
     */
    protected void createFieldEditors() {
        
        // Each group container frames one titled section, and every editor below gets its own
        // child container from createContainer inside its group.
        Composite remoteConfigGroup = createGroupContainer(Messages.getString("remotoConfig")); //$NON-NLS-1$
        
        // add field editors
        // 遠隔管理の使用
        useRemoteConfigEditor = new CommonRadioGroupFieldEditor(Property.PROPERTY_REMOTE_CONFIG, "", //$NON-NLS-1$
                1, REMOTE_CONFIG_SETTINGS, createContainer(remoteConfigGroup));
        // The radio editor is stored in useRemoteConfigEditor before the next call, which depends
        // on that field.
        addField(useRemoteConfigEditor);
        
        // getRadioButtonNeverUse reads the useRemoteConfigEditor field, not its argument, to find
        // the button whose stored value is the "never check" value, so this line must stay after
        // the field is assigned.
        radioButtonNeverUse = getRadioButtonNeverUse(useRemoteConfigEditor);
        
        Composite remoteConfigLocationGroup = createGroupContainer(Messages.getString("location"));
        // 遠隔管理アドレス
        locationEditor = new CommonDirectoryFieldEditor(Property.PROPERTY_REMOTE_CONFIG_PATH,
                Messages.getString("path"), //$NON-NLS-1$ 
                createContainer(remoteConfigLocationGroup),
                0, 256);
        addField(locationEditor);
        
        // 遠隔管理アドレスのアカウント設定を行うか否か
        setAccountEditor = getBooleanFieldEditorSetAccount(remoteConfigLocationGroup);
        // getBooleanFieldEditorSetAccount has already attached the checkbox listener, so only
        // registration is left here.
        addField(setAccountEditor);
        // 遠隔管理アカウントユーザ名
        userNameEditor = new CommonStringFieldEditor(Property.PROPERTY_REMOTE_CONFIG_USERNAME,
                Messages.getString("userName"), createContainer(remoteConfigLocationGroup), //$NON-NLS-1$
                1, 256);
        // The user name editor is created with 1 where the path and password editors use 0; its
        // check is switched on and off in updatePartsStatus.
        addField(userNameEditor);
        // 遠隔管理アカウントパスワード
        passwordEditor = new CommonPasswordFieldEditor(Property.PROPERTY_REMOTE_CONFIG_PASSWORD,
                Messages.getString("password"), //$NON-NLS-1$
                createContainer(remoteConfigLocationGroup),
                0, 256);
        addField(passwordEditor);
        
        // The test button is a plain SWT button, not a field editor, so it is not passed to
        // addField; being created last places it at the bottom of the location group.
        connectionTestButton = getConnectionTestButton(remoteConfigLocationGroup);
    }
    
    /**
     * {@inheritDoc} <br>
     * 
     */
    protected void updatePartsStatus() {
        
        // 遠隔管理アドレス場所は「構成フォルダから自動ダウンロードしない」を
        // 選択した場合は入力不可
        locationEditor.setEnabled(!radioButtonNeverUse.getSelection());
        // Together with the line above, every control in the location group follows the "never
        // use" radio: selecting "not use" disables path, checkbox, user name, password and the
        // test button at once.
        setAccountEditor.setEnabled(!radioButtonNeverUse.getSelection());
        userNameEditor.setEnabled(!radioButtonNeverUse.getSelection());
        passwordEditor.setEnabled(!radioButtonNeverUse.getSelection());
        // The account block below runs after this, so for user name and password it can override
        // the state just set.
        connectionTestButton.setEnabled(!radioButtonNeverUse.getSelection());
        
        // アカウントでの接続をする場合にアカウントの情報を入力可能にする
        if (setAccountEditor.getDescriptionControl().getEnabled()) {
            // アカウントユーザ名
            userNameEditor.setEnabled(setAccountEditor.getBooleanValue());
            // アカウントパスワード
            passwordEditor.setEnabled(setAccountEditor.getBooleanValue());
        }
        // チェックの採否を設定する
        userNameEditor.setNeedCheck(setAccountEditor.getBooleanValue());
        // Worked case: remote config in use and checkbox clear leaves path, checkbox and test
        // button enabled but user name and password disabled. The user name check requirement
        // follows the checkbox alone, even while remote config is off.
        super.updatePartsStatus();
    }
    
    /**
     * ラジオボタン「遠隔管理を使用しない」を取得します。
     * @param editor 遠隔管理を指定するラジオボタン選択
     * @return ラジオボタン「遠隔管理を使用しない」
     */
    private Button getRadioButtonNeverUse(CommonRadioGroupFieldEditor editor) {
        
        // Lookup and listener attachment happen only on the first call; later calls return the
        // cached button without adding duplicate listeners.
        if (radioButtonNeverUse == null) {
            radioButtonNeverUse = useRemoteConfigEditor.getRadioButton(Property.VALUE_REMOTE_CONFIG_NEVER_CHECK);
            
            // If the radio editor has no button for that value, no listener is attached and null
            // is returned.
            if (radioButtonNeverUse != null) {
                radioButtonNeverUse.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        // SWT fires widgetSelected on a radio button both when it becomes selected
                        // and when it loses selection, so switching either way refreshes
                        // enablement.
                        updatePartsStatus();
                    }
                });
            }
        }
        
        return radioButtonNeverUse;
    }
    
    /**
     * 遠隔管理アドレスのアカウントを設定するかを指定するチェックボックスを取得します。
     * @param parent フィールドエディタを配置するコンポジット
     * @return 遠隔管理アドレスのアカウント設定指定チェックボックス
     */
    private CommonBooleanFieldEditor getBooleanFieldEditorSetAccount(Composite parent) {
        
        // Same lazy pattern: the editor and its listener are created once, and later calls return
        // the cached instance.
        if (setAccountEditor == null) {
            setAccountEditor = new CommonBooleanFieldEditor(Property.PROPERTY_REMOTE_CONFIG_SET_ACCOUNT,
                    Messages.getString("setAccountForConnection"), //$NON-NLS-1$
                    createContainer(parent));
            // Toggling the checkbox re-runs updatePartsStatus so the user name and password fields
            // follow it immediately, before anything is saved.
            setAccountEditor.getButton().addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    updatePartsStatus();
                }
            });
        }
        
        return setAccountEditor;
    }
    
    /**
     * 接続テストボタンを取得します。
     * @param parent 接続テストボタンを配置するコンポジット
     * @return 接続テストボタン
     */
    private Button getConnectionTestButton(Composite parent) {
        
        // Created once; later calls return the cached button and add no second listener.
        if (connectionTestButton == null) {
            connectionTestButton = getButton(createContainer(parent), SWT.NONE);
            connectionTestButton.setText(Messages.getString("connectionTest")); //$NON-NLS-1$
            setButtonLayoutData(connectionTestButton);
            
            connectionTestButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // The button is disabled while the test runs so it cannot be started twice;
                    // the finally block re-enables it even if NetworkFile or a dialog throws.
                    connectionTestButton.setEnabled(false);
                    boolean canConnect = false;
                    
                    try {
                        try {
                            NetworkFile networkFile = null;
                            
                            // Uses the checkbox's current on-screen value: when it is checked, the
                            // user name and password fields go along with the path; otherwise only
                            // the path is passed.
                            if (setAccountEditor.getBooleanValue()) {
                                networkFile = new NetworkFile(locationEditor.getStringValue(),
                                        userNameEditor.getStringValue(), passwordEditor.getStringValue());
                            } else {
                                networkFile = new NetworkFile(locationEditor.getStringValue());
                            }
                            
                            if (networkFile != null) {
                                // The test runs synchronously in the selection handler, so the
                                // page waits until exists() returns.
                                canConnect = networkFile.exists();
                            }
                        } catch (IOException e) {
                            // An IOException counts the same as exists() returning false: both
                            // lead to the failure dialog.
                            canConnect = false;
                        }
                        // Both dialogs are modal, so the finally block re-enables the button only
                        // after the user closes the result message.
                        if (canConnect) {
                            MessageDialog.openInformation(getShell(), Messages.getString("connectionTest"),
                                    Messages.getString("message.connectTestSuccess")); //$NON-NLS-1$
                        } else {
                            MessageDialog.openError(getShell(), Messages.getString("connectionTest"),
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
