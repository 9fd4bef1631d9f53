/*
 * Tests of the cloud features. They cover sharing a served file with a row's cloud button, the
 * Shared tab's list, and the status screen with its copy, open, share, Facebook-send and remove
 * actions. They also cover uploads from other apps and from the image picker. Each test signs a
 * new user in and creates clouds either through the UI or with share, which posts a cloud request
 * straight to the server. Results are checked on screen and against the server, through the
 * injected DirectlyClient's cloud list and cloud status.
 */
package com.zenrarex.directreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.HomeActivity;
import com.zenrarex.directreader.ui.cloud.CloudStatusActivity;
import com.zenrarex.directreader.ui.cloud.PickFacebookFriendsActivity;
import com.zenrarex.directreader.ui.cloud.SaveToCloudActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudJobsTest extends AppTestCase {

    /**
     * Taken from RoboGuice, so checks use the same client, token and server URLs as the app.
     */
    private static DirectlyClient client() {
        return RoboGuice.getInjector(app()).getInstance(DirectlyClient.class);
    }

    /** Shares an Office file from the relay as a cloud, as the cloud button does, and returns its hash. */
    private static String share(String path) throws Exception {
        // Uses the first account of the app's type, the one signedIn just added, with its stored
        // token; the JSON answer's uuid is the hash that status and delete take.
        Account account = AccountManager.get(app()).getAccountsByType("com.zenrarex.directreader")[0];
        String answer = post("https://api.dir.is/clouds/request", "device", "Office", "requestpath", path,
                "auth_token", AccountManager.get(app()).getPassword(account));
        return new JSONObject(answer).getString("uuid");
    }

    private static View cloudButton(BaseListFragment list, String name) {
        // Builds a fresh row view from the adapter each call, so the button's background reflects
        // the item's current state; positions shift by the header count as in tap.
        ListView view = ((PullToRefreshListView) list.getView().findViewById(R.id.list)).getRefreshableView();
        int position = names(list).indexOf(name);
        return view.getAdapter().getView(position + view.getHeaderViewsCount(), null, view).findViewById(R.id.btn_cloud);
    }

    private static int background(View button) {
        // Compares the drawable resource the background came from, not its pixels.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theCloudButtonOfARowSharesTheFileThenOpensItsStatus() throws Exception {
        HomeActivity home = home();
        BaseListFragment root = openFolder(home, "Office");
        AccountManager accounts = AccountManager.get(app());
        Account account = accounts.getAccountsByType("com.zenrarex.directreader")[0];
        String create = accounts.getUserData(account, "RELAY_CLOUD_CREATE_URL");
        // The test points the cloud-create URL at the getfile command and expects both rows to end
        // on the error toast with the upload icon back.
        accounts.setUserData(account, "RELAY_CLOUD_CREATE_URL", "https://api.dir.is/command?command=getfile");
        for (String answered : new String[] {"notes.txt", "empty.txt"}) {
            cloudButton(root, answered).performClick();
            waitFor(() -> "Error during creating cloud".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(R.drawable.cloud_upload_icon, background(cloudButton(root, answered)));
            // Reset so the next wait sees a new toast rather than this one.
            ShadowToast.reset();
        }
        // With the real URL restored, a click shows the doing icon at once and the done icon once
        // the background request ends.
        accounts.setUserData(account, "RELAY_CLOUD_CREATE_URL", create);
        assertEquals(R.drawable.cloud_upload_icon, background(cloudButton(root, "notes.txt")));
        cloudButton(root, "notes.txt").performClick();
        assertEquals(R.drawable.cloud_doing_icon, background(cloudButton(root, "notes.txt")));
        waitFor(() -> background(cloudButton(root, "notes.txt")) == R.drawable.cloud_done_icon);

        // A click on a row already shared opens CloudStatusActivity with the hash instead of
        // sharing again; the server's status reports notes.txt's 5 bytes.
        cloudButton(root, "notes.txt").performClick();
        Intent status = shadowOf(home).getNextStartedActivity();
        assertEquals(CloudStatusActivity.class.getName(), status.getComponent().getClassName());
        JSONObject cloud = new JSONObject(client().getCloudStatus(status.getStringExtra("hash")));
        assertEquals("notes.txt", cloud.getString("filename"));
        assertEquals(5, cloud.getInt("size"));

        // Moving the file out of the served tree makes the share fail with not-found; the finally
        // restores it so later tests on the same server still see empty.txt.
        new File(SERVED, "Office/empty.txt").renameTo(new File(SERVED, "Office/empty.moved"));
        try {
            cloudButton(root, "empty.txt").performClick();
            waitFor(() -> "The file was not found.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(R.drawable.cloud_upload_icon, background(cloudButton(root, "empty.txt")));
        } finally {
            new File(SERVED, "Office/empty.moved").renameTo(new File(SERVED, "Office/empty.txt"));
        }
    }

    @Test
    public void sharedTabListsTheCloudsNewestFirst() throws Exception {
        signedIn();
        // report.txt is shared second, so it is the newest.
        share("notes.txt");
        String newest = share("docs/report.txt");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The Shared tab is entry 1 of mFragmentsList; the wait lasts until both clouds are
        // loaded.
        waitFor(() -> home.mFragmentsList.get(1) != null && items(home.mFragmentsList.get(1)).size() == 2);
        BaseListFragment shared = (BaseListFragment) home.mFragmentsList.get(1);
        assertEquals(Arrays.asList("report.txt", "notes.txt"), names(shared));

        tap(shared, "report.txt");
        Intent status = shadowOf(home).getNextStartedActivity();
        assertEquals(CloudStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(newest, status.getStringExtra("hash"));
    }

    private static CloudStatusActivity status(String hash) {
        CloudStatusActivity status = Robolectric.buildActivity(CloudStatusActivity.class,
                new Intent().putExtra("hash", hash)).setup().get();
        // Done when the link leaves its Loading... text or when the screen finishes, which is how
        // an unknown hash ends.
        waitFor(() -> status.isFinishing()
                || !"Loading...".equals(((TextView) status.findViewById(R.id.shared_link)).getText().toString()));
        return status;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cloudStatusShowsTheCloudAndItsLinkActions() throws Exception {
        signedIn();
        String hash = share("docs/report.txt");
        CloudStatusActivity status = status(hash);
        assertEquals("report.txt", text(status, R.id.shared_name));
        // 16 is the length of "quarterly report".
        assertEquals("16", text(status, R.id.shared_size));
        assertEquals("completed", text(status, R.id.shared_status));
        String link = "http://link.example/" + hash;
        assertEquals(link, text(status, R.id.shared_link));
        // With no open Facebook session the send button is GONE;
        // linkIsSentToThePickedFacebookFriends shows it turning visible once a session is opened.
        assertEquals(View.GONE, status.findViewById(R.id.send_link_to_facebook_friend).getVisibility());

        status.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getText().toString());
        status.findViewById(R.id.open_in_browser).performClick();
        Intent browser = shadowOf(status).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        status.findViewById(R.id.share_link).performClick();
        Intent send = shadowOf(status).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must hold the filename, a blank line, the instruction line and the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("report.txt\n\nTo access this file, visit the link\n" + link));

        // Removing finishes the screen once the delete returns, and the hash then drops out of the
        // server's list.
        assertTrue(status.onOptionsItemSelected(menuItem(status, R.id.cloud_remove_menu)));
        waitFor(status::isFinishing);
        assertFalse(client().fetchCloudList().contains(hash));
    }

    @Test
    public void cloudStatusWithoutAHashOrOfAnUnknownCloudSaysSo() throws Exception {
        signedIn();
        // Built without a hash extra, the screen toasts the null-hash message during setup, so no
        // wait is needed.
        Robolectric.buildActivity(CloudStatusActivity.class).setup();
        assertEquals("Hash IS NULL!", ShadowToast.getTextOfLatestToast());
        // A hash the server does not know finishes the screen with the load-failure toast.
        CloudStatusActivity unknown = status("unknown");
        assertTrue(unknown.isFinishing());
        assertEquals("Fail to load cloud status", ShadowToast.getTextOfLatestToast());

        // The first screen removes its cloud. A second screen on the same hash finishes, and a
        // second remove from the first screen toasts Fail to remove.
        CloudStatusActivity removed = status(share("notes.txt"));
        removed.onOptionsItemSelected(menuItem(removed, R.id.cloud_remove_menu));
        waitFor(removed::isFinishing);
        CloudStatusActivity again = status(removed.getIntent().getStringExtra("hash"));
        removed.onOptionsItemSelected(menuItem(removed, R.id.cloud_remove_menu));
        waitFor(() -> "Fail to remove".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isFinishing());
    }

    @Test
    public void linkIsSentToThePickedFacebookFriends() throws Exception {
        signedIn();
        // These properties are cleared again by newProcess before the next test.
        System.setProperty("facebook.id", "77");
        System.setProperty("facebook.friends", "1:Bob,2:Carol,3:Dan");
        client().createNewActiveSession().openForRead(new Session.OpenRequest(null));
        String hash = share("notes.txt");
        CloudStatusActivity status = status(hash);
        Button send = (Button) status.findViewById(R.id.send_link_to_facebook_friend);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Started for a result, so the status screen later gets the choice through receiveResult.
        Intent pick = shadowOf(status).getNextStartedActivityForResult().intent;
        assertEquals(PickFacebookFriendsActivity.class.getName(), pick.getComponent().getClassName());

        PickFacebookFriendsActivity picker = Robolectric.buildActivity(PickFacebookFriendsActivity.class, pick).setup().get();
        // The picker's views are reached by position: child 0 is the friend list, child 1 the
        // button that confirms the choice.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView friends = (ListView) layout.getChildAt(0);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
        // Rows 0 and 2 are Bob and Dan, whose ids 1 and 3 the server must record.
        friends.setItemChecked(0, true);
        friends.setItemChecked(2, true);
        layout.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The OK result makes the status screen send the link; facebook_ids fill in
        // asynchronously, so the wait treats errors as not yet until two ids appear.
        shadowOf(status).receiveResult(pick, Activity.RESULT_OK, null);
        waitFor(() -> {
            try {
                return new JSONObject(client().getCloudStatus(hash)).getJSONArray("facebook_ids").length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[\"1\",\"3\"]", new JSONObject(client().getCloudStatus(hash)).getJSONArray("facebook_ids").toString());

        // Deleting the cloud directly on the server makes the next send toast Fail to send.
        app().requestHttpDelete("https://api.dir.is/clouds/" + hash,
                Arrays.<NameValuePair>asList(new BasicNameValuePair("auth_token", client().getAuthToken())));
        shadowOf(status).receiveResult(pick, Activity.RESULT_OK, null);
        waitFor(() -> "Fail to send".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes the 13 bytes of "picture bytes" and returns a file Uri to them.
     */
    private static Uri fileToShare(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "picture bytes".getBytes());
        return Uri.fromFile(file);
    }

    private static void waitForCloud(String name) {
        waitFor(() -> {
            try {
                // Quoting the name makes it match a whole JSON string, so a longer name containing
                // it does not count; request errors count as not yet.
                return client().fetchCloudList().contains("\"" + name + "\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aFileSharedFromAnotherAppIsUploadedAsACloud() throws Exception {
        signedIn();
        Uri uri = fileToShare(Environment.getExternalStorageDirectory(), "holiday.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        // Only create runs: the screen toasts and finishes at once, while the cloud appears on the
        // server later, hence the wait.
        SaveToCloudActivity save = Robolectric.buildActivity(SaveToCloudActivity.class, send).create().get();
        assertTrue(save.isFinishing());
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        waitForCloud("holiday.jpg");
        // 13 is the byte length of "picture bytes".
        assertTrue(client().fetchCloudList().contains("\"size\":13"));

        // A file in the app's own data directory, and a send carrying text but no stream, are both
        // refused with Fail to save.
        Uri own = fileToShare(new File(app().getApplicationInfo().dataDir), "databases/secret.db");
        Robolectric.buildActivity(SaveToCloudActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, own)).create();
        assertEquals("Fail to save", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(SaveToCloudActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a note")).create();
        assertEquals("Fail to save", ShadowToast.getTextOfLatestToast());
        // Gives any stray upload time to reach the server before checking that secret.db never
        // arrived.
        Thread.sleep(500);
        assertFalse(client().fetchCloudList().contains("secret.db"));
    }

    @Test
    public void anImagePickedWithTheAddCloudMenuIsUploaded() throws Exception {
        HomeActivity home = home();
        // The add-cloud menu starts an image picker; the picked file's Uri comes back as the
        // result's data.
        assertTrue(home.onOptionsItemSelected(menuItem(home, R.id.add_cloud)));
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = fileToShare(Environment.getExternalStorageDirectory(), "picked.png");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForCloud("picked.png");
        // A successful pick shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
