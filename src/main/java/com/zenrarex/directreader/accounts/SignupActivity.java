/*
 * Creates a new account from an email, a password and its confirmation, optionally tied to a
 * Facebook token handed over by LoginActivity. onClick checks the fields locally.
 * RequestSignupTask then posts them through the application object off the main thread and turns
 * the reply into "true", "false" or a server error message. Each outcome is shown in an alert, and
 * isAboutToTerm, set only after a success, makes that alert's OK button close the screen.
 */
package com.zenrarex.directreader.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.cashslide.Cashslide;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Launched from LoginActivity either by its sign-up button, with no extras, or after a rejected
 * Facebook sign-in, with the email and fb_access_token extras.
 */
public class SignupActivity extends RoboSherlockActivity implements View.OnClickListener {

    private static final int REQUEST_SIGNUP_PROGRESS_DIALOG_ID = 30;

    /**
     * Reset to false before each attempt and set true only on success, so the alert's OK closes
     * the screen only after the account was created.
     */
    private boolean isAboutToTerm;
    @InjectView(R.id.button_signuping) private Button mSignupButton;

    @InjectView(R.id.signup_email_field) private EditText mEmailField;
    @InjectView(R.id.signup_pw_field) private EditText mPasswdField;
    @InjectView(R.id.signup_confirm_pw_field) private EditText mConfirmPasswdField;
    @InjectView(R.id.signup_btn_cancel) private Button mSignupCancelBtn;
    @InjectView(R.id.signup_terms) private TextView mTermsTextView;
    @Inject
    private Gson mGson;

    @InjectResource(R.string.WelcomeMessage)
    private String mWelcomeMessage;
    @InjectResource(R.string.CongratulationsBang)
    private String mCongratulationsBang;
    @InjectResource(R.string.Okay)
    private String mOkay;

    /**
     * Filled from the launching intent; fb_access_token stays null for a plain sign-up and is then
     * left out of the request.
     */
    private String email;
    private String fb_access_token;
    private DRApplication drapplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        getSupportActionBar().hide();

        // The application object supplies the HTTP POST helper that signup uses.
        drapplication = (DRApplication)getApplicationContext();

        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        fb_access_token = intent.getStringExtra("fb_access_token");
        // A passed-in email prefills the field but stays editable.
        if (email != null) {
            mEmailField.setText(email, TextView.BufferType.EDITABLE);
        }

        mSignupButton.setOnClickListener(this);
        mSignupCancelBtn.setOnClickListener(this);

        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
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
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        ProgressDialog dialog = null;
        switch(id) {
            case REQUEST_SIGNUP_PROGRESS_DIALOG_ID:
                dialog = ProgressDialog.show(this, "", "Loading...", true, false);
                dialog.setCancelable(true);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.signup_btn_cancel:
                finish();
                break;
            case R.id.button_signuping:
                String email = mEmailField.getText().toString();
                String passwd = mPasswdField.getText().toString();
                String confirm_passwd = mConfirmPasswdField.getText().toString();

                isAboutToTerm = false;
                // Checks run in order: any empty field, then the email pattern, then the password
                // match; a request starts only when all three pass.
                if(email == null || email.equals("") || passwd == null || passwd.equals("") ||
                        confirm_passwd == null || confirm_passwd.equals("")){
                    alertDialogWithMessage("Please input email & password", null);
                }
                else if (checkEmailAvailability(email)) {
                    if (!passwd.equals(confirm_passwd))
                        alertDialogWithMessage("Password and Confirm password do not match!", null);
                    else
                        new RequestSignupTask().execute(email, passwd);
                }
                else{
                    alertDialogWithMessage("The email format is not correct!", null);
                }
                break;
        }
    }

    /**
     * The result string is "true" for success and "false" for an I/O or parse failure; any other
     * value is a server error message shown as is.
     */
    private class RequestSignupTask extends AsyncTask<String, Void, String>  {
        @Override
        protected void onPreExecute() {
            SignupActivity.this.showDialog(REQUEST_SIGNUP_PROGRESS_DIALOG_ID);
        }

        @Override
        protected String doInBackground(String... args){
            String email = args[0];
            String passwd = args[1];
            return signup(email, passwd);
        }

        @Override
        protected void onPostExecute(final String result){
            SignupActivity.this.removeDialog(REQUEST_SIGNUP_PROGRESS_DIALOG_ID);
            if(result.equals("true")) {
                isAboutToTerm = true;
                alertDialogWithMessage(mWelcomeMessage, mCongratulationsBang);
            }
            else if(result.equals("false")) {
                alertDialogWithMessage("An error occurred during signing up. Please try again.", null);
            }
            else {
                alertDialogWithMessage(result, null);
            }
        }
    }

    /**
     * Runs on the background thread: the server's first error is returned as text, a reply with no
     * errors counts as success, and an I/O or JSON failure yields "false".
     */
    private String signup(String email, String passwd) {

        try{
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
            postParameters.add(new BasicNameValuePair("email",email));
            postParameters.add(new BasicNameValuePair("password",passwd));
            if(fb_access_token != null) {
                postParameters.add(new BasicNameValuePair("fb_access_token", fb_access_token));
            }

            HttpResponse response = drapplication.requestHttpPost("https://api.dir.is/users.json", postParameters);

            String strResponse = EntityUtils.toString(response.getEntity());

            SignupResponse signupResponse = mGson.fromJson(strResponse, SignupResponse.class);
            // Gson gives null for an empty body, and throwing here routes that case to the "false"
            // result.
            if (signupResponse == null)
                throw new JsonParseException("Empty sign-up response");

            if (signupResponse.errors != null && signupResponse.errors.length > 0)
                return signupResponse.errors[0];

            else {
                // sign up on cashslide
                Cashslide cashslide = new Cashslide(this, "CASHSLIDE_APP_KEY");// sdk init
                cashslide.missionCompleted();// action

                return "true";
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
        return "false";
    }

    /**
     * A null title falls back to "Warning"; the dialog can only be closed with its button, which
     * finishes the activity only when isAboutToTerm is true.
     */
    private void alertDialogWithMessage(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String s_title = (title==null)? "Warning" : title;

        builder.setMessage(message)
        .setCancelable(false)
        .setTitle(s_title)
        .setPositiveButton(mOkay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (isAboutToTerm) {
                    finish(); // finish this activity
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Format check only, with the same pattern as LoginActivity.validateForm and no server call;
     * the pattern already lists both letter cases, so leaving out CASE_INSENSITIVE accepts the
     * same addresses.
     */
    private boolean checkEmailAvailability(String emailaddr){
        boolean hasEmailAvailability = false;
        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        CharSequence inputStr = emailaddr;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);

        if(matcher.matches()){
            hasEmailAvailability = true;
        }
        return hasEmailAvailability;
    }

    /**
     * Only the errors array is read; Gson ignores any other keys in the reply.
     */
    public static class SignupResponse {
        public String[] errors;
    }
}
