/*
 * Shows recently opened items through the folder list machinery, under the injected Recents title.
 * It always re-sorts by recency after a load. A load starts on start only when the list is empty,
 * and every start reports a "RecentList" screen view to analytics.
 */
package com.zenrarex.directreader.ui.recent;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.ui.folder.FolderListFragment;

import roboguice.inject.InjectResource;

public class RecentListFragment extends FolderListFragment {
	@SuppressWarnings("unused")
	private static String TAG = "RecentListFragment";
	
	@InjectResource(R.string.Recents) private String RECENTS;

	@Override
	public String getTitle() 
	{
		return RECENTS;
	}

    @Override
	protected void sortAfterLoading() 
	{
    	// 3: order by most recently opened
    	sortBy(3);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Loading only when the list is empty avoids reloading a list kept across stop and start;
		// forceLoad starts the load at once.
		if(mItemList.size() == 0)
			mLoaderManager.initLoader(0,null,this).forceLoad();
		
		// The context is set first so the tracker can be obtained for sending the view.
		EasyTracker.getInstance().setContext(getActivity());
		EasyTracker.getTracker().sendView("RecentList");		
	}
}
