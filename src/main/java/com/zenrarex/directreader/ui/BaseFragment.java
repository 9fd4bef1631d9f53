/*
 * Supplies default hooks for fragments: a fixed title, a sortBy that does nothing, and a menu hook
 * that adds no items.
 */
package com.zenrarex.directreader.ui;

import com.actionbarsherlock.view.Menu;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

public abstract class BaseFragment extends RoboSherlockFragment {
	public String getTitle() {
		return "Direct Reader";
	}

	public void sortBy(int sortType) {
		
	}
	
	public boolean inflateOptionsMenu(Menu menu) {
		return false;
	}
}
