/*
 * Opens the SQLite file ltradio.db at schema version 1; onCreate makes the radio_sources and prefs
 * tables and seeds the prefs rows. The other methods work on any Identifiable, which supplies its
 * table, id column and ContentValues. insertAll writes each new row id back into its entry, and
 * update and selectRow then find the row by that id. query returns maps from column name to text,
 * so callers parse numbers themselves.
 */
package com.crystalmissions.skradio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Identifiable;

/** The app's database: the station catalogue and the stored preference entries. */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "ltradio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE radio_sources (id_radio_source INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, url_lq TEXT, url_hq TEXT, website TEXT, favourite INTEGER, info TEXT, "
                + "info_type INTEGER, info_link TEXT, recommended INTEGER, recommended_position INTEGER, "
                + "is_own INTEGER, favourite_order INTEGER)");
        // key is UNIQUE, so inserting a key that is already stored makes insertOrThrow throw
        // instead of adding a second row.
        db.execSQL("CREATE TABLE prefs (id_pref INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)");
        // The stored theme and the purchase flags of the locked themes, none of them bought.
        final String[][] defaults = { { "key_theme_id", "1" }, { "key_inapp_green_theme", "0" },
                { "key_inapp_black_theme", "0" }, { "key_inapp_light_theme", "0" } };
        for (String[] pref : defaults) {
            // Uses the db passed in, inside the helper's create step; calling getWritableDatabase
            // here would re-enter the helper.
            db.execSQL("INSERT INTO prefs (key, value) VALUES (?, ?)", pref);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every column of the matching rows as text, NULL as null. */
    public List<HashMap<String, String>> query(String table, String where, String[] whereArgs, String orderBy) {
        final List<HashMap<String, String>> rows = new ArrayList<>();
        // Null columns selects every column, and the cursor closes with the try block; getString
        // gives numbers as text, for example id 3 as "3".
        try (Cursor cursor = getReadableDatabase().query(table, null, where, whereArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                final HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Inserts each entry and gives it its new row id. */
    public <T extends Identifiable> List<T> insertAll(List<T> entries) {
        final SQLiteDatabase db = getWritableDatabase();
        // One transaction for the list: if any insert throws, endTransaction without
        // setTransactionSuccessful rolls back every row, though ids set on earlier entries stay in
        // those objects.
        db.beginTransaction();
        try {
            for (T entry : entries) {
                // insertOrThrow returns the new rowid as a long; the AUTOINCREMENT id column
                // equals it, and the cast keeps an int.
                entry.setSourceId((int) db.insertOrThrow(entry.getTableName(), null, entry.toContentValues()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return entries;
    }

    public void update(Identifiable entry) {
        final ContentValues values = entry.toContentValues();
        // Writes every value from toContentValues to the row whose id matches; an id with no row,
        // such as 0, changes nothing.
        getWritableDatabase().update(entry.getTableName(), values, entry.getIdColumn() + " = ?",
                new String[] { String.valueOf(entry.getSourceId()) });
    }

    /** The entry's row, or null when there is none. */
    public HashMap<String, String> selectRow(Identifiable entry) {
        final List<HashMap<String, String>> rows = query(entry.getTableName(), entry.getIdColumn() + " = ?",
                new String[] { String.valueOf(entry.getSourceId()) }, null);
        // The id column is the primary key, so at most one row matches.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
