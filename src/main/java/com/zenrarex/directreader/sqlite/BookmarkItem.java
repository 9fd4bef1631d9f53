/*
 * Bookmark record copied field by field from a FolderListItem, or built empty and filled by
 * DBHelper.
 */
package com.zenrarex.directreader.sqlite;

import com.zenrarex.directreader.ui.FolderListItem;

//Add bookmark Data class, include file and folder

public class BookmarkItem extends QueryItem {
	public String type;

	public BookmarkItem() {

	}

	public BookmarkItem(FolderListItem item) {
		modified = item.modified;
		ext = item.ext;
		name = item.name;
		path = item.path;
		size = item.size;
		type = item.type;
		device = item.device;
		// The added date starts empty; insertBookmark stamps its own timestamp.
		setAddedDate("");
	}

}
