/*
 * Builds the administrator account preference page: a checkbox that switches account settings on,
 * plus a user name editor and a password editor stored under admin properties. Clicking the
 * checkbox calls updatePartsStatus, which enables both text editors and the user name check only
 * while the box is ticked, then hands over to the base page. The page also supplies its plugin ID,
 * title, two icons and a help topic.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonBooleanFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonPasswordFieldEditor;
import com.velralio.gamelan.core.ui.preference.CommonStringFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * 管理者設定ページです。
 */
public class AdminPreferencePage extends AbstractPreferencePage {

	/**
	 * Checkbox whose value gates the other two editors; updatePartsStatus reads it, so it must
	 * exist before that method runs.
	 */
	private CommonBooleanFieldEditor setAccountEditor;
	private CommonStringFieldEditor userNameEditor;
	private CommonPasswordFieldEditor passwordEditor;

	/**
	 * {@inheritDoc}
	 */
	public String getID() {
		return Activator.PLUGIN_ID;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTitle() {
		return Messages.getString("AdminPreferencePage.title");
	}
	
	/**
	 * フィールドエディタを生成します。
	 */
	protected void createFieldEditors() {
		
		Composite adminGroup = createGroupContainer(Messages.getString("AdminPreferencePage.accountConfig"));
		setAccountEditor = new CommonBooleanFieldEditor(
				Property.PROPERTY_ADMIN_SET_ACCOUNT,
				Messages.getString("AdminPreferencePage.setAccountConfig"), createContainer(adminGroup));
		// Reacts to each click at once, so the dependent editors follow the checkbox without
		// waiting for the page to be saved.
		setAccountEditor.getButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updatePartsStatus();
			}
		});
		addField(setAccountEditor);
		userNameEditor = new CommonStringFieldEditor(Property.PROPERTY_ADMIN_USERNAME,
				Messages.getString("userName"), createContainer(adminGroup), 1, 256);
		addField(userNameEditor);
		passwordEditor = new CommonPasswordFieldEditor(Property.PROPERTY_ADMIN_PASSWORD,
				Messages.getString("password"), createContainer(adminGroup), 0, 256);
		addField(passwordEditor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void updatePartsStatus() {
		// All three calls read the same checkbox value: when it is unticked, both fields are
		// disabled and setNeedCheck(false) removes the user name from checking.
		userNameEditor.setEnabled(setAccountEditor.getBooleanValue());
		passwordEditor.setEnabled(setAccountEditor.getBooleanValue());
		userNameEditor.setNeedCheck(setAccountEditor.getBooleanValue());
		// Runs only after the three editors reflect the checkbox.
		super.updatePartsStatus();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Image getImage() {
		return ResourceManager.getImage("images/Set_Manage.png");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Image getNodeImage() {
		return ResourceManager.getImage("images/Set_Manage_s.png");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performHelp() {
		// The help topic is looked up under the platform plugin ID, not under the value returned
		// by getID.
		showHelp(PlatformConsts.PLUGIN_ID, true, "config_admin.htm");
		super.performHelp();
	}
	
}
