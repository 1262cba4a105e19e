/*
 * Reads the framework's HTTP settings file once, in the constructor, and uses it to adjust the
 * Jetty connectors handed to this customizer. The constructor resolves a data path, stores the
 * plugin's directory under it, then calls loadProps to fill httpSettings from that directory. Both
 * customize methods change a connector only when httpSettings was loaded; otherwise they pass the
 * given connector to the superclass unchanged.
 */
package com.velralio.gamelan.core.http.jetty.fragment;

import com.velralio.gamelan.core.http.setting.HttpSettingConsts;
import com.velralio.gamelan.core.platform.PlatformConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Properties;

import org.eclipse.equinox.http.jetty.JettyCustomizer;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * フレームワークの設定をもとに Jetty のコネクタをカスタマイズするクラスです。
 *
 */
public class PlatyHttpCustomizer extends JettyCustomizer {
	/**
	 * The data path key is looked up both as a system property and inside the install properties
	 * file.
	 */
	private static final String KEY_INSTALL_PATH = "com.velralio.gamelan.installPath";
	private static final String KEY_DATA_PATH = "com.velralio.gamelan.dataPath";

	/* プラグインディレクトリ名。 */
	private static final String PLUGINS_DIRECTORY_NAME = "plugins";
	/* データディレクトリとして採用する場合に利用するディレクトリ名。 */
	private static final String DEFAULT_DATA_DIRECTORY_NAME = "data";

	/**
	 * Stays null when the settings file cannot be opened, which turns both customize methods into
	 * pass-throughs.
	 */
	private Properties httpSettings = null;
	private String directory = null;

	/**
	 * データパスを決定し、設定ファイルから HTTP 通信用のプロパティを読み込みます。
	 */
	public PlatyHttpCustomizer() {
		String installPath = System.getProperty(KEY_INSTALL_PATH);
		// Falls back to the working directory, or to "." if it cannot be made canonical.
		if (installPath == null) {
			try {
				installPath = new File(".").getCanonicalPath();
			} catch (IOException e) {
				installPath = ".";
			}
		}
		String dataPath = System.getProperty(KEY_DATA_PATH);
		if (dataPath == null) {
			//データパスが指定されていない場合はインストール情報ファイルから読み込む。
			//ファイルが読めない場合はインストールディレクトリ直下の既定ディレクトリを使う。
			String path = installPath + "/" + PLUGINS_DIRECTORY_NAME + "/"
					+ PlatformConsts.PLUGIN_ID + "/"
					+ PlatformConsts.CORE_INSTALL_PROPERTIES_FILE_NAME;
			Properties installProperties = new Properties();
			try (InputStreamReader reader = new InputStreamReader(
					new FileInputStream(path), "UTF-8")) {
				installProperties.load(reader);
				// A readable install file without the key still gets the default, e.g. "/opt/app"
				// gives "/opt/app/data".
				dataPath = installProperties.getProperty(KEY_DATA_PATH, installPath + "/" + DEFAULT_DATA_DIRECTORY_NAME);
			} catch (FileNotFoundException e) {
				dataPath = installPath + "/" + DEFAULT_DATA_DIRECTORY_NAME;
			} catch (IOException e) {
				dataPath = installPath + "/" + DEFAULT_DATA_DIRECTORY_NAME;
			}
		}
		// Only forward slashes are converted, so "/opt/app/data" on Windows becomes
		// "\opt\app\data\" followed by the plugin ID.
		directory = dataPath.replace("/", File.separator) + File.separator
				+ PlatformConsts.PLUGIN_ID;
		loadProps();
	}

	/**
	 * パス「{dataPath}/{プラグインID}/{設定ファイル名}」のファイルから HTTP
	 * 通信用のプロパティを読み込みます。
	 */
	private void loadProps() {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(directory,
					HttpSettingConsts.SETTING_FILENAME));
			// Created only after the stream opens, so a failed load leaves an empty or partly
			// filled object rather than null.
			httpSettings = new Properties();
			httpSettings.load(in);
		} catch (FileNotFoundException e) {
			//ファイルが無い場合は httpSettings を null のままにする
		} catch (IOException e) {
			//読み込み失敗は無視する
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				//クローズ失敗は無視する
			}
		}
	}

	/**
	 * 数値への変換に失敗した場合は-1を返す
	 */
	private int getIntValue(String val) {
		// A missing property also yields -1, because parseInt rejects null with
		// NumberFormatException.
		int num = -1;
		try {
			num = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}
		return num;
	}

	@Override
	public Object customizeHttpConnector(final Object connector,
			final Dictionary<String, ?> settingdata) {
		//アクセプター数、キュー長などを追加
		SelectChannelConnector con = (SelectChannelConnector) connector;
		if (httpSettings != null) {
			con.setPort(Integer.parseInt(httpSettings
					.getProperty(HttpSettingConsts.HTTP_PORT)));

			int val = getIntValue(httpSettings
					.getProperty(HttpSettingConsts.HTTP_ACCEPTORS));
			// Zero is applied; only the -1 marker keeps the connector's existing value.
			if (val >= 0) {
				con.setAcceptors(val);
			}
			val = getIntValue(httpSettings
					.getProperty(HttpSettingConsts.HTTP_MAXIDLETIME));
			if (val >= 0) {
				con.setMaxIdleTime(val);
			}
			val = getIntValue(httpSettings
					.getProperty(HttpSettingConsts.HTTP_ACCEPT_QUETESIZE));
			if (val >= 0) {
				con.setAcceptQueueSize(val);
			}
		}
		return super.customizeHttpConnector(con, settingdata);
	}

	@Override
	public Object customizeHttpsConnector(final Object connector,
			final Dictionary<String, ?> settingdata) {
		if (httpSettings != null) {
			//SSL用のコネクタを作る
			SslSocketConnector con = new SslSocketConnector();
			//作ったコネクタにSSL対象のキーストアとか暗号化スート設定して
			SslContextFactory factory = new SslContextFactory();
			// The key store name is resolved inside the same plugin directory as the settings
			// file.
			String ksfile = directory + File.separator
					+ httpSettings.getProperty(HttpSettingConsts.KEYSTORE);
			//キーストアファイルが存在する場合のみSSLの設定を行う
			if (new File(ksfile).isFile()) {
				factory.setKeyStorePath(ksfile);
				// One file serves as both key store and trust store, sharing the password set
				// below.
				factory.setTrustStore(ksfile);

				String kspass = Password.deobfuscate(httpSettings
						.getProperty(HttpSettingConsts.KEYSTORE_PASS));
				factory.setKeyStorePassword(kspass);
				factory.setTrustStorePassword(kspass);
				// Comma-separated names, e.g. "A,B" excludes two suites; spaces are kept as part
				// of each name.
				String[] ecsuites = httpSettings.getProperty(
						HttpSettingConsts.EXCLUDE_CIPHER).split(",");
				factory.setExcludeCipherSuites(ecsuites);
				// Replaces the connector made at the start, so the factory settings take effect.
				con = new SslSocketConnector(factory);
			} else {
				//キーストアファイルが無い場合は元のコネクタのまま返す (HTTPS は開かない)
				return super.customizeHttpsConnector(connector, settingdata);
			}
			//プロパティから読み込んだポート番号を指定
			con.setPort(Integer.parseInt(httpSettings
					.getProperty(HttpSettingConsts.HTTPS_PORT)));
			// The new SSL connector is passed on in place of the one supplied by the caller.
			return super.customizeHttpsConnector(con, settingdata);
		}
		return super.customizeHttpsConnector(connector, settingdata);
	}

}
