/*
 * Lets DatabaseHelper insert, update and select any entry by its table, id column and row id.
 */
package model;

import android.content.ContentValues;

/** An entry stored as one row of its table, found by its id column. */
public interface Identifiable {
    int getSourceId();

    void setSourceId(int sourceId);

    String getTableName();

    String getIdColumn();

    ContentValues toContentValues();
}
