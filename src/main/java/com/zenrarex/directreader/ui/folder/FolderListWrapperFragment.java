/*
 * Hosts one folder list inside a child fragment container and passes sort and menu decisions on to
 * it. New, not recreated, it places a FolderListFragment, tagged "ListFragment", whose arguments
 * point at the device root. sortBy later finds that same child by the tag, so the tag string is what links
 * the two methods. The options menu shows its home and sort items only once the child fragment
 * manager has back-stack entries.
 */
package com.zenrarex.directreader.ui.folder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.ui.BaseFragment;

public class FolderListWrapperFragment extends BaseFragment {
    public static final String TAG = "TestFragment";
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A recreated wrapper gets its list and back stack back from the child manager.
        if (savedInstanceState != null) {
            return;
        }

        // The child manager keeps the list inside this fragment's own container, so its back stack
        // counts only navigation within this wrapper and not the activity's.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment newFragment = new FolderListFragment();
        Bundle savedBundle = new Bundle();
        savedBundle.putString("path", "device");
        savedBundle.putString("device", "device");
        savedBundle.putString("type", "folder");
        newFragment.setArguments(savedBundle);
        
        // Using replace means at most one list sits in the container. The commit is asynchronous,
        // so the child may not be attached yet when onCreate returns.
        transaction.replace(R.id.folder_list_fragment_container, newFragment, "ListFragment");
        transaction.commit();

        Log.v(TAG, "mFragmentManager*depth="+this.getActivity().getSupportFragmentManager().getBackStackEntryCount());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.folder_list_wrapper_fragment, container, false);
		return v;
    }
    
    @Override
    public void sortBy(int type) 
    { 
    	// Relies on the tag set in onCreate: whichever list is currently registered under
    	// "ListFragment" receives the sort.
    	BaseFragment currentFragment = (BaseFragment) getChildFragmentManager().findFragmentByTag("ListFragment");
    	currentFragment.sortBy(type);
    }       
   
    @Override
    public boolean inflateOptionsMenu(Menu menu)
    {
    	getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu, menu);
    	MenuItem homeMenu = menu.findItem(R.id.menu_home);
    	
    	MenuItem subSortMenu = menu.findItem(R.id.subSort);
    	
    	// An empty back stack means the top-level list is showing, so home and sub-sort are
    	// hidden; any pushed entry reveals both.
    	if(getChildFragmentManager().getBackStackEntryCount() > 0)
    	{
    		subSortMenu.setVisible(true);
    		homeMenu.setVisible(true);
    	}
    	else
    	{
    		subSortMenu.setVisible(false);
    		homeMenu.setVisible(false);
    	}

    	return true;
    }

}
