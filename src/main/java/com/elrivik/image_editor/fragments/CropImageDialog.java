/*
 * A full-screen dialog that shows a bitmap in a crop view and reports either the cropped image or
 * a cancellation to a CropResultListener. onCreateView inflates the layout and calls loadData,
 * which wires the three buttons, binds the crop view, possibly resizes the bitmap and hands it to
 * the view. onCreateDialog supplies a title-less, transparent dialog whose back key cancels, and
 * onStart stretches its window to match the screen. The hardware back key, the back image and the
 * cancel button all go through cancelCrop; OK passes the crop view's result and dismisses.
 */
package com.elrivik.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.edmodo.cropper.CropImageViewV2;
import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.wasticker.R;

public class CropImageDialog extends BaseFragment
{
	public static CropImageDialog newInstance(Bitmap source, CropResultListener finishListener)
	{
		CropImageDialog frag = new CropImageDialog();
		frag.resultListener = finishListener;
		frag.sourceBitmap = source;
		return frag;
	}

	CropResultListener resultListener;
	public interface CropResultListener
	{
		public void onCropped(Bitmap cropped);
		public void onCropCancelled();
	}



	CropImageViewV2 cropView;
	Bitmap sourceBitmap;

	/**
	 * All three cancel paths share this, so the listener always hears about the cancel before the
	 * dialog goes away.
	 */
	private void cancelCrop()
	{
		resultListener.onCropCancelled();
		dismiss();
	}

	

	private void setupCropView()
	{
		cropView = (CropImageViewV2)rootView.findViewById(R.id.cropImageView);
		cropView.setGuidelines(1);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(R.layout.fragment_crop_image, container, false);
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// loadData looks up views in rootView, so createView must run first.
		createView(inflater, container);
		loadData();
		return rootView;
	}
	
	@Override
	protected void setupViews()
	{
		
	}
	
	@Override
	protected void onViewCreatedHook()
	{
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(new BackClickListener());
		rootView.findViewById(R.id.llCancelButton).setOnClickListener(new CancelClickListener());
		rootView.findViewById(R.id.llOkButton).setOnClickListener(new OkClickListener());
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Overriding onBackPressed turns the back key into a reported cancel instead of a silent
		// dismiss.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				cancelCrop();
			}
		};

		// A window feature must be requested before content is set, which the fragment does later
		// when it attaches its view.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The transparent window background leaves the layout to draw its own backdrop.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog is null when the fragment is not shown as a dialog, so the resize is skipped
		// then.
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// The layout is set here, after the dialog window exists, to make it fill the screen.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}




	 

    class BackClickListener implements View.OnClickListener
    {

		@Override
		public void onClick(View view)
		{
			cancelCrop();
		}
    }
    
    class CancelClickListener implements View.OnClickListener
    {

		@Override
		public void onClick(View view)
		{
			cancelCrop();
		}
    }
    class OkClickListener implements View.OnClickListener
    {

		@Override
		public void onClick(View view)
		{
			// The crop is taken before dismiss so the view is still attached when it is read.
			resultListener.onCropped(cropView.getCroppedImage());
			dismiss();
		}
    }
    
    @Override
    protected void loadData()
    {
    	setupViews();
    	onViewCreatedHook();
    	setupCropView();
		// Only an image smaller than fullSize in both width and height is resized to maxSize. For
		// instance, if fullSize were 1000×1000, a 600×800 image would be resized, while a 1200×500
		// one would be shown as is.
		if(sourceBitmap.getWidth()<FileIconLoader.IconSizes.fullSize.getWidth()
				&&sourceBitmap.getHeight()<FileIconLoader.IconSizes.fullSize.getHeight())
		{
			// The size is logged before and after resizing so the effect of the resize can be seen
			// in the log.
			logMessage(" scaling image"+Size.fromBitmap(sourceBitmap));
			sourceBitmap = FileIconLoader.resizeBitmapToPreferredSize(sourceBitmap, FileIconLoader.IconSizes.maxSize);
    		logMessage(" scaled image"+Size.fromBitmap(sourceBitmap));
    	}
		else
    	{
    		logMessage("Not scaling image"+Size.fromBitmap(sourceBitmap));
    	}
        cropView.setImageBitmap(sourceBitmap);
    }
    
   
}
