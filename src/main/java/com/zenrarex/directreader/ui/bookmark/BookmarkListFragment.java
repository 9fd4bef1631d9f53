/*
 * Shows the user's bookmarks in a pull-to-refresh list and acts on taps and long presses. A
 * BookmarkListLoader, built with the fragment's email and device, fills the inherited item list
 * through loader 0. onStart loads that list when it is empty, and a pull restarts the loader. A
 * tap routes by item type to the cloud status screen, a download dialog, or a pushed
 * FolderListFragment. A long press opens an action mode whose only visible command deletes the
 * bookmark through DBHelper and restarts the loader. onViewCreated must run before onStart, since
 * it sets mLoaderManager.
 */
package com.zenrarex.directreader.ui.bookmark;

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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.loader.bookmark.BookmarkListLoader;
import com.zenrarex.directreader.sqlite.DBHelper;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.cloud.CloudStatusActivity;
import com.zenrarex.directreader.ui.folder.DownloadProgressDialogFragment;
import com.zenrarex.directreader.ui.folder.FolderListFragment;

import roboguice.inject.InjectResource;

public class BookmarkListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static String TAG = "BookmarkListFragment";
	
	private LayoutInflater mInflater = null;

	public DBHelper mDBHelper;
	private LoaderManager mLoaderManager;
	@InjectResource(R.string.Bookmark) private String BOOKMARK;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		return mInflater.inflate(R.layout.folder_list_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is given mItemList, the same list onItemClick and onItemLongClick index
		// into, so rows and clicks stay in step; setNotifyOnChange makes adapter-side edits redraw
		// at once.
		mAdapter = new BookmarkListArrayAdapter(mActivity, android.R.id.empty, R.string.NoData, mItemList);
		mAdapter.setNotifyOnChange(true);
		mListView.setAdapter(mAdapter);
		
		mDBHelper = DBHelper.getInstance(mActivity);
		mLoaderManager = getLoaderManager();
		
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		// The footer is added as not selectable, so tapping it does not count as an item click.
		mListView.addFooterView(mInflater.inflate(R.layout.bottomline, null, false), null, false);
		
		mEmptyMsgImage.setImageResource(R.drawable.empty_bookmark);
		mEmptyMsgTitle.setText(R.string.BookmarkTitle);
		mEmptyMsgDesc.setText(R.string.BookmarkDesc);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only an empty list triggers a load, so coming back to this fragment keeps the items
		// already shown; fresh data comes from a pull or after an unbookmark.
		if (mItemList.size() == 0) {
			mLoaderManager.initLoader(0, null, this).forceLoad();
		}
		
		EasyTracker.getInstance().setContext(getActivity());
        EasyTracker.getTracker().sendView("BookmarkList");
	}
	
	/**
	 * The args bundle is ignored; the loader gets mEmail and mDevice as they are when it is
	 * created, so a later change to either needs restartLoader to take effect.
	 */
	@Override
	public Loader getCreatedLoader(int id, Bundle args) {
		Bundle bundle = new Bundle();
		bundle.putString("email", mEmail);
		bundle.putString("device", mDevice);
		return new BookmarkListLoader(mActivity, bundle);
	}
	@Override
	public String getTitle() {
		return BOOKMARK;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// restartLoader drops the current loader 0 and builds a new one through getCreatedLoader,
		// where initLoader would reuse the old one.
		mLoaderManager.restartLoader(0, null, this).forceLoad();
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		
		// List positions run one ahead of mItemList, so position 1 reads index 0. item.type must
		// be non-null for the checks below.
		FolderListItem item = mItemList.get(position - 1);
		
		// Types compare case-insensitively; "DROPIT" and "FILE" are special, and every other type,
		// unknown ones included, is opened as a folder.
		if (item.type.equalsIgnoreCase("DROPIT")) {
			Intent intent = new Intent(mActivity, CloudStatusActivity.class);
			intent.putExtra("hash", item.path);
			startActivity(intent);
		} else if (item.type.equalsIgnoreCase("FILE")) {
			DialogFragment newFragment = new DownloadProgressDialogFragment();
			Bundle savedBundle = new Bundle();
			savedBundle.putString("email", mEmail);
			savedBundle.putString("name", item.name);
			savedBundle.putString("device", item.device);
			savedBundle.putString("size", item.size);
			savedBundle.putString("path", item.path);
			// The dialog gets the client's auth token and relay URL as read at tap time.
			savedBundle.putString("auth_token", mClient.getAuthToken());
			savedBundle.putString("relayRequestUrl", mClient.getRelayRequestURL());
			newFragment.setArguments(savedBundle);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			newFragment.show(ft, "dialog");
		} else {
			Fragment newFragment = new FolderListFragment();
			Bundle savedBundle = new Bundle();
			savedBundle.putString("email", mEmail);
			savedBundle.putString("path", item.path);
			// Bookmarks without a device fall back to this fragment's device.
			savedBundle.putString("device", item.device != null ? item.device: mDevice);
			savedBundle.putString("type", item.type);
			newFragment.setArguments(savedBundle);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.folder_list_fragment_container, newFragment, "ListFragment");
			// Putting the swap on the back stack lets Back return to the bookmark list, and the up
			// arrow is enabled to match.
			ft.addToBackStack(null);
			ft.commit();
			mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// While an action mode is open, a long press is not consumed and does not replace
		// mLongClickedItem, so the open menu keeps acting on the first item.
		if (mActionMode != null) {
			return false;
		} else {
			mLongClickedItem = mItemList.get(position - 1);
			mActionMode = mActivity.startActionMode(this);
			mActionMode.setTitle(mLongClickedItem.name);
			return true;
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Clearing first stops a repeated prepare from stacking a second copy of the menu; of the
		// two bookmark commands only unbookmark is shown, since every row here is a bookmark.
		menu.clear();
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		
		menu.findItem(R.id.list_context_menu_unbookmark).setVisible(true);
		menu.findItem(R.id.list_context_menu_bookmark).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean res = false;
		
		AdapterView.AdapterContextMenuInfo info;
		// A menu info of another type ends handling with false before any command runs.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch	(ClassCastException e) {
			return res;
		}
		
		switch (item.getItemId()) {
		case R.id.list_context_menu_unbookmark:
			// The bookmark is keyed by email, the item's device and its path. On success the
			// loader restarts so the removed row disappears; otherwise only a toast reports the
			// failure. Either way the action mode closes and the click counts as handled.
			if (mDBHelper.deleteBookmark(mEmail, mLongClickedItem.device, mLongClickedItem.path)) {
				// update list fragment
				mLoaderManager.restartLoader(0, null, this).forceLoad();
			}
			else {
				Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
			}
			mode.finish();
			res = true;
			break;
		default:
			break;
		}
		
		return res;
	}
}
