/*
 * Resolves all base directories once, at construction. The install path comes from a system
 * property, else the canonical current directory. The system data path comes from a system
 * property, else from the core install properties file under the plugin directory, else install
 * path/data. User and all-user data paths are the APPDATA and ALLUSERSPROFILE environment
 * variables plus a fixed subpath. The getters append a plugin id and create that directory on
 * every call.
 */
package com.velralio.gamelan.core.platform.internal;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * ロケーションサービス実装クラス
 * 
 */
public class LocationServiceImpl implements LocationService {
	/** セパレータ */
	private static final String SEPARATOR = PlatformConsts.SEPARATOR;

	/** インストールパス */
	private static final String KEY_INSTALL_PATH = "com.velralio.gamelan.installPath";
	/** データパス */
	private static final String KEY_DATA_PATH = "com.velralio.gamelan.dataPath";

	/** ログディレクトリ名 */
	private static final String LOG_DIRECTORY_NAME = "logs";
	/** プラグインディレクトリ名 */
	private static final String PLUGINS_DIRECTORY_NAME = "plugins";
	/** デフォルトのデータディレクトリ名 */
	private static final String DEFAULT_DATA_DIRECTORY_NAME = "data";

	/** ユーザデータディレクトリパス */
	private static final String USER_DATA_DIRECTORY_PATH = "Ricoh/DesktopAgent";

	/** インストールパス */
	private String installPath = null;
	/** システムデータパス */
	private String systemDataPath = null;
	/** ユーザデータパス */
	private String userDataPath = null;
	/** 共通データパス */
	private String allUserDataPath = null;

	/**
	 * コンストラクタ
	 */
	public LocationServiceImpl() {
		// All paths are fixed here; system property or environment changes after construction are
		// not seen.
		initialize();
	}

	/* (非 Javadoc)
	 * @see com.velralio.gamelan.core.platform.LocationService#getInstallPath()
	 */
	@Override
	public String getInstallPath() {
		return installPath;
	}

	/* (非 Javadoc)
	 * @see com.velralio.gamelan.core.platform.LocationService#getDataPath(java.lang.String, java.lang.String)
	 */
	@Override
	public String getDataPath(String dirType, String pluginId) {
		// dirType must match SYSTEM_DATA, USER_DATA or ALL_USER_DATA exactly; for example
		// USER_DATA with plugin id "p" gives userDataPath + SEPARATOR + "p". Any other type makes
		// getBasePath return null, and string concatenation turns that into a path starting with
		// "null".
		String dataPath = getBasePath(dirType) + SEPARATOR + pluginId;
		// mkdirs runs on every call; when the directory already exists it just returns false and
		// nothing fails.
		new File(dataPath).mkdirs();

		return dataPath;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.velralio.gamelan.core.platform.LocationService#getLogPath(java.lang.
	 * String)
	 */
	@Override
	public String getLogPath(String pluginId) {
		// Logs live under the install path, not a data path: install path/logs/pluginId.
		String logPath = installPath + SEPARATOR + LOG_DIRECTORY_NAME
				+ SEPARATOR + pluginId;
		new File(logPath).mkdirs();
		return logPath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velralio.gamelan.core.platform.LocationService#getPluginsPath(java
	 * .lang.String)
	 */
	@Override
	public String getPluginsPath(String pluginId) {
		String pluginsPath = installPath + SEPARATOR + PLUGINS_DIRECTORY_NAME
				+ SEPARATOR + pluginId;
		new File(pluginsPath).mkdirs();
		return pluginsPath;
	}

	/**
	 * 初期化
	 */
	private void initialize() {
		// インストールパス取得
		installPath = System.getProperty(KEY_INSTALL_PATH);
		// Falls back to the canonical working directory; if even that fails, the relative path "."
		// is used.
		if (installPath == null) {
			try {
				installPath = new File(".").getCanonicalPath();
			} catch (IOException e) {
				Logger.console(getClass(), "initialize", e.getMessage());
				installPath = ".";
			}
		}
		// システムデータパス取得
		systemDataPath = System.getProperty(KEY_DATA_PATH);
		// Precedence for the data path: system property, then the same key inside the install
		// properties file, then install path + "/data"; a missing or unreadable file also takes
		// the last choice.
		if (systemDataPath == null) {
			// インストールプロパティからデータパスを取得
			String defaultFile = installPath + "/" + PLUGINS_DIRECTORY_NAME
					+ "/" + PlatformConsts.PLUGIN_ID + "/"
					+ PlatformConsts.CORE_INSTALL_PROPERTIES_FILE_NAME;
			Properties properties = new Properties();
			try (InputStreamReader reader = new InputStreamReader(
					new FileInputStream(defaultFile), "UTF-8")) {
				properties.load(reader);
				systemDataPath = properties.getProperty(KEY_DATA_PATH,
						installPath + "/" + DEFAULT_DATA_DIRECTORY_NAME);
			} catch (FileNotFoundException e) {
				Logger.console(getClass(), "initialize", e.getMessage());
				systemDataPath = installPath + "/"
						+ DEFAULT_DATA_DIRECTORY_NAME;
			} catch (IOException e) {
				Logger.console(getClass(), "initialize", e.getMessage());
				systemDataPath = installPath + "/"
						+ DEFAULT_DATA_DIRECTORY_NAME;
			}
		}

		// ユーザーデータパス取得
		userDataPath = System.getenv("APPDATA") + "/"
				+ USER_DATA_DIRECTORY_PATH;

		// 共通データパス取得
		allUserDataPath = System.getenv("ALLUSERSPROFILE") + "/"
				+ USER_DATA_DIRECTORY_PATH;

		// ディレクトリが存在しない場合は作成する
		new File(systemDataPath).mkdirs();
		new File(userDataPath).mkdirs();
		new File(allUserDataPath).mkdirs();

		// パス名を\区切りに修正
		installPath = installPath.replace("/", File.separator);
		// Paths were joined with "/" above; this normalizes them to the platform separator, so on
		// Windows "C:/app/data" becomes "C:\app\data", and on "/" systems nothing changes.
		systemDataPath = systemDataPath.replace("/", File.separator);
		userDataPath = userDataPath.replace("/", File.separator);
		allUserDataPath = allUserDataPath.replace("/", File.separator);

		Logger.console(getClass(), "initialize", "Install Path: " + installPath);
		Logger.console(getClass(), "initialize", "System Data Path: " + systemDataPath);
		Logger.console(getClass(), "initialize", "User Data Path: " + userDataPath);
		Logger.console(getClass(), "initialize", "All User Data Path: " + allUserDataPath);
	}

	/**
	 * プロファイルディレクトリの基底パス取得
	 * 
	 * @param dirType
	 *            ディレクトリタイプ
	 * @return プロファイルディレクトリの基底パス
	 */
	private String getBasePath(String dirType) {
		// Matching is exact and case-sensitive; null or unknown types return null.
		if ("SYSTEM_DATA".equals(dirType)) {
			return systemDataPath;
		}
		if ("USER_DATA".equals(dirType)) {
			return userDataPath;
		}
		if ("ALL_USER_DATA".equals(dirType)) {
			return allUserDataPath;
		}

		return null;
	}
}
