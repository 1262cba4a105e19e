/*
 * Wraps the platform's default X509 trust manager, built from a supplied KeyStore, so that server
 * certificate chains must also be within their validity dates. Client checks and accepted issuers
 * are passed straight to the wrapped manager.
 */
package com.velralio.gamelan.core.http.client;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CheckValidityTrustManager implements X509TrustManager{
	

	private X509TrustManager baseManager = null;

	public CheckValidityTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException{
		

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);

		// Takes the first trust manager the factory returns and casts it to X509TrustManager, so a
		// factory whose first manager is another type fails here with a ClassCastException.
		this.baseManager = (X509TrustManager) tmf.getTrustManagers()[0];
	}


	@Override
	public void checkClientTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {

			this.baseManager.checkClientTrusted(chain, authType);

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {

	  // checkValidity tests each certificate against the current time and throws a
	  // CertificateException subtype on expiry or not-yet-valid, so the delegate is consulted only
	  // if every certificate passes.
	  for (X509Certificate cert : chain) {
          cert.checkValidity();
      }
			this.baseManager.checkServerTrusted(chain, authType);

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.baseManager.getAcceptedIssuers();
	}

}
