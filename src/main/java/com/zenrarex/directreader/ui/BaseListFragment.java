/*
 * Shared base for list screens that load folder entries through a LoaderManager loader and show
 * them in a pull-to-refresh list. onViewCreated reads the email, device, path and type arguments
 * and creates mItemList. Subclasses supply the loader through getCreatedLoader and must set
 * mAdapter. onCreateLoader shows the spinner, and onLoadFinished swaps the new items into
 * mItemList, sorts them and picks the list or the empty message. The refresh button restarts
 * loader 0, and the class is also the action mode callback for which subclasses prepare the menu
 * and handle clicks.
 */
package com.zenrarex.directreader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.comparator.FileTypeComparator;
import com.zenrarex.directreader.comparator.ModifiedComparator;
import com.zenrarex.directreader.comparator.NameComparator;
import com.zenrarex.directreader.comparator.SizeComparator;
import com.zenrarex.directreader.ui.folder.FolderListArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

public abstract class BaseListFragment extends PullToRefreshListFragment
	implements LoaderManager.LoaderCallbacks, ActionMode.Callback {
	/**
	 * Not read by the code shown here.
	 */
	private static String TAG = "BaseListFragment";
	/**
	 * Set in onAttach, so it is null before the fragment is attached.
	 */
	protected SherlockFragmentActivity mActivity;

	public String mEmail;
	protected String mDevice;
	protected String mPath;
	protected String mType;

	protected List<FolderListItem> mItemList;
	protected FolderListArrayAdapter mAdapter;
	protected FolderListItem mLongClickedItem;

	protected ActionMode mActionMode;

	@Inject protected DirectlyClient mClient;

	/**
	 * Injected from the layout, so these views exist only after the view is created.
	 */
	@InjectView(R.id.refresh_button) private ImageButton mRefreshImageButton;
	@InjectView(R.id.spinner) private ProgressBar mProgressBar;

	@InjectView(R.id.empty_message) private LinearLayout mEmptyMessage;
	@InjectView(R.id.empty_msg_image) protected ImageView mEmptyMsgImage;
	@InjectView(R.id.empty_msg_title) protected TextView mEmptyMsgTitle;
	@InjectView(R.id.empty_msg_desc)  protected TextView mEmptyMsgDesc;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// The fragment must be created with an arguments Bundle, or the reads below throw a
		// NullPointerException.
		Bundle b = getArguments();

		this.mEmail = b.getString("email");
		this.mDevice = b.getString("device");
		this.mPath = b.getString("path");
		this.mType = b.getString("type");

		// mItemList is created here, so sortBy and onLoadFinished depend on onViewCreated having
		// run.
		mItemList = new ArrayList<FolderListItem>();
		mRefreshImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarting with id 0 discards the old loader and calls onCreateLoader again, and
				// forceLoad starts the load at once.
				getLoaderManager().restartLoader(0, null, BaseListFragment.this).forceLoad();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host activity that is not a SherlockFragmentActivity makes this cast throw
		// ClassCastException.
		mActivity = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// While a load runs, the spinner shows and the empty message is hidden; onLoadFinished
		// reverses the spinner.
		mProgressBar.setVisibility(View.VISIBLE);
		mEmptyMessage.setVisibility(View.GONE);
		return getCreatedLoader(id, args);
	}

	abstract public Loader getCreatedLoader(int id, Bundle args);

	protected void sortAfterLoading() {
	}

	@Override
	public void sortBy(int sortType) {
		// Codes 0 to 3 pick the comparator; any other code leaves the order as it is but still
		// refreshes the adapter. mAdapter must be set before this is called.
		switch(sortType) {
		case 0: // Name
			Collections.sort(mItemList, new NameComparator());
			break;
		case 1: // Type
			Collections.sort(mItemList, new FileTypeComparator());
			break;
		case 2: // Size
			Collections.sort(mItemList, new SizeComparator());
			break;
		case 3: // Modified
			Collections.sort(mItemList, new ModifiedComparator());
			break;
		}
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader loader, Object response) {
		mPullToRefreshListView.onRefreshComplete();
		mProgressBar.setVisibility(View.GONE);
		// A null response counts as a failed load: a toast shows, and mItemList keeps its earlier
		// items.
		if (response == null) {
			Toast.makeText(this.getActivity(), "Fail to load", Toast.LENGTH_SHORT).show();
		} else {
			// Rebuilds the action bar menu so it can reflect the new contents.
			mActivity.invalidateOptionsMenu();
			mPullToRefreshListView.onRefreshComplete();
			mItemList.clear();
			// The loader's result must be a List of FolderListItem, or this cast fails.
			mItemList.addAll((List<FolderListItem>) response);
			// Runs after the new items are in place and before the empty check and the adapter
			// refresh, so a subclass can reorder them first.
			sortAfterLoading();
			// For example, a load that returns zero items hides the list and shows the empty
			// message instead.
			if (mItemList.size() == 0) {
				mPullToRefreshListView.setVisibility(View.GONE);
				mEmptyMessage.setVisibility(View.VISIBLE);
			} else {
				mPullToRefreshListView.setVisibility(View.VISIBLE);
				mEmptyMessage.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public abstract boolean onPrepareActionMode(ActionMode mode, Menu menu);

	@Override
	public abstract boolean onActionItemClicked(ActionMode mode, MenuItem item);

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning true lets the action mode start; subclasses fill its menu in
		// onPrepareActionMode.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the field marks that no action mode is active any more.
		mActionMode = null;
	}

}
