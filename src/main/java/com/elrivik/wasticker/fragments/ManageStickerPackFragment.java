/*
 * Shows one sticker pack as a grid of stickers and lets the user reorder them by drag, act on a
 * single sticker through a popup menu, create stickers (at most 30), rename the pack and add it to
 * WhatsApp. It also turns exported editor images into webp files, either on the device or by
 * uploading and downloading. The host supplies a PackActionListener, which handles navigation and
 * provides the repository for every read and write. The adapter's list `stickers` mirrors
 * `stickerPack.getStickers()`. After a stored change, saveStickerPack writes the pack and
 * reloadStickerPack fetches it again and refills that list. setUp must have found the views before
 * the visibility or rename methods are used.
 */
package com.elrivik.wasticker.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.elrivik.boilerplate.base.BaseActivity;
import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.elrivik.image_editor.cache.ExportedImageManager;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.adapters.StickerPackItemsAdapter;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerPack;
import com.elrivik.wasticker.share.StickerShareHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageStickerPackFragment extends BaseViewFragment {
    /**
     * Id kept apart from the pack object, so reloadStickerPack can fetch the pack again by id
     * after `stickerPack` has been replaced.
     */
    int stickerPackId;
    /**
     * Backing list handed to the adapter. It is refilled in place (cleared, then re-added), so the
     * adapter keeps pointing at the same list instance.
     */
    List<OverseasSticker> stickers;
    StickerPack stickerPack;
    FbbRecyclerView stickersRecycler;
    StickerPackItemsAdapter adapter;
    /**
     * Host callbacks and source of the repository. setUp calls it, so it must be non-null before
     * the view is created.
     */
    PackActionListener listener;
    View createStickerButton, addToWhatsAppButton, editNameButton;
    FrameLayout alreadyAddedLayout;
    Spinner iconSpinner;
    ItemTouchHelper itemTouchHelper;
    TextView displayNameView;

    /**
     * Pack, id and listener are written straight into the fields rather than into an arguments
     * Bundle, so setUp finds them only when the fragment is built through this method.
     */
    public static ManageStickerPackFragment newInstance(StickerPack stickerPack, PackActionListener listener) {
        final ManageStickerPackFragment instance = new ManageStickerPackFragment();
        instance.stickerPackId = stickerPack.getId();
        instance.listener = listener;
        instance.stickerPack = stickerPack;
        return instance;
    }

    /**
     * Outcome of convertStickerImage. Neither method is called if the activity is finishing when a
     * step completes.
     */
    public interface ConvertResultCallback {
        void onSuccess();

        void onFailure(String message);
    }

    public int getStickerPackId() {
        return stickerPackId;
    }

    public StickerPack getStickerPack() {
        return stickerPack;
    }

    public String getPackName() {
        return stickerPack.getName();
    }

    /**
     * Drag-only helper: the flags allow up and down moves and no swipe directions. Long-press drag
     * is off, so a drag starts only when the adapter reports onStartDrag.
     */
    class StickerTouchCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
        }


        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            logMessage("Swiped");
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            logMessage("onMove");
            // The local list and the pack's own list are moved alongside the adapter, and the
            // pack's new order is stored, so reloadStickerPack gets this order back from the
            // repository.
            stickers.add(target.getAdapterPosition(), stickers.remove(source.getAdapterPosition()));
            // The same remove-then-insert as on the local list, so both lists keep one order. For
            // example, moving index 1 onto index 4 takes the item out at 1 and inserts it at 4,
            // and items 2 to 4 shift up by one.
            stickerPack.getStickers().add(target.getAdapterPosition(), stickerPack.getStickers().remove(source.getAdapterPosition()));
            try {
                // If storing fails, the exception is only printed and the new order stays on
                // screen.
                listener.getRepository().updateStickerList(stickerPack);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The holders' adapter positions have not changed yet at this point, so they still
            // give the old and new index for the move animation.
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            logMessage("Moved");
        }

    }

    /**
     * Delete is offered only when the pack holds 4 or more stickers. With 3 stickers the menu
     * without delete is inflated, so this menu never brings a pack below 3.
     */
    private void showStickerMenu(final OverseasSticker sticker, StickerPackItemsAdapter.StickerPackItemViewHolder holder) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), holder.contextMenuButton);
        Menu menu = popupMenu.getMenu();
        if (stickerPack.getStickers().size() >= 4) {
            popupMenu.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item, menu);
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item_without_delete, menu);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The chosen action runs 100 ms after the click handler returns true, through a
                // Handler on the current thread. An item id matching no case does nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (item.getItemId()) {
                            case R.id.menuItemSingleSticker_Delete:
                                confirmDeleteSticker(sticker);
                                break;
                            case R.id.menuItemSingleSticker_Edit:
                                listener.onEditSticker(stickerPack, sticker);
                                break;
                            case R.id.menuItemSingleSticker_Share:
                                showShareSheet(getActivity(), sticker);
                                break;
                            case R.id.menuItemSingleSticker_SendAsSticker:
                                showSendAsStickerDialog(getActivity());
                                break;
                            case R.id.menuItemSingleSticker_Copy:
                                listener.onCopySticker(stickerPack, sticker);
                                break;
                        }
                    }
                }, 100);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The sheet starts from an empty menu, and StickerShareHelper adds the share items before it
     * is shown. A clicked id is mapped back to a share target with findTarget. An unknown id or a
     * null sticker just consumes the click.
     */
    private static void showShareSheet(final Activity activity, final OverseasSticker sticker) {
        final BottomSheet shareSheet = new BottomSheet.Builder(activity)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (sticker != null) {
                            Utils.logDebug("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + sticker);
                            final StickerShareHelper.ShareTarget shareProvider = StickerShareHelper.findTarget(item.getItemId());
                            if (shareProvider != null) {
                                // Concatenating with an empty string turns a null message into the
                                // text "null" rather than passing null on.
                                final String shareMessage = "" + StickerShareHelper.getShareMessageToAppend(FbbApplication.getAppContext());
                                shareProvider.share(activity, sticker.getStickerFile().getAbsolutePath(), shareMessage, true);

                                return true;
                            }
                        }
                        return true;
                    }
                }).title("Share").build();

        StickerShareHelper.addShareMenuItems(activity, shareSheet.getMenu());
        shareSheet.show();
    }

    /**
     * Writes the current sticker list to the repository and then reloads the pack from it. If the
     * write throws, the reload is skipped and the exception is only printed.
     */
    private void saveStickerPack(boolean deleted) {
        try {
            listener.getRepository().updateStickerList(stickerPack);
            reloadStickerPack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it needs only the activity passed in. The positive button opens WhatsApp, Cancel
     * does nothing, and an image view showing the sticker area is set as the dialog's content.
     */
    private static void showSendAsStickerDialog(Activity activity) {
        final AlertDialog.Builder builder = Utils.createAlertDialog(activity, "Send As Sticker",
                "Inside your WhatsApp chat, click on this icon to see all stickers. This feature is now available for latest WhatsApp version only.\n\nMake sure to click 'Add To WhatsApp' button one time before sending\n",
                true,
                "Open WhatsApp", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openWhatsApp(activity);
                    }
                },
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }

        );

        final ImageView resView = new ImageView(activity);

        resView.setImageResource(R.drawable.img_whats_app_sticker_area);
        resView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        builder.setView(resView);
        builder.create().show();
    }

    /**
     * Shared Cancel handler for the conversion error dialog; it only logs.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logMessage("Cancel clicked : delete image here or do some other logic");
        }
    }


    /**
     * Retry runs convertPendingImages, which scans every pending image of the pack again from the
     * start, not just the one that failed.
     */
    public void showConvertPackImageError(final String message) {
        String actualMessage = "Failed to convert image to webp. Please try again.";
        // With message "timeout" the text becomes the fixed sentence, a newline, then "timeout".
        // An empty or null message leaves the fixed sentence alone.
        if (!TextUtils.isEmpty(message)) {
            actualMessage = actualMessage + "\n" + message;
        }
        Utils.createAlertDialog(getActivity(), "Failed to create Pack Image", actualMessage, false,
                "Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        convertPendingImages();
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logMessage("Cancel clicked : delete image here or do some other logic");
                    }
                }

        ).show();
    }

    /**
     * Retry passes the same image back through onStickerImageExported, so a later success saves
     * and reloads the pack as before.
     */
    public void showConvertError(final ExportedEditorImage image, final String message) {
        String actualMessage = "Failed to convert image to webp. Please try again.";
        if (!TextUtils.isEmpty(message)) {
            actualMessage = actualMessage + "\n" + message;
        }
        Utils.createAlertDialog(getActivity(), "Failed to Create WebP Image", actualMessage, false,
                "Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onStickerImageExported(image);
                    }
                }, "Cancel", new CancelClickListener()

        ).show();
    }

    /**
     * Nothing is deleted until the user confirms; Cancel only logs.
     */
    public void confirmDeleteSticker(final OverseasSticker sticker) {
        Utils.createAlertDialog(getActivity(), "Delete Sticker", "Are you sure you want to delete the selected sticker.", false,
                "Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSticker(sticker);
                    }
                },
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logMessage("Cancel clicked : delete image here or do some other logic");
                    }
                }

        ).show();
    }

    /**
     * Changes only the in-memory flag, not the repository, then switches the buttons. It uses
     * views found in setUp, so it must run after the view is created.
     */
    public void setWhitelisted(boolean whitelisted) {

        logMessage("setStickerPackAsWhitelisted : " + stickerPack.getIdentifier());
        stickerPack.setWhitelisted(whitelisted);
        updateAddButtonVisibility();
    }


    /**
     * createView inflates the layout into the base class's rootView, and setUp then wires
     * everything on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        createView(inflater, container);
        setUp();

        return rootView;

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_manage_single_sticker_pack, container, false);

        return rootView;
    }

    /**
     * Returning false leaves the back press to the host.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    /**
     * Returns false without doing anything when the fragment has no activity. Otherwise it starts
     * the asynchronous conversion and returns true at once. On success the pack is saved and
     * reloaded, and a toast reminds the user when the add button is still shown. On failure a
     * retry dialog appears, unless the fragment has been detached.
     */
    public boolean onStickerImageExported(final ExportedEditorImage image) {
        logMessage("onNewExportedEditorImageCreated : " + image);
        if (getActivity() == null) {
            return false;
        }

        convertStickerImage(image, new ConvertResultCallback() {
            @Override
            public void onSuccess() {
                logMessage("onDoConvertStickerToWebpAndDownloadSuccess");
                if (!isDetachedFromActivity()) {
                    saveStickerPack(false);
                    if (addToWhatsAppButton.getVisibility() == View.VISIBLE) {
                        Utils.showShortToast(getActivity(), "Please click " + getActivity().getString(R.string.add_to_whatsapp) + " if not added yet.");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                logMessage("onDoConvertStickerToWebpAndDownloadFailed : " + message);
                if (!isDetachedFromActivity()) {
                    showConvertError(image, message);
                }
            }
        });

        return true;
    }

    /**
     * Shows a progress dialog, then picks a path: native encoding when isWebpEncodingSupported
     * says so, otherwise upload then download. The activity is captured once, and every later step
     * checks that same activity. If it is finishing, neither the progress nor the callback is
     * touched.
     */
    public void convertStickerImage(final ExportedEditorImage image, final ConvertResultCallback callback) {
        logMessage("getWebpImageFile : " + image.getWebpFile().getAbsolutePath());

        final BaseActivity activity = getBaseActivity();
        activity.showProgress("Creating Sticker Image", "Please wait while we convert the image to webp format");
        if (image.isWebpEncodingSupported(getActivity())) {
            image.convertToWebp(getActivity(), new ExportedEditorImage.WebpCallback() {
                @Override
                public void onSuccess() {
                    logMessage("onConvertSuccess native : ");
                    if (!activity.isFinishing()) {
                        activity.dismissProgress();
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(String error) {
                    logMessage("onConvertError : " + error);
                    if (!activity.isFinishing()) {
                        // Stores a minimum SDK two above the running one (for example 28 on SDK
                        // 26). The whole method then runs again with the same image and callback,
                        // and isWebpEncodingSupported decides the path anew.
                        ExportedEditorImage.saveMinSdk(getActivity(), Build.VERSION.SDK_INT + 2);
                        activity.dismissProgress();
                        convertStickerImage(image, callback);
                    }
                }
            });
        } else {
            image.uploadToServer(getActivity(), new ExportedEditorImage.UploadCallback() {
                @Override
                public void onFailure(String error) {

                    logMessage("onDoUploadStickerToServerAndConvertFailed : " + error);
                    if (!activity.isFinishing()) {
                        activity.dismissProgress();
                        callback.onFailure(error);
                    }
                }

                @Override
                public void onSuccess(final String url) {

                    logMessage("onDoUploadStickerToServerAndConvertSuccess : " + url);
                    if (!activity.isFinishing()) {
                        // The progress dialog stays up during the download. It is dismissed only
                        // in WebpDownloadCallback or on upload failure.
                        image.downloadWebp(url, new WebpDownloadCallback());
                    }
                }

                class WebpDownloadCallback implements ExportedEditorImage.SaveCallback {

                    @Override
                    public void onSuccess() {

                        logMessage("onDownloadConvertedWebpFileFromServerSuccess : ");
                        if (!activity.isFinishing()) {
                            activity.dismissProgress();
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(String error) {

                        logMessage("onDownloadConvertedWebpFileFromServerFailed : " + error);
                        if (!activity.isFinishing()) {
                            activity.dismissProgress();
                            callback.onFailure(error);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Order of work: onCleanupHook finds the name view and the "already added" layout,
     * onRefreshHook the spinner, onPreUpdate the three buttons, and onPostUpdate builds the grid.
     * The host is told last, so it receives a fully wired fragment. loadData does nothing here.
     */
    @Override
    protected void setUp() {
        loadData();
        onCleanupHook();
        onRefreshHook();
        onPreUpdate();
        onPostUpdate();
        listener.onFragmentAttached(this);
    }

    @Override
    protected void onPreUpdate() {
        editNameButton = rootView.findViewById(R.id.btnEditStickerPackDisplayName);
        editNameButton.setClickable(true);
        editNameButton.setOnClickListener(new EditNameClickListener());

        createStickerButton = rootView.findViewById(R.id.btnCreateNewSticker);
        createStickerButton.setClickable(true);
        createStickerButton.setOnClickListener(new CreateStickerClickListener());

        addToWhatsAppButton = rootView.findViewById(R.id.btnAddStickerPackToWhatsApp);
        addToWhatsAppButton.setClickable(true);
        addToWhatsAppButton.setOnClickListener(new AddToWhatsAppClickListener());
    }

    @Override
    protected void onPostUpdate() {
        // A copy of the pack's list, so the adapter owns its own list. onMove keeps both lists in
        // step.
        stickers = new ArrayList<>();
        stickers.addAll(stickerPack.getStickers());
        stickersRecycler = (FbbRecyclerView) rootView.findViewById(R.id.rvStickerPackItems);
        stickersRecycler.setHasFixedSize(true);
        // Column count is the screen width divided by 100 dp in pixels, rounded down. For example,
        // 1080 px wide at 3x density gives 1080 / 300 = 3.6, so 3 columns.
        stickersRecycler.setLayoutManager(new GridLayoutManager(getActivity(), (int) Math.floor(FbbApplication.getDisplayMetrics().widthPixels / Utils.dpToPx(getActivity(), 100))));
        adapter = new StickerPackItemsAdapter(getActivity(), stickers, stickersRecycler, 100, new AdapterListener());
        stickersRecycler.setAdapter(adapter);

        // AdapterListener.onStartDrag uses this helper, so it must exist before the user can touch
        // a drag handle.
        itemTouchHelper = new ItemTouchHelper(new StickerTouchCallback());
        itemTouchHelper.attachToRecyclerView(stickersRecycler);
    }

    /**
     * At the limit it only shows a toast. Otherwise the button is made unclickable and the create
     * request is posted. The button is clickable again 300 ms after onCreateSticker returns, so
     * quick repeated taps are ignored in between.
     */
    class CreateStickerClickListener implements View.OnClickListener {
        class CreateStickerRunnable implements Runnable {

            @Override
            public void run() {
                listener.onCreateSticker(stickerPack);

                createStickerButton.postDelayed(new ReenableClickRunnable(), 300);
            }

            class ReenableClickRunnable implements Runnable {
                @Override
                public void run() {
                    createStickerButton.setClickable(true);
                }
            }
        }


        @Override
        public void onClick(View v) {
            // Counts the pack's list, not the adapter copy. At 30 stickers the toast is shown and
            // nothing is created.
            if (stickerPack.getStickers().size() >= 30) {
                Utils.showLongToast(getActivity(), "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.");
            } else {
                createStickerButton.setClickable(false);
                createStickerButton.post(new CreateStickerRunnable());
            }
        }
    }

    class EditNameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onEditPackName(stickerPack);
        }
    }

    class AddToWhatsAppClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onAddToWhatsApp(stickerPack);
        }
    }

    /**
     * Connects adapter events to this fragment: a drag handle starts the touch helper, and a
     * sticker action opens the popup menu.
     */
    class AdapterListener implements StickerPackItemsAdapter.StickerPackItemListener {
        @Override
        public void onStartDrag(OverseasSticker sticker, RecyclerView.ViewHolder viewHolder) {
            logMessage("doStartDrag : " + sticker);
            itemTouchHelper.startDrag(viewHolder);
        }

        @Override
        public void onStickerAction(OverseasSticker sticker, StickerPackItemsAdapter.StickerPackItemViewHolder holder) {
            logMessage("onStickerSelected : " + sticker);
            showStickerMenu(sticker, holder);
        }
    }

    /**
     * Only logs the selection; the chosen icon is not stored here.
     */
    class IconSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            logMessage("Icon to use changed : " + iconSpinner);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    @Override
    protected void onRefreshHook() {
        iconSpinner = (Spinner) rootView.findViewById(R.id.spStickerPackIcon);

        iconSpinner.setOnItemSelectedListener(new IconSelectedListener());

    }

    /**
     * Finds the views that updateAddButtonVisibility and renamePack later use, and shows the
     * pack's current name.
     */
    @Override
    protected void onCleanupHook() {
        displayNameView =
                (TextView) rootView.findViewById(R.id.tvStickerPackDisplayName);

        displayNameView.setText(getPackName());

        alreadyAddedLayout = (FrameLayout) rootView.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Exactly one of the two is visible: the "already added" layout when the pack is whitelisted,
     * otherwise the add button.
     */
    public void updateAddButtonVisibility() {
        if (stickerPack.isWhitelisted()) {
            alreadyAddedLayout.setVisibility(View.VISIBLE);
            addToWhatsAppButton.setVisibility(View.GONE);
        } else {
            alreadyAddedLayout.setVisibility(View.GONE);
            addToWhatsAppButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scans the exported images stored for this pack id and converts only the first one that needs
     * it. Returns false when nothing is pending and true when a conversion has started. On success
     * with more than one pending, it calls itself and scans again from scratch. For example, 3
     * pending give three scans, and the pack is saved only on the scan that found a single image.
     * A failure shows the pack error dialog, whose Retry restarts the scan.
     */
    public boolean convertPendingImages() {


        final ArrayList<ExportedEditorImage> exportedImages = ExportedImageManager.getInstance(getActivity()).getExportedImagesByCategory(stickerPackId);
        final List<ExportedEditorImage> requireConversion = new ArrayList<>();
        logMessage("exportedEditorImages : " + exportedImages.size() + " | " + ExportedImageManager.getInstance(getActivity()).getAllExportedImages().size());
        for (ExportedEditorImage exportedImage : exportedImages) {
            // An image needs conversion when its webp file is missing or smaller than 1024 bytes.
            if (!exportedImage.getWebpFile().exists() || exportedImage.getWebpFile().length() < 1024) {
                requireConversion.add(exportedImage);
            }
        }

        logMessage("requireConversion : " + requireConversion.size());
        // nothing to convert
        if (requireConversion.size() == 0) {
            return false;
        }
        final int count = requireConversion.size();
        convertStickerImage(requireConversion.get(0), new ConvertResultCallback() {
            @Override
            public void onSuccess() {
                logMessage("onDoConvertStickerToWebpAndDownloadSuccess ");
                // keep converting until no pending image is left
                if (count > 1) {
                    convertPendingImages();
                } else {
                    saveStickerPack(false);
                }
            }

            @Override
            public void onFailure(String message) {
                logMessage("onDoConvertStickerToWebpAndDownloadFailed : " + message);
                if (!isDetachedFromActivity()) {
                    showConvertPackImageError(message);
                }
            }
        });
        return true;
    }


    /**
     * Without a cached export for the sticker id, the sticker file is deleted directly and the
     * pack saved at once. With one, the cache deletes it asynchronously and the pack is saved only
     * on success. A failed delete is only logged.
     */
    public void deleteSticker(final OverseasSticker sticker) {
        final ExportedImageManager cache = ExportedImageManager.getInstance(getActivity());

        final ExportedEditorImage exportedEditorImage = cache.getExportedImage(sticker.getId());

        if (exportedEditorImage == null) {
            sticker.getStickerFile().delete();
            saveStickerPack(true);
        } else {
            cache.deleteAsync(exportedEditorImage, new ExportedImageManager.SaveCallback() {
                @Override
                public void onFailure() {
                    logMessage("onExportedEditorImageDeleteError : ");
                }

                @Override
                public void onSuccess() {
                    logMessage("onExportedEditorImageDeleteSuccessful : " + sticker.getStickerFile().getAbsolutePath());
                    saveStickerPack(true);
                }
            });
        }
    }

    /**
     * The new name is set on the pack before storing. If storing throws, the method returns false
     * and the pack keeps the new name while the text view keeps the old one.
     */
    public boolean renamePack(String newName) {
        stickerPack.setName(newName);
        try {
            listener.getRepository().updatePackName(stickerPack);
            displayNameView.setText(newName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces `stickerPack` with the repository's copy and refills the same list instance before
     * redrawing everything. It needs onPostUpdate to have run, since it uses `stickers` and
     * `adapter`.
     */
    protected void reloadStickerPack() {
        stickerPack = listener.getRepository().getPack(stickerPackId);
        stickers.clear();
        stickers.addAll(stickerPack.getStickers());
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from outside once a sticker is gone. It only stores and reloads the pack.
     */
    public void onStickerDeleted(OverseasSticker sticker) {
        saveStickerPack(true);
    }

    /**
     * Contract the host must fulfil. getRepository is called for every read and write this
     * fragment does.
     */
    public interface PackActionListener {
        void onCreateSticker(StickerPack pack);

        void onEditPackName(StickerPack pack);

        void onAddToWhatsApp(StickerPack pack);

        void onEditSticker(StickerPack pack, OverseasSticker sticker);

        void onCopySticker(StickerPack pack, OverseasSticker sticker);

        void onFragmentAttached(ManageStickerPackFragment fragment);

        StickerPackManager getRepository();
    }
}
