/*
 * A content provider keeps image rows in an in-memory SQLite table, so the picker's MediaStore
 * queries return what the tests insert. Inserts and queries pass straight to that table and ignore
 * the URI; delete and update change nothing.
 */
package com.elrivik.image_editor.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's media provider as the picker reads it: the image rows the tests insert, in SQLite. */
public class MediaStoreRows extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that is discarded together with the provider.
        db = SQLiteDatabase.create(null);
        // The columns cover what row() writes, plus an id and a bucket id.
        db.execSQL("create table images (_id integer primary key, bucket_id integer, _data text,"
                + " date_added integer, bucket_display_name text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Every URI reads the same table; selection, arguments and sort order are passed to SQLite
        // as given.
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id is appended to the URI; a failed insert gives -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
    }

    @Override
    public String getType(Uri uri) {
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
