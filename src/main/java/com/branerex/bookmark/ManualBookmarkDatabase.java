/*
 * Stores bookmarks and highlights in an SQLite table named BOOKMARK in bookmark.db under the data
 * directory, using the sqLiteDatabase handle inherited from CommonDatabase. The constructor
 * creates the table when it is absent and adds the four selection and highlight columns to tables
 * that lack them. Every later query names those columns, so the constructor must run first.
 * Inserts skip duplicate plain bookmarks, reads return one file's rows sorted by percentage, and
 * updates and deletes go by ID or by file path. insertBookmark, updateBookmark and deleteBookmark
 * turn an SQLException into a false result and a log entry.
 */
package com.branerex.bookmark;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.velmelia.android.Trace;
import com.branerex.bookmark.ManualBookmark.HighlightStyle;
import com.branerex.utils.CommonDatabase;
import com.branerex.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManualBookmarkDatabase extends CommonDatabase {
	private static final String TAG = ManualBookmarkDatabase.class.getName();

	public ManualBookmarkDatabase() {
		super( Constants.DATA_DIRECTORY_PATH + File.separator + "bookmark.db", "Bookmark", 2 );
		if (!tableExist("BOOKMARK")) {
			Trace.i(TAG, "Creating BOOKMARK tables");
		    // A freshly created table already has SELECT_START, SELECT_END, HIGHLIGHT_COLOR and
		    // HIGHLIGHT_STYLE, so the probe below succeeds for it.
		    this.sqLiteDatabase.execSQL("Create TABLE BOOKMARK(ID INTEGER PRIMARY KEY AUTOINCREMENT, FILE_PATH varchar(150), FILE_NAME varchar(100), FILE_SIZE numeric, CHARSET varchar(25), _INDEX numeric, FILE_NUMBER integer(5), PAGE_NUMBER integer(5), PAGE_COUNT integer(5), DESCRIPTION varchar(200), PERCENTAGE REAL, EXTRA varchar(50) DEFAULT '', CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP, SELECT_START integer(5), SELECT_END integer(5), HIGHLIGHT_COLOR integer, HIGHLIGHT_STYLE varchar(10))");
		} 
		
		// Older databases lack the highlight columns; querying one detects that.
		try{
			Cursor cursor = this.sqLiteDatabase.rawQuery("select HIGHLIGHT_STYLE FROM BOOKMARK", new String[]{});
			cursor.close();
		} catch(SQLException e){
			Trace.i(TAG, "HIGHLIGHT_STYLE column not found. Updating ManualBookmarkTable To V2");
			// Adds all four columns. Existing rows get NULL in each, and
			// selectAllBookmarkByFilePath reads a NULL style as None.
			updateManualBookmarkTableToV2();
		}
	}
	
	private void updateManualBookmarkTableToV2(){
		this.sqLiteDatabase.execSQL("ALTER TABLE BOOKMARK ADD COLUMN SELECT_START integer(5)");
		this.sqLiteDatabase.execSQL("ALTER TABLE BOOKMARK ADD COLUMN SELECT_END integer(5)");
		this.sqLiteDatabase.execSQL("ALTER TABLE BOOKMARK ADD COLUMN HIGHLIGHT_COLOR integer");
		this.sqLiteDatabase.execSQL("ALTER TABLE BOOKMARK ADD COLUMN HIGHLIGHT_STYLE varchar(10)");
	}
	
	public boolean insertBookmark(ManualBookmark manualBookmark) {
		boolean result = false;
		// Duplicates are checked only for plain bookmarks, where both offsets are 0. Highlights
		// are always inserted.
		if(!checkBookmarkExistByPercentage(manualBookmark.getFilePath(), manualBookmark.getPercentage(), manualBookmark.getSelectStart(), manualBookmark.getSelectEnd())){
			SQLiteStatement stmt = this.sqLiteDatabase.compileStatement("INSERT INTO BOOKMARK (FILE_PATH, FILE_NAME, FILE_SIZE, CHARSET, _INDEX, FILE_NUMBER, PAGE_NUMBER, PAGE_COUNT, DESCRIPTION, PERCENTAGE, SELECT_START, SELECT_END, HIGHLIGHT_COLOR, HIGHLIGHT_STYLE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt.bindString(1, manualBookmark.getFilePath());
			stmt.bindString(2, manualBookmark.getFileName());
			stmt.bindLong(3, manualBookmark.getFileSize());
			stmt.bindString(4, manualBookmark.getCharset());
			stmt.bindLong(5, manualBookmark.getIndex());
			stmt.bindLong(6, manualBookmark.getFileNumber());
			stmt.bindLong(7, manualBookmark.getPageNumber());
			stmt.bindLong(8, manualBookmark.getPageCount());
			stmt.bindString(9, manualBookmark.getDescription());
			// The float is bound as its string form, so 42.5f becomes "42.5", and SQLite stores it
			// as a number under the column's REAL affinity.
			stmt.bindString(10, manualBookmark.getPercentage() + "");
			
			stmt.bindLong(11, manualBookmark.getSelectStart());
			stmt.bindLong(12, manualBookmark.getSelectEnd());
			stmt.bindLong(13, manualBookmark.getHighlightColour());
			// The style is stored by enum name, which the reader converts back with
			// HighlightStyle.valueOf.
			stmt.bindString(14, manualBookmark.getHighlightStyle().name());
			
			try {
				stmt.execute();
				result = true;
				Trace.i(TAG, "insertBookmark:" + manualBookmark.getFilePath() + " succeed.");
			} catch (SQLException e) {
				Trace.e(TAG, "insertBookmark:" + manualBookmark.getFilePath() + " failed.", e);
			} finally {
				stmt.close();
			}
		}
		
		return result;
	}	
	
	/**
	 * Changes only the description, colour and style of the row whose ID matches. It returns true
	 * whenever no SQLException occurs, even if no row had that ID.
	 */
	public boolean updateBookmark(ManualBookmark manualBookmark) {
		boolean result = false;

		SQLiteStatement stmt = this.sqLiteDatabase
				.compileStatement("UPDATE BOOKMARK SET DESCRIPTION = ?, HIGHLIGHT_COLOR = ?, HIGHLIGHT_STYLE = ? WHERE ID = ?");
		stmt.bindString(1, manualBookmark.getDescription());
		stmt.bindLong(2, manualBookmark.getHighlightColour());
		stmt.bindString(3, manualBookmark.getHighlightStyle().name());
		stmt.bindLong(4, manualBookmark.getId());
		try {
			stmt.execute();
			result = true;
			Trace.i(TAG, "updateBookmark:" + manualBookmark.getFilePath()
					+ " succeed.");
		} catch (SQLException e) {
			Trace.e(TAG, "updateBookmark:" + manualBookmark.getFilePath()
					+ " failed.", e);
		} finally {
			stmt.close();
		}

		return result;
	}
	
	public boolean deleteBookmark(ManualBookmark manualBookmark){
		boolean result = false;

		SQLiteStatement stmt = this.sqLiteDatabase
				.compileStatement("DELETE FROM BOOKMARK WHERE ID = ?");
		stmt.bindLong(1, manualBookmark.getId());
		try {
			stmt.execute();
			result = true;
			Trace.i(TAG, "deleteBookmark:" + manualBookmark.getId()
					+ " succeed.");
		} catch (SQLException e) {
			Trace.e(TAG, "deleteBookmark:" + manualBookmark.getId()
					+ " failed.", e);
		} finally {
			stmt.close();
		}
		
		return result;
	}	
	
	public List<ManualBookmark> selectAllBookmarkByFilePath(String filePath) {
		List<ManualBookmark> result = new ArrayList<ManualBookmark>();
		
		// Rows come back in ascending percentage order. The cursor column indexes below follow the
		// order of this select list, so the two must change together.
		Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT ID, FILE_PATH, FILE_NAME, FILE_SIZE, CHARSET, _INDEX, FILE_NUMBER, PAGE_NUMBER, PAGE_COUNT, DESCRIPTION, PERCENTAGE, CREATE_DATE, SELECT_START, SELECT_END, HIGHLIGHT_COLOR, HIGHLIGHT_STYLE FROM BOOKMARK WHERE FILE_PATH = ? ORDER BY PERCENTAGE", new String[] { filePath });
        while (cursor.moveToNext()) {
        	ManualBookmark manualBookmark = new ManualBookmark();
    		manualBookmark.setId(cursor.getLong(0));
    		manualBookmark.setFilePath(cursor.getString(1));
    		manualBookmark.setFileName(cursor.getString(2));
    		manualBookmark.setFileSize(cursor.getLong(3));
    		manualBookmark.setCharset(cursor.getString(4));
    		manualBookmark.setIndex(cursor.getLong(5));
    		manualBookmark.setFileNumber(cursor.getInt(6));
    		manualBookmark.setPageNumber(cursor.getInt(7));
    		manualBookmark.setPageCount(cursor.getInt(8));
    		manualBookmark.setDescription(cursor.getString(9));
    		manualBookmark.setPercentage(cursor.getFloat(10));
            Calendar c = Calendar.getInstance();
            // The stored creation timestamp, which defaults to CURRENT_TIMESTAMP, becomes the
            // bookmark's lastReadingDate.
            c.setTime(parseCreateDate(cursor.getString(11)));
            manualBookmark.setLastReadingDate(c.getTime());
            
            manualBookmark.setSelectStart(cursor.getInt(12));
            manualBookmark.setSelectEnd(cursor.getInt(13));
            manualBookmark.setHighlightColour(cursor.getInt(14));
            String highLightStr = cursor.getString(15);
            // A NULL or empty style maps to None. Any other value must match an enum name, or
            // valueOf throws IllegalArgumentException.
            if("".equals(highLightStr) || highLightStr == null)
            	manualBookmark.setHighlightStyle(HighlightStyle.None);
            else
            	manualBookmark.setHighlightStyle(HighlightStyle.valueOf(highLightStr));
    		
        	result.add(manualBookmark);
        }
        
        Trace.i(TAG, "selectAllBookmarkByFilePath: " + filePath + " Size: " + result.size());
        cursor.close();
		return result;
	}
	
	/**
	 * For a highlight, where either offset is nonzero, this returns false without querying. For a
	 * plain bookmark it returns true when at least one plain row for the file has this exact
	 * percentage.
	 */
	public boolean checkBookmarkExistByPercentage(String filePath, float percentage, int selectStart, int selectEnd){
		boolean result = false;
		if(selectStart == 0 && selectEnd == 0){
			Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT * FROM BOOKMARK WHERE FILE_PATH = ? AND PERCENTAGE = ? AND SELECT_START = 0 AND SELECT_END = 0", new String[] { filePath, percentage+"" });
			while(cursor.moveToNext()){
				result =  true;
			}
			cursor.close();
		}
		
		return result;
	}
	
	public void deleteBookmarkByID(long id) {
		// The id is a long joined straight into the SQL text. Unlike deleteBookmark, an
		// SQLException here is thrown to the caller.
		this.sqLiteDatabase.execSQL("DELETE FROM BOOKMARK WHERE ID = " + id);
		Trace.d(TAG, "deleteBookmarkByID:" + id);
	}
	
	public void deleteBookmarkByFilePath(String filePath) {
		SQLiteStatement stmt = this.sqLiteDatabase
				.compileStatement("DELETE FROM BOOKMARK WHERE FILE_PATH = ?");
		stmt.bindString(1, filePath);
		try {
			stmt.execute();
		} catch (SQLException e) {
			Trace.e(TAG, "deleteBookmarkByFilePath: " + filePath + " failed.", e);
		} finally {
			stmt.close();
		}
		// This log line runs whether or not the delete failed.
		Trace.d(TAG, "deleteBookmarkByFilePath:" + filePath);
	}
}
