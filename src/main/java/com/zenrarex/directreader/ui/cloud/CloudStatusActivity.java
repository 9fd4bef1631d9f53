/*
 * Shows one shared cloud's name, size, status and link, and lets the user copy, open, share, send
 * to Facebook friends, or remove it. The hash from the launching intent goes into a bundle for
 * loader 0. Its CloudStatusLoader result fills the four text views, or closes the screen when it
 * is null. Sending to friends runs PickFacebookFriendsActivity, reads the chosen users back from
 * DRApplication in onActivityResult, and posts their ids with SendMessageTask off the main thread.
 * Remove calls the client asynchronously and finishes on success. The progress spinner is switched
 * on when the loader or task starts and off when it ends.
 */
package com.zenrarex.directreader.ui.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.loader.cloud.CloudStatus;
import com.zenrarex.directreader.loader.cloud.CloudStatusLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import roboguice.inject.InjectView;

public class CloudStatusActivity extends RoboSherlockFragmentActivity implements LoaderManager.LoaderCallbacks {
	private final static String TAG = "CloudStatusActivity";
	/**
	 * The intent extra and the loader bundle use separate constants with the same key.
	 */
	public static final String INTENT_HASH_KEY = "hash";
	public static final String BUNDLE_HASH_KEY = "hash";
	private String mHash;
	
	@Inject private DirectlyClient mClient;
	
	private ClipboardManager clipboard;
	
	@InjectView(R.id.shared_name) private TextView mNameTextView;
	@InjectView(R.id.shared_size) private TextView mSizeTextView;
	@InjectView(R.id.shared_status) private TextView mStatusTextView;
	@InjectView(R.id.shared_link) private TextView mLinkTextView;
	
	/**
	 * Request code that routes the friend picker's result in onActivityResult.
	 */
	private static final int PICK_FACEBOOK_FRIENDS_ACTIVITY = 1;
	private DRApplication drapplication;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.shared);
		
		// facebook
		drapplication = (DRApplication) getApplicationContext();
		
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		mHash = getIntent().getStringExtra(INTENT_HASH_KEY);
		
		// Without a hash no loader starts, and the screen stays open with its initial text after
		// the toast.
		if (mHash != null) {
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_HASH_KEY, mHash);
			getSupportLoaderManager().initLoader(0, bundle, this).forceLoad();
		} else {
			Toast.makeText(this, "Hash IS NULL!", Toast.LENGTH_SHORT).show();
		}
		
		Button copyButton = (Button) findViewById(R.id.copy_button);
		copyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies whatever the link view shows, including any placeholder text shown before
				// the load finishes.
				clipboard.setText(mLinkTextView.getText().toString());
				Toast.makeText(CloudStatusActivity.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
			}
		});
		
		Button openInBrowserButton = (Button) findViewById(R.id.open_in_browser);
		openInBrowserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CharSequence link = mLinkTextView.getText();
				String link_url = link.toString();
				// Only the exact text "Loading..." counts as not ready; any other text is parsed
				// as a link and opened.
				if (link_url.equals("Loading...")) {
					Toast.makeText(CloudStatusActivity.this, "Link is still loading...", Toast.LENGTH_SHORT).show();
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(link_url);
				    browserIntent.setData(data);
				    startActivity(browserIntent);
				}
			}
		});
		
		Button shareLinkButton = (Button) findViewById(R.id.share_link);
		shareLinkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				String name = mNameTextView.getText().toString();
				String link = mLinkTextView.getText().toString();
				// The shared text takes the file name and link from the views, so it reflects
				// whatever the load put there.
				i.putExtra(Intent.EXTRA_TEXT, "A file has been sent to you via Direct.ly" + "\n\n" + name + "\n\n" + "To access this file, visit the link\n" + link);
				i.putExtra(Intent.EXTRA_SUBJECT, name);
				i.setType("text/plain");
				startActivity(i);
			}
		});
		
		// facebook
		Session session = Session.getActiveSession();
		Button sendLinkToFacebookFriend = (Button) findViewById(R.id.send_link_to_facebook_friend);
		// The Facebook button appears only when an active session is open; otherwise it is removed
		// from the layout.
		if (session != null && session.isOpened()) {
			sendLinkToFacebookFriend.setVisibility(View.VISIBLE);
			sendLinkToFacebookFriend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DRApplication drApplication = (DRApplication) getApplication();
					// The previous selection is cleared first, so a cancelled pick cannot resend
					// earlier friends in onActivityResult.
					drApplication.setSelectedUsers(null);
					
					Intent intent = new Intent(CloudStatusActivity.this, PickFacebookFriendsActivity.class);
					PickFacebookFriendsActivity.populateParameters(intent, null, true, true);
					startActivityForResult(intent, PICK_FACEBOOK_FRIENDS_ACTIVITY);
				}
			});
		} else {
			sendLinkToFacebookFriend.setVisibility(View.GONE);
		}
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.cloud_status_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.cloud_remove_menu:
			// Removal is asynchronous: success closes this screen, and failure keeps it open with
			// a toast.
			mClient.removeCloudAsync(mHash, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, String content) {
					CloudStatusActivity.this.finish();
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(CloudStatusActivity.this, "Fail to remove", Toast.LENGTH_SHORT).show();
				}
			});
			break;
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// args is the bundle from onCreate's initLoader call, so it carries the hash under
		// BUNDLE_HASH_KEY.
		String hash = args.getString(BUNDLE_HASH_KEY);
		setSupportProgressBarIndeterminateVisibility(true);
		return new CloudStatusLoader(this, hash);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		int id = loader.getId();
		
		// Only loader 0 exists here; the check keeps any other id from being cast to CloudStatus.
		if (id == 0) {
			setSupportProgressBarIndeterminateVisibility(false);

			CloudStatus cloudStatus = (CloudStatus) data;
			// A null result means the load failed, so the screen closes instead of showing empty
			// fields.
			if (cloudStatus == null) {
				Toast.makeText(this, "Fail to load cloud status", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mNameTextView.setText(cloudStatus.mName);
				mSizeTextView.setText(cloudStatus.mSize);
				mStatusTextView.setText(cloudStatus.mStatus);
				mLinkTextView.setText(cloudStatus.mLink);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The picker's result code and data are not read; the chosen users are taken from
	    // DRApplication.
	    switch (requestCode) {
	    case PICK_FACEBOOK_FRIENDS_ACTIVITY:
	        DRApplication drApplication = (DRApplication) getApplication();
	        Collection<GraphUser> selection = drApplication.getSelectedUsers();
	        // A null or empty selection sends nothing. For example, user ids 1, 2 and 3 are joined
	        // into the single parameter "1,2,3".
	        if (selection != null && selection.size() > 0) {
	        	// send message to users
	        	ArrayList<String> usersIdArray = new ArrayList<String>();
	            for (GraphUser user : selection) {
	            	usersIdArray.add(user.getId());
	            }
	            new SendMessageTask().execute(mClient.getAuthToken(), mHash, TextUtils.join(",", usersIdArray));
	        }
	        break;
	    default:
	        // Any other request code is handed to the active Facebook session.
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	        break;
    }
	}
	
	public static final int SHOW_TOAST = 1;
	/**
	 * Posts the cloud id and a comma-separated list of Facebook ids to the service's publish
	 * endpoint off the main thread, and reports failure with a toast.
	 */
	private class SendMessageTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Arguments arrive in the order execute passes them: auth token, cloud hash, then the
			// joined Facebook ids.
			String auth_token = params[0];
			String cloudId = params[1];
			String facebookIds = params[2];
			
			String url = "https://api.cloudshare.example/clouds/" + cloudId + "/facebooks/publish.json";
			try {
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("auth_token", auth_token));
				postParameters.add(new BasicNameValuePair("facebook_ids", facebookIds));
				
				HttpResponse httpResponse = drapplication.requestHttpPost(url, postParameters);
				// The body is read and discarded; only the status code decides the result.
				EntityUtils.toString(httpResponse.getEntity());
				// Any status of 400 or higher counts as failure, so 404 returns false while 201
				// returns true.
				if (httpResponse.getStatusLine().getStatusCode() >= 400) {
					return false;
				}
			} catch (IOException e) {
				// A network error gives false instead of ending the task with an exception.
				return false;
			}
			
			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Success shows nothing; only a failure gets a toast.
			if (!result) {
				Toast.makeText(CloudStatusActivity.this, "Fail to send", Toast.LENGTH_SHORT).show();
			}
        }
	}
}
