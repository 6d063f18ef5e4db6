package com.elrivik.wasticker.overseas;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes sticker packs parsed from contents.json in the sticker packs directory to other apps
 * through content URIs. The query calls return pack metadata and sticker lists, and openFile
 * returns read-only descriptors for tray icons and sticker images. Static state is shared across
 * calls: the UriMatcher, the matcherUrisAdded flag and the instance set in onCreate. URIs are
 * registered only after packs load, one asset URI per listed file, so an asset path matches only
 * if contents.json names it. updatePack rewrites contents.json and then reloads the packs and the
 * matcher through reloadPacks.
 */
public class StickerContentProvider extends ContentProvider {


    // Column names of the pack metadata cursor
    public static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    public static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    public static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    public static final String STICKER_PACK_PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    public static final String STICKER_PACK_PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    public static final String STICKER_PACK_PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    public static final String STICKER_PACK_LICENSE_AGREEMENT_WEBSITE = "sticker_pack_license_agreement_website";
    public static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    public static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";

    // Column names of the stickers cursor
    public static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    public static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    private static final String STICKER_PACK_PATH_SEGMENT = "metadata";
    public static Uri metadataUri;
    /**
     * Static and replaced by reloadPacks, because UriMatcher has no way to remove a URI once
     * added.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // UriMatcher codes
    private static final int METADATA = 1;
    private static final int METADATA_FOR_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    private static final int STICKER_PACK_TRAY_ICON = 5;

    /**
     * Set in onCreate, so getInstance returns null until the system creates the provider.
     */
    static StickerContentProvider instance;
    /**
     * Guards addMatcherUris against registering twice. It is true only after at least one pack was
     * loaded and registered.
     */
    public static boolean matcherUrisAdded;

    /**
     * Filled lazily in updatePack from a stored JSON preference, then kept for the life of this
     * provider.
     */
    private JSONObject customAttributes;
    /**
     * Null until the first load. getStickerPacks treats null and empty the same and reloads in
     * both cases.
     */
    private List<StickerPack> stickerPacks;

    private Cursor getAllPacksCursor(Uri uri) {
        return buildPackCursor(uri, getStickerPacks());
    }

    /**
     * Reads and parses contents.json again on every call, then scans sticker_packs for the first
     * entry whose int identifier matches. Returns null when none matches. It throws JSONException
     * if the file is not valid JSON or an entry has no "identifier".
     */
    public JSONObject getPackJsonById(Context context, int identifier) throws JSONException {
        String contents = Utils.readFileToString(new File(FileSystem.getStickerPacksDirectory(), "contents.json"));
        JSONArray packs = new JSONObject(contents).getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject jsonObject = packs.getJSONObject(i);
            if (jsonObject.getInt("identifier") == identifier) {
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * Replaces the cached pack list with the packs parsed from contents.json. It does this only
     * when storage permission is granted. Without permission the list is left non-null but
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void loadStickerPacks(Context context) {
        String error = "";
        if (FbbApplication.checkStoragePermissions(context)) {
            FileSystem.initPaths(context);
            File file = new File(FileSystem.getStickerPacksDirectory(), "contents.json");
            logDebug("fetchFile NonNull : " + file.getAbsolutePath() + " : " + file.exists());
            if (stickerPacks == null) {
                stickerPacks = new ArrayList<>();
            }
            // The list is cleared before parsing, so a failed parse leaves it empty rather than
            // holding stale packs.
            stickerPacks.clear();
            try {
                InputStream contentsInputStream = new FileInputStream(file);
                try {
                    // addAll runs only after parsing returns, so a parse error adds nothing.
                    stickerPacks.addAll(StickerPackParser.parseStickerPacks(contentsInputStream));
                    if (contentsInputStream != null) {
                        contentsInputStream.close();
                    }
                    // On success the method returns before the debug log, because error is still
                    // empty.
                    return;
                } catch (Throwable th) {
                    // parse and close failures are ignored, and the stream is closed here too
                    contentsInputStream.close();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                error = file.getAbsolutePath() + " file has some issues: " + e.getMessage() + " || " + e;
            }
        } else {
            if (stickerPacks == null) {
                stickerPacks = new ArrayList<>();
            }
            error = "Permissions are not yet granted, so not reading packs from contents.json file";
        }
        logDebug(error);
    }


    /**
     * Replaces the pack whose identifier equals id with the given JSON, writes the whole file
     * back, and returns whether a match was found. Before replacing, it sets the root's
     * android_play_store_link and the pack's publisher_email and privacy_policy_website from
     * customAttributes, falling back to the Play Store URL and string resources. Example: id 7
     * matches array index 2, so array.put(2, pack) overwrites that slot. If no match is found,
     * nothing is written.
     */
    public boolean updatePack(Context context, int id, JSONObject pack, boolean reloadOnlyDISPLAYNAME) throws JSONException {
        File contents = getContentsFile();
        JSONObject jsonObjectContents = new JSONObject(Utils.readFileToString(contents));
        JSONArray array = jsonObjectContents.getJSONArray("sticker_packs");
        // A missing or malformed stored preference falls back to an empty object, so every
        // optString below returns its default.
        if (customAttributes == null) {
            try {
                customAttributes = new JSONObject(Utils.getStringPreference(context, "CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET", "{}"));
            } catch (Exception e) {
                customAttributes = new JSONObject("{}");
                e.printStackTrace();
            }
        }
        // A failure while adding defaults is only logged, and the replace and write still go
        // ahead.
        try {
            jsonObjectContents.put(
                    ANDROID_APP_DOWNLOAD_LINK_IN_QUERY,
                    customAttributes.optString(
                            ANDROID_APP_DOWNLOAD_LINK_IN_QUERY,
                            "https://play.google.com/store/apps/details?id=" + AppConfig.packageId));
            pack.put("publisher_email",
                    customAttributes.optString("publisher_email", context.getString(R.string.support_email)));
            pack.put("privacy_policy_website",
                    customAttributes.optString("privacy_policy_website", context.getString(R.string.privacyPolicyWebsite)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean found = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            if (jsonObject.getInt("identifier") == id) {
                array.put(i, pack);
                found = true;
                break;
            }
        }
        if (found) {
            // toString(2) writes indented JSON with two spaces per level.
            Utils.writeStringToFile(contents.getAbsolutePath(), jsonObjectContents.toString(2));
            // With the flag set, the file changes but the cached packs and registered URIs keep
            // their old values until the next reload.
            if (reloadOnlyDISPLAYNAME) {
                logDebug("Updated display name only : so not changing anything");
            } else {
                reloadPacks();
            }
        }
        return found;
    }

    /**
     * Empties the cache. The next getStickerPacks call sees an empty list and reads contents.json
     * again.
     */
    public void clearStickerPacks() {
        if (stickerPacks == null) {
            stickerPacks = new ArrayList<>();
        }
        stickerPacks.clear();
    }

    /**
     * Registers the metadata, per-pack metadata and stickers patterns, then one asset URI per tray
     * image and per sticker file. When done, it sends a local broadcast carrying the number of
     * packs. If no packs load, it returns without setting the flag, so a later call can try again.
     */
    public void addMatcherUris() {
        logDebug("areMatcherUrisAdded called : " + matcherUrisAdded + " with permission : " + FbbApplication.checkStoragePermissions(getContext()));
        if (matcherUrisAdded) {
            return;
        }
        if (getStickerPacks().size() == 0) {
            logDebug("Skipping addMatcherUris since getStickerPackList() size is zero");
            return;
        }
        // The flag is set before registering, so a re-entrant call cannot add the same URIs twice.
        matcherUrisAdded = true;
        // This authority must equal the one built in onCreate and used in getType, or queries will
        // not match.
        String authority = AppConfig.packageId + ".overseas.stickercontentprovider";
        uriMatcher.addURI(authority, STICKER_PACK_PATH_SEGMENT, METADATA);
        uriMatcher.addURI(authority, STICKER_PACK_PATH_SEGMENT + "/*", METADATA_FOR_PACK);
        uriMatcher.addURI(authority, "stickers/*", STICKERS);
        // Example: pack "3" with tray "tray.png" and sticker "a.webp" registers
        // stickers_asset/3/tray.png as a tray icon and stickers_asset/3/a.webp as a sticker asset.
        for (StickerPack stickerPack : this.getStickerPacks()) {
            uriMatcher.addURI(authority, "stickers_asset/" + stickerPack.identifier + "/" + stickerPack.trayImageFile, STICKER_PACK_TRAY_ICON);
            for (OverseasSticker sticker : stickerPack.getStickers()) {
                uriMatcher.addURI(authority, "stickers_asset/" + stickerPack.identifier + "/" + sticker.imageFileName, STICKERS_ASSET);
            }
        }

        Intent intent = new Intent("MATCHER_URIS_ADDED_BROADCAST_TAG");
        intent.putExtra("MATCHER_URIS_ADDED_BROADCAST_NUMBER_OF_PACKS", getStickerPacks().size());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public static StickerContentProvider getInstance() {
        return instance;
    }

    public static void logDebug(String s) {
        Log.v("==== " + StickerContentProvider.class.getSimpleName(), s);
    }

    /**
     * Matches the last path segment against the string identifiers. With no match, it returns a
     * cursor that has the columns but no rows.
     */
    private Cursor getPackCursor(Uri uri) {
        String identifier = uri.getLastPathSegment();
        List<StickerPack> packs = new ArrayList<>();
        for (StickerPack stickerPack : getStickerPacks()) {
            if (identifier.equals(stickerPack.identifier)) {
                packs = Collections.singletonList(stickerPack);
                break;
            }
        }
        return buildPackCursor(uri, packs);
    }

    public File getContentsFile() {
        return new File(FileSystem.getStickerPacksDirectory(), "contents.json");
    }

    /**
     * Each row adds values in the same order as the column array. Adding, removing or reordering a
     * column means changing both places together.
     */
    private Cursor buildPackCursor(Uri uri, List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                STICKER_PACK_IDENTIFIER_IN_QUERY, STICKER_PACK_NAME_IN_QUERY,
                STICKER_PACK_PUBLISHER_IN_QUERY, STICKER_PACK_ICON_IN_QUERY,
                ANDROID_APP_DOWNLOAD_LINK_IN_QUERY, IOS_APP_DOWNLOAD_LINK_IN_QUERY,
                STICKER_PACK_PUBLISHER_EMAIL, STICKER_PACK_PUBLISHER_WEBSITE,
                STICKER_PACK_PRIVACY_POLICY_WEBSITE, STICKER_PACK_LICENSE_AGREEMENT_WEBSITE
        });
        for (StickerPack pack : packs) {
            MatrixCursor.RowBuilder builder =
                    cursor.newRow();
            builder.add(pack.identifier);
            builder.add(pack.name);
            builder.add(pack.publisher);
            builder.add(pack.trayImageFile);
            builder.add(pack.androidPlayStoreLink);
            builder.add(pack.iosAppStoreLink);
            builder.add(pack.publisherEmail);
            builder.add(pack.publisherWebsite);
            builder.add(pack.privacyPolicyWebsite);
            builder.add(pack.licenseAgreementWebsite);
        }
        // Watchers of this URI are notified when content registered against it changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * One row per sticker, with its emojis joined by commas: emojis a and b become "a,b". The loop
     * does not stop at the first match, so packs sharing an identifier all add rows. An unknown
     * identifier gives an empty cursor.
     */
    private Cursor getStickersCursor(Uri uri) {
        String identifier = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});
        for (StickerPack stickerPack : getStickerPacks()) {
            if (identifier.equals(stickerPack.identifier)) {
                for (OverseasSticker sticker : stickerPack.getStickers()) {
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }


    @Override
    public boolean onCreate() {
        final String authority = AppConfig.packageId + ".overseas.stickercontentprovider";
        metadataUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(STICKER_PACK_PATH_SEGMENT).build();
        if (!authority.startsWith(getContext().getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }
        instance = this;
        if (FbbApplication.checkStoragePermissions(getContext())) {
            addMatcherUris();
        }
        return true;
    }

    /**
     * Only the three cursor patterns are served. Asset URIs match the matcher but still throw
     * here, because they are read through openFile.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = uriMatcher.match(uri);
        if (code == METADATA) {
            return getAllPacksCursor(uri);
        } else if (code == METADATA_FOR_PACK) {
            return getPackCursor(uri);
        } else if (code == STICKERS) {
            return getStickersCursor(uri);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Tray icons are reported as PNG and sticker assets as WebP. This follows the matched pattern,
     * not the file's real content.
     */
    @Override
    public String getType(Uri uri) {
        final int matchCode = uriMatcher.match(uri);
        if (matchCode == METADATA) {
            return "vnd.android.cursor.dir/vnd." + AppConfig.packageId + ".overseas.stickercontentprovider." + STICKER_PACK_PATH_SEGMENT;
        } else if (matchCode == METADATA_FOR_PACK) {
            return "vnd.android.cursor.item/vnd." + AppConfig.packageId + ".overseas.stickercontentprovider." + STICKER_PACK_PATH_SEGMENT;
        } else if (matchCode == STICKERS) {
            return "vnd.android.cursor.dir/vnd." + AppConfig.packageId + ".overseas.stickercontentprovider." + "stickers";
        } else if (matchCode == STICKER_PACK_TRAY_ICON) {
            return "image/png";
        } else if (matchCode == STICKERS_ASSET) {
            return "image/webp";
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final int matchCode = uriMatcher.match(uri);
        if (matchCode == STICKERS_ASSET || matchCode == STICKER_PACK_TRAY_ICON) {
            List<String> pathSegments = uri.getPathSegments();
            // Exactly three segments are required, so the identifier and file name can be read by
            // position from the end.
            if (pathSegments.size() != 3) {
                throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
            }
            String fileName = pathSegments.get(pathSegments.size() - 1);
            String identifier = pathSegments.get(pathSegments.size() - 2);
            if (TextUtils.isEmpty(identifier)) {
                throw new IllegalArgumentException("identifier is empty, uri: " + uri);
            }
            if (TextUtils.isEmpty(fileName)) {
                throw new IllegalArgumentException("file name is empty, uri: " + uri);
            }
            for (StickerPack stickerPack : getStickerPacks()) {
                if (identifier.equals(stickerPack.identifier)) {
                    if (fileName.equals(stickerPack.trayImageFile)) {
                        File f = new File(FileSystem.getStickerPacksDirectory().getAbsolutePath() + File.separator + identifier + File.separator + fileName);
                        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                    for (OverseasSticker sticker : stickerPack.getStickers()) {
                        if (fileName.equals(sticker.imageFileName)) {
                            File f = new File(FileSystem.getStickerPacksDirectory().getAbsolutePath() + File.separator + identifier + File.separator + fileName);
                            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * The provider is read-only. The insert, delete and update calls all throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * The order matters: the packs are loaded first so addMatcherUris sees the new list. The flag
     * is reset so registration is not skipped. A fresh matcher drops URIs of stickers that no
     * longer exist.
     */
    public void reloadPacks() {
        stickerPacks.clear();
        loadStickerPacks(getContext());
        matcherUrisAdded = false;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        addMatcherUris();
    }

    /**
     * Loads lazily. Each call reads the disk again while the list is empty, for example when
     * contents.json is missing or permission is still denied.
     */
    public List<StickerPack> getStickerPacks() {
        if (stickerPacks == null || stickerPacks.size() == 0) {
            loadStickerPacks(getContext());
        }
        return stickerPacks;
    }
}
