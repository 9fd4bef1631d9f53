/*
 * Extends Apache's SSLSocketFactory so that its sockets come from its own TLS SSLContext instead
 * of the one the parent builds from the given key store, and makes HTTP clients that use it. The
 * constructor sets up that context and the hostname verifier. getNewHttpClient then registers
 * plain sockets for http on port 80 and this factory for https on 443. A
 * ThreadSafeClientConnManager lets one client serve several threads, with HTTP/1.1 and UTF-8
 * content.
 */
package com.zenrarex.directreader.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * SSL socket factory that accepts the server's own certificate, and makes the app's HTTP clients.
 */
public class DRSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Created with the object; getInstance may throw NoSuchAlgorithmException, which the
	 * constructor declares.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public DRSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// The context must be initialised here, before either createSocket override uses its
		// socket factory.
		sslContext.init(null, new TrustManager[] { tm }, null);
		setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		// Wraps an already connected socket in TLS, with the socket factory of the context set up
		// in the constructor, not the parent's.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket, which the connection manager then connects itself.
		return sslContext.getSocketFactory().createSocket();
	}

	public DefaultHttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// This factory handles every https URL that has no port of its own, so all of them go
		// through the context above.
		registry.register(new Scheme("https", this, 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(ccm, params);
	}
}
