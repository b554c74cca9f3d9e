/*
 * Holds a row's _id apart from its other column values; both are fixed at construction and handed
 * back as given.
 */
package app.settings;

import android.content.ContentValues;

/**
 * One table row: its _id and its other columns.
 */
public class EventRecord {
    private final long id;
    private final ContentValues values;

    public EventRecord(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
