/*
 * Creates a client key pair store and a server certificate with the JDK keytool and imports them
 * through the SSL page's import button and keyword dialog. It then opens the product keystore
 * directly to see which entries were added.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.junit.jupiter.api.Test;

/**
 * SSL ページ: 鍵ストアと証明書を core.http.setting の HttpSettingManager で製品の鍵ストアに取り込む。
 */
class SslPageTest {

	/** ファイルを選び、種類を選び、取り込みダイアログに入れた答え */
	private static String importFile(Path file, String type, String keyword) throws Exception {
		CorePreferenceDialog dialog = launch(SslPreferencePage.class.getName());
		AbstractPreferencePage page = page(dialog);
		set(page, Property.PROPERTY_SSL_FILE, file.toString());
		set(page, Property.PROPERTY_SSL_FILE_TYPE, type);
		press(dialog, Messages.getString("SslPreferencePage.button.import"));
		Window keywordDialog = waitFor(SslImportDialog.class);
		type(keywordDialog, keyword);
		press(keywordDialog, IDialogConstants.OK_ID);
		String answer = message();
		close(dialog);
		return answer;
	}

	/**
	 * Runs keytool from the running JDK's java.home with the given arguments, sends its output to
	 * the test's own console, and fails unless keytool exits with 0.
	 */
	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/**
	 * Loads the keystore file named by the HTTP setting manager, with its password, on every call,
	 * so each check sees what the latest import wrote to disk.
	 */
	private static KeyStore productKeystore() throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(Activator.getHttpSettingManager().getKeyStore())) {
			store.load(in, Activator.getHttpSettingManager().getKeyStorePass().toCharArray());
		}
		return store;
	}

	@Test
	void keystoreAndCertificateAreImportedIntoTheProductKeystore() throws Exception {
		System.setProperty("com.velralio.gamelan.core.ui.SslPreferencePage.visible", "true");
		start();
		Path dir = Files.createTempDirectory("ssl");
		Path keystore = dir.resolve("client.p12");
		Path cert = dir.resolve("server.crt");
		// Both stores are PKCS12 with one key pair each; the server store is used only to export a
		// PEM certificate (-rfc) for the certificate import.
		keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "secret1", "-keypass", "secret1");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server", "-storetype", "PKCS12",
				"-keystore", dir.resolve("server.p12").toString(), "-storepass", "secret2", "-keypass", "secret2");
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", dir.resolve("server.p12").toString(),
				"-storepass", "secret2", "-file", cert.toString());
		String success = Messages.getString("SslPreferencePage.dialog.message.success");
		String error = Messages.getString("SslPreferencePage.dialog.message.error");

		// A wrong keystore password must produce the error message and leave no client entry
		// behind.
		assertEquals(error, importFile(keystore, Property.VALUE_SSL_FILE_KEYSTORE, "wrong"));
		assertFalse(productKeystore().containsAlias("client"));
		// With the right password, the key entry keeps its source alias, client.
		assertEquals(success, importFile(keystore, Property.VALUE_SSL_FILE_KEYSTORE, "secret1"));
		assertTrue(productKeystore().isKeyEntry("client"));
		// For a certificate, the keyword is used as the alias of the new trusted entry.
		assertEquals(success, importFile(cert, Property.VALUE_SSL_FILE_CERT, "trusted-server"));
		assertTrue(productKeystore().isCertificateEntry("trusted-server"));
	}
}
