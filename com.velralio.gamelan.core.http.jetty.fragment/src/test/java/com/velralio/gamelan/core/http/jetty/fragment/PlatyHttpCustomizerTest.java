/*
 * Writes only the HTTP settings file into a temporary data directory and points the data-path
 * system property at it. The keystore file that the settings name is never created. The customizer
 * is then called on a fresh SSL connector.
 */
package com.velralio.gamelan.core.http.jetty.fragment;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 設定ファイルはあるがキーストアファイルが無いとき、カスタマイザが HTTPS のコネクタを作らず元のコネクタを返すことを確かめる。
 */
class PlatyHttpCustomizerTest {

	@Test
	void withoutKeystoreTheHttpsConnectorIsNotMade(@TempDir Path dataPath) throws Exception {
		Path directory = Files.createDirectories(dataPath.resolve("com.velralio.gamelan.core"));
		// The settings file goes into a subfolder named after the core plugin ID. No file called
		// keystore is written beside it, so the keystore the settings point to is missing.
		Files.write(directory.resolve("httpsetting.properties"), "keystore.file=keystore\nhttp.port=58080\nhttps.port=58443\n".getBytes());
		System.setProperty("com.velralio.gamelan.dataPath", dataPath.toString());
		try {
			SslSocketConnector connector = new SslSocketConnector();
			// assertSame needs the identical instance, so returning a new connector, even one with
			// the same settings, fails the test.
			assertSame(connector, new PlatyHttpCustomizer().customizeHttpsConnector(connector, new Hashtable<String, Object>()));
		} finally {
			// The property is cleared in finally, so a failed assertion does not leave the
			// temporary path set for later tests in the same JVM.
			System.clearProperty("com.velralio.gamelan.dataPath");
		}
	}
}
