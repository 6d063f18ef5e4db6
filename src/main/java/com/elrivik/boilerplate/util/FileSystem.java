/*
 * Builds a set of static storage paths under an app folder on external storage, and provides
 * helpers that create, copy, delete and unpack files there. initialize fills the paths through
 * initPaths, then either reports straight to the InitCallback when a preference says setup already
 * ran, or goes through createRequiredDirectories, which makes the directories and unpacks bundled
 * zip assets on a background task. The static path fields are shared by every directory getter and
 * extractor, so initPaths must run before any of them. Bitmaps are also saved to and loaded from
 * the exported-image and cache directories, with file names derived from the source item.
 */
package com.elrivik.boilerplate.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.overseas.StickerContentProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileSystem {
    /**
     * Base of every other path. It stays null until initPaths runs, and new File(null) in
     * getRootDirectory would then throw NullPointerException.
     */
    public static String rootPath;
    public static String stickerPacksPath;
    public static String editorAssetsPath;
    public static String backgroundPatternsPath;
    public static String clipArtsPath;
    public static String cachePath;
    public static String myWorksPath;
    /**
     * initPaths assigns this the same string as myWorksPath.
     */
    public static String oldMyWorksPath;

    public static String draftWorksPath;

    public static String logFilePath;


    /**
     * onStart fires only when a background task is scheduled. onResult's first flag is true only
     * when it is reported from such a task, and its second flag is false when permissions are
     * missing or asset extraction failed.
     */
    public interface InitCallback{
        void onStart();
        void onResult(boolean justInitialized, boolean success);
    }

    /**
     * The FILE_SYSTEM_INITIALIZED preference chooses between a quick path and first-run setup. On
     * first run with permissions, the result comes from createRequiredDirectories, possibly after
     * a background task finishes. If an exception escapes here, it is reported and the callback is
     * never invoked.
     */
    public static void initialize(Context context, InitCallback callback){
        initPaths(context);
        // Fetched before the branch, but only used on the quick path below.
        StickerContentProvider stickerContentProvider = StickerContentProvider.getInstance();
        if(Utils.getBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", false)){
            // Both with and without permissions, this branch calls onResult once, with
            // (false, true).
            if(FbbApplication.checkStoragePermissions(context)){
                // if old my works directory exist, should change to new my work directory
                if(getOldMyWorksDirectory().exists()){
                    // renameTo returns false on failure and does not throw, so the outcome is only
                    // logged.
                    boolean isSuccessRenamed = getOldMyWorksDirectory().renameTo(getMyWorksDirectory());
                    log("rename gifFile status : "+ isSuccessRenamed);
                }
                // Provider URIs are registered only when storage permission is granted. Without
                // it, the quick path still reports success.
                stickerContentProvider.addMatcherUris();
            }
            callback.onResult(false, true);
            return;
        }
        try{
            if(FbbApplication.checkStoragePermissions(context)){
                createRequiredDirectories(context, callback);
                // createRequiredDirectories may have returned before its background task
                // completes, so extraction may still be running when this is set.
                Utils.setBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", true);
            }
            else{
                log("Permissions are not yet granted, so no setting FILE_SYSTEM_INITIALIZED to true");
                // The preference stays unset, so a later initialize call goes through setup again.
                callback.onResult(false, false);
            }
        }catch (Exception e){
            ExceptionReporter.logException(context, e, "FileSystem initialize ");
        }
    }
    /**
     * Deletes depth first. Children are always removed, because true is passed down, while the
     * starting file goes only when deleteRoot is true. So deleteFile(dir, false) empties dir but
     * keeps it. Results of delete are ignored, and a directory that still has content is left in
     * place without notice.
     */
    public static void deleteFile(File file, boolean deleteRoot) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteFile(child, true);
            }
        }

        if (deleteRoot) {
            file.delete();
        }
    }

    /**
     * Only computes strings and creates no directories. rootPath becomes <external
     * storage>/Android/data/<package>/<app folder>, and the rest hang off it: for example,
     * clipArtsPath is rootPath/Editor_Assets/Clip_Arts and logFilePath is rootPath/log.dat.
     */
    public static void initPaths(Context context){
        try{
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + File.separator + FbbApplication.getAppFolderName();
            if(new File(rootPath).exists()) throw new Exception("ROOT OF MAIN STORAGE NOT FOUND ");
        }catch (Exception e){
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + context.getPackageName() + File.separator + FbbApplication.getAppFolderName();
        }
        myWorksPath = rootPath + File.separator + "My_Works";
        oldMyWorksPath = rootPath + File.separator + "My_Works";
        stickerPacksPath = rootPath + File.separator + "STICKER_PACKS";
        draftWorksPath = rootPath + File.separator + "DRAFT_WORKS";
        editorAssetsPath = rootPath + File.separator + "Editor_Assets";
        backgroundPatternsPath = editorAssetsPath + File.separator + "Background_Patterns";
        clipArtsPath = editorAssetsPath + File.separator + "Clip_Arts";

        cachePath = rootPath + File.separator + "CACHE";
        logFilePath = rootPath + File.separator + "log.dat";
    }
    public static File getRootDirectory(){
        return new File(rootPath);
    }
    /**
     * Prefers a "files" folder inside the app's external cache dir, creating it on demand. It uses
     * rootPath/CACHE when that dir is null or missing. The results of mkdirs are not checked, so
     * callers may get a directory that does not exist.
     */
    public static File getCacheDirectory(Context context){
        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir != null && externalCacheDir.exists()){
            externalCacheDir = new File(externalCacheDir.getAbsolutePath() + File.separator + "files");
            externalCacheDir.mkdirs();
            return externalCacheDir;
        }

        // fall back to the old cache directory
        File oldCacheDirectory = new File(cachePath);
        if(!oldCacheDirectory.exists())
            oldCacheDirectory.mkdirs();

        return oldCacheDirectory;
    }
    /**
     * Same pattern as getCacheDirectory, but under the external files dir. Its fallback is the
     * same cachePath, so in that case exported images and cached thumbnails share one folder.
     */
    public static File getExportedImagesDirectory(Context context){
        File externalExportedImagesDir = context.getExternalFilesDir(null);
        if(externalExportedImagesDir != null && externalExportedImagesDir.exists()){
            externalExportedImagesDir = new File(externalExportedImagesDir.getAbsolutePath(), "exportedEditorImages");
            externalExportedImagesDir.mkdirs();
            return externalExportedImagesDir;
        }
        // fall back to the old cache directory
        File oldCacheDirectory = new File(cachePath);
        if(!oldCacheDirectory.exists())
            oldCacheDirectory.mkdirs();

        return oldCacheDirectory;
    }
    /**
     * Walks the tree recursively, creating each target directory before copying into it. Plain
     * files are copied in 1 KB chunks, and any existing target file is truncated and overwritten.
     */
    public static void copyDirectory(File sourceFileLocation, File targetFileLocation) throws IOException{
        if(sourceFileLocation.isDirectory()){
            if(!targetFileLocation.exists() && !targetFileLocation.mkdirs())
                throw new IOException("Cannot create dir " + targetFileLocation.getAbsolutePath());

            String[] children = sourceFileLocation.list();
            for(int i=0; i<children.length; i++){
                copyDirectory(new File(sourceFileLocation, children[i]), new File(targetFileLocation, children[i]));
            }
        }
        else{
            // Lets a single-file copy land in a target folder that does not exist yet. Parent is
            // null for a bare relative name, and then nothing is created.
            File targetDirectory = targetFileLocation.getParentFile();
            if(targetDirectory != null && !targetDirectory.exists() && !targetDirectory.mkdirs())
                throw new IOException("Cannot create dir " + targetDirectory.getAbsolutePath());

            InputStream in = new FileInputStream(sourceFileLocation);
            OutputStream output = new FileOutputStream(targetFileLocation);
            byte[] buffer = new byte[1024];
            int length;
            while((length = in.read(buffer)) > 0)
                output.write(buffer, 0, length);
            in.close();
            output.close();
        }
    }
    @SuppressLint("StaticFieldLeak")
    public static boolean createRequiredDirectories(final Context context, final InitCallback callback){
        final File rootDirectory = getRootDirectory();

        // exists() is evaluated inside the message, before any creation below.
        log("createRequiredDirectories called ("+ rootDirectory.getAbsolutePath() +") | "+ rootDirectory.exists());

        if(rootDirectory.exists()){

            // Same migration step as the quick path in initialize, with the rename result ignored
            // here.
            if(getOldMyWorksDirectory().exists()){
                getOldMyWorksDirectory().renameTo(getMyWorksDirectory());
            }


            if(!Utils.getBooleanPreference(context, "Download_pack", false)){
                StickerContentProvider stickerContentProvider = StickerContentProvider.getInstance();
                if(stickerContentProvider != null){
                    stickerContentProvider.addMatcherUris();
                }
                callback.onResult(false, true);
                return true;
            }
            Utils.setBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", true);
            // The callback's onStart and onResult are invoked from the task's onPreExecute and
            // onPostExecute hooks, so onStart comes before the background work and onResult after
            // it.
            new ExecutorAsyncTask<Object, Object, Object>(){
                @Override protected Executor getExecutor() {
                    return null;
                }

                @Override protected Object doInBackground(Object... params) {
                    try{
                        // The return value is discarded.
                        ExportedImageManager.getInstance(context).getAllExportedImages();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        ExceptionReporter.logException(context, e, "During initialize stickers Extracting from assets ");
                        // Clears the preference so the next initialize repeats setup.
                        // onPostExecute below still reports (true, true) whatever happened here.
                        Utils.setBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", false);
                    }
                    return null;
                }

                @Override protected void onPreExecute() {
                    callback.onStart();
                }

                @Override protected void onPostExecute(Object o) {
                    StickerContentProvider stickerContentProvider = StickerContentProvider.getInstance();
                    if(stickerContentProvider != null){
                        // The static flag is reset before reloadPacks and addMatcherUris. The
                        // first-run task below calls addMatcherUris without resetting it.
                        StickerContentProvider.matcherUrisAdded = false;
                        stickerContentProvider.reloadPacks();
                        stickerContentProvider.addMatcherUris();
                    }
                    callback.onResult(true, true);
                }
            }.execute();
            return true;
        }
        try{
            // mkdir is called inside the message string, so the root is created as a side effect
            // of building this log text. mkdir makes only the last level. The mkdirs calls below
            // would also create the root as a parent.
            log("createRequiredDirectories ROOT_DIRECTORY  ("+ rootPath +" == "+ rootDirectory.exists() +") :  - "+ rootDirectory.mkdir());
            getMyWorksDirectory().mkdirs();
            getStickerPacksDirectory().mkdirs();
            getEditorAssetsDirectory().mkdirs();
            // mkdirs also creates Editor_Assets, so these two calls do not depend on the line
            // above.
            getBackgroundPatternsDirectory().mkdirs();
            getClipArtsDirectory().mkdirs();
            Utils.setBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", true);

            // Extract stickers and all work from assets
            new ExecutorAsyncTask<Object, Object, Object>(){
                @Override protected Executor getExecutor() {
                    return null;
                }

                @Override protected Object doInBackground(Object... params) {
                    try{
                        // Short-circuit: if sticker extraction fails, works extraction is skipped
                        // and the exception path runs.
                        if(!extractStickerPacksFromAssets(context) || !extractMyWorksFromAssets(context))
                            throw new IOException("Extracting from assets failed");
                        ExportedImageManager.getInstance(context).getAllExportedImages();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        ExceptionReporter.logException(context, e, "During initialize stickers Extracting from assets ");
                        Utils.setBooleanPreference(context, "FILE_SYSTEM_INITIALIZED", false);
                        // A non-null result makes onPostExecute report failure.
                        return e;
                    }
                    return null;
                }

                @Override protected void onPreExecute() {
                    callback.onStart();
                }

                @Override protected void onPostExecute(Object o) {
                    StickerContentProvider stickerContentProvider = StickerContentProvider.getInstance();
                    if(stickerContentProvider != null){
                        stickerContentProvider.addMatcherUris();
                    }
                    // A failed extraction is reported as (true, false), and the
                    // FILE_SYSTEM_INITIALIZED preference is cleared.
                    callback.onResult(true, o == null);
                }
            }.execute();
            return true;
        }
            catch (Exception e)
            {
                // No Context is available to the reporter here, so null is passed.
                ExceptionReporter.logException(null, e, "FbbFileSystem createRequiredDirectories ");
                return false;
            }


    }
    public static void log(String message){
        Utils.logEvent("FbbFileSystem", message);
    }

    /**
     * Each directory getter returns a new File for the current static path, with no existence
     * check.
     */
    public static File getMyWorksDirectory(){
        return new File(myWorksPath);
    }
    /**
     * Unpacks stickers/initial_my_works.zip into myWorksPath, keeping each entry's relative path.
     * A file entry whose parent folder is missing makes FileOutputStream throw, so the method
     * relies on directory entries coming before their files. Any IOException aborts with false and
     * leaves already written files in place.
     */
    public static boolean extractMyWorksFromAssets(Context context){
        getMyWorksDirectory().mkdirs();
        try{
            String initialStickerZipFileAssetName = "stickers"+ File.separator +"initial_my_works.zip";
            log("extractMyWorksFromAssets : "+ initialStickerZipFileAssetName);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(initialStickerZipFileAssetName)));
            ZipEntry zipEntry;
            int read;
            byte[] buffer = new byte[1024];
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String packFileName = zipEntry.getName();
                log("extracting Item : "+ myWorksPath + File.separator + packFileName);
                if(zipEntry.isDirectory())
                    new File(myWorksPath + File.separator + packFileName).mkdirs();
                else{
                    FileOutputStream fileOutputStream = new FileOutputStream(myWorksPath + File.separator + packFileName);
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // each output file gets exactly that entry's bytes.
                    while((read = zipInputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    // Not reached for directory entries. getNextEntry moves past the current entry
                    // on its own.
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }


    public static File getOldMyWorksDirectory(){
        return new File(oldMyWorksPath);
    }

    /**
     * Writes JPEG at quality 60 to <exported images dir>/<baseName>.jpg, overwriting any earlier
     * file. Error is caught as well as Exception, so an OutOfMemoryError during compression gives
     * false instead of propagating.
     */
    public static boolean saveExportedBitmap(Context context, ExportedEditorImage exportedEditorImage, Bitmap bitmap){
        try {
            FileOutputStream fileOutputStream =
                    new FileOutputStream(getExportedImagesDirectory(context).getAbsolutePath() + File.separator + exportFileName(exportedEditorImage));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.close();
        }catch(Error error){
            error.printStackTrace();
            return false;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    private static String exportFileName(ExportedEditorImage exportedEditorImage){
        return exportedEditorImage.getBaseName() + ".jpg";
    }
    /**
     * Uses the same path as saveExportedBitmap. It returns null when the file is missing, when
     * decoding fails, or when any Throwable is swallowed.
     */
    public static Bitmap loadExportedBitmap(Context context, ExportedEditorImage exportedEditorImage){
        Bitmap bitmap = null;
        try {
            File exportedBitmapFile = new File(getExportedImagesDirectory(context).getAbsolutePath() + File.separator + exportFileName(exportedEditorImage));
            if(exportedBitmapFile.exists())
                bitmap = BitmapFactory.decodeFile(exportedBitmapFile.getAbsolutePath());
        }catch(Error error){ }catch(Exception ex){ }
        return bitmap;
    }
    /**
     * Uses PNG when the source extension is png or apk, since PNG keeps an alpha channel and JPEG
     * does not. Otherwise it uses JPEG. The quality of 50 only affects JPEG, because Android
     * ignores it for lossless PNG. The name from cacheFileName always ends in .jpg even when the
     * data is PNG. Decoding goes by content, so loading still works.
     */
    public static boolean saveCachedBitmap(Context context, File from, Bitmap bitmap){
        try {
            FileOutputStream fileOutputStream =
                    new FileOutputStream(getCacheDirectory(context).getAbsolutePath() + File.separator + cacheFileName(from));
            String ext = Utils.getFileExtension(from);
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if("png".equalsIgnoreCase(ext) || "apk".equalsIgnoreCase(ext))
                compressFormat = Bitmap.CompressFormat.PNG;
            bitmap.compress(compressFormat, 50, fileOutputStream);
            fileOutputStream.close();
        }catch(Error error){
            error.printStackTrace();
            return false;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Looks up the name saveCachedBitmap would have used. It returns null on a cache miss or any
     * failure, and callers treat that as "not cached".
     */
    public static Bitmap loadCachedBitmap(Context context, File from){
        Bitmap bitmap = null;
        try {
            File cachedBitmapFile = new File(getCacheDirectory(context).getAbsolutePath() + File.separator + cacheFileName(from));
            if(cachedBitmapFile.exists())
                bitmap = BitmapFactory.decodeFile(cachedBitmapFile.getAbsolutePath());
        }catch(Error error){ }catch(Exception ex){ }
        return bitmap;
    }

    /**
     * First tries the colon-separated SECONDARY_STORAGE variable and takes the first entry that is
     * a directory. Failing that, it probes two fixed mount points, and if both exist the second
     * overwrites the first. The result is returned only if readable, otherwise null.
     */
    public static String findExternalStorageRoot(){
        String externalSdRootPath = null;
        String externalStorageStr = System.getenv("SECONDARY_STORAGE");
        if(!TextUtils.isEmpty(externalStorageStr)){
            String[] externalStorageStrs = externalStorageStr.split(":");
            for(String storagePath : externalStorageStrs){
                File file = new File(storagePath);
                if(file.isDirectory()){
                    externalSdRootPath = file.getAbsolutePath();
                    break;
                }
            }
        }

        if(externalSdRootPath == null){
            File root = new File("/storage/extSdCard/");
            if(root.exists())
                externalSdRootPath = root.getAbsolutePath();

            root = new File("/storage/sdcard1/");
            if(root.exists())
                externalSdRootPath = root.getAbsolutePath();
        }

        if(externalSdRootPath != null){
            File root = new File(externalSdRootPath);
            if(root.canRead())
                return root.getAbsolutePath();
        }
        return null;
    }
    /**
     * Example: /music/Album/song.mp3 gives "mp3_song_Album.jpg", and /pics/Trip/a.png of 2048
     * bytes gives "png_a_2048_Trip.jpg". Including the length means a file that changes size gets
     * a new cache entry. mp3 names leave the length out. A root-level file with no parent uses
     * "nullParent".
     */
    private static String cacheFileName(File from){
        File srcParent = from.getParentFile();

        String ext = Utils.getFileExtension(from);
        String name = Utils.removeExtension(from.getName());

        if(ext.equalsIgnoreCase("mp3")){
            return srcParent != null ? ext +"_"+ name +"_"+ srcParent.getName() +".jpg" : ext +"_"+ name +"_nullParent.jpg";
        }
        return srcParent != null ? ext +"_"+ name +"_"+ from.length() +"_"+ srcParent.getName() +".jpg" : ext +"_"+ name +"_"+ from.length() +"_nullParent.jpg";
    }

    /**
     * Unlike copyDirectory, this does not create the target's parent folder, which must already
     * exist. An existing target is overwritten.
     */
    public static void copyFile(File src, File tar) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(tar);

        byte[] buf = new byte[1024];
        int len;
        while((len = in.read(buf))>0){
            out.write(buf,0,len);
        }
        in.close();
        out.close();
    }

    /**
     * Same procedure as extractMyWorksFromAssets, reading stickers/initial_stickers.zip into
     * stickerPacksPath.
     */
    public static boolean extractStickerPacksFromAssets(Context context){
        getStickerPacksDirectory().mkdirs();
        try{
            String initialStickerZipFileAssetName = "stickers"+ File.separator +"initial_stickers.zip";
            log("extractStickerPacksFromAssets : "+ initialStickerZipFileAssetName);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(initialStickerZipFileAssetName)));
            ZipEntry zipEntry;
            int read;
            byte[] buffer = new byte[1024];
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String packFileName = zipEntry.getName();
                log("extracting Item : "+ stickerPacksPath + File.separator + packFileName);
                if(zipEntry.isDirectory())
                    new File(stickerPacksPath + File.separator + packFileName).mkdirs();
                else{
                    FileOutputStream fileOutputStream = new FileOutputStream(stickerPacksPath + File.separator + packFileName);
                    while((read = zipInputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    public static File getStickerPacksDirectory(){
        return new File(stickerPacksPath);
    }
    public static File getDraftWorksDirectory(){
        return new File(draftWorksPath);
    }
    public static File getEditorAssetsDirectory(){
        return new File(editorAssetsPath);
    }
    /**
     * Flattens patterns.zip into backgroundPatternsPath. Every entry is treated as a file, with no
     * directory check. Every name except icon.png is replaced by FileIconLoader.getCacheFileName
     * of the entry name before writing.
     */
    public static boolean extractBackgroundPatternsFromAssets(Context context){
        getBackgroundPatternsDirectory().mkdirs();
        try{
            String backgroundPatternsZipFileAssetName = "editor"+ File.separator +"patterns"+ File.separator +"patterns.zip";
            log("extractBackgroundPatternsFromAssets : editor"+ File.separator +"patterns"+ File.separator +"configuration.json");
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(backgroundPatternsZipFileAssetName)));
            ZipEntry zipEntry;
            int read;
            byte[] buffer = new byte[1024];
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String packFileName = zipEntry.getName();
                if(!packFileName.equalsIgnoreCase("icon.png"))
                    packFileName = FileIconLoader.getCacheFileName(packFileName);
                FileOutputStream fileOutputStream = new FileOutputStream(backgroundPatternsPath + File.separator + packFileName);
                while((read = zipInputStream.read(buffer)) != -1){
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
            zipInputStream.close();

            // Set only after every entry has been written. A failure part way leaves it unset and
            // returns false.
            Utils.setBooleanPreference(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);
        }catch (IOException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    public static File getBackgroundPatternsDirectory(){
        return new File(backgroundPatternsPath);
    }

    /**
     * Keeps the zip's folder layout under clipArtsPath. The icon test looks only at the last path
     * component, so icon.png in any subfolder keeps its name. Other file entries are written under
     * the path returned by getCacheFileName for the whole entry name.
     */
    public static boolean extractClipArtsFromAssets(Context context){
        getClipArtsDirectory().mkdirs();
        try{
            String clipArtsZipFileAssetName = "editor"+ File.separator +"clipArts"+ File.separator +"clipArts.zip";
            log("extractClipArtsFromAssets : "+ clipArtsZipFileAssetName);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(clipArtsZipFileAssetName)));
            ZipEntry zipEntry;
            int read;
            byte[] buffer = new byte[1024];
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String packFileName = zipEntry.getName();
                log("extracting Item : "+ clipArtsPath + File.separator + packFileName);
                if(zipEntry.isDirectory())
                    new File(clipArtsPath + File.separator + packFileName).mkdirs();
                else{
                    if(!new File(packFileName).getName().equalsIgnoreCase("icon.png"))
                        packFileName = FileIconLoader.getCacheFileName(packFileName);

                    FileOutputStream fileOutputStream = new FileOutputStream(clipArtsPath + File.separator + packFileName);
                    while((read = zipInputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    public static File getClipArtsDirectory(){
        return new File(clipArtsPath);
    }


}
