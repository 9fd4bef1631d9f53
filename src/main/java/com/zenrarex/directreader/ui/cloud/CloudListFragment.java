/*
 * Lists the user's shared clouds and opens the status screen for the one tapped. A CloudListLoader
 * fills the inherited item list through loader 0, which onStart starts and a pull restarts.
 * sortAfterLoading hands sort key 3 to the base class. Action mode menus come from the
 * long-clicked item itself, and no action command is handled here.
 */
package com.zenrarex.directreader.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.loader.cloud.CloudListLoader;
import com.zenrarex.directreader.ui.BaseListFragment;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.folder.FolderListArrayAdapter;

import java.util.ArrayList;

import roboguice.inject.InjectResource;

public class CloudListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	private static String TAG = "CloudListFragment";
	
	@Inject private LayoutInflater mInflater;
	
    private LoaderManager mLoaderManager;
    private ArrayList<FolderListItem> mClouds = new ArrayList<FolderListItem>();
    
	@InjectResource(R.string.Shared) private String SHARED;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The inflater argument is used only here; the footer in onViewCreated comes from the
    	// injected mInflater.
    	return inflater.inflate(R.layout.folder_list_fragment, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new FolderListArrayAdapter(getActivity(), android.R.id.empty, R.string.NoData, mItemList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		// The footer is added as not selectable, so tapping it never reaches onItemClick.
		mListView.addFooterView(mInflater.inflate(R.layout.bottomline, null, false), null, false);
		
		mEmptyMsgImage.setImageResource(R.drawable.empty_cloud);
		mEmptyMsgTitle.setText(R.string.CloudTitle);
		mEmptyMsgDesc.setText(R.string.CloudDesc);
		
		mLoaderManager = getLoaderManager();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// initLoader reuses loader 0 if it already exists, and forceLoad makes it load again.
		if (mClouds.size() == 0) {
			mLoaderManager.initLoader(0, null, this).forceLoad();
		}
	}
	
	/**
	 * The loader id and args are ignored; this loader needs only the activity.
	 */
	@Override
	public Loader getCreatedLoader(int id, Bundle args) {
		return new CloudListLoader(getActivity());
	}
	@Override
	public String getTitle() {
		return SHARED;
	}
	@Override
	protected void sortAfterLoading() {
		sortBy(3);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mLoaderManager.restartLoader(0, null, this).forceLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (mActionMode != null) {
			mActionMode.finish();
		}

		// List positions run one ahead of mItemList, so position 1 reads index 0. Each item's path
		// is passed as the cloud hash that the status screen loads.
		FolderListItem item = mItemList.get(position - 1);
		Intent intent = new Intent(mActivity, CloudStatusActivity.class);
		intent.putExtra("hash", item.path);
		startActivity(intent);
	}
	
	/**
	 * mLongClickedItem must be set before an action mode starts, since that item inflates the menu
	 * and supplies the result.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mLongClickedItem.inflateMenuOnLongClick(mode.getMenuInflater(), menu);
	}
	
	/**
	 * Returning false leaves every action command unhandled.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}
	
	@Override
	public boolean inflateOptionsMenu(Menu menu) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu, menu);
		// The shared options menu is reused with its home entry hidden.
		menu.findItem(R.id.menu_home).setVisible(false);
		return true;
	}

}
