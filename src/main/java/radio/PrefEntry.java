/*
 * One row of the prefs table, loaded by key: the constructor looks the key up at once through the
 * app's database, and save writes the entry back. prefId 0 marks an entry with no stored row. The
 * first save inserts it, and insertAll stores the new id, so later saves update that row.
 */
package radio;

import android.content.ContentValues;

import com.crystalmissions.skradio.MyApplication;

import java.util.HashMap;
import java.util.List;

import model.Identifiable;

/** One stored key and value of the prefs table. */
public class PrefEntry implements Identifiable {
    /**
     * Stays 0 until a row is found or inserted; the table's AUTOINCREMENT ids start at 1.
     */
    private int prefId;
    private final String key;
    private String value;

    /** Reads the value stored under key; null when none is stored. */
    public PrefEntry(String key) {
        this.key = key;
        // Needs MyApplication.onCreate to have run, since the database comes from there.
        final List<HashMap<String, String>> rows =
                MyApplication.getDatabase().query(getTableName(), "key = ?", new String[] { key }, null);
        if (!rows.isEmpty()) {
            // query returns the id as text, hence the parse.
            prefId = Integer.parseInt(rows.get(0).get(getIdColumn()));
            value = rows.get(0).get("value");
        }
    }

    public PrefEntry(String key, String value) {
        this(key);
        // Replaces the loaded value in memory only; the row changes on save.
        this.value = value;
    }

    /** Updates the stored row, or inserts one when the key is new. */
    public void save() {
        // 0 only when the constructor found no row for the key.
        if (prefId == 0) {
            MyApplication.getDatabase().insertAll(List.of(this));
        } else {
            MyApplication.getDatabase().update(this);
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    public int getSourceId() {
        return prefId;
    }

    @Override
    public void setSourceId(int sourceId) {
        this.prefId = sourceId;
    }

    @Override
    public String getTableName() {
        return "prefs";
    }

    @Override
    public String getIdColumn() {
        return "id_pref";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues content = new ContentValues();
        content.put("key", key);
        content.put("value", value);
        return content;
    }
}
