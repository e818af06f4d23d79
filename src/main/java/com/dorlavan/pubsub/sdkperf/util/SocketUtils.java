package com.dorlavan.pubsub.sdkperf.util;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SocketUtils {

	/**
	 * A TLS context that trusts the certificates of the key store named by SSL_TRUST_STORE
	 * (password SSL_TRUST_STORE_PASSWORD), or the JVM's default trust when it is unset. Only the
	 * client side is set up.
	 */
	public static SSLContext configSSLSocket(RuntimeProperties rp, boolean isClient) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		String trustStore = rp.getStringProperty("SSL_TRUST_STORE");
		if (trustStore == null) {
			tmf.init((KeyStore) null);
		} else {
			String password = rp.getStringProperty("SSL_TRUST_STORE_PASSWORD");
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(trustStore)) {
				ks.load(in, password == null ? null : password.toCharArray());
			}
			tmf.init(ks);
		}
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, tmf.getTrustManagers(), null);
		return sc;
	}
}
