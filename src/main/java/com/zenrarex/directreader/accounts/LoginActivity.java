/*
 * Signs a user in through either an email and password form or a Facebook session, then registers
 * the result as an Android account. Email login starts a LoginTask directly. Facebook login opens
 * a session whose state callback fetches the user's email and starts a LoginTask in fb_auth mode,
 * with the session token in the password slot. The task posts to the sign-in URL off the main
 * thread and parses the JSON with parseLoginResult. On success it stores the auth token and relay
 * URLs in the AccountManager, and finish() hands the result to the authenticator response when the
 * AccountManager started the screen. A Facebook sign-in that the server rejects without an I/O or
 * parse error is passed on to SignupActivity with the email and token.
 */
package com.zenrarex.directreader.accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.zenrarex.directreader.Constants;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.net.HTTPHelper;
import com.zenrarex.directreader.ui.ProgressDialogFragment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class LoginActivity extends RoboSherlockFragmentActivity implements View.OnClickListener {

    /**
     * Plain holder filled only by parseLoginResult; the error field is never set there, because
     * failures are thrown instead.
     */
    public static class LoginResult {
        public String accessToken;
        public String authToken;
        public String email;
        public String userID;
        public String relayRequestURL;
        public String relayCloudCreateURL;
        public String error;
    }

    private static final String TAG = "LoginActivity";
    private static final int LOGIN_PROGRESS_DIALOG_ID = 11;

    @InjectView(R.id.button_login) public Button loginButton;
    /**
     * this is for activity relative layout's visibility change
     * */
    @InjectView(R.id.layout_login_with_email) public View LayoutLoginWithEmail;
    /**
     * Only one of these two layouts is visible at a time; switchLoginMethod swaps them and flips
     * mCurrentPage.
     */
    @InjectView(R.id.layout_login_with_fb) public View LayoutLoginWithFb;

    /**
     * this is to contain email & password input
     * */
    @InjectView(R.id.edit_text_email) private EditText emailField;
    @InjectView(R.id.edit_text_passwd) private EditText passwdField;

    /**
     * this is for login with email&passwd and fb connection
     * */
    @InjectView(R.id.btn_fb_login) public Button fbLoginButton;
    @InjectView(R.id.text_btn_use_email_login) public TextView useEmailLoginTextButton;
    @InjectView(R.id.btn_back) public Button backButton;
    @InjectView(R.id.btn_signup) public TextView signupButton;
    @InjectView(R.id.btn_forgot_pw) public TextView forgotPwButton;

    /**
     * Non-null only when the AccountManager started this activity with the response extra;
     * finish() reports to it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /** our result bundle which we send back to Android, when the activity is finished. */
    private Bundle mResultBundle = null;

    /**
     * Used only to create a fresh Facebook session before it is opened for read permissions.
     */
    @Inject
    private DirectlyClient mClient;
    /**
     * Toasted by LoginTask when sign-in fails for an I/O or JSON reason, as opposed to a rejection
     * sent by the server.
     */
    @InjectResource(R.string.ConnectErrorMsg)
    private String CONNECT_ERROR_MSG;
    /**
     * This string and INVALID_EMAIL are the two toasts validateForm can show, for an empty field
     * and for a malformed email.
     */
    @InjectResource(R.string.SignUpBlankEmpty)
    private String SIGN_UP_BLANK_EMPTY;

    @InjectResource(R.string.InvalidEmail)
    private String INVALID_EMAIL;

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    // 0 shows the Facebook login layout, 1 shows the email login layout
    private int mCurrentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The response extra is present when the AccountManager launched this screen to add an
        // account; onRequestContinued tells the caller the request is now being handled by this
        // UI.
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        // RoboGuice injects the views when the content view is set, so the listeners below must be
        // attached after this call.
        setContentView(R.layout.login);
        getSupportActionBar().hide();
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotPwButton.setOnClickListener(this);
        fbLoginButton.setOnClickListener(this);
        useEmailLoginTextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onStart(){
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onClick(View view) {

        // Both the use-email text and the back button call switchLoginMethod, which toggles, so
        // the same call moves in either direction depending on mCurrentPage.
        switch(view.getId()) {
            case R.id.button_login:
                String email = emailField.getText().toString();
                String passwd = passwdField.getText().toString();
                // The "plain" method argument makes verifyLogin send the email and password
                // fields.
                if(validateForm(email, passwd)) {
                    new LoginTask().execute(email, passwd, "plain");
                }
                break;
            case R.id.btn_signup:
                Intent signupIntent = new Intent(this, SignupActivity.class);
                startActivity(signupIntent);
                break;
            case R.id.btn_forgot_pw:
                // Password recovery is handed to the browser rather than handled in the app.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://getdirect.ly/users/forgotpw"));
                startActivity(browserIntent);
                break;

            case R.id.btn_fb_login:
                // This dialog is hidden by the status callback on a closed session, by the Graph
                // callback when there is no usable user, or by LoginTask.onPostExecute.
                ProgressDialogFragment.showProgressDialog(this);
                // The Facebook login UI returns through onActivityResult, which lets the session
                // call the status callback below.
                mClient.createNewActiveSession().openForRead(new Session.OpenRequest(this)
                        .setPermissions(Constants.FACEBOOK_PERMISSIONS)
                        .setCallback(callback));
                break;
            case R.id.text_btn_use_email_login:
                switchLoginMethod();
                break;
            case R.id.btn_back:
                switchLoginMethod();
                break;
        }
    }

    /**
     * Example: with mCurrentPage 0 the Facebook layout is hidden and the email layout shown, and 1
     * - 0 makes the page 1; a second call reverses this and sets it back to 0.
     */
    public void switchLoginMethod() {
        switch(mCurrentPage){
            case 0: // switch to email login
                LayoutLoginWithFb.setVisibility(View.GONE);
                LayoutLoginWithEmail.setVisibility(View.VISIBLE);
                break;
            case 1: // switch back to Facebook login
                LayoutLoginWithFb.setVisibility(View.VISIBLE);
                LayoutLoginWithEmail.setVisibility(View.GONE);
                break;
        }
        mCurrentPage = 1-mCurrentPage;
        return;
    }

    @Override
    public void onBackPressed() {
        // Back from the email layout returns to the Facebook layout; only from page 0 does it
        // leave the activity.
        if (mCurrentPage == 1) {
            switchLoginMethod();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false after a toast when either field is empty or the email fails the pattern; the
     * password is checked only for being non-empty.
     */
    private boolean validateForm(String email, String password) {
        if(email.length() == 0 || password.length() == 0) {
            Toast.makeText(this, SIGN_UP_BLANK_EMPTY, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The pattern needs a local part, an at sign, a domain label and a final dot segment of
        // two or more letters, so an address ending in a bare host with no dot segment fails.
        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if(matcher.matches()){
            return true;
        }
        else {
            Toast.makeText(this, INVALID_EMAIL, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * when the account is created, we need to send the result
     * to Android.
     *
     * @param result Bundle that should be send back to Android
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        // Only stores the bundle; it reaches the AccountManager when finish() runs.
        mResultBundle = result;
    }

    @Override
    public void finish() {
        // Any exit that goes through finish() answers the waiting AccountManager request: a stored
        // bundle counts as success, anything else as a cancel error.
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            // Cleared so that a second finish() cannot send another result to the same response.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the login UI's result to the active session lets it finish opening and fire
        // the status callback.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Kept in a field so that the same callback instance is handed to the session open request.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Throws JsonParseException for an empty body and GeneralSecurityException for a server error
     * list or a missing user id, email or auth token; the first server error becomes the exception
     * message, which LoginTask toasts.
     */
    public static LoginResult parseLoginResult(String loginResult) throws GeneralSecurityException {
        Gson gson = new Gson();
        // Gson yields null for an empty body, which the check below turns into a parse error.
        LoginResponse loginResponse = gson.fromJson(loginResult, LoginResponse.class );
        if (loginResponse == null)
            throw new JsonParseException("Empty login response");

        if (loginResponse.errors != null && loginResponse.errors.length > 0)
            throw new GeneralSecurityException(loginResponse.errors[0]);

        if (loginResponse.user == null)
            throw new GeneralSecurityException();

        if (loginResponse.user.id == null)
            throw new GeneralSecurityException();

        if (loginResponse.user.email == null)
            throw new GeneralSecurityException();

        if (loginResponse.auth_token == null)
            throw new GeneralSecurityException();

        if (loginResponse.auth_token.length() == 0)
            throw new GeneralSecurityException();

        LoginResult ret = new LoginResult();
        ret.accessToken = loginResponse.facebook.access_token;
        ret.email = loginResponse.user.email;
        ret.userID = loginResponse.user.id;
        ret.authToken = loginResponse.auth_token;
        ret.relayRequestURL = HTTPS_PREFIX + loginResponse.requesturl.command;
        String relayCloudListUrl = HTTPS_PREFIX + loginResponse.requesturl.clouds;
        ret.relayCloudCreateURL = relayCloudListUrl + "/request";

        return ret;
    }

    /**
     * Async task for login and fb connection
     * */
    private class LoginTask extends AsyncTask<String, String, Boolean> {

        /**
         * Set only on I/O or JSON failures; onPostExecute treats a false result with this still
         * null as a rejection sent by the server.
         */
        private Exception exception;
        /**
         * access_token, auth_token, email and bundle are filled by verifyLogin on the background
         * thread and read by onPostExecute on the main thread.
         */
        private String access_token;
        private String auth_token;
        private Bundle bundle;
        /**
         * For fb_auth this holds the Facebook session token instead of a password.
         */
        private String passwd;
        private String method;
        private String email;


        @Override
        protected void onPreExecute() {
            ProgressDialogFragment.showProgressDialog(LoginActivity.this);
            exception = null;
            // A fresh bundle on each run collects the values that become the account's user data.
            bundle = new Bundle();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The arguments are the email, the password or token, and the method, either "plain"
            // or "fb_auth".
            method = args[2];
            passwd = args[1];
            email = args[0];
            return verifyLogin(email, passwd, method);
        }

        @Override
        protected void onProgressUpdate(String... errMsg) {
            // Catch error messages of "errMsg" and print it.
            if(errMsg != null && errMsg[0] != null) {
                // A GeneralSecurityException without a message publishes null, which the check
                // above skips, so no empty toast appears.
                Toast.makeText(LoginActivity.this, errMsg[0], Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ProgressDialogFragment.hideProgressDialog(LoginActivity.this);

            if (success) {
                // check if this login or Third-party(FB) login
                SharedPreferences settings = getSharedPreferences("directreader.app", MODE_PRIVATE);
                // fb_connect records whether this account has a linked Facebook token; every
                // success path writes it before the account is added.
                SharedPreferences.Editor editor = settings.edit();

                // Email & password login
                if(method.equals("plain")) {
                    // A plain login can still return a linked Facebook token, from which the
                    // active Facebook session is reopened with the app's permissions.
                    if(access_token != null) {
                        Session.openActiveSessionWithAccessToken(LoginActivity.this,
                                AccessToken.createFromExistingAccessToken(access_token,
                                        null, null, null,
                                        Constants.FACEBOOK_PERMISSIONS),
                                null);

                        bundle.putString("fb_access_token", access_token);
                        editor.putBoolean("fb_connect", true);
                        Log.v(TAG, "fb_connect set as True");
                    }
                    else {
                        editor.putBoolean("fb_connect", false);
                        Log.v(TAG, "fb_connect set as False");
                    }
                }
                else {
                    // Connect with fb because password is access_token.
                    bundle.putString("fb_access_token", passwd);
                    editor.putBoolean("fb_connect", true);
                    Log.v(TAG, "fb_connect set as true");
                }
                editor.commit();
                // The account is named after the email the server returned, which verifyLogin
                // copied into this.email.
                Account account = new Account(email, "com.zenrarex.directreader");
                // create the account and add the weak token to the AccountManager
                AccountManager accountManager = AccountManager.get(LoginActivity.this);

                // The auth token is stored as the account password and the bundle as its user
                // data; when the add fails, for example because the account already exists, the
                // result is a cancel.
                if ( accountManager.addAccountExplicitly(account, auth_token, bundle)){
                    Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.zenrarex.directreader");

                    // Storing the extras makes finish() report success to the AccountManager
                    // response instead of a cancel.
                    setAccountAuthenticatorResult(intent.getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            // Facebook login found no account, continue with sign up
            else if( method.equals("fb_auth") && exception == null){
                // Reached only for fb_auth when the server rejected the login without an I/O or
                // JSON error; the email and token prefill SignupActivity so that the new account
                // is tied to that token.
                final Intent signupIntent = new Intent(LoginActivity.this, SignupActivity.class);
                signupIntent.putExtra("email", email); // (Key, String value)
                signupIntent.putExtra("fb_access_token", passwd); // (Key, String value)
                startActivity(signupIntent);
            }
        }

        /**
         * Posts the form as UTF-8 to the sign-in URL, parses the reply and fills the task's
         * fields; returns true only when parseLoginResult succeeds.
         */
        public boolean verifyLogin(String email, String passwd,String method) {
            // Starts empty so that the crash report below can take a prefix even when no body was
            // read.
            String loginResult = "";
            try {
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                if( method.equals("plain")) {
                    postParameters.add(new BasicNameValuePair("email", email));
                    postParameters.add(new BasicNameValuePair("password", passwd));
                }
                else { // method.equals("fb_auth")
                    // Facebook sign-in sends only the token, with no email or password.
                    postParameters.add(new BasicNameValuePair("fb_access_token", passwd));
                }
                HttpPost request = new HttpPost(DirectlyClient.SIGN_IN_URL);

                request.setEntity(new UrlEncodedFormEntity(postParameters, HTTP.UTF_8));

                HttpResponse response = HTTPHelper.getInstance().sendRequest(request);

                loginResult = EntityUtils.toString(response.getEntity());
                LoginResult result = parseLoginResult(loginResult);

                // Replaces the email passed in with the server's value, so for fb_auth the account
                // name comes from the server, not from the Graph user.
                this.email = result.email;

                // user id to login_email
                bundle.putString("USER_ID", result.userID);
                access_token = result.accessToken;
                auth_token = result.authToken;
                bundle.putString("RELAY_REQUEST_URL", result.relayRequestURL);
                bundle.putString("RELAY_CLOUD_CREATE_URL", result.relayCloudCreateURL);

                return true;
            }
            catch (GeneralSecurityException e) {
                // Returns without setting exception, which is what sends a rejected fb_auth
                // attempt on to sign-up.
                Log.e(TAG, "Failed to login", e);
                publishProgress(e.getMessage());
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Error during sign in", e);
                exception = e;
            } catch (ClassCastException | JsonParseException e) {
                // Only the first 128 characters of the body go into the report; a 40-character
                // body is sent whole.
                Log.e(TAG, "JSON data is invalid from login response", e);

                // this error is rarely happend, and we want to know why with charaters of response.
                // so we send the exception.
                BugSenseHandler.sendExceptionMessage("DRloginResponse",
                        loginResult.substring(0, Math.min(128, loginResult.length())), e);
                BugSenseHandler.flush(LoginActivity.this);
                exception = e;
            }
            // Reached only from the I/O and parse catches, because the security catch has already
            // returned.
            publishProgress(CONNECT_ERROR_MSG);
            return false;
        }
    }

    /**
     * Called on Facebook session state changes; an opened session triggers a Graph request for the
     * user, and a closed one only hides the progress dialog.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        Log.v("LoginActivity", "onSessionStateChange(session, state, exception)");

        if (state.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // The identity check drops replies for a session that is no longer the active
                    // one.
                    if (session == Session.getActiveSession() && user != null) {
                        // Fb_access_token to connect with fb, without sign_in,up flow.
                        String email = (String)user.asMap().get("email");
                        // A missing email entry arrives as null: fb_auth does not post it, success
                        // replaces it with the server's email, and on the sign-up path
                        // SignupActivity leaves the field blank.
                        new LoginTask().execute(email, session.getAccessToken(), "fb_auth");
                    }
                    else {
                        ProgressDialogFragment.hideProgressDialog(LoginActivity.this);
                    }
                }
            });
            // The request runs asynchronously, so the log line below does not wait for the user
            // data.
            request.executeAsync();
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            ProgressDialogFragment.hideProgressDialog(LoginActivity.this);
            Log.i(TAG, "Logged out...");
        }
    }
}
