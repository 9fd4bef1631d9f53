/*
 * Shows one level of an account's folders and starts the action for each kind of entry. Items load
 * through FolderListLoader using the fragment's email, device, path and type, and a pull to
 * refresh restarts loader 0. A tap on a DROPIT entry opens its cloud status screen. A tap on a
 * file opens a download dialog. A tap on anything else replaces this fragment with a bookmark,
 * recent or nested folder list and adds the change to the back stack. A long press opens an action
 * mode that adds or removes a bookmark through DBHelper and then redraws the row. The list,
 * adapter, client and path fields are shared with BaseListFragment.
 */
package com.zenrarex.directreader.ui.folder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.loader.folder.FolderListLoader;
import com.zenrarex.directreader.sqlite.BookmarkItem;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.bookmark.BookmarkListFragment;
import com.zenrarex.directreader.ui.cloud.CloudStatusActivity;
import com.zenrarex.directreader.ui.recent.RecentListFragment;
import com.zenrarex.directreader.util.StringUtils;

import roboguice.inject.InjectResource;

/**
 *  This fragment is used to display file/folder list of the cloud account
 */
public class FolderListFragment extends BaseListFragment
    implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
    private static String TAG = "FolderListFragment";
    /**
     * RoboGuice fills these string fields from resources.
     */
    @InjectResource(R.string.AppName)
    private String APP_NAME;
    @InjectResource(R.string.Recents)
    private String RECENTS;
    @InjectResource(R.string.CantOpenEmptyFile)
    private String CANT_OPEN_EMPTY_FILE;
    public DBHelper mDBHelper;
    private LayoutInflater mInflater;

    /**
     * Set in onViewCreated and used by onStart and onRefresh, so the view must be created before
     * either runs.
     */
    protected LoaderManager mLoaderManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        return inflater.inflate(R.layout.folder_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "FolderListFragment onViewCreated " + this.getTag());

        // The adapter wraps the mItemList shared with the base class. With notify-on-change set to
        // true, changes made through the adapter redraw the list.
        mAdapter = new FolderListArrayAdapter(mActivity, android.R.id.empty, R.string.NoData, mItemList);
        // The adapter needs the client to start cloud-create tasks from file rows.
        mAdapter.setDirectlyClient(mClient);
        mAdapter.setNotifyOnChange(true);
        mListView.setAdapter(mAdapter);

        //initiate the local SQLite database that will hold the bookmarked items
        mDBHelper = DBHelper.getInstance(mActivity);

        // Initiate the loader manager instance
        mLoaderManager = getLoaderManager();

        //Setting the on screen touch listener events here in this fragment
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        //Displays the bottom line at the end of all the files inside this folder/directory
        mListView.addFooterView(mInflater.inflate(R.layout.bottomline, null, false), null, false);

        //sets the image and text that is dispalyed to the user when the folder is empty
        mEmptyMsgImage.setImageResource(R.drawable.empty_device);
        // The root device list is the case where both path and device are "device". It gets its
        // own empty-state text.
        if (isDeviceList()) {
            mEmptyMsgTitle.setText(R.string.DeviceTitle);
            mEmptyMsgDesc.setText(R.string.DeviceDesc);
        } else {
            mEmptyMsgTitle.setText(R.string.EmptyFolder);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");

        // initalise the loader manager instance
        mLoaderManager.initLoader(0, null, this);

        //this sends the screen view count for analytics/tracker
        EasyTracker.getInstance().setContext(getActivity());
        EasyTracker.getTracker().sendView("FolderList");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public Loader getCreatedLoader(int id, Bundle args){
        Bundle req_args = new Bundle();
        req_args.putString("email", mEmail);
        req_args.putString("device", mDevice);
        req_args.putString("path", mPath);
        req_args.putString("type", mType);
        return new FolderListLoader(mActivity, req_args);
    }

    private boolean isDeviceList() {
        return (mPath.equals("device") && mDevice.equals("device"));
    }

    @Override
    public String getTitle(){
        // The root list uses the app name as its title. Deeper lists use the folder name taken
        // from device and path.
        return isDeviceList() ? APP_NAME : StringUtils.getFolderName(mDevice, mPath);
    }

    @Override
    protected void sortAfterLoading() {
        // The device root keeps the order the loader gave. Every other path is sorted with
        // sortBy(0).
        if (!mPath.equalsIgnoreCase("device"))
            sortBy(0);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // restartLoader drops the current results and loads again, while initLoader in onStart
        // reuses an existing loader.
        mLoaderManager.restartLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View
            view, int position, long id) {
        // A tap closes any open action mode before it is handled.
        if (mActionMode != null)
            mActionMode.finish();
        // The list position is one more than the mItemList index, so position 1 maps to index 0.
        FolderListItem item = mItemList.get(position-1);
        if (item.type.equalsIgnoreCase("DROPIT")) {
            Intent cloudProgressIntent = new Intent(mActivity, CloudStatusActivity.class);
            cloudProgressIntent.putExtra("hash", item.path);
            startActivity(cloudProgressIntent);
        } else if (item.type.equalsIgnoreCase("FILE") || item.type.equalsIgnoreCase("SHARED")){
            // Zero-byte files show a toast instead of a download. The size string must be a
            // number.
            if (Double.valueOf(item.size) == 0) {
                Toast.makeText(mActivity, CANT_OPEN_EMPTY_FILE, Toast.LENGTH_SHORT).show();
                return;
            }
            DialogFragment dialog = new DownloadProgressDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("email", mEmail);
            bundle.putString("name", item.name);
            bundle.putString("device", item.device);
            bundle.putString("size", item.size);
            bundle.putString("path", item.path);
            // The dialog gets the token and relay URL from the client so it can request the file
            // itself.
            bundle.putString("auth_token", mClient.getAuthToken());
            bundle.putString("relayRequestUrl", mClient.getRelayRequestURL());
            dialog.setArguments(bundle);
            FragmentTransaction fragment_transaction = getFragmentManager().beginTransaction();
            dialog.show(fragment_transaction, "dialog");
        } else {
            Fragment fragment;
            // These checks are case-sensitive. Any type other than "bookmark" or "RECENTS" opens a
            // nested FolderListFragment.
            if (item.type.equals("bookmark"))
                fragment = new BookmarkListFragment();
            else if (item.type.equals("RECENTS"))
                fragment = new RecentListFragment();
            else
                fragment = new FolderListFragment();

            Bundle bundle = new Bundle();
            // Entries without their own device stay on the current device.
            String device = item.device != null ?
                                    item.device : mDevice;

            bundle.putString("email", mEmail);
            bundle.putString("path", item.path);
            bundle.putString("device", device);
            bundle.putString("type", item.type);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.folder_list_fragment_container, fragment, "ListFragment");
            // Adding the change to the back stack lets Back return to this list.
            transaction.addToBackStack(null);
            transaction.commit();
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mActivity.setTitle(StringUtils.getFolderName(device, item.path));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View
            view, int position, long id) {
        // While an action mode is open, a long press returns false and starts nothing.
        if (mActionMode != null)
            return false;

        mLongClickedItem = mItemList.get(position - 1);
        // Items that turn off the context menu return false, so no action mode starts.
        if (!mLongClickedItem.useContextMenu) {
            return false;
        }

        mActionMode = mActivity.startActionMode(this);
        mActionMode.setTitle(mLongClickedItem.getMenuTitleOnLongClick());
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode,
                                       Menu menu) {
        // The long-pressed item decides which menu entries appear.
        return mLongClickedItem.inflateMenuOnLongClick(actionMode.getMenuInflater(), menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode,
                                       MenuItem menuItem) {
        boolean handled;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                    menuItem.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        switch(menuItem.getItemId()){
            case R.id.list_context_menu_bookmark:
                BookmarkItem i = new BookmarkItem(mLongClickedItem);
                // isBookmarked flips only when the database call succeeds, and the adapter then
                // redraws the bookmark icon.
                if(mDBHelper.insertBookmark(mEmail, i)) {
                    mLongClickedItem.isBookmarked = !mLongClickedItem.isBookmarked;
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mActivity,
                            "Error", Toast.LENGTH_SHORT).show();
                }
                // The action mode closes whether or not the database call succeeded.
                actionMode.finish();
                handled = true;
                break;
            case R.id.list_context_menu_unbookmark:
                if(mDBHelper.deleteBookmark(mEmail, mLongClickedItem.device, mLongClickedItem.path)) {
                    mLongClickedItem.isBookmarked = !mLongClickedItem.isBookmarked;
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mActivity,
                            "Error", Toast.LENGTH_SHORT).show();
                }
                actionMode.finish();
                handled = true;
                break;
                default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        super.onLoadFinished(loader, data);
        // The email is read from the client after every load. Later download and navigation
        // bundles use it.
        mEmail = mClient.getEmail();
    }

}
