/*
 * Starts an upload of a picked file through DirectlyClient, after refusing any file under the
 * app's own data directory. For file URIs the name is the last path segment; for other URIs it is
 * the content resolver's display name. The input stream is opened here and handed to the client.
 */
package com.zenrarex.directreader.ui.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CloudUtils {
	private static final String TAG = "CloudUtils";
	
	/**
	 * Returns null when a content query gives no cursor or no rows.
	 */
	private static String getFileNameFromUri(Context con, Uri uri) {
		String result = null;
		if (uri.getScheme().equals("file")) {
			result = uri.getLastPathSegment();
		} else {
			String[] proj = { OpenableColumns.DISPLAY_NAME };
			Cursor cursor = con.getContentResolver().query(uri, proj, null, null, null);

			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
				if (cursor.moveToFirst()) {
					result = cursor.getString(column_index);
				}
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Only file URIs are checked; a missing path or a failed canonical lookup returns true, so
	 * doubtful files are refused.
	 */
	private static boolean isInAppDataDir(Context con, Uri uri) {
		if (!"file".equals(uri.getScheme())) {
			return false;
		}
		String path = uri.getPath();
		if (path == null) {
			return true;
		}
		try {
			String filePath = new File(path).getCanonicalPath();
			String dataDir = new File(con.getApplicationInfo().dataDir).getCanonicalPath();
			// Canonical paths resolve ".." and links first; the separator suffix keeps a sibling
			// such as /data/data/appx from matching /data/data/app.
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	public static boolean createCloudDirectly(Context con, DirectlyClient client, Uri uri) {
		return createCloudDirectly(con, client, uri, null);
	}
	
	public static boolean createCloudDirectly(Context con, DirectlyClient client, Uri uri, AsyncHttpResponseHandler responseHandler) {
		if (isInAppDataDir(con, uri)) {
			Log.v(TAG, "Refusing to upload application data file");
			return false;
		}
		String fileName = getFileNameFromUri(con, uri);
		try {
			// A true result only means the upload was started; its outcome goes to
			// responseHandler, which the short overload passes as null.
			client.createCloudDirectlyAsync(fileName, con.getContentResolver().openInputStream(uri), responseHandler);
		} catch (FileNotFoundException e) {
			Log.v(TAG, "Exception", e);
			return false;
		}
		return true;
	}
}
