/*
 * Opens the app's SQLite database, whose file name is the app folder name plus ".db", and builds
 * its single table from the SQL that ExportedImageDataSource.Columns supplies.
 */
package com.elrivik.image_editor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.Utils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME =
            FbbApplication.getAppFolderName() + ".db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which leaves
     * their tables as they are.
     */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so a change to the create statement
        // does not reach databases that already exist.
        db.execSQL(ExportedImageDataSource.Columns.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no tables are changed on upgrade.
        Utils.logEvent(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
    }

}
