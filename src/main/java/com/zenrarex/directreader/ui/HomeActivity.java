/*
 * Main screen that hosts a two-page ViewPager (device folders and the cloud list) under a title
 * indicator. onCreate starts a background thread that confirms or adds an account; on success it
 * posts MESSAGE_REFRESH_VIEWPAGER to HomeHandler, which sets mIsAccountReady so the adapter's page
 * count goes from 0 to 2 and the pages appear. The adapter records each instantiated fragment in
 * mFragmentsList and captures the folder page's child FragmentManager. Back, up, the home item and
 * page selection use that manager's back stack to walk nested folders and set the title. Menu
 * building and sorting are handed to the fragment on the current page.
 */
package com.zenrarex.directreader.ui;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.Session;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.ui.cloud.CloudListFragment;
import com.zenrarex.directreader.ui.cloud.CloudUtils;
import com.zenrarex.directreader.ui.folder.FolderListWrapperFragment;
import com.zenrarex.directreader.ui.settings.SettingsActivity;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * This is main screen of the Directly application
 *
 */
public class HomeActivity extends FlurryRoboSherlockFragmentActivity
    implements ViewPager.OnPageChangeListener {

    /**
     * Bundle key under which onSaveInstanceState stores the pager position and onCreate reads it
     * back.
     */
    private static final String KEY_CURRENT_PAGE_ID = "KEY_CURRENT_PAGE_ID";

    /**
     * Request code for the image picker started by the add_cloud item; onActivityResult matches it
     * to create a cloud from the chosen image.
     */
    private static final int REQ_CODE_SELECT_IMAGE = 0;

    private static final String TAG = "HomeActivity";

    /**
     * The only message code HomeHandler acts on; the account thread sends it once an account is
     * ready.
     */
    public static final int MESSAGE_REFRESH_VIEWPAGER = 0;

    /*
     * Bindings of the XML views and widgets
     */
    @InjectResource(R.string.app_id) private String FACEBOOK_APP_ID;

    @InjectResource(R.string.AppName) private String APP_NAME;

    @InjectResource(R.string.Device) private String DEVICE;
    @InjectResource(R.string.Shared) private String SHARED;
    @InjectResource(R.string.Inbox) private String INBOX;

    @InjectResource(R.drawable.list_icon_pc) private Drawable mListIconPcDrawable;
    @InjectResource(R.drawable.list_icon_shared) private Drawable mListIconSharedDrawable;
    @InjectResource(R.drawable.list_icon_inbox) private Drawable mListIconInboxDrawable;

    @InjectView(R.id.pager) private ViewPager mViewPager;
    @InjectView(R.id.indicator) private TitlePageIndicator mTitlePageIndicator;

    /*
     * Variables for the activity's data
     */
    @Inject private DirectlyClient mClient;

    private FragmentPagerAdapter mAdapter;

    /**
     * The activity's own support manager, which hosts the pager's page fragments.
     */
    public FragmentManager mFragmentManager;

    /**
     * Set by instantiateItem when page 0 is created and null until then.
     */
    public FolderListWrapperFragment mFolderListWrapperFragment;

    /**
     * Child manager of the folder page, captured once in finishUpdate and null until page 0
     * exists; its back stack depth is the folder navigation depth used by back, up, home and page
     * selection.
     */
    public FragmentManager mFolderListFragmentManager;

    public String mFolderListTitle = null;

    /**
     * Page to show once pages exist: 0 on a fresh start, otherwise the saved position, applied by
     * HomeHandler.
     */
    private int mCurrentPageID;

    /**
     * Gate for getCount: while false the pager has no pages; only HomeHandler sets it to true.
     */
    private Boolean mIsAccountReady = false;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the activity, which lets the account thread hand work back to it.
     */
    public Handler mHandler = new HomeHandler(this);

    /**
     * Fragment per pager position, filled in by instantiateItem; an entry stays null until its
     * page is created. Menu preparation and the sort items index it by the current page.
     */
    public List<BaseFragment> mFragmentsList;
    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity alive; if it has been collected the message is ignored.
     */
    public static class HomeHandler extends Handler {
        WeakReference<HomeActivity> mHomeActivity;
        HomeHandler(HomeActivity activity) {
            mHomeActivity = new WeakReference<HomeActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_REFRESH_VIEWPAGER:
                HomeActivity homeActivity = mHomeActivity.get();
                if (homeActivity == null) {
                    break;
                }
                // The flag must be set before notifyDataSetChanged so getCount already returns 2;
                // the indicator is then moved to the restored page and refreshed.
                homeActivity.mIsAccountReady = true;
                homeActivity.mAdapter.notifyDataSetChanged();
                homeActivity.mTitlePageIndicator.setCurrentItem(homeActivity.mCurrentPageID);
                homeActivity.mTitlePageIndicator.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes at
        // once and returns before the layout, the pager and the account thread are set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        Settings.publishInstallAsync(getApplicationContext(), FACEBOOK_APP_ID);

        setContentView(R.layout.dr_list);

        // Restores the page position; on a fresh start mCurrentPageID keeps its default of 0.
        if (savedInstanceState != null) {
            mCurrentPageID = savedInstanceState.getInt(KEY_CURRENT_PAGE_ID, 0);

            Log.v(TAG, "savedInstanceState != null => id = " + mCurrentPageID);
        } else {
            Log.v(TAG, "savedInstanceState == null");
        }

        Log.v(TAG, "initiate mFragmentsList(old value = "
                + (mFragmentsList == null ? "null" : mFragmentsList.toString()));
        // Two null placeholders, one per page, are needed because instantiateItem calls
        // set(position), and ArrayList.set throws for an index not below the current size; the
        // capacity of 3 does not count.
        mFragmentsList = new ArrayList<BaseFragment>(3);
        for(int i = 0; i < 2; i++) {
            mFragmentsList.add(null);
        }

        mFragmentManager = getSupportFragmentManager();

        // The adapter starts with zero pages because mIsAccountReady is still false.
        mAdapter = new HomeFragmentPagerAdapter(mFragmentManager);
        mViewPager.setAdapter(mAdapter);

        mTitlePageIndicator.setViewPager(mViewPager);
        // Page changes are received through the indicator, which is attached to the pager on the
        // line above.
        mTitlePageIndicator.setOnPageChangeListener(this);

        /* Get account information in the background thread */
        Thread thr = new Thread(new Runnable() {
            // Returns true when a usable account exists. An authenticated client refreshes its
            // status and Facebook session, and a GeneralSecurityException logs out and returns
            // false. Otherwise AccountManager runs the add-account flow for this type; cancel, IO
            // and authenticator errors return false.
            public boolean addAccountIfNotExist() {
                Log.v(TAG, "addAccountIfNotExist()");

                if (mClient.isAuthenticated()) {
                    Log.v(TAG, "Account already exists");
                    try {
                        mClient.updateAccountStatus();
                        mClient.renewFacebookSession();

                        return true;
                    } catch (GeneralSecurityException e) {
                        mClient.logout();
                        return false;
                    }
                }

                try {
                    AccountManager accountManager = AccountManager.get(getApplicationContext());
                    // getResult blocks this thread until the add-account flow ends, which is why
                    // the whole check runs off the main thread.
                    accountManager.addAccount("com.zenrarex.directreader", null,
                            null, null, HomeActivity.this, null, null).getResult();

                    return true;
                } catch (OperationCanceledException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                } catch (AuthenticatorException e) {
                    return false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // On failure the activity finishes; on success the account is updated here and the
                // pager refresh is handed to mHandler, since adapter and views are touched only on
                // its thread.
                if (!addAccountIfNotExist()) {
                    finish();
                } else {
                    mClient.updateAccount();

                    mHandler.sendMessage(
                            Message.obtain(mHandler, MESSAGE_REFRESH_VIEWPAGER)
                            );
                }
            }
        });
        thr.start();

    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }


    public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {
        public HomeFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Returning 0 until the account is ready means getItem and instantiateItem are not
            // called before then.
            if (mIsAccountReady)
                return 2;
            else
                return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled Device; position 1 and any other position fall through to
            // Shared.
            String titleString = SHARED;

            switch (position) {
            case 0:
                titleString = DEVICE;
                break;
            case 1:
            default:
                break;
            }

            return titleString;
        }

        /**
         * Builds a fresh page fragment with an empty argument bundle: FolderListWrapperFragment
         * for position 0, CloudListFragment otherwise. FragmentPagerAdapter only calls this when
         * the manager holds no fragment for the position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment newFragment = null;

            Bundle args = new Bundle();

            switch (position) {

            case 0: {
                newFragment = new FolderListWrapperFragment();
                break;
            }
            case 1:
            default: {
                newFragment = new CloudListFragment();
                break;
            }
            }

            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a new fragment from getItem or one the FragmentManager already
            // holds, so references are recorded here rather than in getItem to stay correct after
            // recreation.
            Object newFragment = super.instantiateItem(container, position);

            switch (position) {

            case 0:
                mFolderListWrapperFragment = (FolderListWrapperFragment) newFragment;

                break;
            case 1:
            default:
                break;
            }

            // Both page types are cast to BaseFragment here, so each page fragment must extend it.
            mFragmentsList.set(position, (BaseFragment) newFragment);

            return newFragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            // Runs after the pager commits its fragment changes; the folder page's child manager
            // is taken the first time that page exists and kept afterwards.
            if (mFolderListWrapperFragment != null) {
                if (mFolderListFragmentManager == null)
                    mFolderListFragmentManager = mFolderListWrapperFragment
                            .getChildFragmentManager();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed()");

        // On page 0 with a folder manager, back walks the folder stack. Depth is read before
        // popping, so depth 2 pops to 1 and shows that folder's title; depth 1 pops to the root
        // and hides the up arrow; depth 0 finishes the activity. Other pages use the default
        // behaviour.
        int nowPage = mViewPager.getCurrentItem();

        if ((nowPage == 0)
                && (mFolderListFragmentManager != null)) {
            int depth = mFolderListFragmentManager.getBackStackEntryCount();
            Log.v(TAG, "mFragmentManager depth=" + depth);
            if (depth > 0) {
                // The immediate pop makes the fragment tagged ListFragment the one now shown, so
                // its title can be read on the next line.
                mFolderListFragmentManager.popBackStackImmediate();

                BaseFragment listFragment = (BaseFragment) mFolderListFragmentManager
                        .findFragmentByTag("ListFragment");
                setTitle(listFragment.getTitle());
            }

            if (depth == 1) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else if (depth == 0) {
                finish();
            }

        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");

        // Guarded for the case where no pager view is present.
        if (mViewPager != null) {
            Log.v(TAG, "putInt(KEY, " + mViewPager.getCurrentItem());
            outState.putInt(KEY_CURRENT_PAGE_ID, mViewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The current page's fragment builds the menu; while that page's entry is still null,
        // including before the account is ready, false is returned and no menu is shown.
        BaseFragment baseFragment = mFragmentsList.get(mViewPager.getCurrentItem());

        if (baseFragment == null)
            return false;

        menu.clear();
        return baseFragment.inflateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {

        // The up arrow acts like back only on the folder page with at least one folder entry
        // stacked; in every other case the item is left unconsumed and false is returned.
        case android.R.id.home: {
            Log.v(TAG, "onOptionsItemSelected");

            if (mViewPager.getCurrentItem() == 0) {
                if ((mFolderListFragmentManager == null)
                        || (mFolderListFragmentManager.getBackStackEntryCount() < 1)) {
                    break;
                }

                onBackPressed();
                returnValue = true;
            } else {
                break;
            }
            break;
        }

        case R.id.menu_home: {
            // Pop the whole folder back stack to return to the root folder list
            if (mFolderListFragmentManager != null
                    && mFolderListFragmentManager.getBackStackEntryCount() > 0) {
                // Entry 0 is the oldest, so popping its id inclusively clears the whole stack;
                // unlike back, this pop is not immediate. The item reports handled even when there
                // was nothing to pop.
                FragmentManager.BackStackEntry bse = mFolderListFragmentManager
                        .getBackStackEntryAt(0);
                int id = bse.getId();
                mFolderListFragmentManager.popBackStack(id,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                setTitle(R.string.AppName);
            }
            returnValue = true;
            break;
        }

        // The four sort items pass keys 0 to 3 to sortBy on the current page's fragment.
        case R.id.sortByName:
            mFragmentsList.get(mViewPager.getCurrentItem())
            .sortBy(0);
            returnValue = true;
            break;

        case R.id.sortByFileType:
            mFragmentsList.get(mViewPager
                    .getCurrentItem()).sortBy(1);
            returnValue = true;
            break;

        case R.id.sortBySize:
            mFragmentsList.get(mViewPager.getCurrentItem()).sortBy(
                    2);
            returnValue = true;
            break;

        case R.id.sortByModifyDate:
            mFragmentsList.get(mViewPager
                    .getCurrentItem()).sortBy(3);
            returnValue = true;
            break;

        case R.id.add_cloud: {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                // If no app can pick image content, the error is only logged and the item still
                // reports handled.
                startActivityForResult(intent, REQ_CODE_SELECT_IMAGE);
            } catch (ActivityNotFoundException e) {
                Log.v(TAG, "Error during finding image", e);
            }
            returnValue = true;
            break;

        }

        case R.id.setting: {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            returnValue = true;
            break;

        }
        }

        return returnValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode
                + ", Intent)");

        // Results other than RESULT_OK stop here, before either the cloud creation or the Facebook
        // session sees them.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQ_CODE_SELECT_IMAGE) {
            CloudUtils.createCloudDirectly(this, mClient, data.getData());
            return;
        }

        // Results for any other request code are forwarded to the active Facebook session, if
        // there is one.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.v(TAG, "onPageSelected(" + position + ")");

        // The folder page with a non-empty stack shows the top folder's title and an up arrow;
        // every other case shows the app name without one.
        if ((position == 0)
                && (mFolderListFragmentManager != null)
                && (mFolderListFragmentManager.getBackStackEntryCount() > 0)) {
            BaseFragment listFragment = (BaseFragment) mFolderListFragmentManager
                    .findFragmentByTag("ListFragment");
            setTitle(listFragment.getTitle());

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setTitle(R.string.AppName);
        }

        // Rebuilding the menu lets onPrepareOptionsMenu ask the newly selected page's fragment for
        // its items.
        invalidateOptionsMenu();

    }
}
