package com.velralio.gamelan.core.platform;

/**
 * 設定情報のキーと値の定数クラス
 * 
 * パスワードのキーには必ず "password" を含める（設定情報サービスが暗号化する）。
 * チェックボックスの値は "true" / "false"。
 * 
 */
public class Property {
	/** 二重起動フラグ（システムプロパティ名） */
	public static final String PROPERTY_DUPLICATED = "com.velralio.gamelan.core.duplicated";

	/** 製品バージョン */
	public static final String PROPERTY_PRODUCT_VERSION = "com.velralio.gamelan.core.product.version";

	/** 管理者アカウントを設定する */
	public static final String PROPERTY_ADMIN_SET_ACCOUNT = "com.velralio.gamelan.core.admin.setAccount";
	/** 管理者ユーザ名 */
	public static final String PROPERTY_ADMIN_USERNAME = "com.velralio.gamelan.core.admin.username";
	/** 管理者パスワード */
	public static final String PROPERTY_ADMIN_PASSWORD = "com.velralio.gamelan.core.admin.password";

	/** 自動更新 */
	public static final String PROPERTY_INSTALL_AUTO_UPDATE = "com.velralio.gamelan.core.install.autoUpdate";
	/** 自動更新の参照先パス */
	public static final String PROPERTY_INSTALL_AUTO_UPDATE_PATH = "com.velralio.gamelan.core.install.autoUpdate.path";
	/** 自動更新の参照先にアカウントを設定する */
	public static final String PROPERTY_INSTALL_AUTO_UPDATE_SET_ACCOUNT = "com.velralio.gamelan.core.install.autoUpdate.setAccount";
	/** 自動更新の参照先ユーザ名 */
	public static final String PROPERTY_INSTALL_AUTO_UPDATE_USERNAME = "com.velralio.gamelan.core.install.autoUpdate.username";
	/** 自動更新の参照先パスワード */
	public static final String PROPERTY_INSTALL_AUTO_UPDATE_PASSWORD = "com.velralio.gamelan.core.install.autoUpdate.password";
	/** 自動更新：自動でインストールする */
	public static final String VALUE_AUTO_UPDATE_AUTO_INSTALL = "autoInstall";
	/** 自動更新：確認のみ行う */
	public static final String VALUE_AUTO_UPDATE_AUTO_CHECK = "autoCheck";
	/** 自動更新：確認しない */
	public static final String VALUE_AUTO_UPDATE_NEVER_CHECK = "neverCheck";

	/** 設定の自動配布 */
	public static final String PROPERTY_REMOTE_CONFIG = "com.velralio.gamelan.core.remoteconfig.mode";
	/** 設定の配布元パス */
	public static final String PROPERTY_REMOTE_CONFIG_PATH = "com.velralio.gamelan.core.remoteconfig.path";
	/** 設定の配布元にアカウントを設定する */
	public static final String PROPERTY_REMOTE_CONFIG_SET_ACCOUNT = "com.velralio.gamelan.core.remoteconfig.setAccount";
	/** 設定の配布元ユーザ名 */
	public static final String PROPERTY_REMOTE_CONFIG_USERNAME = "com.velralio.gamelan.core.remoteconfig.username";
	/** 設定の配布元パスワード */
	public static final String PROPERTY_REMOTE_CONFIG_PASSWORD = "com.velralio.gamelan.core.remoteconfig.password";
	/** 設定の自動配布：確認する */
	public static final String VALUE_REMOTE_CONFIG_CHECK = "check";
	/** 設定の自動配布：確認しない */
	public static final String VALUE_REMOTE_CONFIG_NEVER_CHECK = "neverCheck";

	/** プロキシ設定 */
	public static final String PROPERTY_NETWORK_PROXY = "com.velralio.gamelan.core.network.proxy";
	/** プロキシサーバ */
	public static final String PROPERTY_NETWORK_PROXY_SERVER = "com.velralio.gamelan.core.network.proxy.server";
	/** プロキシポート */
	public static final String PROPERTY_NETWORK_PROXY_PORT = "com.velralio.gamelan.core.network.proxy.port";
	/** プロキシユーザ名 */
	public static final String PROPERTY_NETWORK_PROXY_USERNAME = "com.velralio.gamelan.core.network.proxy.username";
	/** プロキシパスワード */
	public static final String PROPERTY_NETWORK_PROXY_PASSWORD = "com.velralio.gamelan.core.network.proxy.password";
	/** プロキシ：使用しない */
	public static final String VALUE_PROXY_DO_NOT_USE = "none";
	/** プロキシ：システムの設定を使用する */
	public static final String VALUE_PROXY_SYSTEM = "system";
	/** プロキシ：手動で設定する */
	public static final String VALUE_PROXY_MANUAL = "manual";

	/** メッセージセンターの表示レベル */
	public static final String PROPERTY_MESSAGE_CENTER_LEVEL = "com.velralio.gamelan.core.messagecenter.level";
	/** 表示レベル：情報 */
	public static final String VALUE_MESSAGE_CENTER_LEVEL_INFO = "info";
	/** 表示レベル：警告 */
	public static final String VALUE_MESSAGE_CENTER_LEVEL_WARNING = "warning";
	/** 表示レベル：エラー */
	public static final String VALUE_MESSAGE_CENTER_LEVEL_ERROR = "error";

	/** 利用状況ログを送信する */
	public static final String PROPERTY_USAGE_REPORT_SEND_LOG = "com.velralio.gamelan.core.usagereport.sendLog";
	/** 利用状況ログ送信：する */
	public static final String VALUE_USAGE_REPORT_SEND_LOG_YES = "true";
	/** 利用状況ログ送信：しない */
	public static final String VALUE_USAGE_REPORT_SEND_LOG_NO = "false";

	/** SSL インポートファイル */
	public static final String PROPERTY_SSL_FILE = "com.velralio.gamelan.core.ssl.file";
	/** SSL インポートファイル種別 */
	public static final String PROPERTY_SSL_FILE_TYPE = "com.velralio.gamelan.core.ssl.fileType";
	/** ファイル種別：キーストア */
	public static final String VALUE_SSL_FILE_KEYSTORE = "keystore";
	/** ファイル種別：証明書 */
	public static final String VALUE_SSL_FILE_CERT = "cert";
}
