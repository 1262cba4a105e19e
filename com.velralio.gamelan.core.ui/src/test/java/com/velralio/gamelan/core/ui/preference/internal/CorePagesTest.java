/*
 * Opens each core preference page through Dialogs, enters values as a user would and presses OK.
 * Every key is then read back through a newly created preference service, so the check covers what
 * a restarted program sees. The admin test also reads the raw user file to confirm the stored
 * password differs from the typed one. The last test writes a forced value into the install tree
 * and clears the cache. It then checks that the combo shows the forced value, is disabled, and
 * that the value still wins after OK.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonComboFieldEditor;

import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * コアの各設定ページ: OK でユーザー設定に保存し、その設定を使うコード (core.update, core.setting.distribution, トレイ, core.log.logger/core.usagelog.sender, core.http.client) が同じ
 * 設定サービスから読む値になる。強制設定はエディタを無効にする。
 */
class CorePagesTest {

	@BeforeEach
	void services() throws Exception {
		// Runs before each test, so every test starts with no user or forced settings file and an
		// empty preference cache.
		start();
	}

	/** ページを開き、キーと値の順に入れて OK を押す */
	private static void store(Class<?> pageClass, String... values) throws Exception {
		// The page ID passed to launch is the page's class name.
		CorePreferenceDialog dialog = launch(pageClass.getName());
		AbstractPreferencePage page = page(dialog);
		// Fails if the dialog opened on a different page from the one requested.
		assertEquals(pageClass, page.getClass());
		// values alternates key and value and is read two entries at a time. An odd count throws
		// ArrayIndexOutOfBoundsException at values[i + 1].
		for (int i = 0; i < values.length; i += 2) {
			set(page, values[i], values[i + 1]);
		}
		press(dialog, IDialogConstants.OK_ID);
		// OK is pressed asynchronously, so the test waits for the dialog shell to go away before
		// reading the saved values back.
		waitClosed(dialog);
		for (int i = 0; i < values.length; i += 2) {
			// The key is the assertion message, so a failure names the setting that did not match.
			assertEquals(values[i + 1], readBack(values[i]), values[i]);
		}
	}

	@Test
	void adminAccountIsStoredWithItsPasswordEncrypted() throws Exception {
		store(AdminPreferencePage.class, Property.PROPERTY_ADMIN_SET_ACCOUNT, "true",
				Property.PROPERTY_ADMIN_USERNAME, "admin", Property.PROPERTY_ADMIN_PASSWORD, "s3cret");
		// load reads the raw file without decrypting, so the stored password must not equal the
		// typed s3cret.
		assertNotEquals("s3cret", load(userFile()).getProperty(Property.PROPERTY_ADMIN_PASSWORD));
	}

	@Test
	void installPageStoresTheAutoUpdateModeAndShare() throws Exception {
		// The share path is the one the connection test serves on port 1445. Only storing and
		// reading back is checked; no connection test is pressed.
		store(InstallPreferencePage.class, Property.PROPERTY_INSTALL_AUTO_UPDATE, Property.VALUE_AUTO_UPDATE_AUTO_CHECK,
				Property.PROPERTY_INSTALL_AUTO_UPDATE_PATH, "\\\\127.0.0.1:1445\\gamelan\\updates",
				Property.PROPERTY_INSTALL_AUTO_UPDATE_SET_ACCOUNT, "true",
				Property.PROPERTY_INSTALL_AUTO_UPDATE_USERNAME, "gamelan",
				Property.PROPERTY_INSTALL_AUTO_UPDATE_PASSWORD, "gamelan");
	}

	@Test
	void remoteConfigPageStoresTheModeAndShare() throws Exception {
		store(RemoteConfigPreferencePage.class, Property.PROPERTY_REMOTE_CONFIG, Property.VALUE_REMOTE_CONFIG_CHECK,
				Property.PROPERTY_REMOTE_CONFIG_PATH, "\\\\127.0.0.1:1445\\gamelan\\config",
				Property.PROPERTY_REMOTE_CONFIG_SET_ACCOUNT, "true", Property.PROPERTY_REMOTE_CONFIG_USERNAME, "WORKGROUP\\gamelan",
				Property.PROPERTY_REMOTE_CONFIG_PASSWORD, "gamelan");
	}

	@Test
	void messagePageStoresTheLevelTheTrayFilters() throws Exception {
		store(MessagePreferencePage.class, Property.PROPERTY_MESSAGE_CENTER_LEVEL, Property.VALUE_MESSAGE_CENTER_LEVEL_ERROR);
	}

	@Test
	void usageReportPageTurnsTheReportOff() throws Exception {
		store(UsageReportPreferencePage.class, Property.PROPERTY_USAGE_REPORT_SEND_LOG, Property.VALUE_USAGE_REPORT_SEND_LOG_NO);
	}

	@Test
	void networkPageStoresTheManualProxy() throws Exception {
		// The port is entered and read back as the text 3128, not as a number.
		store(NetworkPreferencePage.class, Property.PROPERTY_NETWORK_PROXY, Property.VALUE_PROXY_MANUAL,
				Property.PROPERTY_NETWORK_PROXY_SERVER, "127.0.0.1", Property.PROPERTY_NETWORK_PROXY_PORT, "3128",
				Property.PROPERTY_NETWORK_PROXY_USERNAME, "proxyuser", Property.PROPERTY_NETWORK_PROXY_PASSWORD, "proxypass");
	}

	@Test
	void forcedValueIsShownInADisabledEditorAndWins() throws Exception {
		// The forced file is written under the install copy's data folder for the core plugin, not
		// into the user settings folder.
		Files.write(install.resolve("data").resolve(CORE).resolve("force-preferences.properties"),
				(Property.PROPERTY_MESSAGE_CENTER_LEVEL + "=" + Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING + "\n").getBytes());
		// Clears the cached preferences so the dialog picks up the forced file that was just
		// written.
		preferences.resetPreference();
		CorePreferenceDialog dialog = launch(MessagePreferencePage.class.getName());
		AbstractPreferencePage page = page(dialog);
		CommonComboFieldEditor level = (CommonComboFieldEditor) editor(page, Property.PROPERTY_MESSAGE_CENTER_LEVEL);
		assertEquals(Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING, ui(() -> level.getValue()));
		// The editor for a forced key is disabled, so the page offers no way to change it.
		assertFalse(ui(() -> level.getCombo().isEnabled()));
		press(dialog, IDialogConstants.OK_ID);
		waitClosed(dialog);
		// After OK the value read back is still the forced warning, above whatever the user file
		// holds.
		assertEquals(Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING, readBack(Property.PROPERTY_MESSAGE_CENTER_LEVEL));
	}
}
