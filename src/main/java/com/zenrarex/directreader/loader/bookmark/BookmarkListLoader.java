/*
 * Background loader that reads the bookmarks saved in SQLite for an email and a device and turns
 * each one into a FolderListItem. The email and device come from the argument Bundle. That Bundle
 * is set only by the two-argument constructor, and loadInBackground dereferences it, so that
 * constructor must be used before a load. Stopping the loader asks it to cancel the load in
 * progress.
 */
package com.zenrarex.directreader.loader.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.sqlite.BookmarkItem;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.FolderListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * custom Loader class that extends AsyncTaskLoader
 */
public class BookmarkListLoader extends AsyncTaskLoader<List<FolderListItem>> {
    private final String BOOKMARKS;
    private static String TAG = "BookmarkListLoader";
    private Bundle mArgs;
    private DBHelper mDBHelper;
    private DRApplication drapplication;

    @Override
    protected void onStopLoading() {
        // Asks AsyncTaskLoader to cancel the running background load when the loader is stopped.
        cancelLoad();
    }

    // constructors
    public BookmarkListLoader(Context ctx) {
        super(ctx);
        // Takes the shared DBHelper instance obtained from the context.
        mDBHelper = DBHelper.getInstance(ctx);
        drapplication = (DRApplication) getContext().getApplicationContext();
        BOOKMARKS = ctx.getString(R.string.Bookmarks);
    }

    public BookmarkListLoader(Context ctx, Bundle args) {
        this(ctx);

        mArgs = args;
    }

    // Retrieve bookmarks from SQLite in background
    @Override
    public List<FolderListItem> loadInBackground() {

        List<FolderListItem> folderlist = new ArrayList<FolderListItem>();

        // A missing key yields null, and that null is passed on to getAllBookmark.
        String email = mArgs.getString("email");
        String device = mArgs.getString("device");
        List<BookmarkItem> bookmarks = mDBHelper.getAllBookmark(email, device);

        // Copies seven fields from each bookmark; priority, scope and message keep the
        // FolderListItem defaults.
        for (BookmarkItem bi : bookmarks) {
            FolderListItem fli = new FolderListItem();
            fli.device = bi.device;
            fli.ext = bi.ext;
            fli.modified = bi.modified;
            fli.name = bi.name;
            fli.path = bi.path;
            fli.size = bi.size;
            fli.type = bi.type;
            folderlist.add(fli);
        }

        return folderlist;
    }
}
