/*
 * Configures Apache DefaultHttpClient instances with proxy routing, proxy credentials and TLS
 * trust, using services that OSGi binds into static fields. setProxyAndCredentials resolves a
 * proxy for a URL from the preference service (off, manual host and port, or a per-URL system
 * lookup through ProxySearch), stores it in public static fields and then applies it to the
 * client. setSslSetting loads the keystore named by the HttpSettingManager and registers an https
 * scheme backed by CheckValidityTrustManager. Because the services and the resolved proxy values
 * are static, every instance and caller shares them, and each resolution overwrites the previous
 * one.
 */
package com.velralio.gamelan.core.http.client;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.velralio.gamelan.core.http.setting.HttpSettingManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osgi.framework.BundleContext;

public class ClientSetting {

    /**
     * Used both as the preference namespace for the proxy keys and as the logger name.
     */
    private static final String PACKAGE_NAME = "com.velralio.gamelan.core";

    private static final String PROXY = Property.PROPERTY_NETWORK_PROXY;
    private static final String PROXY_SERVER = Property.PROPERTY_NETWORK_PROXY_SERVER;
    private static final String PROXY_PORT = Property.PROPERTY_NETWORK_PROXY_PORT;
    private static final String PROXY_USER = Property.PROPERTY_NETWORK_PROXY_USERNAME;
    private static final String PROXY_PASS = Property.PROPERTY_NETWORK_PROXY_PASSWORD;
    private static final String PROXY_OFF = Property.VALUE_PROXY_DO_NOT_USE;
    private static final String PROXY_SYSTEM = Property.VALUE_PROXY_SYSTEM;
    private static final String PROXY_MANUAL = Property.VALUE_PROXY_MANUAL;

    /**
     * Null until bound; while null, proxy resolution stops right after the reset, so clients get
     * no proxy.
     */
    private static PreferenceService preference = null;

    private static LoggerProvider loggerProvider;

    private static Logger logger = null;
    
    private static HttpSettingManager httpSettingManager;


    /**
     * Output of the latest setProxyInformation call; public and static, so it reflects whichever
     * URL was resolved most recently by any caller.
     */
    public static String proxyHost = null;

    public static int proxyPort = 0;

    public static String userName = null;

    public static String userPass = null;

    /******* OSGI Methods ================= *******/
    public void activate(BundleContext ctx){
    }


    public static void setProxyAndCredentials(String url , DefaultHttpClient httpClient){

    	setProxyInformation(url);

    	// An empty or null host means no proxy route is set, and the credentials are then skipped
    	// even if a user name is stored.
    	if(proxyHost == null || proxyHost.length() == 0){
    		if(logger != null) logger.info("Proxy isn't set.");
    	}else{

            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);


            // プロキシの認証設定
            if (userName != null && userName.length() != 0) {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, userPass);
                // Scoping the credentials to the proxy's host and port means they are only offered
                // to that proxy.
                AuthScope authScope = new AuthScope(proxyHost, proxyPort);
                httpClient.getCredentialsProvider().setCredentials(authScope, creds);
            }

    	}
    }

    private static void resetValues(){

    	proxyHost = null;

    	proxyPort = 0;

    	userName = null;

    	userPass = null;

    }

    private static void setProxyInformation(String url){

    	// Clearing first keeps a previous URL's proxy or credentials from carrying over into this
    	// resolution.
    	resetValues();

    	if (preference == null) return;

    	Map<String, String> map = preference.getPreference(PACKAGE_NAME);
        String proxyType = map.get(PROXY);

        // Any other value, including a missing key (null), falls through to the system lookup.
        if(PROXY_OFF.equals(proxyType))
        {
           return;
        }
        else if(PROXY_MANUAL.equals(proxyType))
        {
            logger.info("set manual proxy setting.");
            proxyHost = map.get(PROXY_SERVER);
            // parseInt throws NumberFormatException for a missing or non-numeric port; it is not
            // caught here and reaches the caller.
            proxyPort = Integer.parseInt(map.get(PROXY_PORT));

        }
        else//PROXY_SYSTEM
        {
            logger.info("set system proxy setting.");

            getSystemProxyInfo(url);


        }

        // Credentials are read in both manual and system modes; the off branch has already
        // returned, so it leaves them null.
        userName = map.get(PROXY_USER);
        userPass = map.get(PROXY_PASS);

    }

    
    /**
     * Picks the first non-direct proxy with an address from the system selector for this URL; if
     * none qualifies, host and port stay reset. Exceptions are logged and swallowed.
     */
    private static void getSystemProxyInfo(String url){

    	 try {

             ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
             ProxySelector proxySelector = proxySearch.getProxySelector();

             // Selecting per URL lets system bypass or script rules give different answers for
             // different targets.
             List<Proxy> proxyList = proxySelector.select(new URI(url));

             if(proxyList == null || proxyList.isEmpty()){
            	 logger.info("ProxySelector doesnt have ProxyList for "+url);
             }else{
            	 logger.info("Proxy for :"+url);
            	 logger.info("ProxyList num: "+ proxyList.size());
             }

             for (Proxy proxy : proxyList) {

                 /*  ダイレクト接続：PROXYの設定されているURLでも、PROXYを使わずにINTERNETにアクセスできる場合あり。プロキシ経由でのアクセスのみ抽出 */
                 if (proxy.type() == Proxy.Type.DIRECT) {
                	 logger.info("Not use proxy.");
                	 continue;
                 }

                 // The cast assumes a socket address of type InetSocketAddress; any other type
                 // throws, and the catch below logs it.
                 InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
                 if (proxyAddress == null) {
                     logger.error("Proxy address is null.");
                     continue;
                 }else {

                	 proxyHost = proxyAddress.getHostName();
                     proxyPort = proxyAddress.getPort();
                     logger.info("Set proxy info by system: "+ proxyAddress.getHostName());
                     // Stopping at the first usable entry means a list of DIRECT, then proxy A,
                     // then proxy B yields proxy A.
                     break;
                 }

             }



         }catch (Exception e) {
        	 logger.error("Get System Proxy Error.", e);
         }

    }

    /**
     * Does nothing unless an HttpSettingManager is bound. The TLS context gets no key managers, so
     * no client certificate is sent, and its only trust manager is CheckValidityTrustManager over
     * the loaded keystore.
     */
    public static void setSslSetting(int port, DefaultHttpClient httpClient){

    	logger.info("setSslSetting", "set keystores.");

    	if(httpSettingManager !=null){

    		KeyStore ks = null;

    		try {

    			logger.debug("KeyStore Path: "+ httpSettingManager.getKeyStore());
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // The keystore is opened from the path the setting manager gives and unlocked with
                // its password.
                ks.load(new FileInputStream(new File(httpSettingManager.getKeyStore())), httpSettingManager.getKeyStorePass().toCharArray());

              SSLContext sc=SSLContext.getInstance("TLS");
                TrustManager[] tmArray = new TrustManager[1];
                tmArray[0] = new CheckValidityTrustManager(ks);
                sc.init(null,tmArray,null);
                // The browser-compatible verifier still checks the server host name against the
                // certificate, accepting wildcard names.
                SSLSocketFactory socketFactory = new SSLSocketFactory(sc ,SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                // The scheme is registered under the name https on the given port, so it applies
                // to https requests made through this client's connection manager.
                Scheme scheme=new Scheme("https", port, socketFactory);
                httpClient.getConnectionManager().getSchemeRegistry().register(scheme);


    		} catch (KeyStoreException kse) {
    			logger.error("SSL KeyStore Setting error.",kse);
    		} catch (FileNotFoundException fe) {
    			logger.error("SSL KeyStore Setting error.",fe);
    		} catch (NoSuchAlgorithmException nsae) {
    			logger.error("SSL KeyStore Setting error.",nsae);
    		} catch (CertificateException ce) {
    			logger.error("SSL KeyStore Setting error.",ce);
    		} catch (IOException ioe) {
    			logger.error("SSL KeyStore Setting error.",ioe);
    		}  catch (KeyManagementException kme) {
    			logger.error("SSL KeyStore Setting error.",kme);
    		}
    	}

    }


    /**
     * OSGi binds through instance methods, but the target is a static field, so every instance
     * shares one service.
     */
    public synchronized void setPreference(PreferenceService preference) {
    	ClientSetting.preference = preference;

    }

    public synchronized void unsetPreference(PreferenceService prefSvc){
    	// Clears only when the departing service is the one held, so a late unbind of a replaced
    	// service does not drop its successor.
    	if(prefSvc.equals(ClientSetting.preference)){
    		ClientSetting.preference = null;
    	}
    }

    public synchronized void setLogProvider(LoggerProvider provider){
		loggerProvider = provider;
		try {
			// If the default logger cannot be created because of an IOException, a plain named
			// logger is used instead.
			logger = loggerProvider.getDefaultLogger(PACKAGE_NAME);
		} catch (IOException e) {
			logger = loggerProvider.getLogger(PACKAGE_NAME);
		}
	}

    public synchronized void unsetLogProvider(LoggerProvider provider){
		if(provider.equals(loggerProvider)){
			// The provider is stopped before being released; the logger field still holds the
			// logger obtained from it.
			loggerProvider.stop();
			loggerProvider = null;
		}
	}

    public synchronized void setHttpSettingManager(HttpSettingManager httpSettingManager) {
		ClientSetting.httpSettingManager = httpSettingManager;
	}

    public synchronized void unsetHttpSettingManager(HttpSettingManager httpSettingManager) {
		// As with the preference service, only the currently held manager is cleared, after which
		// setSslSetting stops configuring TLS.
		if(httpSettingManager.equals(ClientSetting.httpSettingManager)){
			ClientSetting.httpSettingManager = null;
		}
	}

}
