/*
 * Loads HTTP and HTTPS settings from a properties file in the platform's SYSTEM_DATA directory
 * once, at construction, and serves them through getters. The same keystore file and password are
 * used both as key store and as trust store. For imports, importSslCerts loads that keystore into
 * the shared keystore field. It then either copies every entry of another keystore file or adds
 * one X.509 certificate under an alias, and finally writes the whole store back over the same
 * file. The helpers that use the keystore field rely on importSslCerts having loaded it first.
 */
package com.velralio.gamelan.core.http.setting.internal;

import com.velralio.gamelan.core.http.setting.HttpSettingConsts;
import com.velralio.gamelan.core.http.setting.HttpSettingManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.jetty.util.security.Password;

/**
 * Implementation of {@link HttpSettingManager}
 * 
 * 
 */
public class HttpSettingManagerImpl implements HttpSettingManager {
	
	/**
	 * 鍵情報ファイル
	 */
	private String keyStore;
	
	/**
	 * 鍵情報ファイルパスワード
	 */
	private String keyStorePass;
	
	/**
	 * HTTPポート
	 */
	private String httpPort;
	
	/**
	 * HTTPSポート
	 */
	private String httpsPort;
	
	/**
	 * 使用禁止暗号スイート
	 */
	private String[] excludeCipherSuite;
	
	/**
	 * SSLクライアント認証に必要な設定
	 */
	private String clientAuth = HttpSettingConsts.CLIENT_AUTH_WANT;
	
	/**
	 * Keystore
	 */
	private KeyStore keystore = null;
	
	private Logger logger;
	
	/**
	 * When no LocationService is bound, nothing is read: every field stays null except clientAuth,
	 * which keeps its "want" default.
	 */
	public HttpSettingManagerImpl() {
		LocationService loc = Activator.getLocationService();
		if ( loc != null ) {
			// the setting file lives in the SYSTEM_DATA directory
			String secDir = loc.getDataPath("SYSTEM_DATA", PlatformConsts.PLUGIN_ID);
			File securityProps= new File(secDir, HttpSettingConsts.SETTING_FILENAME);
			// secDir is passed along because it also prefixes the keystore file name read from the
			// properties.
			setValue(securityProps, secDir);
		}
	}

	/**
	 * Http設定を読み込み、各クラス変数へセット
	 * 
	 * @param settingFile Http設定ファイル情報
	 * @param secDir Http設定ディレクトリ情報
	 */
	private void setValue(File settingFile, String secDir) {
		
		try {
			// The logger is fetched here because setValue runs from the constructor; if it stays
			// null, each log call below is guarded.
			logger = Activator.getLoggerProvider().getDefaultLogger(PlatformConsts.PLUGIN_ID);
		} catch (IOException e1) {}
		
		// A missing settings file leaves every field at its initial value.
		if(!settingFile.isFile()){
			if(logger != null)
				logger.error("There isn't HttpSetting File");
			return;
		}
				
		Properties props = new Properties();
		InputStream is = null;
		
		try{
			is = new FileInputStream( settingFile );
			// After loading, every value comes straight from its key. The keystore path is joined
			// to secDir, e.g. "/data/sys" + "/" + "server.jks" gives "/data/sys/server.jks".
			// cipher.exclude is split on commas without trimming, so "A, B" gives "A" and " B".
			// clientAuth takes the file's value, so its default survives only when reading stops
			// before this point.
			props.load(is);
			// 鍵情報ファイル
			keyStore	= secDir + File.separator 
					+ props.getProperty(HttpSettingConsts.KEYSTORE);
			// 鍵情報ファイルパスワード
			keyStorePass = props.getProperty(HttpSettingConsts.KEYSTORE_PASS);
			// HTTPポート
			httpPort	= props.getProperty(HttpSettingConsts.HTTP_PORT);
			// HTTPSポート
			httpsPort	= props.getProperty(HttpSettingConsts.HTTPS_PORT);
			// 除外暗号スイート
			excludeCipherSuite	=  props.getProperty(HttpSettingConsts.EXCLUDE_CIPHER).split(",");
			// クライアント認証
			clientAuth	= props.getProperty(HttpSettingConsts.CLIENT_AUTH);
		
		}catch (FileNotFoundException e){
			if(logger != null)
				logger.error("HttpSetting File Error.", e);
		}catch (IOException e){
			if(logger != null)
				logger.error("HttpSetting File Error.", e);
		}finally{
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {}
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKeyStore() {
		return keyStore;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKeyStorePass() {
		return Password.deobfuscate(keyStorePass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTrustStore() {
		// The trust store is the same file as the key store.
		return keyStore;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTrustStorePass() {
		return  Password.deobfuscate(keyStorePass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHttpPort() {
		// The port is parsed on each call, so a missing or non-numeric value throws
		// NumberFormatException here rather than at load time.
		return Integer.parseInt(httpPort);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHttpsPort() {
		return Integer.parseInt(httpsPort);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getExcludeCipherSuite(){
		return excludeCipherSuite;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClientAuth() {
		return clientAuth;
	}

	/**
	 * The second argument is used as the alias for certificate files and as the file password for
	 * keystore files. Any type other than FILE_TYPE_KEYSTORE is handled as a certificate.
	 */
	@Override
	public boolean importSslCerts(File file, String fileAlias, int fileType) {
		try {
			logger = Activator.getLoggerProvider().getDefaultLogger(PlatformConsts.PLUGIN_ID);
		} catch (IOException e) {}
		
		logger.debug("importSslCerts()");
		if( file == null || !file.isFile() ){
			return false;
		}
		
		// A null password makes loadKeyStore use the configured keystore password. The result is
		// kept in the field that importCert, importKeyStore and saveKeyStore all work on.
		keystore = loadKeyStore(getKeyStore(), null);
		if(keystore == null)
			return false;
		
		if( fileType == FILE_TYPE_KEYSTORE ){
			return importKeyStore(file, fileAlias);
		}
		else{
			return importCert(file, fileAlias);
		}
	}
	
	private boolean importCert(File file, String fileAlias){
		InputStream is = null;
		if( fileAlias == null || fileAlias.isEmpty() ){
			return false;
		}
		
		try {
			// The file is parsed as one X.509 certificate and stored as a trusted entry under the
			// given alias.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			is = new FileInputStream(file);
			Certificate c = cf.generateCertificate(is);
			keystore.setCertificateEntry(fileAlias, c);
		} catch (CertificateException e) {
			logger.error("import cert is failed.", e);
			return false;
		} catch (FileNotFoundException e) {
			logger.error("import cert is not found.", e);
			return false;
		} catch (KeyStoreException e) {
			logger.error("keystore Exception.", e);
			return false;
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		// The in-memory store has already changed, and the file is updated only if the save
		// succeeds.
		return saveKeyStore();
	}
	
	private boolean importKeyStore(File file, String password) {
		String fileAlias;
		KeyStore pfxstore = null;
		try {
			// The imported file is opened with the caller's password and the JVM's default
			// keystore type.
			pfxstore = loadKeyStore(file.getAbsolutePath(), password);
			if( pfxstore == null )
				return false;
			
			// get aliases...
			for (Enumeration<String> e = pfxstore.aliases(); e.hasMoreElements();) {
				fileAlias = e.nextElement();
				KeyStore.Entry entry = null;
				if( pfxstore.entryInstanceOf(fileAlias, KeyStore.TrustedCertificateEntry.class) ) {
					// trusted certificate entries are read and stored without a password
					entry = pfxstore.getEntry(fileAlias, null);
					if( entry!= null )
						keystore.setEntry(fileAlias, entry, null);
				} else {
					// Private entries are read with the import password and re-protected with the
					// configured password, the same one saveKeyStore stores with.
					entry = pfxstore.getEntry(fileAlias, new KeyStore.PasswordProtection(password.toCharArray()));
					if( entry!= null )
						keystore.setEntry(fileAlias, entry, new KeyStore.PasswordProtection(getKeyStorePass().toCharArray()));
				}
			}
		} catch (KeyStoreException e) {
			logger.error("Keystore Exception occured.", e);
			return false;
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm Error.", e);
			return false;
		} catch (UnrecoverableEntryException e) {
			logger.error("import cert is failed.", e);
			return false;
		}
		// Any exception inside the loop returns false before anything is written to disk.
		return saveKeyStore();
	}
	
	private boolean saveKeyStore(){
		// Only an existing keystore file is overwritten; a missing one makes the save fail.
		File f = new File(getKeyStore());
		if(!f.isFile())
			return false;
		
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			// The whole store is rewritten, protected by the configured password.
			keystore.store(os, getKeyStorePass().toCharArray());
			
		} catch (KeyStoreException e) {
			logger.error("Keystore Exception occured.", e);
			return false;
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm Error.", e);
			e.printStackTrace();
			return false;
		} catch (CertificateException e) {
			logger.error("Certificate Error.", e);
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			logger.error("Error occured.", e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}
	
	/**
	 * Returns null only when the file does not exist. A null password means the configured
	 * keystore password is used.
	 */
	private KeyStore loadKeyStore(String fileName, String password) {
		KeyStore store = null;
		InputStream is = null;
		File f = new File(fileName);
		if(!f.isFile())
			return null;
		String pass;
		if(password == null )
			pass = getKeyStorePass();
		else
			pass = password;
		
		// on failure the store created so far is still returned
		try {
			is = new FileInputStream(f);
			// getDefaultType follows the JVM's keystore.type security property, so the configured
			// file must be in that format.
			store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load( is, pass.toCharArray() );
		} catch (FileNotFoundException e) {
			logger.error("File isnot exist.", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm Error.", e);
		} catch (CertificateException e) {
			logger.error("Certificate Error.", e);
		} catch (IOException e) {
			logger.error("Error occured.", e);
		} catch (KeyStoreException e) {
			logger.error("Keystore Exception occured.", e);
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return store;
	}

}
