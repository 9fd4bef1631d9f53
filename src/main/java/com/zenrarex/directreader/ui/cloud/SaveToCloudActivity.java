/*
 * Takes the URI from an intent's EXTRA_STREAM extra and hands it to
 * CloudUtils.createCloudDirectly, then closes at once without setting any layout. The toast
 * reports only whether the upload could be started.
 */
package com.zenrarex.directreader.ui.cloud;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.google.inject.Inject;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.accounts.DirectlyClient;

public class SaveToCloudActivity extends RoboSherlockActivity {
	private final static String TAG = "SaveToCloudActivity";
	
	@Inject private DirectlyClient mClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The intent needs an action and a non-null EXTRA_STREAM; any other intent just shows the
		// failure toast.
		if (getIntent().getAction() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM) != null) {
			Log.v(TAG, "getIntent().getAction() => " + getIntent().getAction());
			Log.v(TAG, "getIntent().getType() => " + getIntent().getType());
			Log.v(TAG, "getIntent().getData() => " + (getIntent().getCategories() == null));
			Log.v(TAG, "getIntenet().getDataString() => " + getIntent().getDataString());
			if (getIntent().getExtras() != null) {
				Log.v(TAG, "getIntenet().getExtras() => " + getIntent().getExtras().toString());
			} else { 
				Log.v(TAG, "getIntenet().getExtras() => null");
			}
			
			// The extra is cast to Uri, so the sender must put a Uri there.
			Uri uri = (Uri) getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM);
			Log.v(TAG, "uri => " + uri.toString());
			
			Log.v(TAG, "getScheme() => " + uri.getScheme());
			Log.v(TAG, "getPath() => " + uri.getPath());
			Log.v(TAG, "getQuery() => " + uri.getQuery());
			Log.v(TAG, "toString() => " + uri.toString());
			
			// "Successfully saved" means the upload started; its result is not awaited, since this
			// overload passes no response handler.
			if (CloudUtils.createCloudDirectly(this, mClient, uri)) {
				Toast.makeText(this, "Successfully saved", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Fail to save", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Fail to save", Toast.LENGTH_SHORT).show();
		}

		// The activity finishes in every case, so it never stays on screen.
		finish();
	}
}
