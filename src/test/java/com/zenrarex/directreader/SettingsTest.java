package com.zenrarex.directreader;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.HomeActivity;
import com.zenrarex.directreader.ui.settings.IconPreferenceScreen;
import com.zenrarex.directreader.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private static SettingsActivity settings() throws Exception {
        HomeActivity home = home();
        assertTrue(home.onOptionsItemSelected(menuItem(home, R.id.setting)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the preference's row, as its list does. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static IconPreferenceScreen facebook(SettingsActivity settings) {
        return (IconPreferenceScreen) settings.findPreference("fb_connect");
    }

    private static boolean fbConnect(SettingsActivity settings) {
        return settings.getPreferenceManager().getSharedPreferences().getBoolean("fb_connect", false);
    }

    private static boolean signsInWithFacebook(String token) throws Exception {
        return !post("https://api.dir.is/users/sign_in.json", "fb_access_token", token).contains("errors");
    }

    @Test
    public void logoutRemovesTheAccountAndClosesTheFacebookSession() throws Exception {
        SettingsActivity settings = settings();
        Session session = Session.openActiveSessionWithAccessToken(app(), null, null);
        tap(settings, "logout");
        assertEquals(0, AccountManager.get(app()).getAccountsByType("com.zenrarex.directreader").length);
        assertFalse(session.isOpened());
    }

    @Test
    public void emptyCacheClearsTheCachesAndTheDownloads() throws Exception {
        SettingsActivity settings = settings();
        DBHelper db = DBHelper.getInstance(app());
        db.insertCache("a@example.com", "Office", "docs", "{}");
        File download = new File(Environment.getExternalStorageDirectory(), "DRDownload/a@example.com/Office/notes.txt");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), "notes".getBytes());
        tap(settings, "emptycache");
        assertNull(db.queryCache("a@example.com", "Office", "docs"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DRDownload").exists());
        assertEquals(app().getString(R.string.CacheHasBeenCleared),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homepageAndChangePasswordOpenTheirPages() throws Exception {
        SettingsActivity settings = settings();
        tap(settings, "homepage");
        Intent homepage = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, homepage.getAction());
        assertEquals("http://homepage.example/", homepage.getDataString());
        tap(settings, "changepwd");
        assertEquals("http://homepage.example/users/changepw", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRowBoundAgainStartsNoFacebookWork() throws Exception {
        SettingsActivity settings = settings();
        IconPreferenceScreen facebook = facebook(settings);
        View row = facebook.getView(null, settings.getListView());
        settings.getPreferenceManager().getSharedPreferences().edit().putBoolean("fb_connect", true).commit();
        facebook.getView(row, settings.getListView());
        assertTrue(facebook.mSwitchView.isChecked());
        assertNull(Session.getActiveSession());
    }

    @Test
    public void facebookSwitchConnectsAndDisconnects() throws Exception {
        System.setProperty("facebook.id", "5" + System.nanoTime());
        SettingsActivity settings = settings();
        IconPreferenceScreen facebook = facebook(settings);
        assertFalse(facebook.mSwitchView.isChecked());

        facebook.mSwitchView.setChecked(true);
        waitFor(() -> fbConnect(settings));
        String token = Session.getActiveSession().getAccessToken();
        AccountManager accounts = AccountManager.get(app());
        assertEquals(token, accounts.getUserData(accounts.getAccountsByType("com.zenrarex.directreader")[0], "fb_access_token"));
        assertTrue(signsInWithFacebook(token));
        assertTrue(facebook.mSwitchView.isChecked());

        facebook.mSwitchView.setChecked(false);
        waitFor(() -> !Session.getActiveSession().isOpened());
        assertFalse(signsInWithFacebook(token));
        assertFalse(facebook.mSwitchView.isChecked());
    }

    @Test
    public void facebookSwitchGoesBackWhenTheServerRefuses() throws Exception {
        String id = "6" + System.nanoTime();
        System.setProperty("facebook.id", id);
        post("https://api.dir.is/users.json", "email", newEmail(), "password", "a", "fb_access_token", "fb-token-" + id);
        SettingsActivity settings = settings();
        IconPreferenceScreen facebook = facebook(settings);
        facebook.mSwitchView.setChecked(true);
        waitFor(() -> "This Facebook account is linked to another user.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !facebook.mSwitchView.isChecked());
        assertFalse(fbConnect(settings));

        Session.openActiveSessionWithAccessToken(app(), null, null);
        SettingsActivity connected = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(facebook(connected).mSwitchView.isChecked());
        facebook(connected).mSwitchView.setChecked(false);
        waitFor(() -> "No Facebook account is linked.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(facebook(connected).mSwitchView.isChecked());
        assertTrue(Session.getActiveSession().isOpened());
    }
}
