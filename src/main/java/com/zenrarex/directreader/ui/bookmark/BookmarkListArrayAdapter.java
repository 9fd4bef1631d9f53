/*
 * Reuses the folder list adapter for bookmark rows, changing only isCloudButtonAvailable, which
 * always returns false, so the inherited cloud-button check sees the button as unavailable.
 */
package com.zenrarex.directreader.ui.bookmark;

import android.content.Context;

import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.folder.FolderListArrayAdapter;

import java.util.List;

public class BookmarkListArrayAdapter extends FolderListArrayAdapter {

	public BookmarkListArrayAdapter(Context context, int resource,
			int textViewResourceId, List<FolderListItem> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public boolean isCloudButtonAvailable() {
		return false;
	}
}
