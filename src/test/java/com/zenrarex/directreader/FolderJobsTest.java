/*
 * Tests of browsing the served folders from the Device tab. They cover the computer list, folder
 * contents, navigating back and home, and keeping state over activity recreation. They also cover
 * pull-to-refresh and the refresh button, load failures and sign-out on a refused token, sorting,
 * and downloading and opening files. Refused downloads, bookmarks through the long-press action
 * mode, and the Recents list are tested as well. Each test builds a signed-in HomeActivity and
 * walks it with openFolder and tap, reading rows back from the adapters. Expected names, sizes and
 * orders follow from the contents and modification times AppTestCase writes.
 */
package com.zenrarex.directreader;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.HomeActivity;
import com.zenrarex.directreader.ui.bookmark.BookmarkListFragment;
import com.zenrarex.directreader.ui.folder.DownloadProgressDialogFragment;
import com.zenrarex.directreader.ui.recent.RecentListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderJobsTest extends AppTestCase {

    private static FolderListItem item(BaseListFragment list, String name) {
        // An absent name gives index -1, and get then throws.
        return items(list).get(names(list).indexOf(name));
    }

    @Test
    public void computersThenFoldersWithBackUpAndHome() throws Exception {
        HomeActivity home = home();
        // Computers come in the order Office, Home, which is not alphabetical.
        assertEquals(Arrays.asList("Office", "Home"), names(shownList(home)));

        BaseListFragment root = openFolder(home, "Office");
        // Folders come before files, each group sorted by name, and a computer's root ends with
        // the Recents and Bookmarks entries.
        assertEquals(Arrays.asList("docs", "empty.txt", "notes.txt", "Recents", "Bookmarks"), names(root));
        // Sizes are byte counts held as strings: "notes" is 5 bytes.
        assertEquals("5", item(root, "notes.txt").size);
        assertEquals("txt", item(root, "notes.txt").ext);

        BaseListFragment docs = openFolder(home, "docs");
        assertEquals("docs", home.getTitle().toString());
        assertEquals(Arrays.asList("a-summary.pdf", "plan.doc", "report.txt"), names(docs));

        // Back and the action bar's up button each go one level up, from docs to Office; the home
        // menu item returns to the computer list with the app name as title.
        home.onBackPressed();
        assertEquals(root, shownList(home));
        openFolder(home, "docs");
        assertTrue(home.onOptionsItemSelected(menuItem(home, android.R.id.home)));
        assertEquals(root, shownList(home));
        home.onOptionsItemSelected(menuItem(home, R.id.menu_home));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Office", "Home"), names(shownList(home)));
        assertEquals(home.getString(R.string.AppName), home.getTitle().toString());
        // The home item is still handled when the computer list is already shown.
        assertTrue(home.onOptionsItemSelected(menuItem(home, R.id.menu_home)));
    }

    @Test
    public void aRecreatedHomeKeepsTheOpenFolder() throws Exception {
        signedIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> names(shownList(controller.get())).contains("Office"));
        openFolder(controller.get(), "Office");
        openFolder(controller.get(), "docs");
        // recreate destroys and rebuilds the activity; the new instance must show Office/docs
        // again.
        HomeActivity again = controller.recreate().get();
        waitFor(() -> !items(shownList(again)).isEmpty());
        assertEquals(Arrays.asList("a-summary.pdf", "plan.doc", "report.txt"), names(shownList(again)));
    }

    @Test
    public void pullToRefreshAndTheRefreshButtonLoadAgain() throws Exception {
        HomeActivity home = home();
        BaseListFragment root = openFolder(home, "Home");
        assertFalse(names(root).contains("new.txt"));
        // The file is added after the list loaded, so only a reload can show it.
        write("Home/new.txt", "new", 100);
        View list = root.getView().findViewById(R.id.list);
        long time = SystemClock.uptimeMillis();
        // A press near the top, then 20 moves of 30 px down to y=600, drags the list far enough to
        // start pull-to-refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 600, 0));
        waitFor(() -> names(root).contains("new.txt"));

        // Deleting the file, then pressing the refresh button, checks the second reload path.
        new File(SERVED, "Home/new.txt").delete();
        root.getView().findViewById(R.id.refresh_button).performClick();
        waitFor(() -> !names(root).contains("new.txt"));
    }

    @Test
    public void anAnswerWithoutAListFailsToLoadAndARefusedTokenSignsOut() throws Exception {
        HomeActivity home = home();
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app());
        android.accounts.Account account = accounts.getAccountsByType("com.zenrarex.directreader")[0];
        String relay = accounts.getUserData(account, "RELAY_REQUEST_URL");
        // Replacing /command with /clouds sends the folder request to an endpoint whose answer
        // holds no list; the load fails but the account stays.
        accounts.setUserData(account, "RELAY_REQUEST_URL", relay.replace("/command", "/clouds"));
        shownList(home).getView().findViewById(R.id.refresh_button).performClick();
        waitFor(() -> "Fail to load".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, accounts.getAccountsByType("com.zenrarex.directreader").length);

        ShadowToast.reset();
        accounts.setUserData(account, "RELAY_REQUEST_URL", relay);
        // A refused token makes the same failure also remove the account.
        accounts.setPassword(account, "refused");
        shownList(home).getView().findViewById(R.id.refresh_button).performClick();
        waitFor(() -> "Fail to load".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, accounts.getAccountsByType("com.zenrarex.directreader").length);
    }

    @Test
    public void sortMenuOrdersTheShownList() throws Exception {
        HomeActivity home = home();
        openFolder(home, "Office");
        BaseListFragment docs = openFolder(home, "docs");
        int[] menu = {R.id.sortByFileType, R.id.sortBySize, R.id.sortByModifyDate, R.id.sortByName};
        // By type the extensions run doc, pdf, txt. By size, largest first: plan.doc 26 bytes,
        // report.txt 16, a-summary.pdf 3. By date, newest first: 3000, 2500 and 1000 seconds past
        // the base. By name, ascending.
        String[][] orders = {
                {"plan.doc", "a-summary.pdf", "report.txt"},
                {"plan.doc", "report.txt", "a-summary.pdf"},
                {"report.txt", "a-summary.pdf", "plan.doc"},
                {"a-summary.pdf", "plan.doc", "report.txt"}};
        for (int i = 0; i < menu.length; i++) {
            assertTrue(home.onOptionsItemSelected(menuItem(home, menu[i])));
            assertEquals(Arrays.asList(orders[i]), names(docs));
        }

        // Files f00 to f31 alternate 1 and 2 bytes, so 16 of each size tie; sorting by size must
        // put all 2-byte files before all 1-byte ones.
        for (int i = 0; i < 32; i++) {
            write(String.format("Home/same/f%02d", i), i % 2 == 0 ? "a" : "bb", i);
        }
        // Two backs go from docs to Office and then to the computer list, so Home can be reopened
        // and list the new folder.
        home.onBackPressed();
        home.onBackPressed();
        openFolder(home, "Home");
        BaseListFragment same = openFolder(home, "same");
        assertTrue(home.onOptionsItemSelected(menuItem(home, R.id.sortBySize)));
        for (int i = 0; i < 32; i++) {
            assertEquals(i < 16 ? "2" : "1", items(same).get(i).size);
        }
    }

    @Test
    public void downloadSavesTheFileAndOpensItInAViewer() throws Exception {
        HomeActivity home = home();
        openFolder(home, "Office");
        BaseListFragment docs = openFolder(home, "docs");
        // The first tap downloads to DRDownload/<email>/Office/docs/report.txt on external
        // storage, then starts a text/plain viewer on it.
        tap(docs, "report.txt");
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        File saved = new File(Environment.getExternalStorageDirectory(),
                "DRDownload/" + docs.mEmail + "/Office/docs/report.txt");
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        assertEquals(saved.toURI().getPath(), view[0].getData().getPath());
        assertEquals("quarterly report", new String(Files.readAllBytes(saved.toPath())));

        // After the local copy changes, a second tap opens it without downloading over it, so the
        // changed content stays.
        Files.write(saved.toPath(), "QUARTERLY REPORT".getBytes());
        tap(docs, "report.txt");
        waitFor(() -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals("QUARTERLY REPORT", new String(Files.readAllBytes(saved.toPath())));

        // A row typed SHARED still opens at a path ending in Office/docs/plan.doc.
        item(docs, "plan.doc").type = "SHARED";
        tap(docs, "plan.doc");
        waitFor(() -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertTrue(view[0].getData().getPath().endsWith("/Office/docs/plan.doc"));
    }

    @Test
    public void anEmptyFileAndAPathLeavingDRDownloadAreRefused() throws Exception {
        HomeActivity home = home();
        BaseListFragment root = openFolder(home, "Office");
        // An empty file is refused with a toast at once, before any download.
        tap(root, "empty.txt");
        assertEquals(home.getString(R.string.CantOpenEmptyFile), ShadowToast.getTextOfLatestToast());

        // Arguments are set by hand with a path climbing four levels up. The download must fail
        // with a Something's wrong toast, start no viewer and write nothing at the top of external
        // storage.
        DownloadProgressDialogFragment download = new DownloadProgressDialogFragment();
        Bundle args = new Bundle();
        for (String[] arg : new String[][] {{"email", root.mEmail}, {"name", "x"}, {"device", "Office"},
                {"size", "5"}, {"path", "../../../../notes.txt"}, {"auth_token", "t"}, {"relayRequestUrl", "https://api.dir.is/command"}}) {
            args.putString(arg[0], arg[1]);
        }
        download.setArguments(args);
        download.show(home.getSupportFragmentManager(), "dialog");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Something's wrong"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "notes.txt").exists());
    }

    private static void actionMenu(BaseListFragment list, String name, int action) throws Exception {
        // Long-presses the row to start the action mode, then reads the private mActionMode to
        // reach its menu; the action must be visible before onActionItemClicked runs it.
        ListView view = ((PullToRefreshListView) list.getView().findViewById(R.id.list)).getRefreshableView();
        int position = names(list).indexOf(name) + view.getHeaderViewsCount();
        assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0));
        Field field = BaseListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        assertTrue(mode.getMenu().findItem(action).isVisible());
        assertTrue(list.onActionItemClicked(mode, mode.getMenu().findItem(action)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarksFromTheActionModeAndTheBookmarksList() throws Exception {
        HomeActivity home = home();
        BaseListFragment root = openFolder(home, "Office");
        actionMenu(root, "docs", R.id.list_context_menu_bookmark);
        actionMenu(root, "notes.txt", R.id.list_context_menu_bookmark);
        assertTrue(item(root, "docs").isBookmarked);
        assertEquals(2, DBHelper.getInstance(app()).getAllBookmark(root.mEmail, "Office").size());
        // Setting the stored user version to 1 and then reopening through newProcess makes the
        // helper meet an older version; the two bookmarks must survive it.
        SQLiteDatabase older = SQLiteDatabase.openDatabase(app().getDatabasePath("directreader.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        older.setVersion(1);
        older.close();
        newProcess();
        assertEquals(2, DBHelper.getInstance(app()).getAllBookmark(root.mEmail, "Office").size());
        actionMenu(root, "notes.txt", R.id.list_context_menu_unbookmark);
        assertFalse(item(root, "notes.txt").isBookmarked);

        // Only docs remains bookmarked, and opening it from Bookmarks lists the same files as from
        // Office.
        BaseListFragment bookmarks = openFolder(home, "Bookmarks");
        assertTrue(bookmarks instanceof BookmarkListFragment);
        assertEquals(Arrays.asList("docs"), names(bookmarks));
        BaseListFragment docs = openFolder(home, "docs");
        assertEquals(Arrays.asList("a-summary.pdf", "plan.doc", "report.txt"), names(docs));

        home.onBackPressed();
        // Unbookmarking from the Bookmarks list empties both the list and the database.
        actionMenu(bookmarks, "docs", R.id.list_context_menu_unbookmark);
        waitFor(() -> names(bookmarks).isEmpty());
        assertTrue(DBHelper.getInstance(app()).getAllBookmark(root.mEmail, "Office").isEmpty());
    }

    @Test
    public void recentsListsTheRecentFilesNewestFirst() throws Exception {
        HomeActivity home = home();
        openFolder(home, "Office");
        BaseListFragment recents = openFolder(home, "Recents");
        assertTrue(recents instanceof RecentListFragment);
        assertEquals("Recents", recents.getTitle());
        // Newest modification first: 3000, 2500, 2000, 1000 and 500 seconds past the base.
        assertEquals(Arrays.asList("report.txt", "a-summary.pdf", "notes.txt", "plan.doc", "empty.txt"),
                names(recents));
    }
}
