/*
 * Opens an SQLite dictionary database when constructed, always using the file name of the first
 * enum constant; each constant pairs a directory name, a database file name and a display label.
 */
package com.velmelia.dict;

import android.database.sqlite.SQLiteDatabase;

import com.branerex.utils.Constants;

import java.io.File;

public final class SQLDictionary {
	private static final String TAG = SQLDictionary.class.getName();

	private static File DICTIONARY_DIRECTORY = new File(Constants.DICTIONARY_DIRECTORY_PATH);

	public enum Dictionary {
		Langdao("langdaoecgb_de", "langdaoecgb_de.db", "朗道 英汉字典"),
		Collins("collins5_de", "collins5_de.db", "Collins COBUILD A.L. Dictionary");
		private String dictionaryDirectory;
		private String dictionaryFileName;
		private String displayName;

		private Dictionary(String dictionaryDirectory, String dictionaryFileName, String displayName) {
			this.dictionaryDirectory = dictionaryDirectory;
			this.dictionaryFileName = dictionaryFileName;
			this.displayName = displayName;
		}

		public String getDictionaryDirectory() {
			return dictionaryDirectory;
		}

		public String getDictionaryFileName() {
			return dictionaryFileName;
		}

		public String getDisplayName() {
			return displayName;
		}

	}

	private SQLiteDatabase sqLiteDatabase;

	public SQLDictionary() {
		// The path is the configured directory plus the file name; the constant's directory field
		// plays no part. With no open-mode flag the file opens read-write, and
		// NO_LOCALIZED_COLLATORS skips locale collation setup.
		sqLiteDatabase = SQLiteDatabase.openDatabase(Constants.DICTIONARY_DIRECTORY_PATH + File.separator + Dictionary.Langdao.getDictionaryFileName(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		sqLiteDatabase.setLockingEnabled(false);
	}

}
