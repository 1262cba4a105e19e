package com.velralio.gamelan.core.platform;

/**
 * ロケーションサービス
 * 
 */
public interface LocationService {

	/**
	 * インストールパスを取得
	 * 
	 * @return インストールパス
	 */
	String getInstallPath();

	/**
	 * データパスを取得（ディレクトリが存在しない場合は作成する）
	 * 
	 * @param dirType
	 *            ディレクトリタイプ（"SYSTEM_DATA"、"USER_DATA"、"ALL_USER_DATA"）
	 * @param pluginId
	 *            プラグインID
	 * @return データパス
	 */
	String getDataPath(String dirType, String pluginId);

	/**
	 * ログパスを取得（ディレクトリが存在しない場合は作成する）
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @return ログパス
	 */
	String getLogPath(String pluginId);

	/**
	 * プラグインパスを取得（ディレクトリが存在しない場合は作成する）
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @return プラグインパス
	 */
	String getPluginsPath(String pluginId);
}
