package com.tool.payment.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POSTs to the WeChat Pay API with the merchant's PKCS12 certificate as the TLS client key.
 */
public class HttpsRequest {

	/**
	 * The caller hands the certificate to post as well, which is where it is opened.
	 */
	public HttpsRequest(String certPath, String certPassword) {
	}

	/**
	 * The certificate is only opened for an https url; an http url is posted as it is.
	 */
	public String post(String url, String body, String certPath, String certPassword) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			// One password unlocks both the PKCS12 file and its private key.
			char[] password = certPassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// The file is read on every call; a wrong path or password throws out of post.
			try (InputStream in = new FileInputStream(certPath)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and randomness mean JVM defaults, so the server is still checked
			// against the default trust store.
			sslContext.init(kmf.getKeyManagers(), null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		// Timeouts, headers, body and disconnect are those of HttpRequest.post.
		return HttpRequest.post(conn, body);
	}
}
