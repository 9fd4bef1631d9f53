/*
 * Base activity that starts a FlurryAgent analytics session in onCreate and ends it in onDestroy,
 * on top of the Roboguice-injecting Sherlock fragment activity, so each subclass gets session
 * tracking.
 */
package com.zenrarex.directreader.ui;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

public class FlurryRoboSherlockFragmentActivity extends RoboSherlockFragmentActivity {
	public static final String TAG = "FlurryRoboSherlockFragmentActivity";
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}
}
