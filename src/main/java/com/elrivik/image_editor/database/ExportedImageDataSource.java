/*
 * Stores and reads exported editor images in one SQLite table, turning each row into an
 * ExportedEditorImage through its fromCursor factory. The constructor only builds a
 * DatabaseHelper, and open() must be called before any other method, because every query, insert
 * and delete goes through the database field, which stays null until then. Where clauses are built
 * by appending numeric ids or pack ids to the column name. Columns holds the table name, the
 * column names, the projection read by every query and the create statement that DatabaseHelper
 * runs. Lookups by pack and the full listing share queryByPack.
 */
package com.elrivik.image_editor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.ExportedEditorImage;

import java.util.ArrayList;

import org.json.JSONException;

public class ExportedImageDataSource {

    public static void logDebug(String msg) {
        Utils.logEvent("ExportedEditorImageDataSource", msg);
    }
    /**
     * Null until open() assigns the writable database from dbHelper.
     */
    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

    public ExportedImageDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }


    /**
     * Returns null when no row has this id: moveToFirst leaves the cursor on no row, fromCursor
     * throws, and the catch swallows it, as it does for a row that fails to parse.
     */
    public ExportedEditorImage getById(long id) {
        Cursor c = database.query(
                Columns.TABLE_NAME,
                Columns.PROJECTION,
                Columns.ID + " = " + id,
                null, null, null, null);
        c.moveToFirst();
        ExportedEditorImage img = null;
        try {
            img = ExportedEditorImage.fromCursor(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        c.close();
        logDebug("ExportedEditorImage returning with id: " + id + " -- " + (img == null ? "null" : img));
        return img;
    }

    /**
     * Returns the images of the given sticker pack, or all images when packId is -1.
     */
    public ArrayList<ExportedEditorImage> queryByPack(int packId) {

        Cursor c;
        ArrayList<ExportedEditorImage> items = new ArrayList<ExportedEditorImage>();
        // -1 drops the where clause so every row is returned; any other value, including 0, the
        // sticker_pack_id default, filters on that pack. Both branches order by id descending, so
        // rows with ids 5, 9 and 12 come back as 12, 9, 5.
        if (packId == -1)
            c = database.query(
                    Columns.TABLE_NAME,
                    Columns.PROJECTION,
                    null,
                    null, null, null, Columns.ID + " desc");

        else
            c = database.query(
                    Columns.TABLE_NAME,
                    Columns.PROJECTION,
                    Columns.STICKER_PACK_ID + " = " + packId,
                    null, null, null, Columns.ID + " desc");

        c.moveToFirst();

        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned. A row whose fromCursor throws JSONException is left out and
        // the loop moves on.
        while (!c.isAfterLast()) {
            try {
                items.add(ExportedEditorImage.fromCursor(c));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        c.close(); // don't forget to close the cursor
        logDebug("Returning all ExportedEditorImages : : " + items.size());
        return items;
    }

    public void open() {
        // getWritableDatabase creates the file through DatabaseHelper.onCreate, or upgrades it
        // through onUpgrade, the first time it is opened.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Deletes by the image's id only; no other field of img is compared.
     */
    public void deleteImage(ExportedEditorImage img) {
        deleteById(img.getId());
    }

    /**
     * Never reports a JSONException from the size: the row is still inserted without image_size,
     * which the not-null column rejects, and insert reports that by returning -1 rather than
     * throwing, so false is returned, as for an existing id.
     */
    public boolean insertImage(String uniqueId, Size imageSize, int packId, long id) {
        // The outer catch turns any other exception, such as a null database before open() or a
        // null imageSize, into false.
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.ID, id);
            values.put(Columns.UNIQUE_ID, uniqueId);
            values.put(Columns.STICKER_PACK_ID, packId);
            // New rows start with order index 0 and, below, not shared as trending; the id is the
            // caller's, not generated here.
            values.put(Columns.ORDER_BY_INDEX, 0);

            try {
                values.put(Columns.IMAGE_SIZE, imageSize.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put(Columns.IS_SHARED_AS_TRENDING, 0);
            return database.insert(Columns.TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Builds the same row as insertImage but has no outer catch, so errors other than
     * JSONException from the size reach the caller.
     */
    public ExportedEditorImage insertAndGet(String uniqueId, Size imageSize, int packId, long id) {
        ContentValues values = new ContentValues();
        values.put(Columns.ID, id);
        values.put(Columns.UNIQUE_ID, uniqueId);
        values.put(Columns.STICKER_PACK_ID, packId);
        values.put(Columns.ORDER_BY_INDEX, 0);

        try {
            values.put(Columns.IMAGE_SIZE, imageSize.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(Columns.IS_SHARED_AS_TRENDING, 0);
        // insert returns the new row id, or -1 on failure; the read-back then finds no row and
        // fromCursor throws, which the callers take as an existing id. The cursor is closed either
        // way.
        id = database.insert(Columns.TABLE_NAME, null, values);

        // id now holds what insert returned; because id is an integer primary key it is the rowid,
        // so after a successful insert it equals the id passed in.
        Cursor c = database.query(
                Columns.TABLE_NAME,
                Columns.PROJECTION,
                Columns.ID + " = " + id,
                null, null, null, null);
        c.moveToFirst();
        ExportedEditorImage img = null;
        try {
            img = ExportedEditorImage.fromCursor(c);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        logDebug("ExportedEditorImage added with id: " + id);

        return img;

    }

    public ArrayList<ExportedEditorImage> getAll() {
        return queryByPack(-1);
    }

    public ArrayList<ExportedEditorImage> getByPack(int packId) {
        return queryByPack(packId);
    }

    /**
     * True when at least one row has this id; the query fetches the full projection though only
     * the count is used. An exception while counting is reported as true, so callers treat the id
     * as taken.
     */
    public boolean exists(long id) {
        Cursor c = database.query(
                Columns.TABLE_NAME,
                Columns.PROJECTION,
                Columns.ID + " = " + id,
                null, null, null, null);

        try {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            c.close();
            return true;
        }

    }

    /**
     * The log line is written before the delete and whether or not a row matches; deleting an id
     * that is not stored changes nothing.
     */
    public void deleteById(long id) {
        logDebug("ExportedEditorImage deleted with id: " + id);
        database.delete(Columns.TABLE_NAME, Columns.ID + " = " + id, null);
    }

    /**
     * Schema constants shared by the queries above and by DatabaseHelper.onCreate.
     */
    public static final class Columns {

        public static final String TABLE_NAME = "exported_editor_images";
        public static final String ID = "id";
        public static final String UNIQUE_ID = "unique_id";
        public static final String STICKER_PACK_ID = "sticker_pack_id";
        public static final String ORDER_BY_INDEX = "order_by_index";
        public static final String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
        public static final String IMAGE_SIZE = "image_size";
        public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
        public static final String CAPTION = "caption";
        public static final String CAPTION_LANGUAGE = "caption_language";
        /**
         * Columns read back by every query; sticker_pack_id and order_by_index are written but not
         * read, so fromCursor only sees these seven.
         */
        public static final String[] PROJECTION = {
                Columns.ID,
                Columns.UNIQUE_ID,
                Columns.CAPTION,
                Columns.CAPTION_LANGUAGE,
                Columns.IMAGE_SIZE,
                Columns.NUMBER_OF_FAVORITES,
                Columns.IS_SHARED_AS_TRENDING};

        /**
         * id autoincrements when no id is given, unique_id and image_size must be non-null, and
         * _creation_timestamp has no constant and is not written by this class.
         */
        public static String getCreateTableSql() {
            return "create table " +
                    Columns.TABLE_NAME + " ( " +
                    Columns.ID + " integer primary key autoincrement , " +
                    "_creation_timestamp" + " integer , " +
                    Columns.UNIQUE_ID + " text not null ,  " +

                    Columns.STICKER_PACK_ID + " INTEGER DEFAULT 0 ,  " +
                    Columns.ORDER_BY_INDEX + " INTEGER DEFAULT 0 ,  " +
                    Columns.CAPTION + " text  null ,  " +
                    Columns.CAPTION_LANGUAGE + " text  null ,  " +
                    Columns.IMAGE_SIZE + " text not null ,  " +

                    Columns.NUMBER_OF_FAVORITES + " INTEGER DEFAULT 0 ,  " +
                    Columns.IS_SHARED_AS_TRENDING + " INTEGER DEFAULT 0 " +
                    ");  ";
        }

    }


}
