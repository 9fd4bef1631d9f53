/*
 * Settings screen built from an XML preference resource and backed by the private
 * "directreader.app" preferences. A single click listener, keyed by preference key, handles
 * logout, cache clearing and web links. The "fb_connect" switch is tied to a Facebook session:
 * turning it on opens a session whose status callback registers the access token with the server,
 * and turning it off deregisters first and then closes the session. Both server calls run as
 * background tasks that share one progress dialog and reset the switch on failure. The session
 * callback is attached only while the activity is resumed.
 */
package com.zenrarex.directreader.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.zenrarex.directreader.Constants;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.sqlite.DBHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import roboguice.inject.InjectResource;

public class SettingsActivity extends RoboSherlockPreferenceActivity {
    private static String TAG = "SettingsActivity";
	@Inject private Gson mGson;
	@Inject private DirectlyClient mClient;
    @InjectResource(R.string.CacheHasBeenCleared) private String CACHE_HAS_BEEN_CLEARED;
    @InjectResource(R.string.Loading) private String LOADING;	

    /**
     * Id passed to showDialog and removeDialog by both Facebook tasks; onCreateDialog maps it to a
     * spinner that cannot be cancelled.
     */
    private static final int FACEBOOK_PROGRESS_DIALOG_ID = 11;
	public DRApplication drapplication;

    /**
     * Both state checks run independently. An opened session sends its token to the server, and a
     * closed one turns the switch off; the switch is reached through mSwitchView, which is set
     * only once the row has been bound.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            if (state.isOpened()) {
                new FacebookRegisterTask().execute(session.getAccessToken());
            }
            if (state.isClosed()) {
            	IconPreferenceScreen fbConnectPreference = (IconPreferenceScreen) findPreference("fb_connect");
            	fbConnectPreference.mSwitchView.setChecked(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        PreferenceManager savedPreHelper = getPreferenceManager();
        // Name and mode are set before addPreferencesFromResource so the inflated preferences read
        // and write this file.
        savedPreHelper.setSharedPreferencesName("directreader.app");
        savedPreHelper.setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings);
        
        drapplication = (DRApplication)getApplicationContext();
       
    	// Looked up after addPreferencesFromResource, which installs the list content view.
    	ListView internalListView = (ListView) findViewById(android.R.id.list);
    	internalListView.setBackgroundColor(Color.rgb(0xe5, 0xe5, 0xe6));
    	internalListView.setPadding(0, 0, 0, 0);

    	LayoutInflater inflater = (LayoutInflater) 
    		     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View footerView  = inflater.inflate(R.layout.bottomline, null, false);
    	// The footer is passed with no data and marked not selectable.
    	getListView().addFooterView(footerView, null, false);
    	
    	// A transparent cache color hint stops the list from painting a solid color over
    	// the custom background while scrolling.
    	getListView().setCacheColorHint(Color.TRANSPARENT);
    	getListView().setDivider(new ColorDrawable(Color.rgb(0xc0, 0xc0, 0xc0)));
    	
    	final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
    	// The divider height scales with density: at 1.0, 0.3+0.5 = 0.8 rounds to 1 px; at 2.0,
    	// 1.1 rounds to 1; at 4.0, 1.7 rounds to 2.
    	getListView().setDividerHeight(Math.round(0.3f*scale+0.5f));
    	
    	SharedPreferences sp = getPreferenceManager().getSharedPreferences();
    	SharedPreferences.Editor editor = sp.edit();
    	Session session = Session.getActiveSession();    

    	// The stored switch value is synced to the live session before any row is bound, so the
    	// switch shows the real connection state rather than a stale one.
    	if(session != null && session.isOpened())
    	{
        	Log.v(TAG, "Session is opened");
    		editor.putBoolean("fb_connect", true);
    	}
    	else
    	{
        	Log.v(TAG, "Session is not opened");
    		editor.putBoolean("fb_connect", false);
    	}
    	editor.commit();

    	
        findPreference("logout").setOnPreferenceClickListener(listener);
        findPreference("emptycache").setOnPreferenceClickListener(listener);
        findPreference("homepage").setOnPreferenceClickListener(listener);
        findPreference("changepwd").setOnPreferenceClickListener(listener);
        
        // Returning true always lets the new value be stored. The session work only starts here
        // and finishes asynchronously, and the tasks or the callback correct the switch
        // afterwards.
        findPreference("fb_connect").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				Boolean newFacebookState = (Boolean)newValue;
				
				IconPreferenceScreen fbConnectPreference = (IconPreferenceScreen) findPreference("fb_connect");
				
				Session session = Session.getActiveSession();    
		    	boolean fb_connected = (session != null && session.isOpened()); 
				
				// Work starts only when the requested state differs from the live session. Turning
				// the switch on while already connected, or off while disconnected, does nothing.
				if(!fb_connected && newFacebookState ==true)
				{    	
					// 설정 화면에서 Facebook 연동을 시도한 경우
					mClient.createNewActiveSession().openForRead(new Session.OpenRequest(SettingsActivity.this).setPermissions(Constants.FACEBOOK_PERMISSIONS).setCallback(callback));
				}	
				else if(fb_connected && newFacebookState == false)
				{
					// The server is told first; the local session is closed only after that call
					// succeeds.
					new FacebookDeregisterTask().execute();
				}
				return true;
			}});
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null.
        Dialog dialog = null;
        switch (id) {
        case FACEBOOK_PROGRESS_DIALOG_ID:
            dialog = ProgressDialog.show(this, "", LOADING, true, false);
        }
        return dialog;
    }

	/**
	 * Depth-first: children are deleted before their directory, because a directory must be empty
	 * to be removed.
	 */
	public static void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * One listener serves several keys and dispatches on the preference key. Returning false for
	 * an unknown key marks the click as not handled.
	 */
	private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
		@Override
	    public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if (key.equals("logout")) {
				mClient.logout();
			} else if (key.equals("emptycache")) {
				// Cached records are cleared from the database first, then the downloaded files
				// under DRDownload on external storage are removed.
				DBHelper.getInstance(SettingsActivity.this).deleteAllCaches();
				
				File downloadFolder = new File(Environment.getExternalStorageDirectory()+"/DRDownload/");
				DeleteRecursive(downloadFolder);
				
				new AlertDialog.Builder(SettingsActivity.this).setMessage(CACHE_HAS_BEEN_CLEARED)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
			else
			{
				// Keys other than logout and emptycache open a web page, and only homepage and
				// changepwd have a target.
				String url;
				
				if (key.equals("homepage"))
				{
					url = "http://homepage.example/";
				} 
				else if(key.equals("changepwd"))
				{
					url = "http://homepage.example/users/changepw";
				}
				else
				{
					Toast.makeText(SettingsActivity.this, "Something is wrong! ("+preference.getKey()+")",
					Toast.LENGTH_SHORT).show();
					return false;
				}
				// ACTION_VIEW on an http URI lets the system choose a browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
			return true;
	    }
	};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button enabled in onCreate closes the screen. Every item is reported as handled.
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }

    /**
     * Gson target for the server's JSON reply. Only the errors array is read, and a non-empty
     * array marks failure.
     */
    public static class FBConnectResponse {
    	public String[] errors;
    }
    
    /**
     * Registers the Facebook access token together with the app's auth token. The dialog shows on
     * the UI thread and the POST runs in the background. Either the first server error or a
     * generic message appears as a toast. The result is then saved to fb_connect, and the token is
     * either kept or cleared.
     */
    private class FacebookRegisterTask extends AsyncTask<String, String, Boolean> {
    	/**
    	 * Held here so onPostExecute can store the token once registration succeeds.
    	 */
    	private String mAccessToken;
    	
    	@Override
    	protected void onPreExecute() {
    		showDialog(FACEBOOK_PROGRESS_DIALOG_ID);
    	}
    	
    	@Override
        protected Boolean doInBackground(String... params) {
    		try {
    			mAccessToken = params[0];
    			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    			postParameters.add(new BasicNameValuePair("auth_token", mClient.getAuthToken()));
    			postParameters.add(new BasicNameValuePair("fb_access_token", mAccessToken));
    			
    			HttpResponse resp = drapplication.requestHttpPost("https://api.example/facebooks.json", postParameters);
    			String json = EntityUtils.toString(resp.getEntity());
    			FBConnectResponse fbConnectResponse = mGson.fromJson(json, FBConnectResponse.class);
    			if (fbConnectResponse == null) {
    				throw new JsonParseException("Empty response");
    			}
    			// Only the first error message is shown to the user.
    			if (fbConnectResponse.errors != null && fbConnectResponse.errors.length > 0) {
    				publishProgress(fbConnectResponse.errors[0]);
    				return false;
    			}
    			return true;
    		} catch (IOException e) {
    			Log.e(TAG, "Error during registering", e);
    		} catch (ClassCastException | JsonParseException e) {
    			Log.e(TAG, "JSON data is invalid from registration response", e);
    		}
    		// Reached only after a caught exception, since every normal path returns above.
    		publishProgress("Error during registration");
    		return false;
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... values) {
    		if (values != null && values[0] != null) {
    			Toast.makeText(SettingsActivity.this, values[0], Toast.LENGTH_SHORT).show();
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// removeDialog discards the dialog rather than just hiding it, so the next showDialog
    		// with this id builds a fresh one.
    		removeDialog(FACEBOOK_PROGRESS_DIALOG_ID);
    		
    		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
    		SharedPreferences.Editor editor = sp.edit();	

    		IconPreferenceScreen fbConnectPreference = (IconPreferenceScreen) findPreference("fb_connect");
    		// The stored preference mirrors the server's answer, so a failed registration saves
    		// false even though the user turned the switch on.
    		editor.putBoolean("fb_connect", result);
    		if (result) {
    			mClient.setFBAccessToken(mAccessToken);
    		} else {
    			mClient.removeFBAccessToken();
    			// The session opened for this registration is not connected: closed first, so the
    			// switch turning off starts no deregistration.
    			Session.getActiveSession().closeAndClearTokenInformation();
    			fbConnectPreference.mSwitchView.setChecked(false);
    		}
    		editor.commit();	    		

    	}
    };
    
    /**
     * Mirror of registration, using DELETE with the auth token. On success it closes the Facebook
     * session; on failure it turns the switch back on, because the account is still linked.
     */
    private class FacebookDeregisterTask extends AsyncTask<String, String, Boolean> {
    	
    	@Override
    	protected void onPreExecute() {
    		showDialog(FACEBOOK_PROGRESS_DIALOG_ID);
    	}
    	
    	@Override
        protected Boolean doInBackground(String... params) {
    		try {
    			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    			postParameters.add(new BasicNameValuePair("auth_token", mClient.getAuthToken()));
    			HttpResponse resp = drapplication.requestHttpDelete("https://api.example/facebooks/1.json", postParameters);
    			String json = EntityUtils.toString(resp.getEntity());
    			FBConnectResponse fbConnectResponse = mGson.fromJson(json, FBConnectResponse.class);
    			if (fbConnectResponse == null) {
    				throw new JsonParseException("Empty response");
    			}
    			if (fbConnectResponse.errors != null && fbConnectResponse.errors.length > 0) {
    				publishProgress(fbConnectResponse.errors[0]);
    				return false;
    			}
    			return true;
    		} catch (IOException e) {
    			Log.e(TAG, "Error during deregistering", e);
    		} catch (ClassCastException | JsonParseException e) {
    			Log.e(TAG, "JSON data is invalid from registration response", e);
    		}
    		publishProgress("Error during registration");
    		return false;
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... values) {
    		if (values != null && values[0] != null) {
    			Toast.makeText(SettingsActivity.this, values[0], Toast.LENGTH_SHORT).show();
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		removeDialog(FACEBOOK_PROGRESS_DIALOG_ID);
    		
    		if (result) { 			
    			Session session = Session.getActiveSession();
    			if (session != null && session.isOpened()) {
    				// Closing also drops the cached token. While the status callback is attached,
    				// the closed state it reports unchecks the switch.
    				session.closeAndClearTokenInformation();
    			}    			
    		} 
    		else {
            	IconPreferenceScreen fbConnectPreference = (IconPreferenceScreen) findPreference("fb_connect");
            	fbConnectPreference.mSwitchView.setChecked(true);
    		}
    	}
    };
	
    @Override
    public void onStart() {
        super.onStart();
        	
    	// Paired with activityStop in onStop so analytics records the span in which the screen is
    	// visible.
    	EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this);
    }
	
    @Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        if ((session != null) && (callback != null)) {
            // Attached only while resumed, so state changes do not reach a paused screen; onPause
            // removes it.
            session.addCallback(callback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (callback != null) {
            Session session = Session.getActiveSession();
            if (session != null) {
                session.removeCallback(callback);
            }
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            // Forwards the login activity's result so a session opened by openForRead can finish
            // opening, which then reaches the status callback.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
}
