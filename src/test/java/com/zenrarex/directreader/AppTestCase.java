/*
 * Shared base for the Robolectric tests. Before each test class it checks whether anything answers
 * on local port 443. If nothing does, it rebuilds target/served as an Office tree and a Home tree
 * with set contents and modification times, then starts a server process on them, so later classes
 * reuse that same process. Before each test it clears the singletons that would otherwise live on
 * in one JVM. The helpers sign a user up through the app's own HTTP calls and build HomeActivity.
 * They drive its lists by tapping rows and running the main looper through waitFor until
 * background loads arrive, then read items, names and texts back from adapters and views.
 */
package com.zenrarex.directreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenrarex.directreader.accounts.LoginActivity;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.HomeActivity;
import com.zenrarex.directreader.ui.settings.SettingsActivity;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, started once in its own process on
 * two folders, Office and Home, that stand for two computers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAccountManager.class)
public abstract class AppTestCase {
    public static final File SERVED = new File("target/served");
    /**
     * Counter that, with nanoTime in newEmail, makes each signed-up address differ from earlier
     * calls.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    /**
     * Runs once per subclass; the isUp check lets the second and later classes skip rewriting the
     * files and starting a second server on the same port.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        if (isUp()) {
            return;
        }
        // Removes files earlier runs added, such as Home/new.txt or Home/same, so a freshly
        // started server sees only the six files below.
        SettingsActivity.DeleteRecursive(SERVED);
        // The seconds give distinct modification times (report 3000, summary 2500, notes 2000,
        // plan 1000, empty 500), which the recents and date-sort tests rely on. The contents set
        // sizes, such as 5 for notes.txt and 0 for empty.txt.
        write("Office/docs/report.txt", "quarterly report", 3000);
        write("Office/docs/plan.doc", "the plan for the next year", 1000);
        write("Office/docs/a-summary.pdf", "sum", 2500);
        write("Office/notes.txt", "notes", 2000);
        write("Office/empty.txt", "", 500);
        write("Home/photo.png", "not really a picture", 4000);
        // The jdk.net.hosts.file property makes the server JVM resolve names through stubs/hosts;
        // the Office and Home directories are its arguments, and its output goes to
        // target/server.log.
        Process server = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts", "-cp", "target/classes",
                "server.StandInServer", new File(SERVED, "Office").getPath(), new File(SERVED, "Home").getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // The process outlives this method, so it is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for at most 300 tries, about 30 seconds; if the port never opens, the
        // method returns anyway and the first request fails instead.
        for (int i = 0; i < 300 && !isUp(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isUp() {
        // Any accepted TCP connection counts as a running server; a refused one throws and counts
        // as down.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a served file, its modification time the given seconds after a fixed day. */
    protected static void write(String path, String content, long seconds) throws IOException {
        // path is relative to SERVED, so Office/notes.txt becomes target/served/Office/notes.txt;
        // missing parent folders are created first.
        File file = new File(SERVED, path);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        // Time is a fixed millisecond base plus seconds*1000; write(..., 2000) lands 2,000,000 ms
        // after the base, so relative order follows the seconds given.
        file.setLastModified(1_370_000_000_000L + seconds * 1000);
    }

    /** The process lives on between tests here, as it doesn't on a device: its singletons start anew. */
    @Before
    public void newProcess() throws Exception {
        // Nulling DBHelper's static _instance by reflection makes the next getInstance open the
        // database anew; FolderJobsTest calls this method directly to reopen after changing the
        // schema version.
        Field db = DBHelper.class.getDeclaredField("_instance");
        db.setAccessible(true);
        db.set(null, null);
        // Clears the Facebook session and the facebook.* properties a test may set, so they never
        // reach the next test.
        Session.setActiveSession(null);
        for (String key : Arrays.asList("facebook.id", "facebook.name", "facebook.email", "facebook.friends")) {
            System.clearProperty(key);
        }
    }

    protected static String newEmail() {
        return "user" + USERS.incrementAndGet() + "x" + System.nanoTime() + "@example.com";
    }

    protected static DRApplication app() {
        return (DRApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * keysAndValues alternate key and value; an odd count throws on the last key. The request goes
     * through the app's requestHttpPost, and the response body comes back as a string.
     */
    protected static String post(String url, String... keysAndValues) throws IOException {
        List<org.apache.http.NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
        }
        return EntityUtils.toString(app().requestHttpPost(url, params).getEntity());
    }

    /** Signs a new user up on the server, and stores the account as LoginActivity does. */
    protected static Account signedIn() throws Exception {
        // Registers, then signs in with the same email and password, parsing the answer with the
        // app's own parser so the account carries the token and relay URLs the app would store.
        String email = newEmail();
        post("https://api.dir.is/users.json", "email", email, "password", "secret");
        LoginActivity.LoginResult result = LoginActivity.parseLoginResult(
                post("https://api.dir.is/users/sign_in.json", "email", email, "password", "secret"));
        Bundle data = new Bundle();
        data.putString("USER_ID", result.userID);
        data.putString("RELAY_REQUEST_URL", result.relayRequestURL);
        data.putString("RELAY_CLOUD_CREATE_URL", result.relayCloudCreateURL);
        Account account = new Account(email, "com.zenrarex.directreader");
        // The auth token is stored as the account password; tests read it back with getPassword
        // and replace it with setPassword.
        AccountManager.get(app()).addAccountExplicitly(account, result.authToken, data);
        return account;
    }

    /** Opens the sign-in screen that Android starts for HomeActivity's AccountManager.addAccount. */
    protected static LoginActivity startedLogin(Activity home) {
        // A one-element array lets the lambda hand out the intent it polls for.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
    }

    /** HomeActivity signed in, once the Device tab lists the computers. */
    protected static HomeActivity home() throws Exception {
        // The account must exist before HomeActivity is built.
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The Office row appears only after the device list request completes in the background.
        waitFor(() -> names(shownList(home)).contains("Office"));
        return home;
    }

    /** Taps the row of the item so named, as its ListView does. */
    protected static void tap(BaseListFragment list, String name) {
        // Rows sit below the header views, so the clicked position is the name's index plus the
        // header count; with one header, the third item is position 3.
        ListView view = ((PullToRefreshListView) list.getView().findViewById(R.id.list)).getRefreshableView();
        view.performItemClick(null, names(list).indexOf(name) + view.getHeaderViewsCount(), 0);
        // Runs the work the click posted, so its effects are visible when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a folder of the Device tab's list, and returns the list that opens, once loaded. */
    protected static BaseListFragment openFolder(HomeActivity home, String name) {
        // Keeping the current fragment lets the wait tell the newly shown list from it; a
        // non-empty check alone would pass on the old list.
        BaseListFragment list = shownList(home);
        tap(list, name);
        waitFor(() -> shownList(home) != list && !items(shownList(home)).isEmpty());
        return shownList(home);
    }

    /** The menu item with this id, as the action bar hands it to onOptionsItemSelected. */
    protected static MenuItem menuItem(Activity activity, int id) {
        return new ActionMenuItem(activity, 0, id, 0, 0, "");
    }

    /** The folder list that the Device tab shows. */
    protected static BaseListFragment shownList(HomeActivity home) {
        // Null until the Device tab's wrapper fragment exists; the current list is the child
        // tagged ListFragment, which changes as folders open.
        return home.mFolderListWrapperFragment == null ? null : (BaseListFragment)
                home.mFolderListWrapperFragment.getChildFragmentManager().findFragmentByTag("ListFragment");
    }

    /** The items a list fragment shows, in their order. */
    protected static List<FolderListItem> items(Fragment fragment) {
        // Entries that are not FolderListItem are skipped; a missing fragment, view or adapter
        // yields an empty list rather than an exception, so waitFor conditions can call this
        // early.
        List<FolderListItem> items = new ArrayList<>();
        if (fragment == null || fragment.getView() == null) {
            return items;
        }
        PullToRefreshListView list = (PullToRefreshListView) fragment.getView().findViewById(R.id.list);
        Adapter adapter = list.getRefreshableView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof FolderListItem) {
                items.add((FolderListItem) adapter.getItem(i));
            }
        }
        return items;
    }

    /**
     * Same order as items, so an index found here picks the same row in items and in tap.
     */
    protected static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        for (FolderListItem item : items(fragment)) {
            names.add(item.name);
        }
        return names;
    }

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition gets 20 seconds of wall time; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Drains main-looper tasks on each pass, so results that background work posts to the
            // main thread arrive before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last drain runs work queued by the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views under a view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only VISIBLE views count, so INVISIBLE and GONE views and everything under them drop
        // out; empty texts are skipped, and order is depth-first over children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
