package com.velralio.gamelan.core.http.setting;

/**
 * Http Setting Constant
 * 
 * 
 */
public class HttpSettingConsts {
	
	// property field
	/**
	 * 鍵情報ファイル
	 */
	public static final String KEYSTORE		= "keystore.file";
	
	/**
	 * 鍵情報ファイルパスワード
	 */
	public static final String KEYSTORE_PASS	= "keystore.pass";
	
	/**
	 * HTTPポート番号
	 */
	public static final String HTTP_PORT 	= "http.port";
	
	/**
	 * HTTPSポート番号
	 */
	public static final String HTTPS_PORT 	= "https.port";
	
	/**
	 * クライアント認証
	 */
	public static final String CLIENT_AUTH		= "client.auth";
	
	/**
	 * 除外暗号スイート
	 */
	public static final String EXCLUDE_CIPHER	= "cipher.exclude";
	
	/**
	 * HTTP最大アイドルタイム
	 */
	public static final String HTTP_MAXIDLETIME		= "http.max.idletime";
	
	/**
	 * HTTPS最大アイドルタイム
	 */
	public static final String HTTPS_MAXIDLETIME	= "https.max.idletime";
	
	/**
	 * HTTPアクセプター数
	 */
	public static final String HTTP_ACCEPTORS		= "http.acceptors";
	
	/**
	 * HTTPSアクセプター数
	 */
	public static final String HTTPS_ACCEPTORS		= "https.acceptors";
	
	/**
	 * HTTPアクセプトキューサイズ
	 */
	public static final String HTTP_ACCEPT_QUETESIZE	= "http.acceptquetesize";
	
	/**
	 * HTTPSアクセプトキューサイズ
	 */
	public static final String HTTPS_ACCEPT_QUETESIZE	= "https.acceptquetesize";
	
	// client auth value
	/**
	 * クライアント認証：wantパラメータ
	 */
	public static final String CLIENT_AUTH_WANT			= "want";

	/**
	 * クライアント認証：needパラメータ
	 */
	public static final String CLIENT_AUTH_NEED			= "need";
	
	// other
	/**
	 * プロパティファイル名
	 */
	public static final String SETTING_FILENAME	= "httpsetting.properties";

}
