/*
 * Base for classes that wrap one SQLite database file. The constructor creates the parent folders
 * and opens or creates the file. On first open it also adds a VERSION table with one row holding
 * the description and version number. Subclasses share the open handle and use the helpers to
 * check for tables, read the highest ID and parse CREATE_DATE values, then call close when done.
 */
package com.branerex.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velmelia.android.Trace;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class CommonDatabase {

	protected SQLiteDatabase sqLiteDatabase;
	private String databaseDescription;
	private int versionId;

	// util for sqlite database.
	public CommonDatabase(String databasePath, String databaseDescription) {
		// Databases opened without a version are recorded as version 1.
		this(databasePath, databaseDescription, 1);
	}

	public CommonDatabase(String databasePath, String databaseDescription, int versionId) {
		this.databaseDescription = databaseDescription;
		this.versionId = versionId;

		File parent = (new File(databasePath)).getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		try {
			// CREATE_IF_NECESSARY makes a missing file; any failure is rethrown with the path
			// added so the log shows which file failed.
			sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (RuntimeException re) {
			throw new RuntimeException("failed to openDatabase, " + databasePath, re);
		}
		createVersionTableIfNeeded();
	}

	private void createVersionTableIfNeeded() {
		// The row is written only when the table is first made, so reopening with another
		// versionId leaves the stored version unchanged.
		if (!tableExist("VERSION")) {
			Trace.i("CommonDatabase", "Creating VERSION tables");
			sqLiteDatabase.execSQL("Create TABLE VERSION (DATABASE_DESCRIPTION varchar(50), VERSION_ID integer(1), NOTE varchar(255),"
					+ "CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP)");
			ContentValues initialValues = new ContentValues();
			initialValues.put("DATABASE_DESCRIPTION", databaseDescription);
			initialValues.put("VERSION_ID", this.versionId);
			sqLiteDatabase.insert("VERSION", null, initialValues);
		}
	}

	protected boolean tableExist(String tableName) {
		boolean result = false;
		// True when sqlite_master has any entry with this name; the cursor is closed before
		// returning.
		Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
		if (cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	protected int getlastInsertedID(String tableName) {
		// Reads the largest value in the table's ID column, not an ID tracked per connection.
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT MAX(ID) FROM " + tableName, null);
		if (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			cursor.close();
			return id;
		} else {
			throw new IllegalStateException("getlastInsertedID failed.");
		}
	}

	/**
	 * Reads the CREATE_DATE text that the CURRENT_TIMESTAMP default writes, which is in UTC.
	 */
	protected static Date parseCreateDate(String createDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(createDate);
		} catch (ParseException e) {
			throw new IllegalStateException("CREATE_DATE: " + createDate, e);
		}
	}

	public void close() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.close();
		}
	}
}
