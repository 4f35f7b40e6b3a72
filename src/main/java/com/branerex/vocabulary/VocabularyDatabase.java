/*
 * Stores vocabulary words in a SQLite file named vocabulary.db in the data directory, through
 * CommonDatabase, which supplies sqLiteDatabase and tableExist. The constructor creates the
 * VOCABULARY table and its index when they are missing. The insert, list and delete methods all
 * key on the WORD column; listing can also sort by CREATE_DATE, which the column default fills in
 * on insert.
 */
package com.branerex.vocabulary;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.velmelia.android.Trace;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.utils.CommonDatabase;
import com.branerex.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VocabularyDatabase extends CommonDatabase {
    private static final String TAG = VocabularyDatabase.class.getName();

    public VocabularyDatabase() {
        super(Constants.DATA_DIRECTORY_PATH + File.separator + "vocabulary.db", "Vocabulary");
        // The table is created only when absent, so existing words survive reopening, and schema
        // changes here never reach a database that already exists.
        if (!tableExist("VOCABULARY")) {
            Trace.i(TAG, "Creating VOCABULARY tables");
            sqLiteDatabase.execSQL("Create TABLE VOCABULARY"
                    + "(WORD varchar(250) Primary Key UNIQUE, RANK integer(2) DEFAULT 3, "
                    + "NOTE varchar(255), TYPE varchar(25), CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP)");
            sqLiteDatabase.execSQL("CREATE INDEX WORD_IND On VOCABULARY ( WORD )");
        }
    }

    /**
     * Returns false when executeInsert throws an SQLException, such as for a duplicate word, and
     * true otherwise; the statement is closed in finally on both paths.
     */
    public boolean insertWord(final String word) {
        boolean inserted = true;
        SQLiteStatement statement = sqLiteDatabase.compileStatement("INSERT INTO VOCABULARY (WORD) VALUES (?)");
        statement.bindString(1, word);
        try {
            statement.executeInsert();
        } catch (SQLException e) {
            Trace.e(TAG, "insertWord:" + word + " failed.", e);
            return false;
        } finally {
            statement.close();
        }
        Trace.i(TAG, "insertWord:" + word + " succeed.");
        return inserted;
    }

    /**
     * sortBy must not be null, since switching on a null enum throws; any value other than the two
     * create-date options sorts ascending by WORD.
     */
    public List<String> selectAllWords(final BraneRexPreferences.VocabularyWordSortBy sortBy) {
        List<String> list = new ArrayList<String>();
        String orderBy;
        switch (sortBy) {
            case CreateDateFirst:
                orderBy = "CREATE_DATE ASC";
                break;
            case CreateDateLast:
                orderBy = "CREATE_DATE DESC";
                break;
            default:
                orderBy = "WORD";
                break;
        }
        // orderBy is always one of the three fixed strings above, never caller text.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT WORD FROM VOCABULARY ORDER BY " + orderBy, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        for (String word : list) {
            Trace.d(TAG, "selectAllWords: " + word);
        }
        return list;
    }

    /**
     * Deleting a word that is not stored removes no rows and raises nothing; SQLExceptions are
     * logged, not rethrown.
     */
    public void deleteVocabulary(final String word) {
        SQLiteStatement statement = sqLiteDatabase.compileStatement("DELETE FROM VOCABULARY WHERE WORD = ?");
        statement.bindString(1, word);
        try {
            statement.execute();
        } catch (SQLException e) {
            Trace.e(TAG, "deleteVocabulary:" + word + " failed.", e);
        }
        Trace.d(TAG, "deleted word:" + word);
    }
}
