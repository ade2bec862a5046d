/*
 * Stands in for the image content provider, backed by a static row list that every instance
 * shares. Rows stay there until a test clears ROWS, as PrivateStoreTest does in its tearDown.
 */
package com.galdador.muse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Plays MediaStore's image table: rows added by a test, answered by "_id=?" queries.
 */
public class FakeMediaStore extends ContentProvider {
    public static final ArrayList<Object[]> ROWS = new ArrayList<Object[]>();

    /** Adds an image row in the columns LocalImage asks for. */
    public static void addImage(long id, String path, String title, long size, long modifiedSec,
            String mimeType) {
        // The row array is copied into the cursor as is, so its order must match the projection
        // the caller passes; the three zeros fill the trailing columns.
        ROWS.add(new Object[] {id, path, title, size, modifiedSec, mimeType, 0, 0, 0});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        // The selection string is ignored. args[0] is compared as text with the id in column 0, so
        // a null args throws, and every row with a duplicate id is returned.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            if (String.valueOf(row[0]).equals(args[0])) cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Type lookup and all writes are no-ops.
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
