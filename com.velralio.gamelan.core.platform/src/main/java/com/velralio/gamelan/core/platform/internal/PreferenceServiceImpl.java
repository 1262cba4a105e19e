/*
 * Merges each plugin's settings from five properties files layered by priority, caching one
 * PreferenceStore per "pluginId.propertyType" key. Files live in install, system data or user data
 * directories resolved through the LocationService, which must be set before any lookup. Values
 * whose key name contains "password" are decrypted when loaded and encrypted only for the duration
 * of a save, so cached stores hold plain text. The public methods are synchronized on the
 * instance, which serializes access to the cache map.
 */
package com.velralio.gamelan.core.platform.internal;

import com.velralio.gamelan.core.platform.ExtendedPreferenceStore;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.util.Cryptographer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * 設定情報サービス実装クラス
 * 
 */
public class PreferenceServiceImpl implements PreferenceService {
	/** セパレータ */
	private static final String SEPARATOR = PlatformConsts.SEPARATOR;

	/** インストールプロパティファイル名 */
	private static final String INSTALL_PROPERTY_FILE_NAME = PlatformConsts.CORE_INSTALL_PROPERTIES_FILE_NAME;
	/** デフォルトファイル名 */
	private static final String DEFAULT_PROPERTY_FILE_NAME = "default.properties";
	/** 配布デフォルトファイル名 */
	private static final String DISTRIBUTED_DEFAULT_PROPERTY_FILE_NAME = "default-preferences.properties";
	/** ユーザ設定ファイル名 */
	private static final String USER_PROPERTY_FILE_NAME = "preferences.properties";
	/** 強制設定ファイル名 */
	private static final String FORCE_PROPERTY_FILE_NAME = "force-preferences.properties";

	/** 設定マップ（key：PLUGIN_ID.propertyType） */
	private Map<String, PreferenceStore> preferenceStores = new HashMap<String, PreferenceStore>();

	/** ロケーションサービス */
	private LocationService locationService = null;

	/**
	 * ロケーションサービスを設定
	 * 
	 * @param locationService
	 */
	public void setLocationService(final LocationService locationService) {
		// Must be called before any lookup; getBasePath dereferences this field without a null
		// check.
		this.locationService = locationService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#getPreference(java.lang
	 * .String)
	 */
	@Override
	public synchronized Map<String, String> getPreference(String pluginId) {
		// Call order sets priority, because later puts overwrite earlier keys: if DEFAULT has x=1
		// and USER has x=2, the result is 2, and FORCE overrides all. A new map is built on each
		// call.
		Map<String, String> preferenceMap = new HashMap<String, String>();

		setPreference(preferenceMap, pluginId, "DEFAULT_PROPERTY");
		setPreference(preferenceMap, pluginId, "INSTALL_PROPERTY");
		setPreference(preferenceMap, pluginId, "DISTRIBUTED_DEFAULT_PROPERTY");
		setPreference(preferenceMap, pluginId, "USER_PROPERTY");
		setPreference(preferenceMap, pluginId, "FORCE_PROPERTY");

		return preferenceMap;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#getValue(java.lang.String
	 * , java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized String getValue(String pluginId, String key,
			String defaultValue) {
		Map<String, String> pluginPreference = getPreference(pluginId);
		String value = defaultValue;
		// containsKey means a key that is present returns its stored value, even an empty string,
		// rather than the default.
		if (pluginPreference != null && pluginPreference.containsKey(key)) {
			value = pluginPreference.get(key);
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#getIntValue(java.lang
	 * .String, java.lang.String, java.lang.Integer)
	 */
	@Override
	public synchronized Integer getIntValue(String pluginId, String key,
			Integer defaultValue) {
		// Passing null as the default tells absence apart; "12" yields 12, while a missing key or
		// text like "abc" yields defaultValue.
		String value = getValue(pluginId, key, null);
		if (value != null) {
			try {
				return Integer.valueOf(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#getBooleanValue(java
	 * .lang.String, java.lang.String, java.lang.Boolean)
	 */
	@Override
	public synchronized Boolean getBooleanValue(String pluginId, String key,
			Boolean defaultValue) {
		String value = getValue(pluginId, key, null);
		if (value != null) {
			try {
				// Boolean.parseBoolean is true only for "true" ignoring case, so a present but
				// different value such as "yes" gives false, not the default.
				return Boolean.valueOf(Boolean.parseBoolean(value));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * 設定情報を取得
	 * 
	 * @param preferenceMap
	 *            設定情報マップ
	 * @param pluginId
	 *            プラグインID
	 * @param propertyType
	 *            設定情報種別
	 */
	private void setPreference(Map<String, String> preferenceMap,
			String pluginId, String propertyType) {
		// A cached store is used as it is; only on a cache miss does getPreferenceStore build,
		// load and cache it.
		String key = pluginId + "." + propertyType;
		PreferenceStore preferenceStore = preferenceStores.get(key);
		if (preferenceStore == null) {
			preferenceStore = getPreferenceStore(propertyType, pluginId);
		}
		for (String name : preferenceStore.preferenceNames()) {
			preferenceMap.put(name, preferenceStore.getString(name));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#getPreferenceStore(
	 * java .lang.String, java.lang.String)
	 */
	@Override
	public synchronized PreferenceStore getPreferenceStore(String propertyType,
			String pluginId) {
		// The directory is created first; INSTALL_PROPERTY resolves to install
		// path/plugins/pluginId, the three default and force types share the plugin's SYSTEM_DATA
		// directory, and USER_PROPERTY uses USER_DATA.
		String basePath = getBasePath(propertyType, pluginId);
		new File(basePath).mkdirs();
		String fileName = basePath + SEPARATOR
				+ getPropertiesFileName(propertyType);
		String key = pluginId + "." + propertyType;
		PreferenceStore preferenceStore = preferenceStores.get(key);
		// Created with its file name but not yet loaded, and cached at once, so later calls for
		// the same key get this same object.
		if (preferenceStore == null) {
			preferenceStore = new ExtendedPreferenceStore(fileName);
			preferenceStores.put(key, preferenceStore);
		}
		// Loads only while the store is empty, so in-memory values are never overwritten from
		// disk; a missing file leaves it empty, and the load is tried again on the next call.
		if (!hasPreference(preferenceStore)) {
			if (new File(fileName).exists()) {
				try {
					preferenceStore.load();
					// Password values are decrypted in place right after load, so the cached store
					// and every merged map see plain text.
					for (String name : preferenceStore.preferenceNames()) {
						preferenceStore.putValue(name, decrypt(name,
								preferenceStore.getString(name)));
					}
				} catch (IOException e) {
					Logger.console(getClass(), "getPreferenceStore", e.getMessage());
				}
			}
		}
		return preferenceStore;
	}

	/**
	 * 暗号化
	 * 
	 * @param preferenceStore
	 *            設定ストア
	 */
	private void encrypt(PreferenceStore preferenceStore) {
		// Only keys containing "password" (case-sensitive) are changed; empty values are written
		// back unchanged, and on an exception the key is logged and keeps its current value.
		for (String key : preferenceStore.preferenceNames()) {
			if (key.contains("password")) {
				Cryptographer cryptographer = new Cryptographer(null);
				String value;
				try {
					value = preferenceStore.getString(key);
					if (value != null && !value.isEmpty()) {
						value = cryptographer.encryptToHexString(value);
					}
					preferenceStore.putValue(key, value);
				} catch (Exception e) {
					Logger.console(getClass(), "encrypt", e.getMessage());
				} 
			}
		}
	}

	/**
	 * 復号化
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 * @return 復号化された値
	 */
	private String decrypt(String key, String value) {
		// On any decryption exception the stored text is returned unchanged; keys without
		// "password", and null or empty values, pass straight through.
		if (key.contains("password") && value != null && !value.isEmpty()) {
			Cryptographer cryptographer = new Cryptographer(null);
			try {
				value = cryptographer.decryptByHexString(value);
			} catch (Exception e) {
				Logger.console(getClass(), "decrypt", e.getMessage());
			} 
		}
		return value;
	}

	/**
	 * 復号化
	 * 
	 * @param preferenceStore
	 *            設定ストア
	 */
	private void decrypt(PreferenceStore preferenceStore) {
		// Restores plain text after a save so the cached store keeps decrypted values.
		for (String key : preferenceStore.preferenceNames()) {
			preferenceStore.putValue(key, decrypt(key, preferenceStore.getString(key)));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#persistPreference(org
	 * .eclipse.jface.preference.PreferenceStore, java.lang.String)
	 */
	@Override
	public synchronized void persistPreference(
			final PreferenceStore preferenceStore, final String pluginId) {
		// Only a store that needs saving is written; it is cached under this plugin's
		// USER_PROPERTY key whatever file it came from, replacing any store already there.
		if (preferenceStore.needsSaving()) {
			String key = pluginId + "." + "USER_PROPERTY";
			preferenceStores.put(key, preferenceStore);
			// Encrypt, save, then decrypt: the file receives encrypted passwords while memory
			// returns to plain text, and decrypt runs even when the save failed.
			encrypt(preferenceStore);
			boolean saved = false;
			try {
				preferenceStore.save();
				saved = true;
			} catch (IOException e) {
				Logger.console(getClass(), "persistPreference", e.getMessage());
			}
			decrypt(preferenceStore);
			// The needs-saving flag is cleared only after a successful save of an
			// ExtendedPreferenceStore; otherwise it is not reset here.
			if (saved && preferenceStore instanceof ExtendedPreferenceStore) {
				((ExtendedPreferenceStore) preferenceStore)
						.setNeedsSaving(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velralio.gamelan.core.platform.PreferenceService#resetPreference()
	 */
	@Override
	public synchronized void resetPreference() {
		// すべての設定情報キャッシュをクリア
		preferenceStores = new HashMap<String, PreferenceStore>();
	}

	/**
	 * プロファイルディレクトリの基底パス取得
	 * 
	 * @param propertyType
	 *            プロパティタイプ
	 * @param pluginId
	 *            プラグインID
	 * @return プロファイルディレクトリ名
	 */
	private String getBasePath(String propertyType, final String pluginId) {
		if ("INSTALL_PROPERTY".equals(propertyType)) {
			return locationService.getInstallPath() + "/plugins/" + pluginId;
		}
		if ("DEFAULT_PROPERTY".equals(propertyType)
				|| "DISTRIBUTED_DEFAULT_PROPERTY".equals(propertyType)
				|| "FORCE_PROPERTY".equals(propertyType)) {
			return locationService.getDataPath("SYSTEM_DATA", pluginId);
		}
		if ("USER_PROPERTY".equals(propertyType)) {
			return locationService.getDataPath("USER_DATA", pluginId);
		}
		return null;
	}

	/**
	 * 設定情報ファイル名を取得
	 * 
	 * @param propertyType
	 *            プロパティタイプ
	 * @return ファイル名
	 */
	private String getPropertiesFileName(final String propertyType) {
		// Maps a type to its file name; for example, USER_PROPERTY resolves to user data/pluginId
		// + SEPARATOR + "preferences.properties". Unknown types give null.
		if ("INSTALL_PROPERTY".equals(propertyType)) {
			return INSTALL_PROPERTY_FILE_NAME;
		}
		if ("DEFAULT_PROPERTY".equals(propertyType)) {
			return DEFAULT_PROPERTY_FILE_NAME;
		}
		if ("DISTRIBUTED_DEFAULT_PROPERTY".equals(propertyType)) {
			return DISTRIBUTED_DEFAULT_PROPERTY_FILE_NAME;
		}
		if ("USER_PROPERTY".equals(propertyType)) {
			return USER_PROPERTY_FILE_NAME;
		}
		if ("FORCE_PROPERTY".equals(propertyType)) {
			return FORCE_PROPERTY_FILE_NAME;
		}
		return null;
	}

	/**
	 * コンポーネントの追加情報が設定されているかどうか
	 * 
	 * @param preferenceStore
	 *            プリファレンスストア
	 * @return true：設定されている場合
	 */
	private boolean hasPreference(final PreferenceStore preferenceStore) {
		boolean result = false;
		// An empty store is treated as not yet loaded, which is what lets getPreferenceStore load
		// the file.
		if (preferenceStore.preferenceNames().length != 0) {
			result = true;
		}
		return result;
	}
}
