package com.velralio.gamelan.core.http.setting;

import java.io.File;

/**
 * Http Setting Manager 
 * Http設定を取得し、保持する
 * 
 * 
 */
public interface HttpSettingManager {

	// keyStore File Type
	/**
	 * 鍵情報ファイルタイプ
	 */
	public static final int FILE_TYPE_KEYSTORE	= 1;
	/**
	 * 証明書ファイルタイプ
	 */
	public static final int FILE_TYPE_CERT		= 2;
	
	/**
	 * 鍵情報ファイルを取得
	 * 
	 * @return 鍵情報ファイル
	 */
	public String getKeyStore();
	
	/**
	 * 鍵情報ファイルパスワードを取得
	 * 
	 * @return 鍵情報ファイルパスワード
	 */
	public String getKeyStorePass();
	
	/**
	 * 証明書ファイルを取得
	 * 
	 * @return 証明書ファイル
	 */
	public String getTrustStore();
	
	/**
	 * 証明書ファイルパスワードを取得
	 * 
	 * @return 証明書ファイルパスワード
	 */
	public String getTrustStorePass();
	
	/**
	 * HTTPポートを取得
	 * 
	 * @return HTTPポート
	 */
	public int getHttpPort();
	
	/**
	 * HTTPSポートを取得
	 * 
	 * @return HTTPSポート
	 */
	public int getHttpsPort();
	
	/**
	 * 使用禁止暗号スイートを取得
	 * 
	 * @return 使用禁止暗号スイート
	 */
	public String[] getExcludeCipherSuite();
	
	/**
	 * SSLクライアント認証に必要な設定を取得
	 * 
	 * @return SSLクライアント認証に必要な設定
	 */
	public String getClientAuth();
	
	
	/**
	 * ファイルからSSL証明書をインポートする
	 * 
	 * @param file インポートする証明書ファイル
	 * @param password インポートファイルに設定されたパスワード
	 * @param type インポートするファイルの種類
	 * @return 結果（true：成功、false：失敗）
	 */
	public boolean importSslCerts(File file, String password, int type);
	
}
