/*
 * Base for list fragments built on a pull-to-refresh list view. Once the view exists it exposes
 * the inner ListView as mListView and registers itself as the refresh listener, so every subclass
 * must supply onRefresh.
 */
package com.zenrarex.directreader.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenrarex.directreader.R;

import roboguice.inject.InjectView;

public abstract class PullToRefreshListFragment 
        extends BaseFragment 
        implements PullToRefreshBase.OnRefreshListener<ListView> {

    protected ListView mListView;
    
    @InjectView(R.id.list) protected PullToRefreshListView mPullToRefreshListView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // mListView is null until this runs, so subclasses can use it only after onViewCreated.
        mListView = mPullToRefreshListView.getRefreshableView();
        
        mPullToRefreshListView.setOnRefreshListener(this);
    }
    
    /**
     * Called by the list view when the user pulls to refresh; subclasses supply the reload.
     */
    @Override
    public abstract void onRefresh(PullToRefreshBase<ListView> refreshView);

}
