/*
 * Stores two tables in one SQLite database: caches, which keeps a JSON response text per path,
 * email and device with a refresh timestamp, and bookmarks, which keeps file and folder entries
 * under the same three-part key. Each public method opens the database through the nested
 * SQLiteOpenHelper, runs one statement, closes the cursor and database, and returns a value or a
 * success flag. insertCache calls queryCache first and hands off to updateCache when a row exists,
 * so it behaves as an upsert. getInstance shares one instance, though the public constructor
 * allows more.
 */
package com.zenrarex.directreader.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DBHelper {
	private static DBHelper _instance = null;
	private static final String COLUMN_NAME_ADDED_DATE = "added_date";
	private static final String COLUMN_NAME_DEVICE = "device";
	private static final String COLUMN_NAME_EMAIL = "email";
	private static final String COLUMN_NAME_EXT = "ext";
	private static final String COLUMN_NAME_JSON_RESPONSE = "path_json_response";
	private static final String COLUMN_NAME_MODIFIED = "modified";
	private static final String COLUMN_NAME_NAME = "name";
	private static final String COLUMN_NAME_PATH = "path";
	private static final String COLUMN_NAME_REFRESH_DATE = "refresh_date";
	private static final String COLUMN_NAME_SIZE = "size";
	private static final String COLUMN_NAME_TYPE = "type";
	/**
	 * The composite key (path, email, device) allows one bookmark per path per account and device;
	 * a second insert with the same three values fails and insertBookmark returns false. size,
	 * modified and ext may be null because only file bookmarks fill them.
	 */
	private static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE IF NOT EXISTS bookmarks (" + 
			COLUMN_NAME_PATH+ " "+"TEXT" + " NOT NULL,"+
			COLUMN_NAME_TYPE+  "  "+"VARCHAR(10)"+ " NOT NULL,"+
			COLUMN_NAME_EMAIL+  "  "+"VARCHAR(20)"+ " NOT NULL,"+
			COLUMN_NAME_DEVICE+ " "+"VARCHAR(15)" + ","+
			COLUMN_NAME_ADDED_DATE + " "+ "VARCHAR(20)"+","+
			COLUMN_NAME_NAME+  " "+"VARCHAR(20)"+ " NOT NULL,"+
			COLUMN_NAME_SIZE+  " "+"VARCHAR(20)" +","+
			COLUMN_NAME_MODIFIED+" "+"VARCHAR(20)"+","+
			COLUMN_NAME_EXT + " "+ "VARCHAR(10)"+ " "+
			",PRIMARY KEY(path, email,device));";	
	/**
	 * Every column is NOT NULL, so an insert with a null response, device or other value fails and
	 * insertCache reports false.
	 */
	private static final String CREATE_TABLE_CACHE = "CREATE TABLE IF NOT EXISTS caches (" + 
													COLUMN_NAME_PATH + " "+"TEXT" + " NOT NULL, "+
													COLUMN_NAME_EMAIL +" "+  "VARCHAR(20)"+ " NOT NULL,"+
													COLUMN_NAME_DEVICE+ " "+"VARCHAR(15)" + " NOT NULL,"+
													COLUMN_NAME_JSON_RESPONSE + " "+ "TEXT"+ " NOT NULL,"+
													COLUMN_NAME_REFRESH_DATE + " "+ "VARCHAR(20)"+" NOT NULL,"+
													" PRIMARY KEY(path, email,device));";

	private static final String DATABASE_NAME = "directreader.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 2;																			
	private static final String TABLE_NAME_BOOKMARK = "bookmarks";
	private static final String TABLE_NAME_CACHE = "caches";
	private static final String TAG = DBHelper.class.getSimpleName();

	public static synchronized DBHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new DBHelper(context);
		}
		return _instance;
	}
	private final DataBaseHelper mOpenHelper;

	public DBHelper(Context context) {
		mOpenHelper = new DataBaseHelper(context);
	}

	/**
	 * Returns the JSON of the first matching row, or null when none exists; the primary key allows
	 * at most one match. Arguments are ordered email, device, path.
	 */
	public String queryCache(String email, String device, String path) {
		String cachedJSON = null;
		String sql = "SELECT * FROM caches WHERE email=? and device=? and path=?";
		String[] args = new String[] { email, device, path };
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			cachedJSON = c
					.getString(c.getColumnIndex(COLUMN_NAME_JSON_RESPONSE));
		}
		c.close();
		// Closing after each call means the next call reopens the database through the open
		// helper.
		db.close();
		return cachedJSON;
	}

	public boolean insertCache(String email, String device, String path,
			String response) {
		boolean success = false;
		// A non-null result means a row already exists, so it is updated in place, since an insert
		// would clash with the primary key.
		String json = queryCache(email, device, path);
		if (json != null) {
			// Cache exist
			success = updateCache(email, device, path, response);
		} else {
			ContentValues values = new ContentValues();
			if (!values.containsKey(COLUMN_NAME_PATH)) {
				values.put(COLUMN_NAME_PATH, path);
			}
			if (!values.containsKey(COLUMN_NAME_EMAIL)) {
				values.put(COLUMN_NAME_EMAIL, email);
			}
			if (!values.containsKey(COLUMN_NAME_JSON_RESPONSE)) {
				values.put(COLUMN_NAME_JSON_RESPONSE, response);
			}
			if (!values.containsKey(COLUMN_NAME_DEVICE)) {
				values.put(COLUMN_NAME_DEVICE, device);
			}
			if (!values.containsKey(COLUMN_NAME_REFRESH_DATE)) {
				// refresh_date uses the device's default time zone and a space between date and
				// time, unlike the UTC 'T' format of bookmark modified values.
				String sysDate = getTimeStampFormatted(System
						.currentTimeMillis());
				values.put(COLUMN_NAME_REFRESH_DATE,
						 sysDate );
			}
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// insert returns the new row id, or -1 on failure such as a constraint violation; row
			// ids start at 1, so rId > 0 means success.
			long rId = db.insert(TABLE_NAME_CACHE, COLUMN_NAME_PATH, values);
			db.close();
			success = (rId > 0 ? true : false);
		}
		return success;
	}

	public boolean updateCache(String email, String device, String path,
			String response) {
		boolean success = false;
		ContentValues initialValues = new ContentValues();
		if (!initialValues.containsKey(COLUMN_NAME_PATH)) {
			initialValues.put(COLUMN_NAME_PATH, path);
		}
		if (!initialValues.containsKey(COLUMN_NAME_EMAIL)) {
			initialValues.put(COLUMN_NAME_EMAIL, email);
		}
		if (!initialValues.containsKey(COLUMN_NAME_JSON_RESPONSE)) {
			initialValues.put(COLUMN_NAME_JSON_RESPONSE, response);
		}
		if (!initialValues.containsKey(COLUMN_NAME_DEVICE)) {
			initialValues.put(COLUMN_NAME_DEVICE, device);
		}
		String sysDate = getTimeStampFormatted(System.currentTimeMillis());
		if (!initialValues.containsKey(COLUMN_NAME_REFRESH_DATE)) {
			initialValues.put(COLUMN_NAME_REFRESH_DATE, sysDate);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Placeholders are ordered email, path, device, matching whereArgs below; update returns
		// the count of changed rows, so zero means no row had that key.
		String whereClause = "email = ? and path = ? and device = ?";
		String[] whereArgs = new String[] { email, path, device };
		long retval= db.update(TABLE_NAME_CACHE, initialValues,
				whereClause, whereArgs);
		db.close();
		success = (retval <=0 ? false : true);
		return success;
	}

	public void deleteAllCaches() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The where clause "1" is true for every row, so the cached responses of every account are
		// removed; bookmarks are untouched.
		db.delete(TABLE_NAME_CACHE, "1", null);
		db.close();
	}

	/**
	 * Takes email, path, device in that order, unlike queryCache and isBookmarkExist; the SQL
	 * arguments are reordered to match the query.
	 */
	public boolean isCacheExist(String email, String path, String device) {
		boolean success = false;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String sql = "SELECT * FROM caches WHERE email=? and device=? and path=?";
		String[] args = new String[] { email, device, path };
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			success = true;
		}
		c.close();
		db.close();
		return success;
	}

	public boolean isBookmarkExist(String email, String device, String path) {
		boolean success = false;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String sql = "SELECT * FROM bookmarks WHERE email=? and device=? and path=?";
		String[] args = new String[] { email, device, path };
		Cursor c = db.rawQuery(sql, args);

		// Any row counts; the primary key keeps the count at zero or one.
		int size = c.getCount();
		if (size > 0) {
			success = true;
		}

		c.close();
		db.close();

		return success;
	}
	
	/**
	 * Writes the key columns, type, name and a fresh added_date; the item's own added date is not
	 * used.
	 */
	public boolean insertBookmark(String email, BookmarkItem itm) {
		boolean success = false;
		ContentValues values = new ContentValues();
		
		if (!values.containsKey(COLUMN_NAME_DEVICE)) {
			values.put(COLUMN_NAME_DEVICE, itm.device);
		}
		if (!values.containsKey(COLUMN_NAME_PATH)) {
			values.put(COLUMN_NAME_PATH, itm.path);
		}

		if (!values.containsKey(COLUMN_NAME_EMAIL)) {
			values.put(COLUMN_NAME_EMAIL, email);
		}
		if (!values.containsKey(COLUMN_NAME_TYPE)) {
			values.put(COLUMN_NAME_TYPE, itm.type);
		}
		if (!values.containsKey(COLUMN_NAME_NAME)) {
			values.put(COLUMN_NAME_NAME, itm.name);
		}
		if (!values.containsKey(COLUMN_NAME_ADDED_DATE)) {			
			String sysDate = getTimeStampFormatted(System
					.currentTimeMillis());
			values.put(COLUMN_NAME_ADDED_DATE, sysDate);
		}
		// type is compared case-insensitively with "FILE"; any other type, such as a folder,
		// leaves size, modified and ext null.
		if (itm.type.equalsIgnoreCase("FILE")) {
			if (!values.containsKey(COLUMN_NAME_SIZE)) {
				values.put(COLUMN_NAME_SIZE, itm.size);
			}
			if (!values.containsKey(COLUMN_NAME_MODIFIED)) {				
				// modified is written in UTC with the same pattern getAllBookmark parses, so the
				// instant survives the round trip to the second; milliseconds are dropped.
				SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
				sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
				values.put(COLUMN_NAME_MODIFIED, sdfDate.format(itm.modified));
			}
			if (!values.containsKey(COLUMN_NAME_EXT)) {
				values.put(COLUMN_NAME_EXT, itm.ext);
			}
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// A null nullColumnHack is fine here because values always hold the key columns.
		long rowId = db.insert(TABLE_NAME_BOOKMARK, null, values);
		
		db.close();
		success = (rowId>0?true:false);
		return success;
	}
	
	public boolean deleteBookmark(String email, String device, String path) {
		
		boolean success = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		String whereClause = "email=? and path=? and device=?";
		String[] args = new String[] { email, path, device };
		// Only the row with this exact email, path and device goes; delete returns the number
		// removed, so false means nothing matched.
		long rowId = db.delete(TABLE_NAME_BOOKMARK, whereClause, args);
		db.close();
		success = (rowId > 0 ? true : false);
		return success;
	}
	
	public boolean removeAllBookmarks(String email) {
		boolean success = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		String whereClause = "email = ?";
		String[] whereArgs = new String[] { email };
		// Removes the account's bookmarks on every device; returns false when the account had
		// none.
		long rowId = db.delete(TABLE_NAME_BOOKMARK, whereClause, whereArgs);	
		db.close();
		success = (rowId > 0 ? true : false);
		return success;
	}

	public List<BookmarkItem> getAllBookmark(String email, String device) {
		List<BookmarkItem> bookmarklst = new ArrayList<BookmarkItem>();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String sql = "SELECT * FROM bookmarks WHERE email=? and device=? ;";
		String[] args = new String[] { email, device };
		Cursor c = db.rawQuery(sql, args);

		// The count check guards the do-while, which runs its body once before testing moveToNext;
		// an empty result returns an empty list.
		if (c.getCount() > 0) {
			// Column indices are looked up once and reused for every row.
			int indexAddedDate = c.getColumnIndex(COLUMN_NAME_ADDED_DATE);
			int indexDevice = c.getColumnIndex(COLUMN_NAME_DEVICE);
			int indexName = c.getColumnIndex(COLUMN_NAME_NAME);
			int indexPath = c.getColumnIndex(COLUMN_NAME_PATH);
			int indexSize = c.getColumnIndex(COLUMN_NAME_SIZE);
			int indexExt = c.getColumnIndex(COLUMN_NAME_EXT);
			int indexType = c.getColumnIndex(COLUMN_NAME_TYPE);
			int indexModified = c.getColumnIndex(COLUMN_NAME_MODIFIED);

			c.moveToFirst();
			do {
				BookmarkItem itm = new BookmarkItem();
				itm.setAddedDate(c.getString(indexAddedDate));
				itm.device = c.getString(indexDevice);
				itm.name = c.getString(indexName);
				itm.path = c.getString(indexPath);
				itm.type = c.getString(indexType);
				// Folder rows keep size, ext and modified unset, mirroring what insertBookmark
				// writes.
				if (itm.type.equalsIgnoreCase("FILE")) {
					itm.size = c.getString(indexSize);
					itm.ext = c.getString(indexExt);
					String strDate = c.getString(indexModified);
					
					// A missing or unparsable modified value falls back to the current time, so
					// file items always get a non-null date.
					if(strDate!=null){
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						try {
							itm.modified = formatter.parse(strDate);
						} catch (ParseException e) {
							itm.modified = new Date();
						}
					} else {
						itm.modified = new Date();
					}
					
				}

				bookmarklst.add(itm);

			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return bookmarklst;
	}

	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone, with the US
	 * locale so digits are ASCII.
	 */
	private  String getTimeStampFormatted(long i)
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date now = new Date(i);										
		String strDate = sdfDate.format(now);
		return strDate;
	}
	/**
	 * Creates both tables on first open and rebuilds only the cache on a version change.
	 */
	static class DataBaseHelper extends SQLiteOpenHelper {
		public DataBaseHelper(Context context) {

			// calls the super constructor, requesting the default cursor
			// factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Both statements use IF NOT EXISTS, so running onCreate on a database that already
			// has a table leaves that table as it is.
			db.execSQL(CREATE_TABLE_CACHE);
			db.execSQL(CREATE_TABLE_BOOKMARK);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

			// Only the cache is rebuilt; the bookmarks are the user's and stay.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CACHE);
            // Because bookmarks already exists, only caches is recreated here, and changes to
            // CREATE_TABLE_BOOKMARK reach only new databases.
            onCreate(db);

		}

	}
	
	
	

}
