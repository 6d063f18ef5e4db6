/*
 * Shows a full-screen dialog for picking one clip art image: a drawer lists clip art categories
 * from ClipArtManager with a search box, a grid shows the items of the chosen category, and
 * tapping an item opens a zoomable preview with a confirm button. loadData wires the views in a
 * fixed order, opens the drawer and selects either the requested initial category or the first
 * one, then asks the manager for the latest list and refilters it. A category not yet on disk
 * shows a download panel, and its download reports progress in a ProgressDialog; on success the
 * category is reselected so its grid fills. Confirming passes the category and item to
 * OnClipArtSelectedListener and dismisses; back closes the drawer first, then the preview, then
 * the dialog.
 */
package com.elrivik.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FbbApi;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.cache.ClipArtManager;
import com.elrivik.image_editor.pattern.ClipArtCategory;
import com.elrivik.image_editor.pattern.ClipArtItem;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectClipArtFragment extends BaseFragment {

    DrawerLayout drawerLayout;
    uk.co.senab.photoview.PhotoViewAttacher previewImageHelper;
    ClipArtCategoryAdapter categoryAdapter;
    ClipArtAdapter clipArtAdapter;
    FbbApi.FileDownloadTask downloadTask = null;
    ProgressDialog progressDialog = null;
    OnClipArtSelectedListener selectionListener;
    EditText etSearchTerm;

    ListView lvClipArtCategories;
    FrameLayout categoryContainer;
    GridView gvClipArts;
    View downloadButton;
    ImageView previewImage, categoryThumbnail;
    TextView tvNumberOfItemsInArchiveFile, tvSizeOfArchiveFile;
    FrameLayout flNavigationDrawer;
    View llConfirmImageButton;
    /**
     * Category whose items fill the grid; the download listener, confirmSelection and
     * DefaultCategoryRunnable all act on whatever this holds when they run.
     */
    ClipArtCategory selectedCategory;
    FrameLayout clipArtContainer;
    /**
     * Backing list handed to clipArtAdapter, so loadClipArtsIntoGrid refills this same object in
     * place instead of replacing it.
     */
    ArrayList<ClipArtItem> clipArts;
    /**
     * Non-null only while the preview is showing; hidePreview clears it, and handleBack and the
     * preview loader callbacks test it.
     */
    ClipArtItem selectedClipArt;
    View llConfirmImageContainer;
    /**
     * The very list object the category adapter reads, so filterCategories rewrites it in place
     * and then notifies the adapter.
     */
    ArrayList<ClipArtCategory> displayedCategories;
    /**
     * Unfiltered categories that searches filter from; replaced when the manager reports a fresh
     * list.
     */
    ArrayList<ClipArtCategory> allCategories;
    View localPreviewPanel;
    TextView tvHeaderDisplayName;
    ClipArtCategory initialCategory;
    private View imgBackButton;

    /**
     * Set once the preview panel's listeners are wired, so showSelectedPreview wires them only on
     * the first selection.
     */
    boolean initialized = false;


    /**
     * The listener and initial category are kept in plain fields, not in an arguments Bundle.
     */
    public static SelectClipArtFragment newInstance(ClipArtCategory category, OnClipArtSelectedListener listener) {
        SelectClipArtFragment fragment = new SelectClipArtFragment();
        fragment.selectionListener = listener;
        fragment.initialCategory = category;
        return fragment;
    }

    /**
     * Called from a grid tap; the preview shows the item's file at once.
     */
    private void selectClipArt(ClipArtItem clipArt) {
        selectedClipArt = clipArt;
        showSelectedPreview();
    }

    /**
     * A downloaded category fills the grid and hides the download panel; any other shows the panel
     * with its archive size and item count. The header shows the category name in both cases.
     */
    private void selectCategory(ClipArtCategory category) {
        selectedCategory = category;
        if (selectedCategory.isDownloaded()) {
            loadClipArtsIntoGrid();
            hideDownloadPanel();
        } else {
            showDownloadPanel();
        }
        tvHeaderDisplayName.setText(selectedCategory.getName());
    }

    /**
     * Clears the old bitmap first so the previous item is not shown while the new one loads, and
     * keeps a single PhotoViewAttacher, refreshing it instead of attaching a second one.
     */
    private void loadPreviewImage(File file) {
        previewImage.setImageBitmap(null);
        if (previewImageHelper != null) {
            previewImageHelper.update();
        } else {
            previewImageHelper = new uk.co.senab.photoview.PhotoViewAttacher(previewImage);
        }

        new FileIconLoader(getActivity(), file, new FileIconLoader.IconCallback() {
            @Override
            public void onFailure() {
                // A result that arrives after the preview was closed or the activity went away is
                // dropped.
                if (selectedClipArt == null || isActivityGone()) return;
                previewImageHelper.update();
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (selectedClipArt == null || isActivityGone()) return;
                previewImage.setImageBitmap(bitmap);
                previewImageHelper.update();
            }
        }, true, FileIconLoader.IconSizes.mediumSize).loadInBackground();
    }

    /**
     * Needs flNavigationDrawer from setupViews. The displayed list starts as a full copy of the
     * manager's categories, so at first its indices match the manager's list.
     */
    private void initSearchBox() {
        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        etSearchTerm.addTextChangedListener(new SearchTextWatcher());
        allCategories = ClipArtManager.getInstance(getActivity().getApplicationContext()).getClipArts();
        displayedCategories = new ArrayList<>();
        displayedCategories.addAll(allCategories);
        lvClipArtCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvClipArtCategories);
        lvClipArtCategories.setOnItemClickListener(new CategoryItemClickListener());
        categoryAdapter = new ClipArtCategoryAdapter(getActivity(), displayedCategories);
        lvClipArtCategories.setAdapter(categoryAdapter);
    }

    /**
     * Needs rootView; the panel starts hidden and selectCategory shows it only for categories not
     * on disk.
     */
    private void initCategoryPanel() {
        categoryContainer = (FrameLayout) rootView.findViewById(R.id.llDownloadClipArtCategory);
        tvNumberOfItemsInArchiveFile = (TextView) categoryContainer.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        tvSizeOfArchiveFile = (TextView) categoryContainer.findViewById(R.id.tvSizeOfArchiveFile);
        categoryThumbnail = (ImageView) categoryContainer.findViewById(R.id.imgBackgroundCategoryThumbnail);
        downloadButton = categoryContainer.findViewById(R.id.llDownloadArchiveFileButton);
        downloadButton.setOnClickListener(new DownloadClickListener());
        hideDownloadPanel();
    }

    /**
     * The category's directory is created before the archive download starts. The dialog cannot be
     * cancelled and runs from 0 to 100, matching the values DownloadListener.onProgress passes in;
     * the listener closes it on success or failure.
     */
    private void startDownload() {
        // create folder
        selectedCategory.getDirectory().mkdirs();

        // init progress dialog
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setTitle("Downloading...");
        progressDialog.setMessage("Downloading " + selectedCategory.getName());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(1);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        if (selectedCategory.getIconFile().exists()) {
            // Uses the category's own icon file, read at list size, when present; otherwise a
            // generic down-arrow drawable.
            progressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getFileIcon(getActivity(), selectedCategory.getIconFile(), true, FileIconLoader.IconSizes.listSize)));
        } else {
            progressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }

        progressDialog.show();
        downloadTask = selectedCategory.downloadArchive(new DownloadListener());
    }

    private void hideDownloadPanel() {
        categoryContainer.setVisibility(View.GONE);
    }

    /**
     * Fills the panel for selectedCategory just before showing it, so it always describes the
     * category currently selected.
     */
    private void showDownloadPanel() {
        tvSizeOfArchiveFile.setText(Utils.formatFileSize(selectedCategory.getSizeInBytes()));
        tvNumberOfItemsInArchiveFile.setText(selectedCategory.getNumberOfItems() + " Items ");

        if (selectedCategory.getIconFile().exists()) {
            // Falls back to an error image when the category has no icon file on disk.
            categoryThumbnail.setImageBitmap(selectedCategory.loadThumbnail(getActivity()));
        } else {
            categoryThumbnail.setImageResource(R.drawable.ic_error);
        }

        categoryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Notifying the adapter is needed because clipArts is modified in place.
     */
    private void loadClipArtsIntoGrid() {
        clipArts.clear();
        clipArts.addAll(selectedCategory.getClipArtItems());
        clipArtAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before any selectCategory call, because selecting a downloaded category refills
     * clipArts and notifies this adapter.
     */
    private void initClipArtGrid() {
        clipArts = new ArrayList<>();
        gvClipArts = (GridView) rootView.findViewById(R.id.gvClipArts);
        gvClipArts.setOnItemClickListener(new ClipArtItemClickListener());
        clipArtAdapter = new ClipArtAdapter(getActivity(), clipArts);
        gvClipArts.setAdapter(clipArtAdapter);
    }

    /**
     * Runs lazily from showSelectedPreview; needs llConfirmImageContainer, which setupViews
     * assigns.
     */
    private void initPreviewPanel() {
        llConfirmImageButton = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        previewImage = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Lifting a finger on the overlay hides the preview; returning false leaves the
                // touch unconsumed so it is still passed on for normal handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hidePreview();
                }
                return false;
            }
        });
        llConfirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
    }

    /**
     * Case-insensitive substring match on the category name; a null or empty query restores every
     * category. For example "cat" keeps "Cats" and "Wildcats" but drops "Dogs".
     */
    private void filterCategories(String query) {
        if (TextUtils.isEmpty(query)) {
            displayedCategories.clear();
            displayedCategories.addAll(allCategories);
        } else {
            query = query.toLowerCase();
            displayedCategories.clear();
            for (ClipArtCategory category : allCategories) {
                if (category.getName().toLowerCase().contains(query)) {
                    displayedCategories.add(category);
                }
            }
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Releases the PhotoViewAttacher and nulls it so a later view builds a new one, and clears the
     * icon cache under this tag.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (previewImageHelper != null) {
            previewImageHelper.cleanup();
            previewImageHelper = null;
        }
        FileIconLoader.clearCache("SelectClipArtActivity_IMAGE_CACHE_TAG");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_clip_art, container, false);
        return rootView;
    }


    /**
     * Inflates the layout and then runs loadData, which does all view wiring and initial
     * selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        createView(inflater, container);

        loadData();

        return rootView;
    }

    @Override
    protected void setupViews() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        clipArtContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onViewCreatedHook() {
        // The header back button takes the same path as the system back key.
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    protected void initDrawer() {
        // The content slides right by up to 100 dp as the drawer opens: if dpToPx returns 200, a
        // half-open drawer (slideOffset 0.5) shifts it 100 px.
        final int drawerOffset = Utils.dpToPx(getActivity(), 100.0F);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.dlMain);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // While the drawer is open, the header shows the search box in place of the category
            // name.
            @Override
            public void onDrawerOpened(View drawerView) {
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resets the shift to exactly zero so the content does not stay offset after the
                // last slide callback.
                clipArtContainer.setTranslationX(0.0F);
                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
                // Any exception while hiding the keyboard is printed and ignored, so closing the
                // drawer still finishes.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                clipArtContainer.setTranslationX(drawerOffset * slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Requires selectedClipArt to be set; selectClipArt always sets it first.
     */
    public void showSelectedPreview() {
        if (!initialized) {
            initPreviewPanel();
            initialized = true;
        }

        loadPreviewImage(selectedClipArt.getFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the current category and item to the caller and then closes the dialog.
     */
    public void confirmSelection() {
        logMessage("returnSelectedItemToCaller : " + selectedCategory + " , " + selectedClipArt);
        selectionListener.onItemSelected(selectedCategory, selectedClipArt);
        dismiss();
    }

    /**
     * Each back press undoes one level: open drawer, then shown preview, then the dialog itself,
     * in that order.
     */
    public void handleBack() {
        if (drawerLayout.isDrawerOpen(flNavigationDrawer)) {
            drawerLayout.closeDrawers();
        } else if (selectedClipArt != null) {
            hidePreview();
        } else {
            // The caller is told about a close without a selection before the dialog is dismissed.
            selectionListener.onClose();
            dismiss();
        }
    }

    public void hidePreview() {
        selectedClipArt = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * The Dialog subclass sends the system back key to handleBack, so back steps out of the drawer
     * or preview before the dialog closes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                SelectClipArtFragment.this.handleBack();
            }
        };
        // Android requires requestFeature before the window gets content, so the title bar is
        // removed here while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, so the full-screen size is
        // applied only when there is one.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void loadData() {

        setupViews();
        initDrawer();
        onViewCreatedHook();
        initSearchBox();
        initClipArtGrid();
        initCategoryPanel();

        drawerLayout.openDrawer(Gravity.LEFT);

        if (initialCategory != null) {
            // indexOf uses equals on the manager's list; the index is then used on the adapter's
            // list, which at this point holds the same categories in the same order.
            int index = ClipArtManager.getInstance(getActivity().getApplicationContext()).getClipArts().indexOf(initialCategory);
            logMessage("defaultSelectedClipArtCategory index : " + index + " , " + clipArts.size());
            if (index != -1) {
                // This branch also starts the download of a category not yet downloaded after
                // 300 ms, so its progress dialog appears once the dialog is on screen.
                selectCategory(categoryAdapter.getCategory(index));

                // Wait for some time to show downloading
                new Handler().postDelayed(new DefaultCategoryRunnable(), 300L);

                // Hide Text Box and show regular view
                etSearchTerm.setVisibility(View.GONE);
                // The drawer opened above would otherwise leave the search box showing in the
                // header.
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
            } else if (categoryAdapter.getCount() > 0) {
                // An initial category missing from the list falls back to the first one, as does
                // having no initial category.
                selectCategory(categoryAdapter.getCategory(0));
            }
        } else if (categoryAdapter.getCount() > 0) {
            selectCategory(categoryAdapter.getCategory(0));
        }

        // Forces a refresh while the manager reports it is not yet initialized.
        loadClipArts(!ClipArtManager.initialized);
    }

    /**
     * The previous size is captured only for the log line. The callback swaps in the manager's
     * current list and reapplies whatever is in the search box, so a search typed before the list
     * arrives still applies.
     */
    protected void loadClipArts(boolean forceRefresh) {
        final ClipArtManager manager = ClipArtManager.getInstance(getActivity().getApplicationContext());
        final int size = manager.getClipArts().size();
        manager.getLatestClipArts(forceRefresh, new ClipArtManager.ClipArtsListener() {
            @Override
            public void onClipArtsLoaded(ArrayList<ClipArtCategory> clipArts) {

                logMessage("onGetAllClipArtsDataSuccessful (" + size + ") : " + clipArts + " : " + clipArts.size());
                allCategories = manager.getClipArts();
                filterCategories(etSearchTerm.getText().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        logMessage("On Resume Called : " + selectedClipArt);
    }

    @Override
    public void onPause() {
        super.onPause();
        logMessage("On Pause Called : " + selectedClipArt);
    }

    public interface OnClipArtSelectedListener {
        void onItemSelected(ClipArtCategory category, ClipArtItem clipArt);

        void onClose();
    }

    /**
     * Every callback returns early once the activity is gone, so nothing touches views or the
     * dialog after that.
     */
    class DownloadListener implements ClipArtCategory.DownloadListener {
        @Override
        public void onSuccess() {
            if (isActivityGone()) return;
            // Reading the items and reselecting the category hides the download panel and fills
            // the grid; the drawer row loses its not-downloaded marker if that row has been built.
            selectedCategory.loadClipArtItems();
            categoryAdapter.markDownloaded(selectedCategory);
            selectCategory(selectedCategory);
            progressDialog.dismiss();
        }

        @Override
        public void onProgress(int progress) {
            if (isActivityGone()) return;
            progressDialog.setProgress(progress);
        }

        @Override
        public void onFailure(String reason) {
            if (isActivityGone()) return;
            logMessage("onDownloadFailed : " + reason);
            progressDialog.dismiss();
        }
    }

    class ClipArtItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectClipArt(clipArtAdapter.getClipArt(position));
        }
    }

    /**
     * The base ArrayAdapter gets no list; getCount and getItem read the shared clipArts list,
     * which the fragment changes before notifying.
     */
    static class ClipArtAdapter extends ArrayAdapter {
        Context context;
        ArrayList<ClipArtItem> clipArts;
        HashMap<String, View> views = new HashMap<>();
        LayoutInflater inflater;

        public ClipArtAdapter(Context context, ArrayList<ClipArtItem> objects) {
            super(context, 0);
            this.context = context;
            clipArts = objects;
            inflater = LayoutInflater.from(context);
        }

        public ClipArtItem getClipArt(int position) {
            return clipArts.get(position);
        }

        @Override
        public int getCount() {
            return clipArts.size();
        }

        @Override
        public Object getItem(int position) {
            return getClipArt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ClipArtItem clipArt = getClipArt(position);
            File file = clipArt.getFile();
            if (views.containsKey(file.getAbsolutePath())) {
                return views.get(file.getAbsolutePath());
            }
            convertView = inflater.inflate(R.layout.item_ll_clip_art, parent, false);
            final View itemView = convertView;

            clipArt.loadBitmapAsync(context, FileIconLoader.IconSizes.smallSize, new FileIconLoader.IconCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
                    imageView.setImageBitmap(bitmap);
                }
            });

            return itemView;
        }
    }

    class CategoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The old category's row, if built, is reset before the new one is highlighted.
            categoryAdapter.setSelectedCategory(categoryAdapter.getCategory(position), selectedCategory);
            selectCategory(categoryAdapter.getCategory(position));
            drawerLayout.closeDrawers();
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startDownload();
        }
    }

    /**
     * Used only for the initial category, to start its download after the delay unless it is
     * already downloaded.
     */
    class DefaultCategoryRunnable implements Runnable {
        @Override
        public void run() {
            if (!selectedCategory.isDownloaded())
                startDownload();
        }
    }

    /**
     * Row views are cached by category name and reused in place of convertView, which lets
     * markDownloaded and setSelectedCategory restyle rows that are already on screen.
     */
    static class ClipArtCategoryAdapter extends ArrayAdapter {
        Context context;
        ArrayList<ClipArtCategory> categories;
        HashMap<String, View> views = new HashMap<>();
        LayoutInflater inflater;

        public ClipArtCategoryAdapter(Context context, ArrayList<ClipArtCategory> categories) {
            super(context, 0);
            this.context = context;
            this.categories = categories;
            inflater = LayoutInflater.from(context);
        }

        public ClipArtCategory getCategory(int position) {
            return categories.get(position);
        }

        /**
         * Only a row already built is changed; a row built later reads isDownloaded itself.
         */
        public void markDownloaded(ClipArtCategory category) {
            if (views.containsKey(category.getName())) {
                View view = views.get(category.getName());
                View notYetDownloaded = view.findViewById(R.id.llNotYetDownloaded);
                notYetDownloaded.setVisibility(View.GONE);
            }
        }

        public void setSelectedCategory(ClipArtCategory category, ClipArtCategory oldCategory) {
            // The old category's row may never have been built, e.g. an initial category below the
            // rows shown; it then has no highlight to reset.
            if (oldCategory != null && views.containsKey(oldCategory.getName())) {
                views.get(oldCategory.getName()).setBackgroundResource(R.drawable.bg_card_material_selector);
            }

            // The newly selected row gets the selected overlay color, while the old row gets back
            // the card selector background.
            views.get(category.getName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ClipArtCategory category = getCategory(position);
            if (views.containsKey(category.getName())) {
                return views.get(category.getName());
            }
            convertView = inflater.inflate(R.layout.item_ll_clip_art_category, parent, false);

            final View itemView = convertView;

            TextView name = (TextView) itemView.findViewById(R.id.tvDisplayName);
            name.setText(category.getName());

            TextView nums = (TextView) itemView.findViewById(R.id.tvNumberOfItems);
            nums.setText(category.getNumberOfItems() + " Items");

            if (category.isDownloaded()) {
                itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                TextView tvSizeOfArchiveFile = (TextView) itemView.findViewById(R.id.tvSizeOfArchiveFile);
                tvSizeOfArchiveFile.setText(Utils.formatFileSize(category.getSizeInBytes()));
            }
            // Cached under the name so later lookups by name return this same row.
            views.put(category.getName(), itemView);

            category.loadThumbnailAsync(context, new FileIconLoader.IconCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    ImageView packIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                    packIcon.setImageBitmap(bitmap);
                }
            });

            return itemView;
        }
    }

    /**
     * Refilters the category list on each text change, so every keystroke updates the drawer at
     * once.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            filterCategories(sequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
