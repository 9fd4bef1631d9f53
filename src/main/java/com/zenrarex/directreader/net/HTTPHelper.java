/*
 * Wraps one Apache HttpClient, obtained from a DRSSLSocketFactory built over a KeyStore of the
 * platform's default type, and runs requests through it. sendRequest clears the cookie store,
 * remembers the request and sets cookie and timeout parameters before executing it. abort cancels
 * that remembered request and raises a flag that isAbort reports. getInstance hands out one shared
 * instance, though the public constructor still allows others.
 */
package com.zenrarex.directreader.net;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HTTPHelper {
	/**
	 * Set true by abort; nothing in this class resets it, so callers clear it through setAbort.
	 */
	private boolean abort;
	DefaultHttpClient httpClient = null;
	HttpContext localContext = new BasicHttpContext();
	/**
	 * The most recent request given to sendRequest; abort cancels this one.
	 */
	HttpRequestBase request = null;
	
	private static HTTPHelper _instance = null;

	public static synchronized HTTPHelper getInstance() {
		if (_instance == null) {
			_instance = new HTTPHelper();
		}
		return _instance;
	}
	
	public HTTPHelper(){
		KeyStore trusted = null;
		try {
			trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
		DRSSLSocketFactory drSSLFactory = null ;
		
		try {
			drSSLFactory = new DRSSLSocketFactory(trusted);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		httpClient = drSSLFactory.getNewHttpClient();
	}
	public void clearCookie() {
		httpClient.getCookieStore().clear();
	}

	public void abort() {
		try {
			if (httpClient != null) {
				request.abort();
				setAbort(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HttpResponse sendRequest(HttpRequestBase request) throws IOException {
		// Cookies from an earlier response are dropped so each request starts with an empty cookie
		// store.
		clearCookie();
		this.request = request;
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.RFC_2109);
		// Both timeouts are 60000 ms, that is 60 seconds to connect and 60 seconds of read
		// inactivity.
		httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,60000);
		httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
		return httpClient.execute(request);
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	public boolean isAbort() {
		return abort;
	}
}
