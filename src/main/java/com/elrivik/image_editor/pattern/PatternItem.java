/*
 * Represents one background pattern image: a numeric id within a QuoteCategory group, a remote URL
 * for its original image and a local cached copy. getOriginalImageSync reads the local file when
 * it exists. Otherwise it downloads from the URL and saves the result, so later calls read the
 * file. loadOriginalImage runs that work on a background executor and reports through a callback,
 * and fromFileName rebuilds an item from the cached file's name.
 */
package com.elrivik.image_editor.pattern;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.image.BitmapCache;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.FbbApi;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.cache.PatternManager;

public class PatternItem {
    long patternId;
    QuoteCategory group;
    private String originalImagePath;

    public PatternItem(JSONObject json, QuoteCategory group) throws JSONException {
        this.patternId= json.getLong("id");
        this.group = group;
        // The URL is built from the id and the JSON extension, which defaults to png. For example,
        // id 101 with no extension ends in /uploads/patterns/patterns/101_originalImage.png.
        this.originalImagePath = FbbApi.fallbackBaseUrl+"/uploads/patterns/patterns/"+patternId+"_originalImage."+json.optString("extension", "png");
    }

    /**
     * Parses names of the form "<groupId>_<patternId>.<ext>", also with the cache suffix that
     * getOriginalImageFile adds ("1_101.jpg.mtmi"). Returns null when there is no underscore, the
     * group id is unknown, or any part fails to parse.
     */
    public static PatternItem fromFileName(Context context, String fileName) {
        try {
            if (!fileName.contains("_"))return null;
            // Two removeExtension calls strip both the cache suffix and .jpg, leaving "1_101" to
            // split into group id and pattern id.
            String baseName = Utils.removeExtension(Utils.removeExtension(fileName));
            String[] parts = baseName.split("_");
            QuoteCategory group = PatternManager.getInstance(context).getPatternById(Long.parseLong(parts[0]));
            if (group == null)return null;
            // Only the id is passed, so the rebuilt item's remote URL always uses the png
            // extension.
            return new PatternItem(new JSONObject().put("id", Long.parseLong(parts[1])), group);
        }catch (Exception ex){
            Utils.logDebug("Error @ fromFIleName pattern Item : "+ex);
            ex.printStackTrace();
        }
        return null;
    }

    public long getPatternId() {
        return patternId;
    }

    /**
     * Does blocking file and network work; loadOriginalImage wraps it in a background task. A
     * downloaded bitmap is written to disk before it is returned, and null comes back when the
     * download yields nothing or throws IOException.
     */
    public Bitmap getOriginalImageSync(Context context){
        if (getOriginalImageFile().exists()){
            logDebug("Getting getOriginalImageSync for "+getOriginalImageFile().getAbsolutePath());
            return FileIconLoader.getFileIcon(context,getOriginalImageFile(), true, FileIconLoader.IconSizes.iconSize);
        }else {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapCache.loadBitmap(getOriginalImagePath());
                // A null download is returned without saving, so the next call tries the network
                // again.
                if (bitmap == null)return bitmap;
                saveOriginalImage(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }

    public void loadOriginalImage(final Context context, final FileIconLoader.IconCallback callback){
        new ExecutorAsyncTask(){

            protected Bitmap loadInBackground(String... args) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getExecutor() {
                return ThreadPools.taskExecutor;
            }

            // Reached through onPostExecute. A cancelled task delivers nothing, and a null bitmap
            // is reported through onFailure.
            protected void deliverResult(Bitmap result) {
                if (isCancelled())return;
                if (result != null){
                    callback.onSuccess(result);
                }else {
                    callback.onFailure();
                }
            }

            // doInBackground and onPostExecute only cast their raw Object arguments and forward
            // them to the typed loadInBackground and deliverResult.
            @Override
            protected Object doInBackground(Object[] args) {
                return loadInBackground((String[]) args);
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((Bitmap) result);
            }
        }.executeTask(new String[0]);
    }

    /**
     * Creates the pattern directory if needed and writes the bitmap as PNG at quality 100 to the
     * path getOriginalImageFile returns. IO errors are printed and not passed to the caller.
     */
    public void saveOriginalImage(Bitmap bitmap){
        try {
            if (!getPatternDirectory().exists())
                getPatternDirectory().mkdirs();

            FileOutputStream outputStream = new FileOutputStream(getOriginalImageFile().getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void logDebug(String msg){
        Utils.logEvent(getClass().getSimpleName(),msg);
    }

    public String getOriginalImagePath() {
        return originalImagePath;
    }

    public boolean hasOriginalImageFile(){
        return getOriginalImageFile().exists();
    }

    /**
     * Built anew on each call from the group id and pattern id. For example, group 1 and pattern
     * 101 give the cache name of "1_101.jpg" inside the background patterns directory, and
     * fromFileName parses that name back.
     */
    public File getOriginalImageFile(){
        return new File(getPatternDirectory(),
                FileIconLoader.getCacheFileName(getGroup().getId()+"_"+getPatternId()+".jpg"));
    }

    public File getPatternDirectory() {
        return FileSystem.getBackgroundPatternsDirectory();
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their pattern ids match, whatever their groups. Any other
        // object is equal when its toString is the id in decimal, such as the string "101".
        if (obj instanceof PatternItem)return (patternId == ((PatternItem) obj).getPatternId());
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the decimal id string, so items that are equal by id share a hash code.
        return toString().hashCode();
    }

    public QuoteCategory getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return patternId+"";
    }
}
