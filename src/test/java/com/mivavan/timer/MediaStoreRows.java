/*
 * Answers audio queries under the "media" authority from rows a test supplies. register keeps the
 * rows in a static list and installs the provider. query filters those rows and reshapes each
 * match to the requested projection. The rows stay shared across tests until the next register
 * call replaces them.
 */
package com.mivavan.timer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's media store is empty: this provider answers SoundHelper's queries with a test's own
 * audio rows.
 */
public class MediaStoreRows extends ContentProvider {

    /**
     * Each row holds the volume at index 0, the four COLUMNS values at 1 to 4, and the kind column
     * name at 5.
     */
    private static final List<Object[]> ROWS = new ArrayList<Object[]>();
    private static final List<String> COLUMNS = Arrays.asList("_id", "title", "_data", "duration");

    /**
     * Registers the store with these rows, each: volume ("internal" or "external"), id, title,
     * path, duration in ms, the kind column that marks it (e.g. "is_alarm").
     */
    static void register(Object[]... rows) {
        // Cleared before adding, so rows from an earlier registration never answer a later test.
        ROWS.clear();
        ROWS.addAll(Arrays.asList(rows));
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            // A selection on _data matches the path in args[0]. Any other selection matches rows
            // whose kind name it begins with, such as "is_alarm".
            boolean match = selection.startsWith("_data") ? row[3].equals(args[0])
                    : selection.startsWith((String) row[5]);
            // The first path segment picks the volume, so a query on the internal volume never
            // sees external rows.
            if (match && uri.getPathSegments().get(0).equals(row[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A row index is the column's place in COLUMNS plus one. For example, "title"
                    // is at place 1, so row[2].
                    values[i] = row[1 + COLUMNS.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
