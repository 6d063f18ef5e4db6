/*
 * Models an exported editor image read from a database row, whose PNG lives in the my-works
 * directory. Three routes turn it into a WebP sticker: convertToWebp encodes locally into the pack
 * folder; uploadToServer sends the PNG to a conversion endpoint and returns an access URL;
 * downloadWebp then fetches the converted file into the same pack folder. The id drives the paths:
 * pack id is the id rounded down to a thousand, and the id's parity picks the endpoint and
 * download host. The WebP minimum SDK level is cached in a static field shared by all instances,
 * backed by a preference.
 */
package com.elrivik.image_editor.pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.briralor.libwebp.WebP;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.FbbApi;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Orientation;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.UserRegistrationManager;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.font.FontLanguage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportedEditorImage {
    protected long id;
    private String baseName;
    private String label;
    private FontLanguage language;
    private int sortIndex;
    private boolean enabled;
    private Size dimensions;
    private Orientation orientation;
    /**
     * -1 means the preference has not been read yet. isWebpEncodingSupported fills this field and
     * saveMinSdk overwrites it.
     */
    public static int minSdkIntForWebP = -1;

    public ExportedEditorImage(int id, String baseName, String label, FontLanguage language, Size dimensions, int sortIndex, boolean enabled) {
        this.id = id;
        this.baseName = baseName;
        this.label = label;
        this.language = language;
        this.sortIndex = sortIndex;
        this.enabled = enabled;
        this.dimensions = dimensions;
        // Only a strictly wider image is LANDSCAPE, so a square 512x512 image is PORTRAIT.
        // dimensions must be non-null here.
        this.orientation = this.dimensions.width > this.dimensions.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public static void logDebug(String message) {
        Utils.logEvent("ExportedEditorImage", message);
    }

    /**
     * Expects columns in this order: 0 id, 1 base name, 2 label, 3 language name, 4 dimensions
     * JSON, 5 sort index, 6 enabled flag. Only the value 1 in column 6 counts as enabled.
     */
    public static ExportedEditorImage fromCursor(Cursor cursor) throws JSONException {
        FontLanguage language = FontLanguage.ENGLISH;

        try {
            cursor.getString(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TextUtils.isEmpty is true for both null and "", so a missing language keeps ENGLISH.
        if (!TextUtils.isEmpty(cursor.getString(3))) {
            language = FontLanguage.fromName(cursor.getString(3));
        }

        return new ExportedEditorImage(cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                language,
                Size.fromJsonString(cursor.getString(4)),
                cursor.getInt(5),
                cursor.getInt(6) == 1);
    }

    public long getId() {
        return id;
    }

    /**
     * Only the medium size is cached. It reads a previously exported bitmap first, and otherwise
     * generates one and saves it for the next call. Every other size is regenerated on each call.
     */
    public Bitmap loadThumbnail(Context context, Size size) {
        Bitmap bitmap;
        if (size == FileIconLoader.IconSizes.mediumSize) {
            bitmap = FileSystem.loadExportedBitmap(context, this);

            if (bitmap != null) {
                return bitmap;
            }

            bitmap = FileIconLoader.getMediaIcon(context, this);

            if (bitmap != null) {
                FileSystem.saveExportedBitmap(context, this, bitmap);
            } else {
                logDebug("Bitmap is null for " + this + " - " + getFile().getAbsolutePath() + " -- ");
            }
        } else {
            logDebug("Getting thumb for " + getFile().getAbsolutePath());
            bitmap = FileIconLoader.getMediaIcon(context, this, size);
        }

        return bitmap;
    }

    /**
     * Loads the full-size bitmap and encodes it into getWebpFile. Exceptions and Errors, including
     * out-of-memory, are turned into their string form so they reach onFailure instead of ending
     * the background task.
     */
    @SuppressLint("StaticFieldLeak")
    public void convertToWebp(Context context, WebpCallback callback) {
        new ExecutorAsyncTask<String, Void, String>() {
            @Override
            protected Executor getExecutor() {
                return ThreadPools.taskExecutor;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    Bitmap bitmap = loadThumbnail(context, FileIconLoader.IconSizes.fullSize);
                    return WebP.compressToWebP(bitmap, getWebpFile());
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                } catch (Error e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String data) {
                // An empty or null result means the encoder reported nothing, and that is taken as
                // success.
                if (TextUtils.isEmpty(data))
                    callback.onSuccess();
                else
                    callback.onFailure("Failed : " + data);
            }
        }.executeTask(new String[0]);
    }

    /**
     * Posts the PNG together with the device credentials. A successful response must contain
     * "accessUrl", and its value goes to onSuccess. A missing key or a request error is reported
     * through onFailure.
     */
    public void uploadToServer(final Context context, final ExportedEditorImage.UploadCallback callback) {
        FbbApi.executeMultipartRequest(new FbbApi.MultipartObjectCallback() {
            @Override
            public FbbApi.ApiEndpoint getEndpoint() {
                FbbApi.ApiEndpoint endPoint;

                // even ids go to the port 80 endpoint, odd ids to the other one
                if ((getId() % 2) == 0)
                    endPoint = FbbApi.ApiEndpoint.CONVERT_STICKER_TO_WEBP_PORT_80;
                else
                    endPoint = FbbApi.ApiEndpoint.CONVERT_STICKER_TO_WEBP;

                logDebug("getApiRequestEndPoint : " + endPoint);
                return endPoint;
            }

            @Override
            public RequestBody getRequestBody() {
                // The whole file is read into memory; a read failure fails the request instead of
                // uploading a zero-filled buffer.
                byte[] bytes = new byte[(int) getFile().length()];

                try {
                    DataInputStream distStream = new DataInputStream(new BufferedInputStream(new FileInputStream(getFile())));
                    distStream.readFully(bytes);
                    distStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Failed to read " + getFile().getName(), e);
                }

                String deviceUniqueId = UserRegistrationManager.getInstance(context).getUniqueId();

                // An empty id or secret is sent as "unregistered" so the form fields are never
                // blank.
                if (TextUtils.isEmpty(deviceUniqueId))
                    deviceUniqueId = "unregistered";

                String deviceSecret = UserRegistrationManager.getInstance(context).getSecret();

                if (TextUtils.isEmpty(deviceSecret))
                    deviceSecret = "unregistered";

                return new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("stickerItemId", String.valueOf(getStickerItemId()))
                        .addFormDataPart("stickerPackId", String.valueOf(getStickerPackId()))
                        .addFormDataPart("deviceUniqueId", deviceUniqueId)
                        .addFormDataPart("deviceSecret", deviceSecret)
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getRowId()))
                        .addFormDataPart("file", "image.png", RequestBody.create(MediaType.parse("image/png"), bytes))
                        .build();
            }

            @Override
            public void onResponse(String responseText) {
                logDebug("onApiRequestAlways : " + responseText);
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                logDebug("onApiRequestDone : " + jsonObject);
                try {
                    callback.onSuccess(jsonObject.getString("accessUrl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure("Failed to get accessUrl from result object");
                }
            }

            @Override
            public void onError(String message) {
                logDebug("onApiRequestError : " + message);
                callback.onFailure(message);
            }
        });
    }

    /**
     * Always writes to getFile(), the base name plus .png in the my-works folder. The fileName and
     * context arguments do not affect where it is written.
     */
    public void saveBitmap(Bitmap bitmap, Context context, String fileName) {
        try {
            getSaveDir().mkdirs();
            FileOutputStream stream = new FileOutputStream(getFile().getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName is appended directly to the chosen host. The result is saved at getWebpFile, the
     * same path that convertToWebp writes.
     */
    public void downloadWebp(final String fileName, final SaveCallback callback) {

        FbbApi.DownloadListener listener = new FbbApi.DownloadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }

            @Override
            public String getDestinationPath() {
                File dir = getPackDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return getWebpFile().getAbsolutePath();
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(String result) {
            }

            @Override
            public String getUrl() {
                // The parity matches uploadToServer. Even ids, for example 2346, use
                // fallbackBaseUrl, which pairs with the port 80 upload endpoint; odd ids use
                // baseUrl.
                String baseUrl = (getId() % 2) == 0 ? FbbApi.fallbackBaseUrl : FbbApi.baseUrl;
                return baseUrl + fileName;
            }

            @Override
            public int getExpectedLength() {
                // Returns 0, meaning no expected length is given to the downloader.
                return 0;
            }
        };

        FbbApi.downloadFile(listener);
    }

    /**
     * The preference is read once per process, with a default of 21. Later calls reuse the cached
     * static value until saveMinSdk changes it.
     */
    public boolean isWebpEncodingSupported(Context context) {
        if (minSdkIntForWebP == -1) {
            minSdkIntForWebP = Utils.getIntPreference(context, "minSdkIntForLibWebPEncoding2", 21);
        }

        logDebug("minSdkIntForLibWebPEncoding2 : " + minSdkIntForWebP);

        return Build.VERSION.SDK_INT >= minSdkIntForWebP;
    }

    public String getBaseName() {
        return baseName;
    }

    public Size getDimensions() {
        return dimensions;
    }

    public boolean isPng() {
        return true;
    }

    public boolean isGif() {
        return baseName.startsWith("eigif");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExportedEditorImage)) {
            logDebug("ExportedEditorImage equals, this should not happen");
            throw new RuntimeException("ExportedEditorImage equals, this should not happen : " + this + ",, " + o);
        }

        // Any argument that is not an ExportedEditorImage, null included, throws. Otherwise
        // equality depends only on the id.
        return ((ExportedEditorImage) o).getId() == getId();
    }

    /**
     * Updates the preference and the cache together, so later support checks see the new level
     * without reading the preference again.
     */
    public static void saveMinSdk(Context context, int minSdkInt) {
        Utils.setIntPreference(context, ("minSdkIntForLibWebPEncoding2"), minSdkInt);
        minSdkIntForWebP = minSdkInt;
    }

    public boolean isMp4() {
        return baseName.startsWith("eimp4");
    }

    public File getSaveDir() {
        return FileSystem.getMyWorksDirectory();
    }

    public File getFolder() {
        return new File(FileSystem.getMyWorksDirectory(), "" + getId());
    }

    public File getFile() {
        return new File(FileSystem.getMyWorksDirectory().getAbsolutePath(), getFileName());
    }

    public String getFileName() {

        String fileName;

        // Because isPng returns true, the name always resolves to the base name plus ".png".
        if (isPng())
            fileName = baseName + ".png";
        else if (isGif())
            fileName = baseName + ".gif";
        else if (isMp4())
            fileName = baseName + ".mp4";
        else
            fileName = baseName + ".jpg";

        return fileName;
    }

    public int getStickerItemId() {
        return (int) id;
    }

    public int getStickerPackId() {
        // Integer division drops the last three digits: id 2345 gives pack 2000, and id 999 gives
        // pack 0.
        return (getStickerItemId() / 1000) * 1000;
    }

    public File getPackDir() {
        return new File(FileSystem.getStickerPacksDirectory(), "" + getStickerPackId());
    }

    public File getWebpFile() {
        // For id 2345 this is sticker packs directory/2000/2345.webp.
        return new File(getPackDir(), getStickerItemId() + ".webp");
    }


    @Override
    public String toString() {
        return id + " --- " + baseName + " -- " + label + " ,, " + language + enabled + " -- " + dimensions + " ,, " + orientation;
    }

    public interface WebpCallback {
        void onSuccess();

        void onFailure(String reason);
    }

    public interface UploadCallback {
        void onFailure(String reason);

        void onSuccess(String imageUrl);
    }

    public interface SaveCallback {
        void onSuccess();

        void onFailure(String reason);
    }
}
