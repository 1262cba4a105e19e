/*
 * Builds the message center settings page, which holds one combo choosing which message levels
 * pass the filter. The combo stores one of three level values under the message center level
 * property. After the base page saves, performOk tells the tray icon to update so the icon follows
 * the new setting.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonComboFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * メッセージセンター管理画面.
 */
public class MessagePreferencePage extends AbstractPreferencePage {

    /**
     * Rows pair a localized label with the stored level value; row order is the order shown in the
     * combo. The first row allows errors, warnings and information, the second errors and
     * warnings, and the last errors only.
     */
    private static final String[][] LEVEL_SETTINGS = {
            {
                    Messages.getString("MessageCenterPreferencePage.errorWarningInformation"), //$NON-NLS-1$
                    Property.VALUE_MESSAGE_CENTER_LEVEL_INFO },
            { Messages.getString("MessageCenterPreferencePage.errorWarning"), //$NON-NLS-1$
                    Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING },
            { Messages.getString("error"), //$NON-NLS-1$
                    Property.VALUE_MESSAGE_CENTER_LEVEL_ERROR }, };

    @Override
    public String getTitle() {
        return Messages.getString("messageCenter"); //$NON-NLS-1$
    }

    @Override
    public String getID() {
        return Activator.PLUGIN_ID;
    }

    public Image getImage() {
        return ResourceManager.getImage("images/Set_Mess.png"); //$NON-NLS-1$
    }

    @Override
    public Image getNodeImage() {
        return ResourceManager.getImage("images/Set_Mess_s.png"); //$NON-NLS-1$
    }

    @Override
    public boolean performOk() {
        // The base save runs first so the tray icon update comes after the values are stored.
        boolean result = super.performOk();
        // トレイアイコンの表示を更新する
        Activator.getTrayIcon().update();
        // The tray icon is updated even when the base save returns false, and that result is
        // passed back unchanged.
        return result;
    }

    @Override
    public void performHelp() {
        showHelp(PlatformConsts.PLUGIN_ID, true, "config_message.htm"); //$NON-NLS-1$
        super.performHelp();
    }

    protected void createFieldEditors() {
        Composite composite = createGroupContainer(Messages.getString("filter")); //$NON-NLS-1$
        // The combo is not kept in a field because no other method here reads or toggles it.
        addField(new CommonComboFieldEditor(Property.PROPERTY_MESSAGE_CENTER_LEVEL, //
                Messages.getString("MessageCenterPreferencePage.level"), //$NON-NLS-1$
                LEVEL_SETTINGS, createContainer(composite)));
    }
}
