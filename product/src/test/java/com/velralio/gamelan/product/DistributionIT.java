package com.velralio.gamelan.product;

import static com.velralio.gamelan.product.Gamelan.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.velralio.gamelan.core.util.Cryptographer;

/**
 * 起動時のリモート設定配布 (009 Distributor): 共有 (samba の代役) の data/&lt;プラグイン ID&gt;/version.txt が新しければ、
 * そのプラグインの default-/force-preferences.properties をシステムデータに置き換え、利用ログを残して設定を読み直す。
 */
class DistributionIT {

	static final String LOGREPORT = "com.velralio.gamelan.plugin.print.logreport";
	static final String FORCE = "force-preferences.properties";

	/** 共有の data/&lt;id&gt;/ に version.txt と強制設定を置く */
	static void share(Gamelan gamelan, String id, String version, String force) throws Exception {
		Path dir = Files.createDirectories(gamelan.home.resolve("share/data").resolve(id));
		Files.writeString(dir.resolve("version.txt"), "version=" + version + "\n");
		Files.writeString(dir.resolve(FORCE), force);
	}

	/** リモート設定ページの設定: mode (check / neverCheck) と共有、アカウント。ログはデバッグまで */
	static void preferences(Gamelan gamelan, String mode) throws Exception {
		Path file = gamelan.userData(gamelan.appData, CORE).resolve("preferences.properties");
		String key = CORE + ".remoteconfig.";
		gamelan.append(file, CORE + ".log.default.level=debug");
		gamelan.append(file, CORE + ".usagereport.sendLog=true");
		gamelan.append(file, key + "mode=" + mode);
		gamelan.append(file, key + "path=\\\\\\\\127.0.0.1:1445\\\\gamelan");
		gamelan.append(file, key + "setAccount=true");
		gamelan.append(file, key + "username=gamelan");
		gamelan.append(file, key + "password=" + new Cryptographer(null).encryptToHexString("gamelan"));
	}

	static int usageRows(String function) throws Exception {
		try (Connection con = Gamelan.database(59092, CORE, "UsageLogDB");
				ResultSet rs = con.createStatement().executeQuery("select count(*) from UsageLog where Function='" + function + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static String log(Gamelan gamelan) {
		return UpdateIT.log(gamelan, "setting.distribution");
	}

	@Test
	void newerRemoteVersionReplacesThePreferencesWhichAreThenInForce() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Process samba = UpdateIT.samba(gamelan, "1.0.0");
			try {
				preferences(gamelan, "check");
				Files.writeString(gamelan.data(CORE).resolve(FORCE), CORE + ".messagecenter.level=error\n");
				share(gamelan, CORE, "2.0", CORE + ".usagereport.sendLog=false\n");
				share(gamelan, "com.example.notinstalled", "9.0", "");
				gamelan.start();
				assertEquals(CORE + ".usagereport.sendLog=false\n", Files.readString(gamelan.data(CORE).resolve(FORCE)));
				assertEquals("version=2.0\n", Files.readString(gamelan.data(CORE).resolve("version.txt")));
				assertFalse(Files.exists(gamelan.data("com.example.notinstalled")));
				assertEquals(1, usageRows("RemoteConfiguration"));
				// 強制された「利用ログを取らない」に従い、API の利用ログは記録されない
				assertEquals(200, Gamelan.status("POST", 58080, "/core/log/UsageLog/write", "id=it&function=Probe"));
				assertEquals(0, usageRows("Probe"));
			} finally {
				samba.destroy();
				samba.waitFor();
			}
		}
	}

	@Test
	void sameOrOlderRemoteVersionChangesNothing() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			Process samba = UpdateIT.samba(gamelan, "1.0.0");
			try {
				preferences(gamelan, "check");
				for (String id : new String[] { CORE, LOGREPORT }) {
					Files.writeString(gamelan.data(id).resolve("version.txt"), "version=2.0.0\n");
					Files.writeString(gamelan.data(id).resolve(FORCE), "local=1\n");
				}
				share(gamelan, CORE, "2.0.0", CORE + ".usagereport.sendLog=false\n");
				share(gamelan, LOGREPORT, "1.9.9", "remote=1\n");
				gamelan.start();
				assertEquals(2, log(gamelan).split("version.compareTo Result").length - 1, log(gamelan));
				for (String id : new String[] { CORE, LOGREPORT }) {
					assertEquals("local=1\n", Files.readString(gamelan.data(id).resolve(FORCE)));
				}
				assertEquals(0, usageRows("RemoteConfiguration"));
			} finally {
				samba.destroy();
				samba.waitFor();
			}
		}
	}

	@Test
	void offOrUnreachableShareStartsNormallyAndLogsWhy() throws Exception {
		try (Gamelan gamelan = new Gamelan()) {
			preferences(gamelan, "neverCheck");
			gamelan.start();
			assertTrue(log(gamelan).contains("Distributor is OFF."), log(gamelan));
			gamelan.stop();
			preferences(gamelan, "check");
			gamelan.start();
			assertTrue(log(gamelan).contains("Server Path is not Exist."), log(gamelan));
			assertFalse(Files.exists(gamelan.data(CORE).resolve(FORCE)));
		}
	}
}
