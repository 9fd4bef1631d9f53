/*
 * Abstract Sherlock fragment activity that starts a FlurryAgent session when created and ends it
 * when destroyed, so subclasses get session tracking.
 */
package com.zenrarex.directreader.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

public abstract class FlurrySherlockFragmentActivity extends SherlockFragmentActivity {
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
