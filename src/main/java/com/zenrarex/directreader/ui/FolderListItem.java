/*
 * Holds the data of one entry in a folder list as public fields, filled in by whoever builds the
 * item. determineOtherInfos then derives the rest from type: the priority, whether a context menu
 * is used, the Recents name and, from the bookmark database, the bookmark flag.
 * inflateMenuOnLongClick uses type and isBookmarked to choose the long-press menu, so it depends
 * on that call having run. newBookmarkItem builds a fixed entry for the bookmark menu.
 */
package com.zenrarex.directreader.ui;

import android.content.Context;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.sqlite.DBHelper;

import java.util.Date;

public class FolderListItem {
	public static final String TAG = "FolderListItem";

	/**
	 * Priority codes run from 1 to 8 and are set by determineOtherInfos and newBookmarkItem.
	 */
	public static final int BOOKMARK_PRIORITY = 1;
	public static final int RECENT_PRIORITY = 2;
	public static final int DRIVE_PRIORITY = 3;
	public static final int SHARED_FILES_PRIORITY = 4;
	public static final int INBOX_PRIORITY = 5;
 	public static final int FILE_PRIORITY = 6;
	public static final int FOLDER_PRIORITY = 7;
	public static final int COMPUTER_PRIORITY = 8;

	public String userID;
	public String status;
	public String name;
	public String path;
	public String uuid;
	public String size;
	public String type;
	public String ext;
	public Date modified;
	public String device;
	public String message;
	public String scope;
	public String tileImgUrl;
	public String imageThumbUrl;
	public String imageMobileUrl;
	public int tileImgWidth;
	public int tileImgHeight;
	public int imageMobileWidth;
	public int imageMobileHeight;
	public String profileImgUrl;
	public String profileName;

	/**
	 * Stays FILE_PRIORITY until determineOtherInfos or newBookmarkItem sets it.
	 */
	public int priority = FILE_PRIORITY;
	public boolean useContextMenu;

	public String getMenuTitleOnLongClick() {
		return name;
	}

	public boolean inflateMenuOnLongClick(MenuInflater menuInflater, Menu menu) {
		// type must be non-null here. SHARED items get their own menu, and every other type gets
		// the general menu.
		if (type.equals("SHARED")) {
			menuInflater.inflate(R.menu.context_menu_shared, menu);
		} else {
			menuInflater.inflate(R.menu.context_menu, menu);
			// Shows exactly one of bookmark and unbookmark, whichever matches the stored flag.
			if (isBookmarked) {
				menu.findItem(R.id.list_context_menu_unbookmark).setVisible(true);
				menu.findItem(R.id.list_context_menu_bookmark).setVisible(false);
			} else {
				menu.findItem(R.id.list_context_menu_unbookmark).setVisible(false);
				menu.findItem(R.id.list_context_menu_bookmark).setVisible(true);
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// Includes only the name, path, type, size, extension, modified date and device fields.
		String ObjectName = this.getClass().getName() + " Object { ";
		String formatName = "   Name: " + name;
		String formatPath = "   Path: " + path;
		String formatType = "   Type: " + type;
		String formatSize = "   Size: " + size;
		String formatExt  = "   EXT: " + ext;
		String formatModified = "   Modified: " + modified;
		String formatDevice   = "   Device: " + device;

		return ObjectName + formatName + formatPath + formatType + formatSize + formatExt + formatModified + formatDevice + "}";
	}

	/*
	 * Whether this item is a computer.
	 */
	public boolean isComputer() {
		// Throws a NullPointerException if type has not been set.
		return this.type.equals("COMPUTER");
	}

	/**
	 * type must be set before the call. A null path becomes an empty string so the bookmark lookup
	 * and logs get a string, and a missing device falls back to deviceName.
	 */
	public void determineOtherInfos(Context context, String email, String deviceName) {
		if (path == null) path = "";
		if (this.device == null)
			this.device = deviceName;

		// 1. Determine the priority by item type
		if (type.equals("COMPUTER"))
			priority = COMPUTER_PRIORITY;
		else if (type.equals("RECENTS"))
			priority = RECENT_PRIORITY;
		else if (type.startsWith("DRIVE_"))
			priority = DRIVE_PRIORITY;
		else if (type.equals("FOLDER"))
			priority = FOLDER_PRIORITY;
		else
			priority = FILE_PRIORITY;

		// 2. Change the useContextMenu status according to item type
		if (type.equals("COMPUTER")) {
			useContextMenu = false;
		} else if (type.equals("RECENTS")) {
			useContextMenu = false;
		} else {
			useContextMenu = true;
		}

		if (type.equals("RECENTS")) {
			// A RECENTS entry's name is replaced by the localized Recents string.
			name = context.getString(R.string.Recents);
		}

		Log.v(TAG, path + " // default status => " + status);
		Log.v(TAG, path + " // aAnd changed to  => " + status);

		// 4. Determine the bookmark status
		if (!isComputer()) {
			// The lookup uses the deviceName argument rather than this.device. Computers skip it,
			// so their flag keeps whatever value it had.
			DBHelper dbh = DBHelper.getInstance(context);
			isBookmarked = dbh.isBookmarkExist(email, deviceName, path);
		}
	}

	// For Bookmark Menu.
	public static FolderListItem newBookmarkItem(String deviceName, String title) {
		// Both type and path are set to bookmark, with priority 1 and no context menu.
		FolderListItem bookmarkItem = new FolderListItem();
		bookmarkItem.device = deviceName;
		bookmarkItem.name = title;
		bookmarkItem.type = "bookmark";
		bookmarkItem.path = "bookmark";
		bookmarkItem.priority = BOOKMARK_PRIORITY;
		bookmarkItem.useContextMenu = false;
		return bookmarkItem;
	}

	/**
	 * Starts false and is set by determineOtherInfos for entries that are not computers.
	 */
	public boolean isBookmarked;
}
