/*
 * A dialog that shows a source bitmap and lets the user tap or drag on it to sample a color, which
 * OK reports to a ColorPickListener. onCreateDialog builds an AlertDialog, inflates the layout and
 * calls loadData. loadData binds the views, scales the bitmap and shows it. The first touch
 * renders the image view into pixelBitmap, and later touches read pixels from that copy, so touch
 * coordinates index the view as drawn, not the source bitmap. selectedColor holds the last sample
 * and is shared between the touch listener, the preview view and the OK handler.
 */
package com.elrivik.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivik.boilerplate.base.BaseFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.R;

public class ColorPickerDialog extends BaseFragment
{
	/**
	 * The bitmap and listener are kept only in fields; no argument bundle carries them.
	 */
	public static ColorPickerDialog newInstance(Bitmap source, ColorPickListener finishListener)
	{
		ColorPickerDialog frag = new ColorPickerDialog();
		frag.colorListener = finishListener;
		frag.sourceBitmap = source;
		return frag;
	}

	ColorPickListener colorListener;
	public interface ColorPickListener
	{
		public void onColorPicked(int color);
	}

	



	ImageView imageView;
	Bitmap sourceBitmap;
	Bitmap pixelBitmap;
	/**
	 * This is what OK reports if the user never touches the image.
	 */
	int selectedColor=Color.WHITE;
	View colorPreview;

	 

	 

	private void setupImageView() {
		imageView = (ImageView) rootView.findViewById(R.id.imageView);

		imageView.setOnTouchListener(new ImageTouchListener());
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);


		return rootView;
	}

	@Override
	protected void setupViews()
	{
		colorPreview = rootView.findViewById(R.id.tvSelectedColor);

	}

	 
	/**
	 * Renders the image view at its current size into a new ARGB_8888 bitmap, so pixel (x, y)
	 * matches view coordinate (x, y). If the view has not been measured, its width or height is 0
	 * and createBitmap throws; the touch handler's catch absorbs that.
	 */
	public Bitmap captureImage() {
		Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(),
				imageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		imageView.layout(0, 0, imageView.getWidth(), imageView.getHeight());
		imageView.draw(canvas);

		return bitmap;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
				, R.style.AlertDialogTheme)
				.setTitle("Pick Color From Image")
				.setPositiveButton("OK", new PositiveClickListener())
				.setNegativeButton("Cancel", new NegativeClickListener());

		// The container is null because the view is placed in the AlertDialog, not a parent;
		// rootView must exist before setView and loadData look into it.
		createView(LayoutInflater.from(getActivity()), null);

		builder.setView(rootView);
		loadData();
		return builder.create();
	}

	class ImageTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// The capture is taken once and reused; loadData sets pixelBitmap back to null so
				// a newly loaded image is captured afresh.
				if (pixelBitmap == null) {
					pixelBitmap = captureImage();
				}
				// A drag past the view's edge gives coordinates outside the bitmap, so getPixel
				// throws; the catch returns false and the last color stays selected.
				int touchedRGB = pixelBitmap.getPixel((int) event.getX(), (int) event.getY());

				int r = Color.red(touchedRGB);
				int b = Color.blue(touchedRGB);
				int g = Color.green(touchedRGB);

				// Only the red, green and blue channels are passed on; the pixel's alpha is not.
				selectedColor = Utils.argb(r,g,b);


				colorPreview.setBackgroundColor(selectedColor);
				// Consuming the down event makes later move events arrive, so dragging keeps
				// updating the preview.
				return true;
			} catch (Exception e) {
				return false;
			}

		}
	}

	class PositiveClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			colorListener.onColorPicked(selectedColor);
		}
	}

	class NegativeClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}


	@Override
    protected void loadData()
    {
    	setupViews();
    	setupImageView();

		// If resizing returns null, the original bitmap is kept and shown.
		Bitmap scaledBitmap = FileIconLoader.resizeBitmapToPreferredSize(sourceBitmap, FileIconLoader.IconSizes.largeSize);

		if(scaledBitmap != null) {
			sourceBitmap = scaledBitmap;
		}

        imageView.setImageBitmap(sourceBitmap);
		pixelBitmap=null;
    }
    
   
}
