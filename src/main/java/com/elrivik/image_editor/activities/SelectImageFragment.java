/*
 * Full-screen dialog fragment that lets the user pick an image from four tabbed sources, preview
 * it with zoom, and then confirm or back out. onCreateView builds the pager and tabs through
 * loadData and setupViews. Child page fragments report a pick through onFileReady, which stores
 * selectedFile and calls showPreview; that call wires the preview views on first use and starts an
 * asynchronous bitmap load. selectedFile is the shared state: while it is set, further picks are
 * ignored, and back presses or taps on the confirm container clear it. The confirm button hands
 * the file's absolute path to the ImageSelectCallback and then dismisses.
 */
package com.elrivik.image_editor.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.image_editor.callback.ExportCallback;
import com.elrivik.image_editor.fragments.FolderListFragment;
import com.elrivik.image_editor.fragments.RecentImagesFragment;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectImageFragment extends BaseFragment implements ExportCallback {

	/**
	 * Receives the chosen path or the close event; only newInstance assigns it, so a fragment
	 * built any other way has no listener.
	 */
	ImageSelectCallback listener;

	View confirmContainer, confirmButton, previewPanel;

	ImageView previewImage;

	/**
	 * Non-null while a preview is waiting for confirmation; onFileReady sets it and clearSelection
	 * resets it.
	 */
	File selectedFile;

	private TabLayout tabLayout;
	private View backButton;

	ViewPager viewPager;

	ImagePagerAdapter pagerAdapter;

	PhotoViewAttacher imageZoomer;

	/**
	 * Guards initViews so its lookups and listeners are set up once, on the first preview.
	 */
	boolean viewsInitialized = false;

	public static SelectImageFragment newInstance(ImageSelectCallback listener) {

		SelectImageFragment selectImageFragment = new SelectImageFragment();
		selectImageFragment.listener = listener;
		return selectImageFragment;
	}

	/**
	 * Must run after setupViews, since it reads confirmContainer, which setupViews looked up.
	 */
	private void initViews() {

		confirmButton = confirmContainer
				.findViewById(R.id.llConfirmImageButton);

		previewPanel = rootView.findViewById(R.id.localPreviewPanel);

		previewImage = (ImageView) previewPanel
				.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

		confirmContainer.setOnTouchListener(new PreviewTouchListener());

		confirmButton.setOnClickListener(new ConfirmClickListener());

	}

	/**
	 * The previous bitmap is cleared first so the old image does not linger while the new one
	 * loads; the zoom attacher is created once and only refreshed after that.
	 */
	private void loadImage(File imageFile) {
		previewImage.setImageBitmap(null);

		if (imageZoomer != null)
			imageZoomer.update();
		else
			imageZoomer = new PhotoViewAttacher(previewImage);

		FileIconLoader.IconSizes sizeToLoad = FileIconLoader.IconSizes.mediumSize;

		// ImageLoadCallback snapshots selectedFile here, so each result is later matched against
		// the selection that started this load.
		FileIconLoader itemIconLoader = new FileIconLoader(getActivity(),
				imageFile, new ImageLoadCallback(), true, sizeToLoad);

		itemIconLoader.executeTask(new String[0]);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (imageZoomer != null) {
			imageZoomer.cleanup();
			imageZoomer = null;
		}

		FileIconLoader.clearCache("SelectImageActivity_IMAGE_CACHE_TAG");

	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_select_image, container,
				false);
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// createView assigns rootView, which loadData then reads through setupViews, so this order
		// is required.
		createView(inflater, container);

		loadData();

		return rootView;
	}

	public void showPreview(File selectedFile) {

		if (!viewsInitialized) {
			initViews();
			viewsInitialized = true;
		}
		loadImage(selectedFile);

		confirmContainer.setVisibility(View.VISIBLE);

	}

	@Override
	protected void setupViews() {
		confirmContainer = rootView.findViewById(R.id.llConfirmImageContainer);

		// Hidden until a file is picked; showPreview makes it visible.
		confirmContainer.setVisibility(View.GONE);

		tabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);

		backButton = rootView.findViewById(R.id.imgBackButton);

		pagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Keep all Fragments in memory
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewPager.setAdapter(pagerAdapter);

		// Build a labelled tab for each page
		for (int i = 0; i < pagerAdapter.getCount(); ++i) {
			tabLayout.newTab().setText(pagerAdapter.getPageTitle(i));
		}

		// setupWithViewPager builds the visible tabs from the adapter's getPageTitle values.
		tabLayout.setupWithViewPager(viewPager);

		// Start on the first page
		viewPager.setCurrentItem(0);

		backButton.setClickable(true);
		backButton.setOnClickListener(new BackClickListener());

	}

	/**
	 * Relies on selectedFile being set, which is the case while the confirm button is shown.
	 */
	public void returnSelectedItem() {
		logMessage("returnSelectedItemToCaller : "
				+ selectedFile.getAbsolutePath());

		listener.onImageChosen(selectedFile.getAbsolutePath());
		dismiss();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Routing the system back key through handleBack lets a press clear a selection or go up a
		// folder level before the dialog closes.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {

				handleBack();
			}
		};
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog returns null when the fragment is embedded rather than shown as a dialog, so
		// the full-screen layout applies only in dialog mode.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

		}
	}

	/**
	 * Unwinds one level per press. An active selection is cleared first. On pages 2 and 3 the
	 * FolderListFragment gets the press, and if it returns false the dialog stays open. Otherwise
	 * the listener is told and the dialog closes.
	 */
	public void handleBack() {
		if (selectedFile != null) {
			clearSelection();
			return;
		}

		if (viewPager.getCurrentItem() == 2) {
			if (!((FolderListFragment) pagerAdapter.whatsAppFragment)
					.handleBackPress())
				return;
		}

		if (viewPager.getCurrentItem() == 3) {
			if (!((FolderListFragment) pagerAdapter.allImagesFragment)
					.handleBackPress())
				return;
		}

		listener.onClosed();
		dismiss();

	}

	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			handleBack();
		}
	}

	public void clearSelection() {
		selectedFile = null;

		confirmContainer.setVisibility(View.GONE);

	}

	@Override
	protected void loadData() {
		setupViews();
	}

	@Override
	public void onFileReady(File file) {
		// A second pick while a preview is open is only logged and then dropped.
		if (selectedFile != null) {
			logMessage("Item Selected two times : \n" + selectedFile.getName()
					+ " -- " + file.getName());
			return;
		}
		selectedFile = file;
		logMessage("Item Selected : \n" + selectedFile);

		showPreview(selectedFile);

	}

	public class ImagePagerAdapter extends FragmentPagerAdapter {

		public Fragment recentsFragment = null,
				cameraFragment = null,
				whatsAppFragment = null,
				allImagesFragment = null;

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int pos) {
			// pos becomes 1-based for the RecentImagesFragment page number, while the switch still
			// uses the 0-based index: page 0 passes 1 and page 1 passes 2.
			pos++;
			switch (pos - 1) {
			case 0:
				// Each page keeps its fragment in a field so handleBack can reach the folder
				// pages. The string arguments filter on bucket_display_name, and page 0 passes
				// null for no filter.
				recentsFragment =
						RecentImagesFragment.newInstance(pos, SelectImageFragment.this,
																 null);

				return recentsFragment;

			case 1:
				cameraFragment =
						RecentImagesFragment.newInstance(pos, SelectImageFragment.this,
																 "bucket_display_name like '%Camera%' OR bucket_display_name like '%DCIM%'");

				return cameraFragment;

			case 2:
				whatsAppFragment =
						FolderListFragment.newInstance(SelectImageFragment.this,
																"bucket_display_name like '%WhatsApp%'");

				return whatsAppFragment;

			case 3:
				allImagesFragment =
						FolderListFragment.newInstance(SelectImageFragment.this,
																"bucket_display_name not like '%Camera%' AND bucket_display_name not like '%WhatsApp%' ");

				return allImagesFragment;
			}

			return null;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Uppercasing with a fixed English locale keeps the titles the same on devices whose
			// locale has special case rules.
			Locale l = Locale.ENGLISH;
			switch (position) {
			case 0:
				return SelectImageFragment.this.getString(R.string.title_sectionImageRecents)
						.toUpperCase(l);
			case 1:
				return SelectImageFragment.this.getString(R.string.title_sectionImageCamera)
						.toUpperCase(l);
			case 2:
				return SelectImageFragment.this.getString(R.string.title_sectionImageWhatsApp)
						.toUpperCase(l);
			case 3:
				return SelectImageFragment.this.getString(R.string.title_sectionImageFolders)
						.toUpperCase(l);
			}
			return null;
		}
	}

	class PreviewTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Clears the selection when the finger lifts and returns false, leaving the event
			// unconsumed for other handlers.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				clearSelection();
			}

			return false;
		}
	}

	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			returnSelectedItem();
		}
	}

	class ImageLoadCallback implements FileIconLoader.IconCallback {
		/**
		 * Captured when loadImage creates the callback, right after onFileReady set selectedFile.
		 */
		final File file = selectedFile;

		@Override
		public void onFailure() {
			// Load callbacks can arrive after the selection is cleared or changed or the activity
			// is gone; these cases drop the result instead of touching the preview.
			if (selectedFile != file || isActivityGone()) {
				return;
			}
			// On failure the preview shows the loader's default icon for the file instead of
			// staying blank.
			Bitmap bitmap = FileIconLoader.getDefaultIcon(getActivity(),
														  selectedFile);
			previewImage.setImageBitmap(bitmap);
			imageZoomer.update();
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
			if (selectedFile != file || isActivityGone()) {
				return;
			}

			previewImage.setImageBitmap(bitmap);

			// update makes the zoom attacher recompute its scaling for the new drawable.
			imageZoomer.update();

		}
	}

	public interface ImageSelectCallback {

		void onImageChosen(String path);

		void onClosed();
	}

	@Override
	public void onResume() {
		super.onResume();

		logMessage("On Resume Called : " + selectedFile);

	}

	@Override
	public void onPause() {
		super.onPause();

		logMessage("On Pause Called : " + selectedFile);
	}

}
