/*
 * Background loader that builds the entries for one folder view from the type, device and path in
 * its argument Bundle. The bookmark type reads saved bookmarks from SQLite. Any other type has the
 * injected client fetch either the device list or a folder's contents as JSON, which Gson turns
 * straight into FolderListItem objects. Kept items are completed by determineOtherInfos, and the
 * root also gets a bookmark entry. Null signals failure: an unauthenticated client, an error or
 * missing list in the reply, or a thrown I/O, security, cast or parse exception.
 */
package com.zenrarex.directreader.loader.folder;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.loader.AsyncLoader;
import com.zenrarex.directreader.sqlite.BookmarkItem;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.FolderListItem;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads folder list.
 */
public class FolderListLoader extends AsyncLoader<List<FolderListItem>> {

    private static final String TAG = "FolderListLoader";
    /**
     * Localized label used as the name of the bookmark entry appended at the root.
     */
    private final String BOOKMARKS;

    DBHelper mDBHelper;

    @Inject
    private Gson mGson;

    @Inject
    private DirectlyClient mClient;

    /**
     * Set only by the two-argument constructor; loadInBackground reads device, path and type from
     * it, so with the one-argument constructor it stays null.
     */
    Bundle mArgs;

    private String mDevice;

    public FolderListLoader(Context context) {
        super(context);
        mDBHelper = DBHelper.getInstance(context);
        BOOKMARKS = context.getString(R.string.Bookmarks);
    }

    public FolderListLoader(Context context, Bundle args) {
        this(context);

        mArgs = args;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    private String getFolderListResponse(String device, String path)
            throws IOException, GeneralSecurityException {
        // The literal path "device", in any letter case, selects the device list instead of a
        // folder listing, and the device argument is then not used.
        if (path.equalsIgnoreCase("device")) {
            return mClient.getDeviceList();
        } else {
            return mClient.getFolderList(device, path);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FolderListItem> loadInBackground() {

        String jsonResponse;
        FolderListResponse folderListResponse;
        List<FolderListItem> folderList = new ArrayList<FolderListItem>();

        AccountManager am = AccountManager.get(getContext());

        // An unauthenticated client is logged out, and the loader returns null rather than an
        // empty list.
        if (!mClient.isAuthenticated()) {
            Log.v(TAG, "loadInBackground::drAccount is null");
            mClient.logout();
            folderList = null;
        } else {
            String email = mClient.getEmail();
            String device = mArgs.getString("device");
            String path = mArgs.getString("path");
            String type = mArgs.getString("type");
            am.getPassword(mClient.account);

            // type must be non-null here, or equals throws NullPointerException.
            if (type.equals("bookmark")) {
                // Uses the same mapping as BookmarkListLoader: seven bookmark fields are copied
                // into each new item.
                List<BookmarkItem> bookmarks = mDBHelper.getAllBookmark(email, device);

                for (BookmarkItem bi : bookmarks) {
                    FolderListItem fli = new FolderListItem();
                    fli.device = bi.device;
                    fli.ext = bi.ext;
                    fli.modified = bi.modified;
                    fli.name = bi.name;
                    fli.path = bi.path;
                    fli.size = bi.size;
                    fli.type = bi.type;
                    folderList.add(fli);

                }
            } else {
                try {
                    jsonResponse = getFolderListResponse(device, path);
                    Log.v(TAG, "jsonResponse => " + jsonResponse);
                    folderListResponse = mGson.fromJson(jsonResponse, FolderListResponse.class);
                    // Gson returns null for empty input; raising JsonParseException routes that
                    // case to the shared catch, which returns null.
                    if (folderListResponse == null) {
                        throw new JsonParseException("Empty folder list response");
                    }
                    // Errors take precedence: with any error the result is null even if a list was
                    // also sent.
                    if (folderListResponse.errors != null && folderListResponse.errors.length > 0) {
                        Log.v(TAG, "Fail to fetch folder list: " + folderListResponse.errors[0]);
                        folderList = null;
                    } else if (folderListResponse.list == null) {
                        Log.v(TAG, "Fail to fetch folder list: no list");
                        folderList = null;
                    } else {
                        Log.v(TAG, "length => " + folderListResponse.list.size());
                        for (FolderListItem file : folderListResponse.list) {
                            Log.v(TAG, "filename => " + file.name);
                            // Drops the ".." parent entry so that only real children are listed;
                            // file.name must be non-null here.
                            if (!file.name.equals("..")) {
                                // Each kept item is completed by determineOtherInfos with the
                                // context, email and device before it is added.
                                file.determineOtherInfos(getContext(), email, device);
                                folderList.add(file);
                            }
                        }
                        // At the root, where the path is empty, a bookmark entry labelled with
                        // BOOKMARKS is appended after the folder items.
                        if (isRoot(path)) {
                            folderList.add(FolderListItem.newBookmarkItem(device, BOOKMARKS));
                        }
                    }
                } catch (IOException e) {
                    folderList = null;
                } catch (GeneralSecurityException e) {
                    // A security failure also ends the client session, while I/O and parse
                    // failures only make the result null.
                    mClient.logout();
                    folderList = null;
                } catch (ClassCastException | JsonParseException e) {
                    folderList = null;
                }

            }

        }

        return folderList;
    }


    /*
     * A utility method to determine if the given path is root.
     */
    private static boolean isRoot(String path) {
        // Only the empty string counts as root, so "/" is not root, and a null path throws
        // NullPointerException.
        boolean isRoot = false;
        if (path.equals(""))
            isRoot = true;
        return isRoot;
    }

    /**
     * Gson target for a folder list reply: errors, or entries mapped straight onto FolderListItem
     * fields.
     */
    public static class FolderListResponse {

        public String[] errors = null;
        public List<FolderListItem> list = null;

    }


}
