/*
 * Keeps media rows in a static list and numbers each by its 1-based position, so the id in the URI
 * that insert returns leads back to its row through row(). getType, query, path and openFile all
 * look a row up that way; update and delete change nothing. onCreate empties the list, so rows
 * from an earlier creation of the provider are gone afterwards.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media store ("media" authority) in the tests: keeps the rows added
 * to it, answers their type and path, and opens their files.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Static so that path() can read rows without a provider instance; a row's id is its index
     * plus one, and nothing removes rows except onCreate.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy of the values; the id is the new size, so the third insert returns the
        // given URI with 3 appended.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    private static ContentValues row(Uri uri) {
        // Maps an id back to its row: id 3 reads index 2, while 0, negative ids or ids past the
        // end give null.
        int id = (int) ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
    }

    /** The file a media store URI stands for, or null. */
    static String path(Uri uri) {
        // A null URI gives null here instead of reaching ContentUris.parseId.
        ContentValues row = uri != null ? row(uri) : null;
        return row != null ? row.getAsString(MediaStore.MediaColumns.DATA) : null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has the two columns; a URI with no row gives an empty cursor rather
        // than null.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE});
        ContentValues row = row(uri);
        if (row != null) {
            cursor.addRow(new Object[]{row.get(MediaStore.MediaColumns.DATA), row.get(MediaStore.MediaColumns.TITLE)});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opens the file read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is ever changed, so the count of affected rows is 0.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are not removed, so the count of deleted rows is 0.
        return 0;
    }
}
