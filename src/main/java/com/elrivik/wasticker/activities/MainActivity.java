/*
 * Hosts the sticker-pack manager screen: one tab per sticker pack in a pager, a navigation drawer,
 * and entry points into the image editor and into an external sticker app. Startup runs in order:
 * storage permissions, then FileSystem initialization behind a loading screen, then initUi, which
 * builds the toolbar and drawer and, once StickerContentProvider reports its matcher URIs, the
 * pack pager. The pager can be built by initUi, by the matcher-URI broadcast or by a 3 s delayed
 * task, and only the first of these builds it. After that a background PackLoader attaches sticker
 * files to each pack and stores the list in stickerPacks, which is used to copy each pack's
 * whitelist flag onto its page. Editor and add-pack results come back through onActivityResult and
 * are applied to the page currently shown.
 */
package com.elrivik.wasticker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.elrivik.boilerplate.widgets.viewpager.FbbViewPager;
import com.elrivik.boilerplate.widgets.viewpager.adapter.ViewPagerAdapter;
import com.elrivik.image_editor.activities.EditorActivity;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.layer.ImageFormat;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.config.AppConfig;
import com.elrivik.wasticker.fragments.ManageStickerPackFragment;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.overseas.StickerFiles;
import com.elrivik.wasticker.overseas.StickerPack;
import com.victor.loading.book.BookLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the PackActionListener for every ManageStickerPackFragment, so create, edit, copy,
 * rename and add-pack actions on a page are routed here and run against that page's StickerPack.
 */
public class MainActivity extends BaseActivity implements ManageStickerPackFragment.PackActionListener {


    /**
     * Boolean preference key. Once the usage-agreement dialog is accepted it is stored as true and
     * the dialog is skipped from then on.
     */
    private static String agreementKey = "HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY";
    DrawerLayoutForPhotoView drawerLayout;
    View loadingOverlay;
    NavigationView navigationView;
    ImageView coverPicture;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    FbbViewPager viewPager;
    PackPagerAdapter pagerAdapter;
    /**
     * Filled by the PackPagerAdapter constructor in the order of packManager.getPacks(), so index
     * i is the page at pager position i; getCurrentFragment relies on that match.
     */
    ArrayList<ManageStickerPackFragment> packFragments;
    BookLoading bookLoading;
    /**
     * Set by the first back press and cleared 2 s later by ResetBackPressTask; a second press
     * while it is true finishes the activity.
     */
    boolean backPressed = false;
    StickerPackManager packManager;
    PackLoader packLoader;
    TabLayout tabLayout;
    /**
     * Static, so it outlives this activity instance. It stays null until PackLoader delivers its
     * first list, and until then no whitelist flags are applied.
     */
    private static List<StickerPack> stickerPacks;
    /**
     * Lets handleShareIntent act once per activity instance; it is set before the intent's stream
     * is checked, so the first call uses up the chance even when it opens nothing.
     */
    private boolean shareIntentHandled = false;
    /**
     * Registered in onStart and unregistered in onStop, so the broadcast is only heard while the
     * activity is started.
     */
    private BroadcastReceiver matcherUriReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logMessage("matcherUriChangedBroadcastReceiver onReceive : " + intent.getExtras());
            // Before initUi has bound the tab layout the pager is left to initUi, which builds it
            // once the provider is ready.
            if (StickerContentProvider.matcherUrisAdded && tabLayout != null) {
                onRestoreHook();
            }
        }
    };

    /**
     * Starts the screen for the drawer item that was picked; ids that match no case only reach the
     * log line. NavigationListener closes the drawer afterwards.
     */
    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menuViewPrivacyPolicy:
                startActivity(new Intent(this, BPrivacyPolicyActivity.class));
                break;
            case R.id.menuRateUsOnGooglePlay:
                Utils.openPlayStoreListing(this, getApplicationContext().getPackageName());
                break;
            case R.id.menuShareApp:
                Utils.shareText(this, getString(R.string.share_app_message) + getPackageName(), "Share Text Generator", true, false);
                break;
        }

        logMessage("onNavigationItemSelected : " + menuItem + " - " + menuItem.getGroupId() + " || " + menuItem.getMenuInfo());
    }

    /**
     * The three editor launchers all use request code 2001, which onActivityResult reads as an
     * exported sticker image to add to the current pack.
     */
    private void openEditor(ImageFormat imageFormat, StickerPack stickerPack) {
        startActivityForResult(EditorActivity.newIntent(this, imageFormat, stickerPack), 2001);
    }

    private void openEditorWithTemplate(ImageFormat imageFormat, StickerPack stickerPack, OverseasSticker data) {
        startActivityForResult(EditorActivity.newIntentWithTemplate(this, imageFormat, stickerPack, data), 2001);
    }

    private void openEditorWithImage(String filePath, StickerPack stickerPack) {
        startActivityForResult(EditorActivity.newIntentWithImage(this, ImageFormat.BASIC_IMAGE_SQUARE, filePath, stickerPack), 2001);
    }

    /**
     * Returns true only when it opened the editor on a shared image. It returns false when the
     * intent is null, when a share was already handled, when EXTRA_STREAM is missing, when the URI
     * does not resolve to an existing file, when no page is current, or when the current pack is
     * full.
     */
    private boolean handleShareIntent(Intent intent) {
        logMessage("openEditorWithImageIfComingFromShareMenu : " + shareIntentHandled);
        if (!shareIntentHandled) {
            if (intent == null) {
                return false;
            }
            shareIntentHandled = true;
            Uri mainUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mainUri == null) {
                return false;
            } else {
                // Utils.getPathFromUri turns the content URI into a file path; the editor is only
                // opened when that path names a file that exists.
                String filePath = Utils.getPathFromUri(this, mainUri);
                logMessage("openEditorWithImageIfComingFromShareMenu filePath : " + filePath);
                if (filePath != null && new File(filePath).exists()) {

                    if (getCurrentFragment() == null) {
                        return false;
                    }

                    // A pack may hold at most 30 stickers: with 30 already present the toast is
                    // shown and no editor opens, while with 29 the editor opens for the current
                    // pack.
                    if (getCurrentFragment().getStickerPack().getStickers().size() >= 30) {
                        Utils.showLongToast(this, "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.");
                        return false;
                    } else {
                        openEditorWithImage(filePath, getCurrentFragment().getStickerPack());
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private void onPageChanged(int position) {
        updateFragments();
    }

    /**
     * Opens the editor straight away if the agreement was accepted before. Otherwise it shows a
     * non-cancelable dialog, and only "Accept" stores the flag and opens the editor; "Decline"
     * just logs.
     */
    private void showAgreementAndOpenEditor(final StickerPack pack) {
        if (Utils.getBooleanPreference(this, agreementKey, false)) {
            openEditor(ImageFormat.BASIC_IMAGE_SQUARE, pack);
        } else {
            String message = "When creating/editing sticker, please make sure that you own the rights of the image/content" +
                    " that you are using. You are not allowed to use this app to create illegal/violent stickers. " +
                    "You can read more about our terms/policy at " + getString(R.string.usageTermsWebsite) + "\n" +
                    "Thank you for playing fair.";
            // The builder gets a placeholder message of one space because the real text is placed
            // in the custom TextView set below.
            android.support.v7.app.AlertDialog.Builder builder = Utils.createAlertDialog(this,
                    "Please Note", " ",
                    false,
                    "Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.setBooleanPreference(MainActivity.this, agreementKey, true);
                            openEditor(ImageFormat.BASIC_IMAGE_SQUARE, pack);
                        }
                    },
                    "Decline", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logMessage("Cancel clicked : delete image here or do some other logic");
                        }
                    });

            TextView customMessageTextView = new TextView(this);
            customMessageTextView.setTextSize(14);
            customMessageTextView.setPadding(Utils.dpToPx(this, 30), Utils.dpToPx(this, 10), Utils.dpToPx(this, 30), 10);
            int primaryTextColor = getResources().getColor(R.color.primary_text);
            customMessageTextView.setTextColor(primaryTextColor);
            SpannableString s = new SpannableString(message);
            // Turns the usage-terms website in the message into a clickable link; without the
            // LinkMovementMethod set below, taps on the link would not open it.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            customMessageTextView.setText(s);
            customMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            customMessageTextView.setLinksClickable(true);
            builder.setView(customMessageTextView);
            builder.show();
        }
    }

    /**
     * Sets the pager height to the display height minus 130 dp, leaving room for the toolbar and
     * tabs. For example, if 130 dp comes to 390 px on a 1920 px tall display, the pager gets 1530
     * px.
     */
    private void adjustViewPagerHeight() {
        int maxHeight = FbbApplication.getDisplayMetrics().heightPixels - Utils.dpToPx(this, 130);
        logMessage(maxHeight + " ==  max Height :   -- no ads ");

        // Changes the params object the pager already holds, which assumes the pager's parent is a
        // LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        layoutParams.height = maxHeight;
    }


    /**
     * Starts PackLoader only when storage permission is held; without it, nothing runs and
     * stickerPacks keeps its previous value.
     */
    private void loadPacksAsync() {
        if (FbbApplication.checkStoragePermissions(getApplicationContext())) {
            packLoader = new PackLoader(this);
            packLoader.execute();
        }
    }

    /**
     * loadData and onSaveStateHook must run before onRestoreHook because the pager setup uses
     * tabLayout. If the provider's URIs are not ready yet, the pager is built later by the
     * broadcast receiver or by the ShowPacksDelayed task 3 s from now.
     */
    @Override
    protected void initUi() {
        loadData();
        onSaveStateHook();
        if (StickerContentProvider.matcherUrisAdded) {
            onRestoreHook();
        }

        new Handler().postDelayed(new ShowPacksDelayed(), 3000);
    }

    /**
     * FileSystem calls onStart before its work, which shows the overlay and book animation, and
     * onResult when it is done. The bundle parameter is not read.
     */
    protected void initializeFileSystem(Bundle savedInstanceState) {
        FileSystem.initialize(this, new FileSystem.InitCallback() {
            @Override public void onStart() {
                logMessage("onStartAsyncTasks : ");
                showLoadingScreen();
                bookLoading.start();
            }

            @Override public void onResult(boolean success, boolean proceed) {
                logMessage("onInitializeComplete : " + success + " | " + proceed);
                if (success) {
                    // The overlay is hidden only on success, but the animation stops and initUi
                    // runs in either case.
                    hideLoadingScreen(true);
                }

                bookLoading.stop();
                initUi();

                // Records that the first start has finished. apply writes asynchronously and
                // exists from Honeycomb on; older versions fall back to a blocking commit.
                SharedPreferences.Editor editor = AppConfig.preferences.edit();
                editor.putBoolean("first", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    editor.apply();
                } else {
                    editor.commit();
                }

                FbbApplication.clearPendingReset();
            }
        });
    }

    /**
     * Copies the whitelist flag of the pack whose id matches the attached page. It does nothing
     * before the first pack list has been delivered.
     */
    @Override
    public void onFragmentAttached(ManageStickerPackFragment fragment) {
        if (fragment == null || stickerPacks == null) return;
        for (final StickerPack next : stickerPacks) {
            if (next.getId() == fragment.getStickerPackId()) {
                fragment.setWhitelisted(next.isWhitelisted());
                break;
            }
        }
    }

    /**
     * The adapter lists pack names in getPacks() order, so the clicked index picks the same pack
     * again from getPacks() and the sticker is copied there.
     */
    public void showPastePicker(final OverseasSticker sticker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Paste To :-");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

        for (StickerPack pack : packManager.getPacks()) {
            arrayAdapter.add(pack.getName());
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StickerPack pack = packManager.getPacks().get(which);
                dialog.dismiss();
                copyStickerToPack(sticker, pack);
            }
        });
        builder.show();
    }

    /**
     * Copies the exported sticker image into the target pack in the background; a failure is only
     * logged.
     */
    public void copyStickerToPack(final OverseasSticker sticker, final StickerPack pack) {
        ExportedImageManager.getInstance(getApplicationContext()).copyExportedImageAsync(sticker, pack, new ExportedImageManager.CopyCallback() {
            @Override
            public void onFailure() {
                logMessage("onExportedEditorImageCopyError : " + String.valueOf(sticker));
            }

            @Override
            public void onSuccess() {
                logMessage("onExportedEditorImageCopySuccessful : " + String.valueOf(sticker));
                // findFragmentByPackId returns null when no page has that pack id; otherwise that
                // page saves and reloads its pack, which now holds the copy.
                ManageStickerPackFragment target = findFragmentByPackId(pack.getId());
                if (target != null) {
                    target.onStickerDeleted(sticker);
                }
            }
        });
    }

    /**
     * If the agreement dialog throws while being built or shown, the editor is opened without the
     * agreement step.
     */
    @Override
    public void onCreateSticker(StickerPack pack) {
        logMessage("onCreateNewStickerClicked : " + pack);
        try {
            showAgreementAndOpenEditor(pack);
        } catch (Exception e) {
            e.printStackTrace();
            openEditor(ImageFormat.BASIC_IMAGE_SQUARE, pack);
        }
    }

    @Override
    public void onEditSticker(StickerPack pack, OverseasSticker data) {
        openEditorWithTemplate(ImageFormat.BASIC_IMAGE_SQUARE, pack, data);
    }

    /**
     * Keeps the new list for later whitelist lookups and updates only the page that is currently
     * shown. The log line reads the first element, so packs must not be empty.
     */
    public void updateAllPackFragments(List<StickerPack> packs) {
        logMessage("updateAllMangeSingleStickerPackFragments : " + packs.get(0).getSummary());
        stickerPacks = packs;
        updateFragments();
    }

    /**
     * Ignores its flag and posts the plain hideLoadingScreen to the overlay's queue. It does
     * nothing if the overlay was never shown.
     */
    protected void hideLoadingScreen(boolean success) {
        if (loadingOverlay != null) {
            loadingOverlay.post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingScreen();
                }
            });
        }
    }

    /**
     * Binds the navigation drawer menu and sends its selections to NavigationListener. Null icon
     * tint keeps the menu icons in their own colors.
     */
    @Override
    protected void loadData() {
        navigationView = (NavigationView) findViewById(R.id.nvMain);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new MainActivity.NavigationListener());
    }

    /**
     * Errors while building the rename dialog are printed and then ignored.
     */
    @Override
    public void onEditPackName(StickerPack pack) {
        logMessage("onEditStickerPackDisplayNameClicked : " + pack);
        try {
            showRenamePackDialog(pack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCopySticker(StickerPack pack, OverseasSticker data) {
        showPastePicker(data);
    }

    /**
     * Returns the first page whose pack id matches, or null if there is none. The position counter
     * stays in step with the loop, so the returned page is the matched one.
     */
    public ManageStickerPackFragment findFragmentByPackId(int packId) {
        int position = -1;
        for (ManageStickerPackFragment fragment : packFragments) {
            position++;
            if (fragment.getStickerPackId() == packId) {
                return packFragments.get(position);
            }
        }
        return null;
    }

    /**
     * Asks the external sticker app to enable this pack, passing its identifier, this app's
     * content-provider authority and its name. The result comes back under request code 200, and
     * if no activity accepts the intent a toast reports the error.
     */
    @Override
    public void onAddToWhatsApp(StickerPack pack) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", pack.getIdentifier());
        intent.putExtra("sticker_pack_authority", AppConfig.packageId + ".overseas.stickercontentprovider");
        intent.putExtra("sticker_pack_name", pack.getName());
        try {
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog opens with the keyboard visible and the current name filled in. "Cancel" only
     * closes it.
     */
    public void showRenamePackDialog(final StickerPack pack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Change Name");
        builder.setTitle("Enter new display name : ");

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_change_sticker_pack_display_name, null);
        builder.setView(dialogView);

        final EditText nameInput = (EditText) dialogView.findViewById(R.id.etStickerPackDisplayName);
        nameInput.setText(pack.getName());

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final CharSequence newName = nameInput.getText().toString();
                // A valid name has 4 to 20 characters, both ends included. "abc" (3) shows a toast
                // and reopens the dialog 300 ms later through RetryRenameTask, while "abcd" (4)
                // goes on to the rename.
                if (newName.length() < 4 || newName.length() > 20) {
                    Utils.showShortToast(getApplicationContext(), "Display Name should be between 4 - 20 Characters");
                    new Handler().postDelayed(new RetryRenameTask(pack), 300);
                } else {
                    // Renames the pack of the page currently shown, not necessarily the given pack.
                    // The tab title changes only when the rename reports success.
                    boolean success = getCurrentFragment().renamePack(newName + "");
                    if (success) tabLayout.getTabAt(viewPager.getCurrentItem()).setText(newName);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        // Requests the soft keyboard as the dialog appears so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Despite its name, this hook builds the toolbar, tab layout and drawer toggle, and initUi
     * calls it before onRestoreHook.
     */
    @Override
    protected void onSaveStateHook() {
        toolbar = (Toolbar) findViewById(R.id.tMain);
        tabLayout = (TabLayout) findViewById(R.id.tlMain);
        setSupportActionBar(toolbar);


        drawerLayout = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // With the built-in drawer indicator turned off, the toggle shows the custom menu
        // drawable, and the click listener below opens or closes the drawer itself.
        drawerToggle.setDrawerIndicatorEnabled(false);

        Drawable indicator = ResourcesCompat.getDrawable(getResources(), R.drawable.menu_xml, getApplicationContext().getTheme());
        drawerToggle.setHomeAsUpIndicator(indicator);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        drawerToggle.syncState();
        getSupportActionBar().setTitle(getResources().getString(R.string.mainActivityToolbarTitle));
        coverPicture = (ImageView) findViewById(R.id.imgUserCoverPicture);
    }

    /**
     * Builds the pager only once: it returns at once when viewPager is already set, so repeated
     * calls from initUi, the receiver and ShowPacksDelayed are harmless.
     */
    @Override
    protected void onRestoreHook() {
        if (viewPager == null) {
            viewPager = (FbbViewPager) findViewById(R.id.mainActivityViewPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onPageChanged(position);
                }
            });

            pagerAdapter = new PackPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Keeps up to 10 pages on each side of the current one alive, so pages are not
            // destroyed and rebuilt when the user moves between nearby tabs.
            viewPager.setOffscreenPageLimit(10);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(0);
            adjustViewPagerHeight();

            // The 500 ms delay lets the first page get created before the current page converts
            // pending images, packs are loaded, and a launch-time share is handled.
            viewPager.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!isFinishing()) {
                        logMessage("requireConversion : " + getCurrentFragment().convertPendingImages());
                        loadPacksAsync();
                        // An image shared into the app while it was not running came with the
                        // launch intent; it is handled once the current pack's page exists.
                        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                            handleShareIntent(getIntent());
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Code 200 is the add-pack request from onAddToWhatsApp and code 2001 is the editor. Code
     * 50505 and any other code are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50505) {
            // nothing to handle for this request code
        } else if (requestCode == 200) {
            logMessage("ADD_PACK : " + resultCode + " || " + data);
            // A canceled add may carry a validation_error extra, which is logged. Any other result
            // code marks the current page's pack as whitelisted.
            if (resultCode == RESULT_CANCELED) {
                // Add failed, check why.
                if (data != null) {
                    String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        logMessage("Validation failed:" + validationError);
                        Log.d("Validation failed:", validationError);
                    }
                }
            } else {
                if (!isFinishing()) {
                    ManageStickerPackFragment fragment = getCurrentFragment();
                    fragment.setWhitelisted(true);
                }
            }
        } else if (requestCode == 2001) {
            if (data != null) {
                // A missing extra gives -1, so only ids of 0 or more are looked up in
                // ExportedImageManager.
                long imageId = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
                if (imageId > -1L) {
                    final ExportedEditorImage exportedEditorImage = ExportedImageManager.getInstance(getApplicationContext()).getExportedImage(imageId);
                    boolean updateSucessful = false;

                    if (getCurrentFragment() != null) {
                        updateSucessful = getCurrentFragment().onStickerImageExported(exportedEditorImage);
                    }

                    // If the current fragment was missing or did not accept the image, the add is
                    // retried once after 1.5 s on whatever page is current then, if there is one.
                    if (!updateSucessful) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getCurrentFragment() != null) {
                                    getCurrentFragment().onStickerImageExported(exportedEditorImage);
                                }
                            }
                        }, 1500);
                    }
                }
            }
        }
    }

    /**
     * Back presses do nothing while the book animation runs. Otherwise the first press closes an
     * open drawer, or shows a toast and arms the exit flag, and a second press within 2 s finishes
     * the activity with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (!bookLoading.isStart()) {
            if (drawerLayout.isDrawerOpen(navigationView)) drawerLayout.closeDrawer(navigationView);
            else {
                if (backPressed) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    Utils.showShortToast(getApplicationContext(), "Press back again to exit");
                    backPressed = true;
                    new Handler().postDelayed(new ResetBackPressTask(), 2000);
                }
            }
        }
    }

    /**
     * checkAndRequestPermissions returns false when permissions are already held, and then
     * initialization starts here. Otherwise it starts from onRequestPermissionsResult once the
     * user grants them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bookLoading = (BookLoading) findViewById(R.id.bookloading);
        packManager = StickerPackManager.getInstance(getApplicationContext());
        if (!checkAndRequestPermissions()) initializeFileSystem(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    /**
     * Handles an image shared while the activity already exists. Since shareIntentHandled is never
     * reset, only the first share per instance opens the editor.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * All results must be granted before initialization continues. An empty grantResults array
     * leaves the flag true, so initialization also runs in that case. On denial, "Retry" asks
     * again and "Exit" finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logMessage("onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length);
        boolean allPermissionGranted = true;
        for (Integer grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;
                break;
            }
        }

        if (allPermissionGranted) {
            logMessage(" per granted ");
            initializeFileSystem(null);
        } else {
            logMessage(" per denied ");
            try {
                Utils.createAlertDialog(this, "Permission Not Granted", "App can't work without the requested permissions.", false, "Retry", new RetryPermissionListener(), "Exit", new ExitClickListener()).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Listens for the provider's broadcast that its matcher URIs are ready; the receiver then
     * builds the pager if initUi has already run.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(matcherUriReceiver, new IntentFilter("MATCHER_URIS_ADDED_BROADCAST_TAG"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(matcherUriReceiver);
    }

    /**
     * Returns true when a permission request was started (request code 84) and false when both
     * storage permissions are already held, which is the opposite of "has permission".
     */
    protected boolean checkAndRequestPermissions() {
        if (FbbApplication.checkStoragePermissions(this)) {
            logMessage("no need to show request permission dialog");
            return false;
        } else {
            String[] list = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            logMessage("asking for permissions : " + list);
            ActivityCompat.requestPermissions(this, list, 84);
            return true;
        }
    }

    /**
     * Returns the shared StickerPackManager for pages that look up their packs through the
     * activity.
     */
    @Override
    public StickerPackManager getRepository() {
        return packManager;
    }

    /**
     * Copies the whitelist flag from stickerPacks onto the current page only. It stops at the
     * first pack whose id matches, and it does nothing when the list or the page is missing.
     */
    public void updateFragments() {
        ManageStickerPackFragment fragment = getCurrentFragment();
        if (fragment == null || stickerPacks == null) return;
        for (final StickerPack next : stickerPacks) {
            if (next.getId() == fragment.getStickerPackId()) {
                fragment.setWhitelisted(next.isWhitelisted());
                return;
            }
        }
    }

    /**
     * Null until onRestoreHook has created the pager; after that it returns the packFragments
     * entry at the pager's current index.
     */
    public ManageStickerPackFragment getCurrentFragment() {
        if (viewPager == null) return null;
        return packFragments.get(viewPager.getCurrentItem());
    }

    /**
     * Finds the overlay on first use and makes a tap on it hide it. Later calls only make it
     * visible again.
     */
    protected void showLoadingScreen() {
        if (loadingOverlay == null) {
            loadingOverlay = findViewById(R.id.flCustomLoadingScreenBasic);
            loadingOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLoadingScreen();
                }
            });
        }
        try {
            loadingOverlay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay on its own message queue, so it is safe to call from callbacks. Visibility
     * is checked again inside the runnable in case it changed before the runnable ran.
     */
    protected void hideLoadingScreen() {
        if (loadingOverlay != null) {
            try {
                if (loadingOverlay.getVisibility() != View.GONE) {
                    loadingOverlay.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (loadingOverlay.getVisibility() != View.GONE)
                                    loadingOverlay.setVisibility(View.GONE);

                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the permission-denied dialog to close the activity.
     */
    class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity.this.finish();
        }
    }

    /**
     * Ends the 2 s window in which a second back press exits.
     */
    class ResetBackPressTask implements Runnable {
        @Override
        public void run() {
            backPressed = false;
            if (!isFinishing()) {
            }
        }
    }

    /**
     * Reopens the rename dialog for the same pack after a name of invalid length was entered.
     */
    class RetryRenameTask implements Runnable {
        StickerPack pack ;

        public RetryRenameTask(StickerPack pack) {
            this.pack = pack;
        }

        @Override
        public void run() {
            showRenamePackDialog(pack);
        }
    }

    /**
     * Asks for the storage permissions again; the answer comes back through
     * onRequestPermissionsResult.
     */
    class RetryPermissionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Fallback scheduled by initUi: 3 s later it builds the pager if the provider is ready by then
     * and the activity is still open.
     */
    class ShowPacksDelayed implements Runnable {
        @Override
        public void run() {
            if (!isFinishing() && StickerContentProvider.matcherUrisAdded) {
                onRestoreHook();
            }
        }
    }

    /**
     * Builds one ManageStickerPackFragment for each pack up front and stores them in the
     * activity's packFragments, so page positions match getPacks() order.
     */
    public class PackPagerAdapter extends ViewPagerAdapter {

        public PackPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            packFragments = new ArrayList<>();

            // A pending Download_pack flag is cleared and makes packManager drop its cache once,
            // before the packs are read.
            boolean download = Utils.getBooleanPreference(MainActivity.this, "Download_pack", false);
            if (download) {
                Utils.setBooleanPreference(MainActivity.this, "Download_pack", false);
                packManager.clearCache();
            }

            // getCount() returns packManager.getPackCount(), so the loop assumes getPacks() holds at
            // least that many entries.
            for (int x = 0; x < getCount(); x++) {
                final StickerPack stickerPack =  packManager.getPacks().get(x);
                packFragments.add(ManageStickerPackFragment.newInstance(stickerPack, MainActivity.this));
            }
        }

        @Override
        public int getCount() {
            return packManager.getPackCount();
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        /**
         * Tab titles come from the prebuilt pages, so a rename changes the tab only when its text
         * is set directly, as the rename dialog does.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return packFragments.get(position).getPackName();
        }

        /**
         * Hands the pager the prebuilt page for the position and registers it with the base
         * adapter through putFragment.
         */
        public BaseViewFragment createFragment(int position) {
            BaseViewFragment f;
            if (packFragments.size() > position) {
                f = packFragments.get(position);
            } else {
                logMessage("Position is bigger than expected");
                f = packFragments.get(position);
            }
            putFragment(position, f);
            return f;
        }
    }

    /**
     * Returning true marks the picked item as selected in the drawer.
     */
    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            handleMenuItem(menuItem);
            drawerLayout.closeDrawers();
            return true;
        }
    }

    /**
     * Attaches the sticker files found for each pack on a background thread, then hands the list
     * to the activity on the main thread.
     */
    static class PackLoader extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {
        MainActivity activity;

        PackLoader(MainActivity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("Duplicates")
        @SafeVarargs
        protected final List<StickerPack> loadPacks(List<StickerPack>... params) {
            try {
                List<StickerPack> packs = activity.packManager.getPacks();

                for (StickerPack pack : packs) {
                    pack.setFiles(StickerFiles.findFiles(activity, pack.getIdentifier()));
                }
                return packs;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Drops the result if the activity is finishing or loading failed; exceptions while
         * updating the pages are printed and ignored.
         */
        protected void deliverPacks(List<StickerPack> result) {
            if (activity == null || activity.isFinishing()) return;
            if (result == null) return;
            try {
                activity.updateAllPackFragments(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<StickerPack> doInBackground(List<StickerPack>[] params) {
            return loadPacks(params);
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPacks) {
            deliverPacks(stickerPacks);
        }
    }
}
