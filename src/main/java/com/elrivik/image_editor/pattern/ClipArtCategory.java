/*
 * Describes one downloadable clip-art category and manages its folder on disk: a thumbnail icon, a
 * temporary zip, and the extracted item files. fromJson builds an instance whose URLs are resolved
 * once, in the constructor. downloadArchive saves the archive to temp.zip, and extractArchive
 * unpacks it into the same folder, after which isDownloaded and getClipArtItems read that folder
 * back. Thumbnails are read from icon.png when present; otherwise they are fetched from
 * thumbnailUrl and written to icon.png, so later loads stay local.
 */
package com.elrivik.image_editor.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.online.AppConstants;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.image.BitmapCache;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.FbbApi;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtCategory {
    long id;
    String name;
    int numberOfItems;
    int orderByIndex;
    String thumbnailUrl;
    String archiveUrl;
    long sizeInBytes;

    /**
     * Stays null until getClipArtItems or loadClipArtItems first fills it from the category
     * folder.
     */
    ArrayList<ClipArtItem> items;

    public interface DownloadListener {
        void onSuccess();

        void onFailure(String reason);

        void onProgress(int progress);
    }

    public ClipArtCategory(long id, String name, int numberOfItems, int orderByIndex, String thumbnailImageUrl, String archiveToDownloadUrl, long sizeInBytes) {
        this.id = id;
        this.name = name;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;

        // The thumbnail path is always appended to base URL, package path and token. The archive
        // path gets that prefix only when it starts with "/". Any other value, such as a full URL,
        // is kept unchanged.
        String tokenId = AppConfig.preferences.getString("tokenid","");
        this.thumbnailUrl = AppConstants.baseUrl + AppConstants.packagePath + tokenId + thumbnailImageUrl;

        if(archiveToDownloadUrl.startsWith("/")){
            this.archiveUrl = AppConstants.baseUrl + AppConstants.packagePath + tokenId + archiveToDownloadUrl;
        }else{
            this.archiveUrl= archiveToDownloadUrl;
        }

        this.sizeInBytes = sizeInBytes;
    }

    public static void logDebug(String message) {
        Utils.logEvent("ClipArtCategory", message);
    }

    public static ClipArtCategory fromJson(JSONObject jsonObject) throws JSONException {
        return new ClipArtCategory(jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes"));
    }

    /**
     * Runs synchronously and may do network I/O, so callers off the UI thread should use
     * loadThumbnailAsync. It returns null when the download fails with an IOException.
     */
    public Bitmap loadThumbnail(Context context) {
        Bitmap bitmap = null;

        if (getIconFile().exists()) {
            logDebug("Getting getThumbnailSync for " + getIconFile().getAbsolutePath());
            bitmap = FileIconLoader.getFileIcon(context, getIconFile(), true, FileIconLoader.IconSizes.listSize);
        } else {
            try {
                bitmap = BitmapCache.loadBitmap(thumbnailUrl);
                logDebug("getThumbnailSync : " + thumbnailUrl + " , " + bitmap);

                // Saving the fetched bitmap as icon.png makes the next call take the local-file
                // branch above.
                if (bitmap != null)
                    saveThumbnail(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * The folder is created before the download starts so that the temp.zip destination returned
     * by getDestinationPath can be written. The caller's listener receives success only after
     * extraction has also succeeded.
     */
    public FbbApi.FileDownloadTask downloadArchive(final DownloadListener listener) {

        getDirectory().mkdirs();
        return FbbApi.downloadFile(new FbbApi.DownloadListener() {
            @Override
            public String getUrl() {
                logDebug("getDownloadUrl" + getArchiveUrl());
                return getArchiveUrl();
            }

            @Override
            public void onProgress(int progress) {
                logDebug("onDownloadProgress : " + progress);
                listener.onProgress(progress);
            }

            @Override
            public void onComplete(String outfile) {
                logDebug("onDownloadAlways : " + outfile);
            }

            @Override
            public int getExpectedLength() {
                // The stored long size is narrowed to int for the downloader's expected length.
                return (int) sizeInBytes;
            }

            @Override
            public void onError(String message) {
                logDebug("onDownloadFailed : " + message);
                listener.onFailure(message);
            }

            @Override
            public String getDestinationPath() {
                logDebug("getFilePathToSave");
                return getTempZipFile().getAbsolutePath();
            }

            @Override
            public void onStart() {
                logDebug("onBeforeStart");
            }

            @Override
            public void onSuccess() {

                logDebug("onDownloadSuccessful : ");
                // A download that arrives but cannot be unzipped is reported as a failure, not a
                // success.
                if (extractArchive())
                    listener.onSuccess();
                else
                    listener.onFailure("Failed to extract the downloaded clip arts");
            }
        });
    }

    public String getName() {
        return name;
    }

    /**
     * Wraps loadThumbnail on AsyncTask.THREAD_POOL_EXECUTOR. A cancelled task invokes neither
     * callback; otherwise a null bitmap is reported through onFailure.
     */
    public void loadThumbnailAsync(final Context context, final FileIconLoader.IconCallback callback) {
        new ExecutorAsyncTask<String, Void, Bitmap>() {
            @Override
            protected Executor getExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                return loadThumbnail(context);
            }

            @Override
            protected void onPostExecute(Bitmap data) {
                if (isCancelled())
                    return;

                if (null != data) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure();
                }
            }
        }.executeTask(new String[0]);
    }

    /**
     * Creates the folder even when the bitmap is null, but writes icon.png only for a non-null
     * bitmap. PNG is lossless, so the quality value of 100 does not change the output.
     */
    public void saveThumbnail(Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {
            getDirectory().mkdirs();

            if(null != bitmap){
                outputStream = new FileOutputStream(getIconFile().getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != outputStream)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    /**
     * Counts the item files in the directory (icon.png and temp.zip are not items) against
     * numberOfItems; list() can return null if the directory cannot be read.
     */
    public boolean isDownloaded() {
        // For example, with numberOfItems 12 and 12 or more item files present, this returns true.
        // With 11 it returns false, and a new download is needed.
        return getDirectory().exists() && getDirectory().list(new ClipArtFileFilter()).length >= numberOfItems;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with anything that is not a ClipArtCategory, null included, throws instead of
        // returning false. Categories with equal ids compare equal.
        if (!(o instanceof ClipArtCategory)) {
            logDebug("ClipArtCategory equals, this should not happen");
            throw new RuntimeException("ClipArtCategory equals, this should not happen : " + this + ",, " + o);
        }

        return ((ClipArtCategory) o).id == id;
    }

    public File getDirectory() {
        // Spaces in the name become underscores, so "Party Hats" is stored under clip-arts
        // directory/Party_Hats.
        return new File(FileSystem.getClipArtsDirectory().getAbsolutePath(), name.replace(" ", "_"));
    }

    public File getIconFile() {
        return new File(getDirectory().getAbsolutePath(), "icon.png");
    }

    public File getTempZipFile() {
        return new File(getDirectory().getAbsolutePath(), "temp.zip");
    }

    /**
     * Reads the items afresh, so calling this again after a download lists each item once.
     */
    public void loadClipArtItems() {
        items = new ArrayList<>();

        // Only names accepted by ClipArtFileFilter become items, so icon.png and temp.zip are
        // never listed.
        for (String filename : getDirectory().list(new ClipArtFileFilter()))
            items.add(new ClipArtItem(filename, this));
    }

    /**
     * The list is built lazily once. Later calls return the same list until loadClipArtItems
     * rebuilds it.
     */
    public ArrayList<ClipArtItem> getClipArtItems() {
        if (null == items) {
            items = new ArrayList<>();
            loadClipArtItems();
        }

        return items;
    }

    /**
     * Returns true only after every entry has been read and temp.zip has been deleted. On any
     * IOException it returns false and temp.zip stays in place.
     */
    public boolean extractArchive() {
        try {
            File outputFolder = getDirectory();
            logDebug("extractClipArtsFromAssets : " + getTempZipFile().getAbsolutePath());
            int BUFFER_SIZE = 1024;
            String zipFile = getTempZipFile().getAbsolutePath();
            InputStream is;
            ZipInputStream zis;

            String filename;
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                logDebug("extracting Item : " + outputFolder.getAbsolutePath() + File.separator + filename);

                // Every entry except icon.png is renamed through FileIconLoader.getCacheFileName
                // before it is written.
                if (!filename.equalsIgnoreCase("icon.png"))
                    filename = FileIconLoader.getCacheFileName(filename);

                File outputFile = new File(outputFolder.getAbsolutePath() + File.separator + filename);

                // An entry whose canonical path does not start with the folder's canonical path
                // plus separator lands outside the category folder, for example a name containing
                // "../". Such an entry is skipped and no file is written for it.
                if (!outputFile.getCanonicalPath().startsWith(outputFolderPath)) {
                    logDebug("skipping Item outside of folder : " + ze.getName());
                    zis.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outputFile);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();

            getTempZipFile().delete();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + " --- " + name + " --  -- " + archiveUrl + " ,, " + numberOfItems + " ,, " + sizeInBytes;
    }

    /**
     * Accepts any name containing ".mtmi" anywhere, not only as the suffix. The same filter
     * decides both the item count in isDownloaded and the item list.
     */
    class ClipArtFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return name != null && name.contains(".mtmi");
        }
    }
}
