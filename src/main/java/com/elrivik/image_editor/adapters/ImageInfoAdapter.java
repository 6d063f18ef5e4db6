/*
 * Shows a mixed list of DateLabel section headers and FontFile images, choosing a layout per item
 * type and sizing every thumbnail to a square one third of the screen wide. Thumbnails load
 * lazily: bind clears the image, waits 250 ms, then starts a background FileIconLoader only if the
 * row is still in or near the visible range. A result is shown with a fade-in only if the row
 * still holds the same item and is still near view. cacheSize, unless -1, both sets the
 * RecyclerView's item-view cache and widens that visible window.
 */
package com.elrivik.image_editor.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseViewHolder;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.image_editor.font.DateLabel;
import com.elrivik.image_editor.font.FontFile;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

public class ImageInfoAdapter extends RecyclerView.Adapter<ImageInfoAdapter.ItemViewHolder> {
    Activity activity;
    RecyclerView recyclerView;
    /**
     * Every element that is not a DateLabel is cast to FontFile when bound.
     */
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    private ImageInfoAdapter.OnImageClickListener listener;
    /**
     * -1 leaves the RecyclerView's cache size untouched and adds no margin in isVisible.
     */
    private final int cacheSize;

    Size thumbnailSize;

    public ImageInfoAdapter(Activity activity, ArrayList<Object> items, RecyclerView recyclerView, int cacheSize, OnImageClickListener listener) {
        this.items = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;

        inflater = LayoutInflater.from(activity);
        this.listener = listener;

        if (cacheSize != -1)
            recyclerView.setItemViewCacheSize(cacheSize);

        initThumbnailSize();
    }

    private void initThumbnailSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Integer division, e.g. a 1080 px wide display gives 360x360; computed once and shared by
        // every ImageViewHolder.
        int width = metrics.widthPixels / 3;

        thumbnailSize = new Size(width, width);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 1 is the header code returned by getItemViewType.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_image_info_section_header, parent, false);
            return new HeaderViewHolder(this, view);
        } else {
            View view = inflater.inflate(R.layout.item_image_info_element, parent, false);
            return new ImageViewHolder(this, view, thumbnailSize, listener);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder item, int position) {
        // Dispatch by holder class, which onCreateViewHolder chose from the view type, so each
        // holder receives the item type it expects.
        if (item instanceof HeaderViewHolder) {
            ((HeaderViewHolder) item).bind((DateLabel) items.get(position));
        } else {
            ((ImageViewHolder) item).bind((FontFile) items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for a section header (DateLabel), otherwise 2.
        return items.get(position) instanceof DateLabel ? 1 : 2;
    }

    public interface OnImageClickListener {
        void onImageClicked(FontFile info);
    }

    public static abstract class ItemViewHolder extends BaseViewHolder {
        public ImageInfoAdapter adapter;
        /**
         * Set to true only by HeaderViewHolder.
         */
        boolean isHeader = false;

        public ItemViewHolder(View view) {
            super(view);
        }
    }

    public static class HeaderViewHolder extends ItemViewHolder {
        TextView nameView, countView;
        DateLabel section;

        public HeaderViewHolder(ImageInfoAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            isHeader = true;

            // Runs once per holder, so the view lookups in clearData happen at creation, not on
            // every bind.
            bindData();
        }

        @Override
        protected void bindData() {
            clearData();
        }

        @Override
        protected void clearData() {
            // Only looks up the two TextViews; bind writes into them.
            nameView = (TextView) itemView.findViewById(R.id.tvHeaderName);
            countView = (TextView) itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void bind(DateLabel section) {
            this.section = section;
            nameView.setText(section.getFormatted());
            countView.setText(String.valueOf(section.getCount()));
        }
    }

    public static class ImageViewHolder extends ItemViewHolder {
        ImageView imageView;
        final Size thumbSize;
        FontFile item;
        ImageInfoAdapter.OnImageClickListener clickHandler;

        public ImageViewHolder(ImageInfoAdapter adapter, View itemView, Size thumbSize, OnImageClickListener clickHandler) {
            super(itemView);

            this.thumbSize = thumbSize;
            this.adapter = adapter;
            this.clickHandler = clickHandler;

            bindData();
        }

        /**
         * Requires a GridLayoutManager on adapter.recyclerView. Both bounds are inclusive and
         * widened by cacheSize. For example, with visible 10..20 and cacheSize 4, positions 6..24
         * pass.
         */
        private boolean isVisible() {
            GridLayoutManager layoutManager = (GridLayoutManager) adapter.recyclerView.getLayoutManager();
            int offset = adapter.cacheSize > -1 ? adapter.cacheSize : 0;

            // getAdapterPosition gives -1 when the holder has no position, which fails the check
            // unless the widened first bound is -1 or lower.
            int pos = getAdapterPosition();
            return pos >= layoutManager.findFirstVisibleItemPosition() - offset
                    && pos <= layoutManager.findLastVisibleItemPosition() + offset;
        }

        private void loadThumbnail() {
            // A fresh ThumbnailCallback captures item at this moment, letting onSuccess tell
            // whether the row was rebound meanwhile.
            FileIconLoader loader = new FileIconLoader(adapter.activity, item.getCachedFile(), new ThumbnailCallback(),
                    true, FileIconLoader.IconSizes.listSize);

            loader.loadInBackground("SelectImageActivity_IMAGE_CACHE_TAG");
        }

        @Override
        protected void bindData() {
            clearData();

            // One listener per holder; it reads item at click time, so it follows later rebinds.
            imageView.setOnClickListener(new ImageClickListener());

            // The cast requires the ImageView's parent in the layout to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.height = thumbSize.getHeight();
            layoutParams.width = thumbSize.getWidth();

            imageView.setLayoutParams(layoutParams);
        }

        @Override
        protected void clearData() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public void bind(FontFile info) {
            item = info;

            // Clears the previous file's thumbnail so it is not shown for the new item.
            imageView.setImageBitmap(null);

            // Every bind posts its own runnable and none is cancelled; a runnable left over from
            // an earlier bind still loads whatever item is current when it runs, if the row is
            // near view.
            new Handler().postDelayed(new DeferredLoadRunnable(), 250L);
        }

        class DeferredLoadRunnable implements Runnable {
            @Override
            public void run() {
                if (isVisible())
                    loadThumbnail();
            }
        }

        class ThumbnailCallback implements FileIconLoader.IconCallback {
            /**
             * Initialised when the callback is built in loadThumbnail, fixing which item this load
             * belongs to.
             */
            final FontFile loaded = item;

            /**
             * A failed load leaves the cleared image empty.
             */
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Bitmap bitmapIcon) {
                // Checked again on arrival, because the row may have scrolled away or been rebound
                // to another file while loading.
                if (loaded != item || !isVisible())
                    return;

                Animation ani = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
                imageView.setImageBitmap(bitmapIcon);
                imageView.startAnimation(ani);
            }
        }

        class ImageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Passes the FontFile the holder holds at the time of the click.
                clickHandler.onImageClicked(item);
            }
        }
    }
}
