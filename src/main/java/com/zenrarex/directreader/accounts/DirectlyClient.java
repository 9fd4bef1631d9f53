/*
 * Keeps the signed-in account and talks to the server with it. The account is read from
 * AccountProvider when the client is built and again on updateAccount. The auth token is stored as
 * the account's password and the relay URLs as its user data, and updateAccountStatus refreshes
 * all of them. Most calls read these values through AccountManager, so they expect account to be
 * set. Synchronous reads go through HTTPHelper and turn a 401 into GeneralSecurityException, while
 * cloud removal and upload use a separate async client with its own SSL socket factory.
 */
package com.zenrarex.directreader.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrarex.directreader.Constants;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.net.DRSSLSocketFactory;
import com.zenrarex.directreader.net.HTTPHelper;
import com.zenrarex.directreader.provider.AccountProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The one client of the user's account and of the server.
 */
@Singleton
public class DirectlyClient {
    private static final String TAG = "DirectlyClient";
    static final String SIGN_IN_URL = "https://api.dir.is/users/sign_in.json";
    /**
     * Tail of the stored cloud-create URL; getCloudURL cuts it off to get the base of the cloud
     * calls.
     */
    private static final String CLOUD_CREATE_SUFFIX = "/request";

    /**
     * Set by updateAccount and set to null by logout; isAuthenticated and getEmail test only this
     * field.
     */
    public Account account;

    private final DRApplication mApplication;
    private final AccountManager mAccountManager;
    /**
     * Used only by the two async cloud calls; every other request goes through HTTPHelper.
     */
    private final AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();

    @Inject
    public DirectlyClient(Application application) throws GeneralSecurityException, IOException {
        mApplication = (DRApplication) application;
        mAccountManager = AccountManager.get(application);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream creates an empty key store, which is all the socket factory's
        // constructor is given.
        trusted.load(null, null);
        mAsyncHttpClient.setSSLSocketFactory(new DRSSLSocketFactory(trusted));
        // Reads the account right away, so isAuthenticated is correct from construction onward.
        updateAccount();
    }

    public boolean isAuthenticated() {
        return account != null;
    }

    public void updateAccount() {
        account = AccountProvider.get(mAccountManager);
    }

    public String getEmail() {
        return account == null ? null : account.name;
    }

    public String getAuthToken() {
        // The auth token lives in the password slot rather than as an AccountManager auth token,
        // so it is read without any token request.
        return mAccountManager.getPassword(account);
    }

    public String getRelayRequestURL() {
        return mAccountManager.getUserData(account, "RELAY_REQUEST_URL");
    }

    public String getRelayCloudCreateURL() {
        return mAccountManager.getUserData(account, "RELAY_CLOUD_CREATE_URL");
    }

    private String getCloudURL() {
        String createURL = getRelayCloudCreateURL();
        return createURL.substring(0, createURL.length() - CLOUD_CREATE_SUFFIX.length());
    }

    /**
     * Signs in again with the stored auth token and stores what the server answers.
     *
     * @throws GeneralSecurityException when the server refuses the token
     */
    public void updateAccountStatus() throws GeneralSecurityException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Signs in with the current token alone; the answer's token then overwrites it, so a
        // refreshed token replaces the old one.
        parameters.add(new BasicNameValuePair("auth_token", getAuthToken()));
        try {
            // IOException from the request or body and JsonParseException from the parse all arise
            // before any setter runs, so on these failures the stored values stay as they were and
            // only a log line is written.
            HttpResponse response = mApplication.requestHttpPost(SIGN_IN_URL, parameters);
            LoginActivity.LoginResult result =
                    LoginActivity.parseLoginResult(EntityUtils.toString(response.getEntity()));
            mAccountManager.setPassword(account, result.authToken);
            mAccountManager.setUserData(account, "USER_ID", result.userID);
            mAccountManager.setUserData(account, "RELAY_REQUEST_URL", result.relayRequestURL);
            mAccountManager.setUserData(account, "RELAY_CLOUD_CREATE_URL", result.relayCloudCreateURL);
            // Only an answer that has a Facebook token replaces the stored one, so an answer
            // without one keeps any earlier token.
            if (result.accessToken != null) {
                setFBAccessToken(result.accessToken);
            }
        } catch (IOException | JsonParseException e) {
            Log.v(TAG, "Fail to update the account status", e);
        }
    }

    /** Reopens the Facebook session from the stored token. */
    public void renewFacebookSession() {
        String token = mAccountManager.getUserData(account, "fb_access_token");
        // No stored token means no session is opened, and the active session stays as it was.
        if (token != null) {
            // Only the token and the email permission are given; the other fields are null and so
            // is the callback, so nothing reports when the session opens.
            Session.openActiveSessionWithAccessToken(mApplication,
                    AccessToken.createFromExistingAccessToken(token, null, null, null,
                            Constants.FACEBOOK_PERMISSIONS), null);
        }
    }

    public Session createNewActiveSession() {
        Session session = new Session(mApplication);
        // Replaces the previous active session, so later Session.getActiveSession calls, including
        // the one in logout, see this one.
        Session.setActiveSession(session);
        return session;
    }

    public void setFBAccessToken(String token) {
        mAccountManager.setUserData(account, "fb_access_token", token);
    }

    public void removeFBAccessToken() {
        // After this, renewFacebookSession reads null and opens no session.
        mAccountManager.setUserData(account, "fb_access_token", null);
    }

    /** Removes the account and closes the Facebook session. */
    public void logout() {
        if (account != null) {
            // AccountManager removes the account asynchronously and no callback is passed, so this
            // does not wait; account is cleared at once so isAuthenticated turns false.
            mAccountManager.removeAccount(account, null, null);
            account = null;
        }
        // Runs even when there was no account, and clears the cached token so that a later start
        // cannot reopen the session from it.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    public String getDeviceList() throws IOException, GeneralSecurityException {
        // Every relay and cloud call puts the auth token in the query string, each value
        // URL-encoded.
        return get(getRelayRequestURL() + "?command=getdevices&auth_token=" + encode(getAuthToken()));
    }

    public String getFolderList(String device, String path) throws IOException, GeneralSecurityException {
        // E.g. device "My PC" and path "/a b" are sent as device=My+PC&requestpath=%2Fa+b.
        return get(getRelayRequestURL() + "?device=" + encode(device) + "&requestpath=" + encode(path)
                + "&command=getlist&auth_token=" + encode(getAuthToken()));
    }

    public String fetchCloudList() throws IOException, GeneralSecurityException {
        return get(getCloudURL() + "?auth_token=" + encode(getAuthToken()));
    }

    public String getCloudStatus(String hash) throws IOException, GeneralSecurityException {
        // The hash is a path segment after the cloud base, encoded like the query values.
        return get(getCloudURL() + "/" + encode(hash) + "?auth_token=" + encode(getAuthToken()));
    }

    public void removeCloudAsync(String hash, AsyncHttpResponseHandler handler) {
        // The outcome, a 401 included, reaches the caller only through handler, unlike the
        // synchronous reads, which throw.
        mAsyncHttpClient.delete(getCloudURL() + "/" + encode(hash) + "?auth_token=" + encode(getAuthToken()),
                handler);
    }

    public void createCloudDirectlyAsync(String fileName, InputStream stream, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("auth_token", getAuthToken());
        params.put("file", stream, fileName);
        // Callers may pass a null handler when they do not need the answer.
        mAsyncHttpClient.post(getCloudURL(), params,
                handler != null ? handler : new AsyncHttpResponseHandler());
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception cannot arise here;
            // it is turned unchecked so that callers need not handle it.
            return URLEncoder.encode(value, "utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String url) throws IOException, GeneralSecurityException {
        HttpResponse response = HTTPHelper.getInstance().sendRequest(new HttpGet(url));
        // The body is read before the status check so that a 401 carries the server's text as its
        // message; any other status, errors included, returns its body as a normal result.
        String body = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            throw new GeneralSecurityException(body);
        }
        return body;
    }
}
