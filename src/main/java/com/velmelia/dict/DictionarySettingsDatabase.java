/*
 * Keeps the app's list of installed dictionaries in a SQLite file under the data directory, using
 * two tables. DICTIONARY_SETTINGS holds one row per dictionary with its type, display order,
 * enabled flag and description. STARDICT holds a StarDict dictionary's file paths under the same
 * ID as its settings row. The constructor creates each table only when it is absent, so opening an
 * existing file keeps its rows. Inserting writes the settings row first and reads back its
 * generated ID to key the STARDICT row, while deleting uses the settings row's TYPE to pick the
 * detail table to clear before removing the settings row.
 */
package com.velmelia.dict;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.velmelia.android.Trace;
import com.branerex.utils.CommonDatabase;
import com.branerex.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DictionarySettingsDatabase extends CommonDatabase {

    public DictionarySettingsDatabase() {
        // The database file is dict_settings.db inside DATA_DIRECTORY_PATH, and the sqLiteDatabase
        // used throughout comes from CommonDatabase.
        super(Constants.DATA_DIRECTORY_PATH + File.separator + "dict_settings.db", "DictionarySettings", 2);

        boolean tableExists = tableExist("DICTIONARY_SETTINGS");
        if (!tableExists) {
            Trace.i("DictionarySettingsDatabase", "Creating DICTIONARY_SETTINGS tables");
            // ID is generated here and reused by the detail table. ENABLED is stored as the text
            // 'true' or 'false', not as an integer, and an insert that omits ENABLED, COLOUR or
            // CREATE_DATE takes these defaults, so a new dictionary starts enabled.
            sqLiteDatabase.execSQL("Create TABLE DICTIONARY_SETTINGS(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "TYPE TEXT, " +
                    "ORDER_NUMBER INTEGER, " +
                    "ENABLED TEXT DEFAULT '" + "true" + "', " +
                    "COLOUR TEXT DEFAULT '" + "#CC619927" + "', " +
                    "DESCRIPTION " + "TEXT(200) DEFAULT '', " +
                    "CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP)");
        }

        tableExists = tableExist("STARDICT");
        if (!tableExists) {
            Trace.i("DictionarySettingsDatabase", "Creating STARDICT tables");
            // ID is not generated here: it is copied from the matching DICTIONARY_SETTINGS row.
            // DICT, DZ and SYN may hold NULL when a dictionary lacks those files.
            sqLiteDatabase.execSQL("Create TABLE STARDICT(ID INTEGER, " +
                    "IFO TEXT, " +
                    "IDX TEXT, " +
                    "DICT TEXT, " +
                    "DZ TEXT, " +
                    "SYN TEXT, " +
                    "BOOKNAME TEXT, " +
                    "ZIDX TEXT, " +
                    "DESCRIPTION " + "TEXT(200) DEFAULT '', " +
                    "CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    public boolean insertStarDictionary(StarDictionaryManifest manifest){

        boolean succeed = true;
        DictionarySettings dictionarySettings = new DictionarySettings();
        dictionarySettings.setType(DictionarySettings.DictionaryType.StarDict);
        // The count includes disabled rows, so the new dictionary goes after every existing one;
        // with three rows ordered 0, 1 and 2 it gets 3.
        dictionarySettings.setOrderNumber(selectAllDictionarySettings(true).size());
        dictionarySettings.setDescription(manifest.getBookname());
        // When the settings row cannot be written, no STARDICT row is attempted and false is
        // returned.
        if(!insertDictionarySettings(dictionarySettings)){
            succeed = false;
        } else{
            // The STARDICT row must share the settings row's generated ID, so the ID is read
            // straight after that insert, before any other insert on this connection.
            int id = getlastInsertedID("DICTIONARY_SETTINGS");
            succeed = insertStarDict(manifest, id);
        }

        return succeed;
    }

    private boolean insertDictionarySettings(DictionarySettings dictionarySettings){

        boolean succeed = true;
        // Only three columns are bound, so ENABLED, COLOUR and CREATE_DATE take the table
        // defaults.
        String insetSQL = "INSERT INTO DICTIONARY_SETTINGS (TYPE, ORDER_NUMBER, DESCRIPTION) VALUES (?,?,?)";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(insetSQL);
        // The type is stored as its enum constant name, so the readers can rebuild it with
        // valueOf.
        statement.bindString(1, dictionarySettings.getType().name());
        statement.bindLong(2, dictionarySettings.getOrderNumber());
        statement.bindString(3, dictionarySettings.getDescription());

        try {
            statement.execute();
        } catch (SQLException e) {
            succeed = false;
            Trace.e("DictionarySettingsDatabase", "insertDictionarySettings:" + dictionarySettings.getDescription()
                    + " failed.", e);
            return succeed;
        }

        Trace.d("DictionarySettingsDatabase", "insertDictionarySettings:" + dictionarySettings.getDescription()
                + " succeed.");

        return succeed;
    }

    private boolean insertStarDict(StarDictionaryManifest manifest, int dictionarySettingsID) {

        boolean succeed = true;
        String insetSQL = "INSERT INTO STARDICT (ID, IFO, IDX, DICT, DZ, SYN, BOOKNAME, ZIDX) VALUES (?,?,?,?,?,?,?,?)";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(insetSQL);
        // Sharing the settings row's ID is what links the two tables.
        statement.bindLong(1, dictionarySettingsID);

        // IFO, IDX, BOOKNAME and ZIDX go through bindString, which rejects null, so the manifest
        // must supply all four; the optional paths below use bindNull instead.
        statement.bindString(2, manifest.getInfoFilePath());
        statement.bindString(3, manifest.getIdxFilePath());

        String dictFilePath = manifest.getDictFilePath();
        if(dictFilePath != null){
            statement.bindString(4, manifest.getDictFilePath());
        } else {
            statement.bindNull(4);
        }

        String dzFilePath = manifest.getDzFilePath();
        if(dzFilePath != null){
            statement.bindString(5, dzFilePath);
        } else { // not a dzipped file
            statement.bindNull(5);
        }

        String synFilePath = manifest.getSynFilePath();
        if(synFilePath != null){
            statement.bindString(6, synFilePath);
        } else { // no synonyms file
            statement.bindNull(6);
        }

        statement.bindString(7, manifest.getBookname());
        statement.bindString(8, manifest.getzIndexFilePath());

        try {
            statement.execute();
        } catch (SQLException e) {
            succeed = false;
            Trace.e("DictionarySettingsDatabase", "insertStarDictionary:" + manifest.getIdxFilePath()
                    + " failed.", e);
            return succeed;
        }

        Trace.d("DictionarySettingsDatabase", "insertStarDictionary:" + manifest.getIdxFilePath()
                + " succeed.");

        return succeed;
    }

    public List<DictionarySettings> selectAllDictionarySettings(boolean returnAll) {
        List<DictionarySettings> dictionarySettingsList = new ArrayList<DictionarySettings>();


        // Every row is read in display order, and the enabled filter is applied afterwards in
        // Java.
        String sql = "SELECT ID, TYPE, ORDER_NUMBER, ENABLED, DESCRIPTION, CREATE_DATE FROM DICTIONARY_SETTINGS ORDER BY ORDER_NUMBER";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        while(cursor.moveToNext()) {
            DictionarySettings dictionarySettings = new DictionarySettings();

            dictionarySettings.setId(cursor.getInt(0));
            // valueOf throws IllegalArgumentException when TYPE holds a name that is not a
            // DictionaryType constant.
            dictionarySettings.setType(DictionarySettings.DictionaryType.valueOf(cursor.getString(1)));
            dictionarySettings.setOrderNumber(cursor.getInt(2));
            // Boolean.parseBoolean gives true only for the text 'true' in any letter case, so any
            // other stored value counts as disabled.
            dictionarySettings.setEnabled(Boolean.parseBoolean(cursor.getString(3)));
            dictionarySettings.setDescription(cursor.getString(4));
            // Set date: the column default stores UTC text such as "2024-05-01 12:30:00"
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseCreateDate(cursor.getString(5)));
            dictionarySettings.setCreateDate(calendar.getTime());

            // With returnAll true every row is kept, as insertStarDictionary needs for its count;
            // with false only enabled rows are kept.
            if(returnAll || dictionarySettings.isEnabled()){
                dictionarySettingsList.add(dictionarySettings);
            }
        }

        Trace.d("DictionarySettingsDatabase", "selectAllDictionarySettings: " + " Size: " + dictionarySettingsList.size());

        cursor.close();

        return dictionarySettingsList;
    }


    public DictionarySettings selectDictionarySettingsByID(long ID) {

        String sql = "SELECT ID, TYPE, ORDER_NUMBER, ENABLED, DESCRIPTION, CREATE_DATE FROM DICTIONARY_SETTINGS WHERE ID = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{ID + ""});
        // Stays null when no row has this ID. ID is the primary key, so at most one row is read.
        DictionarySettings dictionarySettings = null;
        while(cursor.moveToNext()) {
            dictionarySettings = new DictionarySettings();

            dictionarySettings.setId(cursor.getInt(0));
            dictionarySettings.setType(DictionarySettings.DictionaryType.valueOf(cursor.getString(1)));
            dictionarySettings.setOrderNumber(cursor.getInt(2));
            dictionarySettings.setEnabled(Boolean.parseBoolean(cursor.getString(3)));
            dictionarySettings.setDescription(cursor.getString(4));
            // Set date: the column default stores UTC text such as "2024-05-01 12:30:00"
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseCreateDate(cursor.getString(5)));
            dictionarySettings.setCreateDate(calendar.getTime());
        }
        Trace.d("DictionarySettingsDatabase", "selectDictionarySettingsByID: "
                + " ID: " + ID);
        cursor.close();

        return dictionarySettings;
    }


    public boolean updateDictionarySettingsByID(DictionarySettings dictionarySettings) {
        ContentValues initialValues = new ContentValues();


        // Only the order and the enabled flag are written; the type and the description keep their
        // stored values.
        initialValues.put("ORDER_NUMBER", dictionarySettings.getOrderNumber());

        initialValues.put("ENABLED", Boolean.toString(dictionarySettings.isEnabled()));

        Trace.d("DictionarySettingsDatabase", "updateDictionarySettingsByID:" + dictionarySettings.getId() + " OrderNumber:"
                + dictionarySettings.getOrderNumber()
                + " enabled:" + Boolean.toString(dictionarySettings.isEnabled()) + " succeed.");
        // Returns true when at least one row matched the ID, which is placed into the WHERE clause
        // as text.
        return sqLiteDatabase.update("DICTIONARY_SETTINGS", initialValues, "ID =" + dictionarySettings.getId(), null) > 0;
    }

    public StarDictionaryManifest selectStarDictByID(long ID) {

        String sql = "SELECT ID, IFO, IDX, DICT, DZ, SYN, BOOKNAME, ZIDX, DESCRIPTION, CREATE_DATE FROM STARDICT WHERE ID = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{ID + ""});
        // The ID looked up is the DICTIONARY_SETTINGS ID the row was stored under. The result
        // stays null when no row matches, and if several rows match, the last one read wins.
        StarDictionaryManifest manifest = null;
        while(cursor.moveToNext()) {
            manifest = new StarDictionaryManifest();

            manifest.setId(cursor.getLong(0));
            manifest.setInfoFilePath(cursor.getString(1));
            manifest.setIdxFilePath(cursor.getString(2));
            manifest.setDictFilePath(cursor.getString(3));
            manifest.setDzFilePath(cursor.getString(4));
            manifest.setSynFilePath(cursor.getString(5));
            manifest.setBookname(cursor.getString(6));
            manifest.setzIndexFilePath(cursor.getString(7));
        }

        Trace.d("DictionarySettingsDatabase", "selectStarDictByID: " + " ID: " + ID);
        cursor.close();

        return manifest;
    }

    public StarDictionaryManifest selectStarDictByZidxFilePath(String zIndexFilePath) {

        // Finds a dictionary by its z-index file path. The result is null when no row has that
        // path, and the last matching row read wins.
        String sql = "SELECT ID, IFO, IDX, DICT, DZ, SYN, BOOKNAME, ZIDX, DESCRIPTION, CREATE_DATE FROM STARDICT WHERE ZIDX = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{zIndexFilePath});
        StarDictionaryManifest manifest = null;

        while(cursor.moveToNext()) {
            manifest = new StarDictionaryManifest();

            manifest.setId(cursor.getLong(0));
            manifest.setInfoFilePath(cursor.getString(1));
            manifest.setIdxFilePath(cursor.getString(2));
            manifest.setDictFilePath(cursor.getString(3));
            manifest.setDzFilePath(cursor.getString(4));
            manifest.setSynFilePath(cursor.getString(5));
            manifest.setBookname(cursor.getString(6));
            manifest.setzIndexFilePath(cursor.getString(7));
        }

        cursor.close();

        return manifest;
    }


    public void deleteDictionarySettingsByID(long ID) {
        // The ID must exist: for an unknown ID this is null, and getType throws
        // NullPointerException before anything is deleted.
        DictionarySettings dictionarySettings = selectDictionarySettingsByID(ID);
        DictionarySettings.DictionaryType type = dictionarySettings.getType();
        switch (type){
            case StarDict:
                // The enum name upper-cased in Locale.US gives STARDICT, the detail table's name,
                // so the detail row goes before the settings row it belongs to.
                sqLiteDatabase.execSQL("DELETE FROM " + DictionarySettings.DictionaryType.StarDict.name().toUpperCase(Locale.US) +
                        " WHERE ID = " + ID);
                Trace.d("DictionarySettingsDatabase", "deleteStarDictByID:" + ID);
                break;
            default:
                // Any other type aborts before the settings row is touched, so nothing is deleted.
                throw new IllegalStateException("Unhandled DictionaryType: " + type);
        }
        sqLiteDatabase.execSQL("DELETE FROM DICTIONARY_SETTINGS WHERE ID = " + ID);
        Trace.d("DictionarySettingsDatabase", "deleteDictionarySettingsByID:" + ID);

    }

}
