/*
 * Starts a local SMB server process once for the class, then drives the install and remote-config
 * pages through Dialogs. Each run fills in the path and account, presses the connection test
 * button, reads the text of the resulting message dialog and closes the page. The text is compared
 * with the localized success or failure message. The server process is stopped once all tests have
 * run.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * インストールとリモート設定のページの接続確認: core.network.file の NetworkFile で samba の共有 (stubs/samba) に届くか。
 */
class ConnectionTestTest {

	private static final String SHARE = "\\\\127.0.0.1:1445\\gamelan\\";
	private static final String OK = Messages.getString("message.connectTestSuccess");
	private static final String FAILED = Messages.getString("message.connectTestFailed");
	private static Process samba;

	@BeforeAll
	static void samba() throws Exception {
		// Only share/updates is created, so the missing folder used by one test really does not
		// exist on the share.
		Path dir = Files.createTempDirectory("samba");
		Files.createDirectories(dir.resolve("share/updates"));
		// This waits at most 300 polls of 100 ms, about 30 s.
		for (int i = 0; i < 300 && listening(); i++) { // 前のテストの samba が居なくなるまで
			Thread.sleep(100);
		}
		// The start script comes from the samba.start system property and gets the share folder
		// and a run folder as arguments. inheritIO sends its output to the test's console.
		samba = new ProcessBuilder("sh", System.getProperty("samba.start"), dir.resolve("share").toString(),
				dir.resolve("run").toString()).inheritIO().start();
		// Waits at most 100 polls of 100 ms, about 10 s, for the server to accept connections, and
		// goes on without error if it never does.
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
		// Dialogs.start sets up the shared services and closes any leftover dialogs. It is called
		// only after the server wait.
		start();
	}

	private static boolean listening() {
		// Counts the port as listening when a TCP connect to 1445 succeeds. try-with-resources
		// closes the socket right away.
		try (Socket socket = new Socket("127.0.0.1", 1445)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// waitFor blocks until the destroyed process has exited before the test class finishes.
		samba.destroy();
		samba.waitFor();
	}

	/** ページに場所とアカウントを入れ、接続確認を押した答え */
	private static String test(Class<?> pageClass, String path, String user, String password) throws Exception {
		CorePreferenceDialog dialog = launch(pageClass.getName());
		AbstractPreferencePage page = page(dialog);
		// The two pages use different key prefixes. Any class other than InstallPreferencePage
		// gets the remote-config prefix.
		String prefix = pageClass == InstallPreferencePage.class ? "com.velralio.gamelan.core.install.autoUpdate"
				: "com.velralio.gamelan.core.remoteconfig";
		// On the remote-config page the mode is set to check before the path and account fields
		// are filled.
		if (pageClass == RemoteConfigPreferencePage.class) {
			set(page, Property.PROPERTY_REMOTE_CONFIG, Property.VALUE_REMOTE_CONFIG_CHECK);
		}
		set(page, prefix + ".path", path);
		set(page, prefix + ".setAccount", String.valueOf(user != null));
		// setAccount is written as the text true or false depending on whether a user was given.
		// The username and password are set only when it is true.
		if (user != null) {
			set(page, prefix + ".username", user);
			set(page, prefix + ".password", password);
		}
		// press posts the click asynchronously, so message waits for the result dialog to appear.
		press(dialog, Messages.getString("connectionTest"));
		String answer = message();
		// The preference dialog is closed after the answer is read, so the next call can launch a
		// fresh one.
		close(dialog);
		return answer;
	}

	@Test
	void installPageReachesTheShareOnlyWithTheRightPathAndAccount() throws Exception {
		// Success needs both the right folder and the right password. A wrong password or a
		// missing folder must each give the failure text.
		assertEquals(OK, test(InstallPreferencePage.class, SHARE + "updates", "gamelan", "gamelan"));
		assertEquals(FAILED, test(InstallPreferencePage.class, SHARE + "updates", "gamelan", "wrong"));
		assertEquals(FAILED, test(InstallPreferencePage.class, SHARE + "missing", "gamelan", "gamelan"));
	}

	@Test
	void remoteConfigPageReachesTheShareOnlyWithAnAccount() throws Exception {
		// The user name here includes a domain, WORKGROUP\gamelan once the literal's backslashes
		// are halved. With no account at all, the same share must fail.
		assertEquals(OK, test(RemoteConfigPreferencePage.class, SHARE + "updates", "WORKGROUP\\gamelan", "gamelan"));
		assertEquals(FAILED, test(RemoteConfigPreferencePage.class, SHARE + "updates", null, null));
	}
}
