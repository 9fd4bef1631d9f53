/*
 * Robolectric tests of sign-in, sign-up and sign-out that exchange requests with the api.dir.is
 * URLs. Helpers drive the screens the way a user would, by typing into fields and clicking
 * buttons, and waitFor polls until an async answer shows up as a finished activity, a toast, a
 * dialog or stored account data. Account state is checked through AccountManager under the app's
 * account type. The static signup field lets a lambda wait on an activity that a helper built.
 */
package com.zenrarex.directreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.zenrarex.directreader.accounts.LoginActivity;
import com.zenrarex.directreader.accounts.SignupActivity;
import com.zenrarex.directreader.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {
    /**
     * The account type under which the app stores its accounts; every account lookup below filters
     * by it.
     */
    private static final String TYPE = "com.zenrarex.directreader";

    private static AccountManager accounts() {
        return AccountManager.get(app());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a SignupActivity through its whole start-up, fills the three fields and presses
     * sign-up, but does not wait for the answer.
     */
    private static SignupActivity signUp(String email, String password, String confirm) {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.signup_email_field, email);
        type(signup, R.id.signup_pw_field, password);
        type(signup, R.id.signup_confirm_pw_field, confirm);
        signup.findViewById(R.id.button_signuping).performClick();
        return signup;
    }

    /**
     * Static so that the lambda passed to waitFor in the sign-up test can reach the activity made
     * inside signUpAndWaitForDialog.
     */
    private static SignupActivity signup;

    private static String signUpAndWaitForDialog(String email, String password, String confirm) {
        // Clearing first keeps a dialog from an earlier call from ending the wait, which lets one
        // test call this helper several times in a row.
        ShadowAlertDialog.reset();
        signup = signUp(email, password, confirm);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static LoginActivity signInWithEmail(LoginActivity login, String email, String password) {
        // The email form stays hidden until this link is pressed, as the form test checks through
        // the visibility of the two layouts.
        login.findViewById(R.id.text_btn_use_email_login).performClick();
        type(login, R.id.edit_text_email, email);
        type(login, R.id.edit_text_passwd, password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void firstStartSignsInThroughTheAuthenticatorAndShowsTheComputers() throws Exception {
        String email = newEmail();
        // The user is created on the server directly, so the screens under test only sign in.
        post("https://api.dir.is/users.json", "email", email, "password", "secret");
        // With no account yet, HomeActivity opens the login screen, which startedLogin is expected
        // to return.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = signInWithEmail(startedLogin(home), email, "secret");
        waitFor(login::isFinishing);

        // Indexing [0] needs the sign-in to have stored an account; an empty array would throw
        // here.
        Account account = accounts().getAccountsByType(TYPE)[0];
        assertEquals(email, account.name);
        assertEquals("https://api.dir.is/command", accounts().getUserData(account, "RELAY_REQUEST_URL"));
        assertEquals("https://api.dir.is/clouds/request", accounts().getUserData(account, "RELAY_CLOUD_CREATE_URL"));
        assertTrue(accounts().getUserData(account, "USER_ID").length() > 0);
        // The auth token is kept as the account's password; this server gives one of 32
        // characters.
        assertEquals(32, accounts().getPassword(account).length());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The computer list loads asynchronously after sign-in, so the test waits for one known
        // name and then checks the full order.
        waitFor(() -> names(shownList(home)).contains("Office"));
        assertEquals("[Office, Home]", names(shownList(home)).toString());
    }

    @Test
    public void startWithAnAccountRefreshesItAndARefusedTokenSignsOut() throws Exception {
        Account account = signedIn();
        // A stale value proves that starting HomeActivity refreshes the stored URLs from the
        // server.
        accounts().setUserData(account, "RELAY_REQUEST_URL", "stale");
        // A stored Facebook token should reopen the active session with that same token.
        accounts().setUserData(account, "fb_access_token", "fb-token-7");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.mFolderListWrapperFragment != null);
        assertEquals("https://api.dir.is/command", accounts().getUserData(account, "RELAY_REQUEST_URL"));
        assertEquals("fb-token-7", Session.getActiveSession().getAccessToken());

        // A token the server refuses makes the next start remove the account, close the Facebook
        // session and finish the activity.
        accounts().setPassword(account, "refused");
        HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(refused::isFinishing);
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void emailSignInChecksItsFormAndShowsTheServersError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View byEmail = login.findViewById(R.id.layout_login_with_email);
        View byFacebook = login.findViewById(R.id.layout_login_with_fb);
        // A blank email fails in the form itself, before any request, so the toast is checked at
        // once without waitFor.
        signInWithEmail(login, "", "secret");
        assertEquals(app().getString(R.string.SignUpBlankEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, byEmail.getVisibility());
        assertEquals(View.GONE, byFacebook.getVisibility());
        // Back on the email form returns to the Facebook choice rather than leaving the screen.
        login.onBackPressed();
        assertEquals(View.GONE, byEmail.getVisibility());
        assertEquals(View.VISIBLE, byFacebook.getVisibility());

        String email = newEmail();
        post("https://api.dir.is/users.json", "email", email, "password", "secret");
        // A wrong password does reach the server; its error text becomes a toast, the screen stays
        // open and no account is added.
        signInWithEmail(login, email, "wrong");
        waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
    }

    @Test
    public void facebookSignInOfAnUnknownUserSignsUpAndThenSignsIn() throws Exception {
        String email = newEmail();
        // These properties describe the Facebook user the sign-in is expected to see; the time
        // suffix gives each run a different id.
        System.setProperty("facebook.id", "42" + System.nanoTime());
        System.setProperty("facebook.name", "Ann");
        System.setProperty("facebook.email", email);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server knows no user for this Facebook login, so LoginActivity starts sign-up with
        // the Facebook email and token instead of finishing.
        login.findViewById(R.id.btn_fb_login).performClick();
        Intent[] signup = new Intent[1];
        waitFor(() -> (signup[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(SignupActivity.class.getName(), signup[0].getComponent().getClassName());
        assertEquals(email, signup[0].getStringExtra("email"));
        String token = Session.getActiveSession().getAccessToken();
        assertEquals(token, signup[0].getStringExtra("fb_access_token"));

        SignupActivity signupActivity = Robolectric.buildActivity(SignupActivity.class, signup[0]).setup().get();
        assertEquals(email, ((EditText) signupActivity.findViewById(R.id.signup_email_field)).getText().toString());
        type(signupActivity, R.id.signup_pw_field, "secret");
        type(signupActivity, R.id.signup_confirm_pw_field, "secret");
        // Cleared so that only the dialog answering this sign-up ends the wait.
        ShadowAlertDialog.reset();
        signupActivity.findViewById(R.id.button_signuping).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // A second Facebook sign-in now finds the user, finishes, keeps the same token and marks
        // fb_connect in the app's preferences.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.btn_fb_login).performClick();
        waitFor(again::isFinishing);
        Account account = accounts().getAccountsByType(TYPE)[0];
        assertEquals(email, account.name);
        assertEquals(token, accounts().getUserData(account, "fb_access_token"));
        assertTrue(app().getSharedPreferences("directreader.app", 0).getBoolean("fb_connect", false));
    }

    @Test
    public void signUpCreatesAUserWhoCanThenSignIn() throws Exception {
        String email = newEmail();
        assertEquals(app().getString(R.string.WelcomeMessage), signUpAndWaitForDialog(email, "secret", "secret"));
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the welcome dialog's positive button is what finishes the sign-up screen.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(signup::isFinishing);

        LoginActivity login = signInWithEmail(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, "secret");
        waitFor(login::isFinishing);
        assertEquals(email, accounts().getAccountsByType(TYPE)[0].name);
        // The default of true makes this fail unless email sign-in actually stored fb_connect as
        // false.
        assertFalse(app().getSharedPreferences("directreader.app", 0).getBoolean("fb_connect", true));
    }

    @Test
    public void signUpRefusesABadFormAndATakenEmail() throws Exception {
        // The form checks run in order: blank fields, then email format, then password match, each
        // answered with a dialog.
        assertEquals("Please input email & password", signUpAndWaitForDialog("", "a", "a"));
        assertEquals("The email format is not correct!", signUpAndWaitForDialog("not-an-email", "a", "a"));
        String email = newEmail();
        assertEquals("Password and Confirm password do not match!", signUpAndWaitForDialog(email, "a", "b"));
        // The mismatch created no user, as the error answer to signing in with that email shows.
        String signIn = post("https://api.dir.is/users/sign_in.json", "email", email, "password", "a");
        assertTrue(signIn.contains("errors"));

        post("https://api.dir.is/users.json", "email", email, "password", "a");
        // Once the email exists on the server, sign-up shows the server's refusal in the same kind
        // of dialog.
        assertEquals("Email has already been taken.", signUpAndWaitForDialog(email, "b", "b"));

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.signup_btn_cancel).performClick();
        // Cancel finishes the screen at once, so no wait is needed.
        assertTrue(signup.isFinishing());
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_forgot_pw).performClick();
        // The page opens in an outside viewer through ACTION_VIEW, and no toast is shown.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://getdirect.ly/users/forgotpw", intent.getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
