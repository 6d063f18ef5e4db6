package com.elrivik.boilerplate.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.LruCache;

import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.ExportedEditorImage;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Loads a bitmap of an image file, scaled down to fit a size, in the background and hands it to an
 * IconCallback on the UI thread. Loads started with a cache tag keep their bitmaps in a memory
 * cache of that tag until clearCache(tag).
 */
public class FileIconLoader extends ExecutorAsyncTask<String, Void, Bitmap> {

    /**
     * The sizes icons are loaded at; each is a box the bitmap is fitted into.
     */
    public static class IconSizes extends Size {
        /**
         * Equal sizes such as iconSize and previewSize share cache entries, since the key uses
         * width x height.
         */
        public static final IconSizes smallSize = new IconSizes(150, 150);
        public static final IconSizes listSize = new IconSizes(200, 200);
        public static final IconSizes iconSize = new IconSizes(300, 300);
        public static final IconSizes previewSize = new IconSizes(300, 300);
        public static final IconSizes mediumSize = new IconSizes(720, 720);
        public static final IconSizes defaultSize = new IconSizes(1080, 1080);
        public static final IconSizes largeSize = new IconSizes(1280, 1280);
        public static final IconSizes maxSize = new IconSizes(1600, 1600);
        public static final IconSizes fullSize = new IconSizes(2048, 2048);

        IconSizes(int width, int height) {
            super(width, height);
        }
    }

    public interface IconCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    /**
     * A callback that decides, just before the load starts, whether the image's EXIF orientation
     * is applied.
     */
    public interface OrientationIconCallback extends IconCallback {
        boolean shouldFixOrientation();
    }

    /**
     * Tag to cache; only touched inside synchronized (caches), because loads run on pool threads.
     */
    private static final HashMap<String, LruCache<String, Bitmap>> caches = new HashMap<>();

    private final Context context;
    private final File file;
    private final IconCallback callback;
    /**
     * Not final: onPreExecute may turn it off for an OrientationIconCallback.
     */
    private boolean fixOrientation;
    private final Size size;

    public FileIconLoader(Context context, File file, IconCallback callback) {
        this(context, file, callback, true, IconSizes.defaultSize);
    }

    public FileIconLoader(Context context, File file, IconCallback callback, boolean fixOrientation, Size size) {
        // Application context only, so a task outliving its screen holds no activity.
        this.context = context.getApplicationContext();
        this.file = file;
        this.callback = callback;
        this.fixOrientation = fixOrientation;
        this.size = size;
    }

    /**
     * Starts the load. The first tag, when given, names the memory cache the bitmap is kept in.
     */
    public void loadInBackground(String... cacheTags) {
        // A loader starts once; AsyncTask throws IllegalStateException on a second start.
        executeTask(cacheTags);
    }

    @Override
    protected Executor getExecutor() {
        return ThreadPools.taskExecutor;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the load; the callback can only turn orientation off, never
        // on.
        if (callback instanceof OrientationIconCallback) {
            fixOrientation = fixOrientation && ((OrientationIconCallback) callback).shouldFixOrientation();
        }
    }

    @Override
    protected Bitmap doInBackground(String... cacheTags) {
        if (file == null) {
            return null;
        }
        String cacheTag = (cacheTags != null && cacheTags.length > 0) ? cacheTags[0] : null;
        // Modification time and target size are in the key, so an edited file or another size
        // misses the cache. E.g. path_<mtime>_300x300.
        String key = file.getAbsolutePath() + "_" + file.lastModified() + "_" + size.getWidth() + "x" + size.getHeight();
        // Without a tag nothing is looked up or stored.
        LruCache<String, Bitmap> cache = cacheTag != null ? getCache(cacheTag) : null;
        if (cache != null) {
            Bitmap cached = cache.get(key);
            if (cached != null) {
                // The cached bitmap is shared by every load of that tag; recycling it would break
                // the other holders.
                return cached;
            }
        }
        Bitmap bitmap = getFileIcon(context, file, fixOrientation, size);
        // Failed decodes are not cached, so the next load tries again.
        if (cache != null && bitmap != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread; with no callback the result is dropped.
        if (callback == null) {
            return;
        }
        if (bitmap != null) {
            callback.onSuccess(bitmap);
        } else {
            callback.onFailure();
        }
    }

    private static LruCache<String, Bitmap> getCache(String cacheTag) {
        synchronized (caches) {
            LruCache<String, Bitmap> cache = caches.get(cacheTag);
            if (cache == null) {
                // Each tag gets its own cache of 1/16 of the max heap, counted in bytes by sizeOf;
                // a 256 MB heap gives 16 MB per tag. min() keeps the cast in int range.
                cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };
                caches.put(cacheTag, cache);
            }
            return cache;
        }
    }

    public static void clearCache(String cacheTag) {
        LruCache<String, Bitmap> cache;
        synchronized (caches) {
            // Removed under the lock and evicted outside it, so clearing does not hold up other
            // tags' lookups.
            cache = caches.remove(cacheTag);
        }
        if (cache != null) {
            cache.evictAll();
        }
    }

    public static Bitmap getFileIcon(Context context, File file, boolean fixOrientation) {
        return getFileIcon(context, file, fixOrientation, IconSizes.defaultSize);
    }

    /**
     * Decodes the image file at most as large as the size, keeping its aspect ratio; with
     * fixOrientation the EXIF rotation of the file is applied. Null when the file is no image.
     */
    public static Bitmap getFileIcon(Context context, File file, boolean fixOrientation, Size size) {
        try {
            Size imageSize = getImageSize(file);
            if (imageSize == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles while both halved sides still reach the box, so the decode never drops below
            // the box. E.g. 4000x3000 into 1080x1080: 2 gives 2000x1500; 4 would give 1000x750, so
            // 2.
            while (imageSize.getWidth() / (options.inSampleSize * 2) >= size.getWidth()
                    && imageSize.getHeight() / (options.inSampleSize * 2) >= size.getHeight()) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return null;
            }
            // The sampled bitmap is usually still above the box; this exact scale fits it. E.g.
            // 2000x1500 into 1080x1080 gives 1080x810.
            if (bitmap.getWidth() > size.getWidth() || bitmap.getHeight() > size.getHeight()) {
                bitmap = resizeBitmapToPreferredSize(bitmap, size);
            }
            if (fixOrientation) {
                // Rotated after fitting, so 90 and 270 swap the sides; with the square IconSizes
                // they still fit.
                bitmap = applyOrientation(file, bitmap);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap applyOrientation(File file, Bitmap bitmap) {
        int degrees;
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (Exception e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels; the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getMediaIcon(Context context, ExportedEditorImage exportedEditorImage) {
        return getMediaIcon(context, exportedEditorImage, IconSizes.mediumSize);
    }

    public static Bitmap getMediaIcon(Context context, ExportedEditorImage exportedEditorImage, Size size) {
        return getFileIcon(context, exportedEditorImage.getFile(), true, size);
    }

    /**
     * The icon shown for a file whose image cannot be loaded: a grey square with the file's
     * extension on it.
     */
    public static Bitmap getDefaultIcon(Context context, File file) {
        Size size = IconSizes.listSize;
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        // A null file leaves the plain grey square.
        String label = file != null ? Utils.getFileExtension(file).toUpperCase(Utils.getLocale()) : "";
        if (label.length() > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
            // Text height is a fifth of the icon: 40 px on the 200 px listSize.
            paint.setTextSize(size.getHeight() / 5f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), bounds);
            // Align.CENTER makes x the centre; y is the baseline, moved down by half the text
            // bounds so the glyphs sit about mid-height.
            canvas.drawText(label, size.getWidth() / 2f, size.getHeight() / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to fit the size, keeping its aspect ratio.
     */
    public static Bitmap resizeBitmapToPreferredSize(Bitmap bitmap, Size size) {
        Size scaledSize = getScaledSize(bitmap, size);
        // Returns the same object when no change is needed; callers cannot assume a copy.
        if (scaledSize.getWidth() == bitmap.getWidth() && scaledSize.getHeight() == bitmap.getHeight()) {
            return bitmap;
        }
        // max(1, ...) keeps extreme aspect ratios from rounding a side to 0, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, scaledSize.getWidth()), Math.max(1, scaledSize.getHeight()), true);
    }

    public static Size getScaledSize(Bitmap bitmap, Size bounds) {
        return getScaledSize(Size.fromBitmap(bitmap), bounds);
    }

    /**
     * The largest size with the aspect ratio of the given size that fits the bounds.
     */
    public static Size getScaledSize(Size size, Size bounds) {
        double scale = computeScale(size.getWidth(), size.getHeight(), bounds);
        // E.g. 800x400 in 512x512: scale min(0.64, 1.28) = 0.64, giving 512x256.
        return new Size(Math.round(size.getWidth() * scale), Math.round(size.getHeight() * scale));
    }

    /**
     * The factor that fits width x height into the bounds.
     */
    public static double computeScale(int width, int height, Size bounds) {
        // Above 1 when width x height is smaller than the bounds, so this also enlarges.
        return Math.min((double) bounds.getWidth() / width, (double) bounds.getHeight() / height);
    }

    /**
     * A 512 x 512 bitmap (the sticker size) with the given one fitted and centred on a transparent
     * background.
     */
    public static Bitmap scaleTo512(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Size scaledSize = getScaledSize(bitmap, new Size(512, 512));
        // Integer halving puts an odd leftover pixel on the right or bottom. E.g. 512x256 gives
        // left 0, top 128.
        int left = (512 - scaledSize.getWidth()) / 2;
        int top = (512 - scaledSize.getHeight()) / 2;
        Canvas canvas = new Canvas(result);
        // A null source rect draws the whole bitmap into the target rect, scaled up or down.
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + scaledSize.getWidth(), top + scaledSize.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * The image's size from its header, or null when the file is no image.
     */
    public static Size getImageSize(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, with no pixel memory; outWidth and outHeight stay -1 when
        // decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * The name an image is stored under in the app's folders; the extra extension keeps the
     * gallery from listing it.
     */
    public static String getCacheFileName(String fileName) {
        return fileName + ".mtmi";
    }

    public static boolean isGif(String path) {
        // Judged by the extension only, not by the file's content.
        return "gif".equalsIgnoreCase(Utils.extractExtension(path));
    }

    public static boolean isWebp(String path) {
        return "webp".equalsIgnoreCase(Utils.extractExtension(path));
    }
}
