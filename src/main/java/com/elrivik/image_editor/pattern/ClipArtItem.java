/*
 * Represents one clip-art file inside a category folder, and resolves its path through the owning
 * category's directory. Bitmaps are decoded through FileIconLoader, either synchronously in
 * loadBitmap or on AsyncTask.THREAD_POOL_EXECUTOR in loadBitmapAsync. toJson records just the file
 * name and category id, which together locate the file again.
 */
package com.elrivik.image_editor.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtItem {
    String fileName;
    ClipArtCategory category;

    public ClipArtItem(String fileName, ClipArtCategory category) {
        this.fileName = fileName;
        this.category = category;
    }

    public Bitmap loadBitmap(Context context, Size size) {
        return FileIconLoader.getFileIcon(context, getFile(), true, size);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A cancelled task delivers no callback. Otherwise a null bitmap goes to onFailure and a
     * non-null one to onSuccess.
     */
    public void loadBitmapAsync(final Context context, final Size size,
                                final FileIconLoader.IconCallback callback) {
        new ExecutorAsyncTask<String, Void, Bitmap>() {
            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                return loadBitmap(context, size);
            }

            @Override
            protected void onPostExecute(Bitmap data) {
                if (isCancelled())
                    return;

                if (null != data) {
                    callback.onSuccess(data);
                }
                else {
                    callback.onFailure();
                }
            }
        }.executeTask(new String[0]);
    }

    public File getFile() {
        // The path depends on the category name through getDirectory, so renaming a category moves
        // where its items are looked up.
        return new File(category.getDirectory(), fileName);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filename", fileName);
        jsonObject.put("clipArtCategoryId", category.getId());
        return jsonObject;
    }

    @Override
    public String toString() {
        return category + " , " + getFileName();
    }
}
