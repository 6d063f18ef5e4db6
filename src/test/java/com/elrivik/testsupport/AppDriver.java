package com.elrivik.testsupport;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.UriMatcher;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.boilerplate.util.FbbApi;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.cache.PatternManager;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.font.Transliterator;
import com.elrivik.image_editor.fragments.AddOrEditTextFragment;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.wasticker.activities.MainActivity;
import com.elrivik.wasticker.activities.SplashActivity;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.share.StickerShareHelper;
import com.elrivik.stubs.server.StoreServer;
import com.elrivik.wasticker.R;
import com.online.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a device would: the process's content provider, the
 * permissions the user grants, the main looper's clock, and the activities each screen starts.
 * Used by the start command (StartApp) and by the tests.
 */
public final class AppDriver {

    public static final String PROVIDER_AUTHORITY = "com.elrivik.wasticker.overseas.stickercontentprovider";

    /** Longest wait for background work, on a busy machine. */
    public static final long WAIT = 60000;

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a device does at process start: external storage is mounted, the app's statics start
     * empty (the host keeps them from earlier tests) and the manifest's provider is created.
     * Within one test a second call returns the running provider.
     */
    public static StickerContentProvider startProcess() {
        // Robolectric gives each test a new application. A provider bound to another application
        // is left from an earlier test, so only one bound to the current application is reused.
        StickerContentProvider running = StickerContentProvider.getInstance();
        if (running != null && running.getContext() == app()) {
            return running;
        }
        // Storage is mounted before the provider is created, so its start sees a device with
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These fields are found by name, so renaming one in the app makes setStatic throw
        // IllegalStateException.
        setStatic(StickerContentProvider.class, "instance", null);
        setStatic(StickerContentProvider.class, "matcherUrisAdded", false);
        // A fresh matcher and a false matcherUrisAdded make the new provider register its URIs
        // again, instead of skipping them because the old flag is still set.
        setStatic(StickerContentProvider.class, "uriMatcher", new UriMatcher(UriMatcher.NO_MATCH));
        setStatic(StickerPackManager.class, "instance", null);
        setStatic(MainActivity.class, "stickerPacks", null);
        setStatic(StickerShareHelper.class, "targets", null);
        setStatic(ExportedImageManager.class, "instance", null);
        setStatic(PatternManager.class, "instance", null);
        setStatic(ClipArtManager.class, "instance", null);
        setStatic(FontManager.class, "instances", null);
        setStatic(Transliterator.class, "instance", null);
        setStatic(Transliterator.class, "cachedUrl", null);
        setStatic(AddOrEditTextFragment.class, "fontDialog", null);
        setStatic(TextLayer.class, "fontPickerDialog", null);
        setStatic(TextLayer.class, "fontFamily", null);
        setStatic(TextLayer.class, "hindiFontFamily", null);
        // This comes last, so the provider's creation sees every static above already cleared.
        return Robolectric.setupContentProvider(StickerContentProvider.class, PROVIDER_AUTHORITY);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared on cls itself, not inherited ones. The
            // fields are static, so the target object is null.
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Install-time permissions, and the storage permissions when the user allows them. */
    public static void grantPermissions(boolean storage) {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        if (storage) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The app's first run of its file system set-up (assets extracted, provider ready), finished. */
    public static void setUpFileSystem() {
        startProcess();
        grantPermissions(true);
        AtomicBoolean done = new AtomicBoolean();
        // Success and failure both end the wait. If neither callback arrives, waitUntil throws
        // after WAIT.
        FileSystem.initialize(app(), new FileSystem.InitCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean justInitialized, boolean success) {
                done.set(true);
            }
        });
        waitUntil(done::get);
    }

    /**
     * Starts the stand-in server of the sticker store (stubs/server) on a free port and points the
     * app's server settings at it: the SOAP service, the store's files, FbbApi's base URLs and the
     * transliteration service's preference.
     */
    public static StoreServer startStoreServer() throws IOException {
        StoreServer server = StoreServer.start(StoreServer.defaultStoreDir());
        AppConstants.serviceUrl = server.getUrl() + StoreServer.SOAP_PATH + "?WSDL";
        AppConstants.baseUrl = server.getUrl() + StoreServer.FILES_PATH;
        FbbApi.baseUrl = server.getUrl();
        FbbApi.fallbackBaseUrl = server.getUrl();
        // commit rather than apply, so the value is on disk before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("TRANSLITERATION_URL", server.getUrl() + StoreServer.TRANSLITERATE_PATH).commit();
        return server;
    }

    /** A later launch: the intro has been seen. */
    public static void markIntroSeen() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("AppIntro", true).commit();
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Runs the main-looper tasks that the activity posted during set-up.
        idle(0);
        return controller.get();
    }

    /** Starts the launcher activity with the launcher intent. */
    public static SplashActivity launchApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        return launch(SplashActivity.class, intent);
    }

    /** The next activity some screen has started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity that the given intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            // The intent must name an explicit component; an implicit intent has no component and
            // fails here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Splash, then the first screen (intro already seen), as the start command does. */
    public static Activity openFirstScreen() {
        startProcess();
        grantPermissions(true);
        markIntroSeen();
        launchApp();
        // Splash starts the first screen one second after launch (see LaunchTest), so 1000 ms is
        // enough.
        idle(1000);
        return follow(nextStarted());
    }

    /** The packs screen as the first screen's Start opens it, before its set-up has run. */
    public static MainActivity startPacksScreen(Activity first) {
        first.findViewById(R.id.btn_start).performClick();
        return (MainActivity) follow(nextStarted());
    }

    /** Launcher, first screen, Start: the packs screen once it shows. */
    public static MainActivity openPacksScreen() {
        return packsScreenShown(startPacksScreen(openFirstScreen()));
    }

    /** Waits for the packs screen's file system set-up, its pages and the first sticker's thumbnail. */
    public static MainActivity packsScreenShown(MainActivity main) {
        // The current fragment exists only once the packs screen's set-up has finished.
        waitUntil(() -> main.getCurrentFragment() != null);
        idle(600);
        ViewGroup grid = main.getCurrentFragment().getView().findViewById(R.id.rvStickerPackItems);
        // An empty grid passes at once. Otherwise the wait lasts until the first cell's thumbnail
        // has loaded.
        waitUntil(() -> grid.getChildCount() == 0
                || ((ImageView) grid.getChildAt(0).findViewById(R.id.imgStickerPackItemPreview)).getDrawable() != null);
        return main;
    }

    /** Taps the toolbar's navigation button, which opens the screen's drawer. */
    public static void openDrawer(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.tMain);
        // Every ImageButton in the toolbar is clicked; the navigation button is taken to be the
        // toolbar's only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle(500);
    }

    /** The view under root showing the text, or null. */
    public static View withText(View root, String text) {
        // contentEquals compares characters, so styled text (a Spanned) matches plain text too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Depth-first search in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view showing the text in the latest showing dialog or popup that has it, or null. */
    public static View inDialogs(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first; dismissed dialogs are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap: the nearest clickable view holding the view handles it. */
    public static void tap(View view) {
        // The view itself or one of its ancestors must be clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(300);
    }

    /** A tap on the list's or grid's item at the position. */
    public static void clickItem(AdapterView<?> list, int position) {
        // getChildAt counts only the rows shown on screen, so the position is offset by the first
        // visible one. For example, position 7 with position 5 at the top is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle(500);
    }

    /** Lets the main looper's clock run, with background work finishing on the way. */
    public static void idle(long millis) {
        // Runs the looper before and after moving the clock, so tasks posted by the delayed ones
        // also run.
        shadowOf(Looper.getMainLooper()).idle();
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Uses wall-clock time, not the looper's clock, because background threads need real time
        // to finish.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping hands the processor to background threads between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns without the condition holding.
                Thread.currentThread().interrupt();
                return;
            }
            idle(50);
        }
    }

    /** The latest dialog when it is showing, or null. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws the activity's window, and a showing dialog above it, into a bitmap. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Uses at least 1 pixel, because createBitmap rejects a width or height of zero before
        // layout.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // A translucent black scrim, with alpha 0x66 (about 40%), dims the window under the
            // dialog.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centres the dialog. For example, a 720-pixel-wide window with a 600-pixel dialog
            // gives a 60-pixel offset.
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The files in the folder (or below it) that this process holds open: Linux's /proc/self/fd. */
    public static List<String> openFiles(File folder) throws IOException {
        List<String> open = new ArrayList<>();
        // The trailing separator keeps a sibling folder that shares the name's start, and the
        // folder itself, out of the list.
        String prefix = folder.getCanonicalPath() + File.separator;
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                String path = Files.readSymbolicLink(descriptor.toPath()).toString();
                if (path.startsWith(prefix)) {
                    open.add(path);
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    public static File saveScreenshot(Activity activity, File file) throws IOException {
        // The result of mkdirs is not checked, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
