/*
 * Builds its screen in code: a list that fills the space above a done button. onCreate starts an
 * async request for the active session's friends. When it returns, the friends are kept in
 * mFriends and their names are shown in the same order, so a checked row's position is also its
 * friend's index. The done button copies the checked friends into DRApplication and finishes with
 * RESULT_OK.
 */
package com.zenrarex.directreader.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friends of the open Facebook session's user, and hands those picked to
 * DRApplication.setSelectedUsers.
 */
public class PickFacebookFriendsActivity extends RoboSherlockActivity {
	private static final String EXTRA_MULTI_SELECT = "multi_select";
	private static final String EXTRA_SHOW_TITLE_BAR = "show_title_bar";

	private ListView mListView;
	/**
	 * Empty until the request returns, so pressing done before that stores an empty selection.
	 */
	private List<GraphUser> mFriends = new ArrayList<GraphUser>();

	/** userId null picks among the friends of the session's own user. */
	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		// onCreate reads both flags with a default of true, so an intent without them gets a
		// multi-select list under a title bar.
		intent.putExtra(EXTRA_MULTI_SELECT, multiSelect);
		intent.putExtra(EXTRA_SHOW_TITLE_BAR, showTitleBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra(EXTRA_SHOW_TITLE_BAR, true)) {
			getSupportActionBar().hide();
		}

		mListView = new ListView(this);
		// Single mode still records the one checked row in getCheckedItemPositions, so the done
		// button reads both modes the same way.
		mListView.setChoiceMode(getIntent().getBooleanExtra(EXTRA_MULTI_SELECT, true)
				? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		Button doneButton = new Button(this);
		doneButton.setText(R.string.Okay);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<GraphUser> selection = new ArrayList<GraphUser>();
				SparseBooleanArray checked = mListView.getCheckedItemPositions();
				// Loops over the friends, not the rows; SparseBooleanArray.get returns false for
				// any position never checked.
				for (int i = 0; i < mFriends.size(); i++) {
					if (checked.get(i)) {
						selection.add(mFriends.get(i));
					}
				}
				((DRApplication) getApplication()).setSelectedUsers(selection);
				// The result carries no data: the caller reads the picked friends from
				// DRApplication.getSelectedUsers.
				setResult(RESULT_OK);
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 makes the list take all space left over, so the button
		// always stays on screen.
		layout.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(doneButton);
		setContentView(layout);

		Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				// A failed request gives null users; the toast is the only notice, and the list
				// and mFriends stay empty.
				if (users == null) {
					Toast.makeText(PickFacebookFriendsActivity.this, "Fail to load friends", Toast.LENGTH_SHORT).show();
					return;
				}
				mFriends = users;
				List<String> names = new ArrayList<String>();
				for (GraphUser user : users) {
					names.add(user.getName());
				}
				// The multiple-choice row layout is used in single mode too, so the rows show
				// check boxes either way.
				mListView.setAdapter(new ArrayAdapter<String>(PickFacebookFriendsActivity.this,
						android.R.layout.simple_list_item_multiple_choice, names));
			}
		}).executeAsync();
	}
}
