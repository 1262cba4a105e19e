/*
 * Sets a password and a username in the user-property store, persists it, then checks the raw file
 * and reads both values through a second service instance. The second instance starts with no
 * cache of its own. Both values therefore have to come back from the saved file, with the password
 * decrypted on load.
 */
package com.velralio.gamelan.core.platform.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * ユーザー設定の保存 (パスワードの暗号化) と読み戻し。APPDATA とインストールパスは pom.xml が決める。
 */
class PreferenceServiceImplTest {

	@Test
	void passwordIsStoredEncryptedAndReadBackInClear() throws Exception {
		LocationServiceImpl location = new LocationServiceImpl();
		PreferenceServiceImpl service = new PreferenceServiceImpl();
		service.setLocationService(location);
		PreferenceStore store = service.getPreferenceStore("USER_PROPERTY", "test.plugin");
		store.setValue("test.proxy.password", "s3cret");
		store.setValue("test.proxy.username", "alice");
		service.persistPreference(store, "test.plugin");

		// ISO-8859-1 maps every byte to exactly one char, so any file content decodes and the
		// clear password can be searched for.
		File file = new File(location.getDataPath("USER_DATA", "test.plugin"), "preferences.properties");
		String saved = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		// Together with the next check, the password entry must be written neither in clear text
		// nor as an empty value.
		assertFalse(saved.contains("s3cret"));
		assertFalse(saved.contains("test.proxy.password=\n"));

		PreferenceServiceImpl restarted = new PreferenceServiceImpl();
		restarted.setLocationService(location);
		assertEquals("s3cret", restarted.getPreference("test.plugin").get("test.proxy.password"));
		// The username key does not contain password, so it is expected back exactly as written.
		assertEquals("alice", restarted.getPreference("test.plugin").get("test.proxy.username"));
	}
}
