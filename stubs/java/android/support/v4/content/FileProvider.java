/*
 * Stand-in for the support library's android.support.v4.content.FileProvider: a ContentProvider
 * that shares files under the roots named in its android.support.FILE_PROVIDER_PATHS meta-data
 * (<files-path>, <cache-path>, <external-path>, <external-files-path>, <external-cache-path>, each
 * with a name and a path). getUriForFile turns a file under one of them into
 * content://<authority>/<name>/<path below the root>; the provider serves such a URI back
 * read-only: openFile, query with the OpenableColumns and getType from the file's extension.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private static final HashMap<String, PathStrategy> strategies = new HashMap<>();

    private PathStrategy strategy;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
        strategy = getPathStrategy(context, info.authority);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        return getPathStrategy(context, authority).getUriForFile(file);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = strategy.getFileForUri(uri);
        if (projection == null) {
            projection = COLUMNS;
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = OpenableColumns.DISPLAY_NAME;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = OpenableColumns.SIZE;
                values[count++] = file.length();
            }
        }
        String[] knownColumns = new String[count];
        System.arraycopy(columns, 0, knownColumns, 0, count);
        Object[] knownValues = new Object[count];
        System.arraycopy(values, 0, knownValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(knownColumns, 1);
        cursor.addRow(knownValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = strategy.getFileForUri(uri);
        int dot = file.getName().lastIndexOf('.');
        if (dot >= 0) {
            String extension = file.getName().substring(dot + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The library's FileProvider also opens files for writing, with modes such as w, wa, rw
        // and rwt. This stub serves only r and throws IllegalArgumentException for any other mode.
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Only read access is served: " + mode);
        }
        File file = strategy.getFileForUri(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file the URI maps to and returns 1 or 0. This stub
        // throws instead and leaves the file in place.
        throw new UnsupportedOperationException("No external deletes");
    }

    private static PathStrategy getPathStrategy(Context context, String authority) {
        synchronized (strategies) {
            PathStrategy found = strategies.get(authority);
            if (found == null) {
                try {
                    found = parsePathStrategy(context, authority);
                } catch (IOException | XmlPullParserException e) {
                    throw new IllegalArgumentException(
                            "Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
                }
                strategies.put(authority, found);
            }
            return found;
        }
    }

    private static PathStrategy parsePathStrategy(Context context, String authority)
            throws IOException, XmlPullParserException {
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException(
                    "Couldn't find meta-data for provider with authority " + authority);
        }
        int pathsId = info.metaData == null ? 0 : info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS);
        if (pathsId == 0) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        PathStrategy result = new PathStrategy(authority);
        XmlResourceParser in = context.getResources().getXml(pathsId);
        try {
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = in.getName();
                String name = in.getAttributeValue(null, "name");
                String path = in.getAttributeValue(null, "path");
                File root = null;
                // The library also accepts a root-path tag rooted at the device's file system
                // root. This stub skips that tag, as it skips any tag it does not know.
                if ("files-path".equals(tag)) {
                    root = context.getFilesDir();
                } else if ("cache-path".equals(tag)) {
                    root = context.getCacheDir();
                } else if ("external-path".equals(tag)) {
                    root = Environment.getExternalStorageDirectory();
                } else if ("external-files-path".equals(tag)) {
                    root = context.getExternalFilesDir(null);
                } else if ("external-cache-path".equals(tag)) {
                    root = context.getExternalCacheDir();
                }
                if (root != null) {
                    result.addRoot(name, path == null ? root : new File(root, path));
                }
            }
        } finally {
            in.close();
        }
        return result;
    }

    /**
     * The configured roots by name, and the mapping between files under them and content URIs.
     */
    private static final class PathStrategy {
        private final String authority;
        private final HashMap<String, File> roots = new HashMap<>();

        PathStrategy(String authority) {
            this.authority = authority;
        }

        void addRoot(String name, File root) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("Name must not be empty");
            }
            try {
                roots.put(name, root.getCanonicalFile());
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
            }
        }

        Uri getUriForFile(File file) {
            String path;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            // The deepest root holding the file gives the shortest URI.
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> root : roots.entrySet()) {
                String rootPath = root.getValue().getPath();
                if (isUnder(path, rootPath)
                        && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                    best = root;
                }
            }
            if (best == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String rootPath = best.getValue().getPath();
            String relative = path.equals(rootPath) ? ""
                    : path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
        }

        File getFileForUri(Uri uri) {
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            if (split < 0) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            String name = Uri.decode(path.substring(1, split));
            File root = roots.get(name);
            if (root == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            File file = new File(root, Uri.decode(path.substring(split + 1)));
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            if (!isUnder(file.getPath(), root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        }

        private static boolean isUnder(String path, String rootPath) {
            return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
        }
    }
}
