/*
 * Runs a round trip in admin mode. Three account settings are set on the admin page with different
 * export choices and exported to a temporary directory, and the written property files are
 * checked. The files are then imported into a freshly started dialog, which is saved with OK.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonFieldEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 管理者モードの設定エクスポートとインポート: エディタのエクスポート指定どおりにファイルを書き、読み戻す。
 */
class SettingExportImportTest {

	/**
	 * Resets the static admin flag after each test, including a failing one, so later tests run in
	 * user mode.
	 */
	@AfterEach
	void userMode() {
		Activator.ADMIN_MODE = false;
	}

	@Test
	void exportedSettingsAreImportedBackIntoTheEditors() throws Exception {
		Activator.ADMIN_MODE = true;
		start();
		Path dir = Files.createTempDirectory("export");
		CorePreferenceDialog dialog = launch(AdminPreferencePage.class.getName());
		AbstractPreferencePage page = page(dialog);
		set(page, Property.PROPERTY_ADMIN_SET_ACCOUNT, "true");
		set(page, Property.PROPERTY_ADMIN_USERNAME, "admin");
		set(page, Property.PROPERTY_ADMIN_PASSWORD, "s3cret");
		// Set-account and password go to the default file and the user name goes to the force
		// file; the file checks below depend on this split.
		ui(() -> editor(page, Property.PROPERTY_ADMIN_SET_ACCOUNT).setExportCombo(CommonFieldEditor.EXPORT_COMBO_DEFAULT));
		ui(() -> editor(page, Property.PROPERTY_ADMIN_USERNAME).setExportCombo(CommonFieldEditor.EXPORT_COMBO_FORCE));
		ui(() -> editor(page, Property.PROPERTY_ADMIN_PASSWORD).setExportCombo(CommonFieldEditor.EXPORT_COMBO_DEFAULT));
		press(dialog, Messages.getString("export"));
		Window export = waitFor(SettingExportDialog.class);
		// A version of 1.x must leave OK disabled; the valid 2.1 entered next enables it and is
		// written to version.txt as 2.1.0.
		type(export, dir.toString(), "1.x");
		assertFalse(ui(() -> find(export.getShell(), Button.class).stream()
				.filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get().isEnabled()));
		type(export, dir.toString(), "2.1");
		press(export, IDialogConstants.OK_ID);
		assertEquals(Messages.getString("SettingExportDialog.message.success"), message());
		close(dialog);

		Path data = dir.resolve("data").resolve(CORE);
		Properties defaults = load(data.resolve("default-preferences.properties"));
		assertEquals("true", defaults.getProperty(Property.PROPERTY_ADMIN_SET_ACCOUNT));
		// The password must not appear as plain text in the default file.
		assertNotEquals("s3cret", defaults.getProperty(Property.PROPERTY_ADMIN_PASSWORD));
		assertEquals("admin", load(data.resolve("force-preferences.properties")).getProperty(Property.PROPERTY_ADMIN_USERNAME));
		assertEquals("2.1.0", load(data.resolve("version.txt")).getProperty("version"));

		// A second start() gives a dialog whose user name is empty, so the values seen after
		// import can only come from the exported files.
		start();
		dialog = launch(AdminPreferencePage.class.getName());
		AbstractPreferencePage imported = page(dialog);
		assertEquals("", ui(() -> editor(imported, Property.PROPERTY_ADMIN_USERNAME).getValueString()));
		press(dialog, Messages.getString("import"));
		Window importDialog = waitFor(SettingImportDialog.class);
		type(importDialog, dir.toString());
		press(importDialog, IDialogConstants.OK_ID);
		assertEquals(Messages.getString("SettingImportDialog.message.success"), message());
		assertEquals("admin", ui(() -> editor(imported, Property.PROPERTY_ADMIN_USERNAME).getValueString()));
		// The user name comes back with its force setting and the password comes back as plain
		// text, so import reverses the form the password was stored in.
		assertEquals(Messages.getString("PreferencePage.forceSet"),
				ui(() -> editor(imported, Property.PROPERTY_ADMIN_USERNAME).getExportComboText()));
		assertEquals("s3cret", ui(() -> editor(imported, Property.PROPERTY_ADMIN_PASSWORD).getValueString()));
		press(dialog, IDialogConstants.OK_ID);
		waitClosed(dialog);
		// After OK closes the dialog, readBack must return the imported user name, which shows the
		// import was kept.
		assertEquals("admin", readBack(Property.PROPERTY_ADMIN_USERNAME));
	}
}
