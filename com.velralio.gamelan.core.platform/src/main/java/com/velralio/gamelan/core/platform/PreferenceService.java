package com.velralio.gamelan.core.platform;

import java.util.Map;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * 設定情報サービス
 * 
 */
public interface PreferenceService {

	/**
	 * 設定情報を取得（デフォルト、インストール、配布デフォルト、ユーザ、強制の順に上書きしたもの）
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @return 設定情報マップ
	 */
	Map<String, String> getPreference(String pluginId);

	/**
	 * 設定値を取得
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @param key
	 *            キー
	 * @param defaultValue
	 *            設定されていない場合の値
	 * @return 設定値
	 */
	String getValue(String pluginId, String key, String defaultValue);

	/**
	 * 設定値を整数で取得
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @param key
	 *            キー
	 * @param defaultValue
	 *            設定されていないか整数でない場合の値
	 * @return 設定値
	 */
	Integer getIntValue(String pluginId, String key, Integer defaultValue);

	/**
	 * 設定値を真偽値で取得
	 * 
	 * @param pluginId
	 *            プラグインID
	 * @param key
	 *            キー
	 * @param defaultValue
	 *            設定されていない場合の値
	 * @return 設定値
	 */
	Boolean getBooleanValue(String pluginId, String key, Boolean defaultValue);

	/**
	 * 設定ストアを取得
	 * 
	 * @param propertyType
	 *            設定情報種別（"DEFAULT_PROPERTY"、"INSTALL_PROPERTY"、
	 *            "DISTRIBUTED_DEFAULT_PROPERTY"、"USER_PROPERTY"、"FORCE_PROPERTY"）
	 * @param pluginId
	 *            プラグインID
	 * @return 設定ストア
	 */
	PreferenceStore getPreferenceStore(String propertyType, String pluginId);

	/**
	 * 設定ストアをユーザ設定として保存
	 * 
	 * @param preferenceStore
	 *            設定ストア
	 * @param pluginId
	 *            プラグインID
	 */
	void persistPreference(PreferenceStore preferenceStore, String pluginId);

	/**
	 * 設定情報キャッシュをクリア
	 */
	void resetPreference();
}
