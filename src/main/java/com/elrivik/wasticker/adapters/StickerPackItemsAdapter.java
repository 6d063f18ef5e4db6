/*
 * Adapts a list of OverseasSticker items to RecyclerView rows of one view type. Each holder looks
 * up its thumbnail, drag handle and menu button once and wires listeners that read the bound
 * sticker when an event arrives; each bind reloads the thumbnail. Row taps and menu-button taps
 * both go to onStickerAction, while a touch-down on the drag handle goes to onStartDrag. A
 * thumbnail that arrives after its holder has been rebound to another sticker is dropped.
 */
package com.elrivik.wasticker.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivik.boilerplate.base.BaseViewHolder;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.overseas.OverseasSticker;

import java.util.List;

/**
 * Adapter for a single view type, 1, showing each sticker with a thumbnail, a drag handle and
 * a menu button.
 */
public class StickerPackItemsAdapter extends RecyclerView.Adapter {
    /**
     * Logs through Utils.logEvent under the tag "StickerPackItemsRecyclerAdapter"; the holders use
     * it for thumbnail messages.
     */
    public static void logDebug(String text) {
        Utils.logEvent("StickerPackItemsRecyclerAdapter", new String[]{text});
    }

    private List<OverseasSticker> stickers;
    Activity activity;
    FbbRecyclerView recyclerView;
    private LayoutInflater inflater;
    private StickerPackItemListener listener;

    public StickerPackItemsAdapter(Activity activity, List<OverseasSticker> stickers, FbbRecyclerView recyclerView, int itemViewCacheSize, StickerPackItemListener listener) {
        // The caller's list itself is kept, so later changes to it show once the RecyclerView is
        // notified.
        this.stickers = stickers;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        // Passing -1 leaves the RecyclerView's item view cache size as it is.
        if (itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }


    @Override
    public int getItemCount() {
        return stickers.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Every row has type 1, the only type createItemViewHolder builds; any other type yields
        // null.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public StickerPackItemViewHolderBase createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 1) {
            return null;
        }
        return new StickerPackItemViewHolder(this, inflater.inflate(R.layout.item_sticker_pack_item, parent, false), listener);
    }

    public OverseasSticker getSticker(int position) {
        return stickers.get(position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((StickerPackItemViewHolderBase) holder, position);
    }

    public void bindViewHolder(StickerPackItemViewHolderBase holder, int position) {
        // Only StickerPackItemViewHolder rows are bound; another subclass of the base holder is
        // left as created.
        if (holder instanceof StickerPackItemViewHolder) {
            ((StickerPackItemViewHolder) holder).bindSticker(getSticker(position));
        }
    }

    public interface StickerPackItemListener {
        /**
         * Called for both a row tap and a menu-button tap, together with the tapped holder.
         */
        public void onStickerAction(OverseasSticker sticker, StickerPackItemViewHolder viewHolder);

        /**
         * Called on the first finger down on the drag handle, before any movement.
         */
        public void onStartDrag(OverseasSticker sticker, RecyclerView.ViewHolder viewHolder);
    }

    public static class StickerPackItemViewHolder extends StickerPackItemViewHolderBase {

        public View dragHandle;
        public View contextMenuButton;
        ImageView previewImage;
        OverseasSticker sticker;

        public StickerPackItemViewHolder(StickerPackItemsAdapter adapter, View v, StickerPackItemListener listener) {
            super(adapter, v, listener);
            // Runs once when the holder is created, not on each bind; the listeners read the
            // sticker field when an event arrives, so they act on the sticker bound at that time.
            bindData();
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void bindData() {
            // clearData fills the three view fields, so it must run before listeners are attached
            // to them.
            clearData();
            dragHandle.setOnTouchListener(new DragTouchListener());
            contextMenuButton.setOnClickListener(new ContextMenuClickListener());
            itemView.setOnClickListener(new ItemClickListener());
        }

        @Override
        protected void clearData() {
            dragHandle = itemView.findViewById(R.id.imgStickerPackItemDragHandle);
            previewImage = (ImageView) itemView.findViewById(R.id.imgStickerPackItemPreview);
            contextMenuButton = itemView.findViewById(R.id.imgStickerPackItemContextMenu);
        }

        public void loadThumbnail() {
            // Needs bindSticker to have set the sticker first, since the field is null until the
            // first bind.
            logDebug("imgStickerPackItemPreview. Need to update Thumbnail here");
            // The thumbnail loads again even when the same sticker is rebound, so a recycled view
            // still shows its image.
            sticker.loadIcon(adapter.activity, new ThumbnailLoadListener());
        }

        public void bindSticker(OverseasSticker sticker) {
            // Both branches reload the thumbnail; the same sticker only skips reassigning the field.
            if (this.sticker != null && this.sticker.equals(sticker)) {
                loadThumbnail();
                return;
            }
            this.sticker = sticker;
            loadThumbnail();
        }

        class ContextMenuClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onStickerAction(sticker, StickerPackItemViewHolder.this);
            }
        }


        class ThumbnailLoadListener implements FileIconLoader.IconCallback {
            // The sticker this load is for; the holder may be rebound before it finishes.
            final OverseasSticker requestedSticker = sticker;

            @Override
            public void onFailure() {
                // The path logged belongs to the sticker bound when the failure arrives, which can
                // differ from requestedSticker.
                logDebug("onFileIconLoadingError : " + sticker.getStickerFile().getAbsolutePath());
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                // A holder rebound to a different sticker ignores this older bitmap, so a slow
                // load cannot replace the newer thumbnail.
                if (requestedSticker.equals(sticker)) {
                    previewImage.setImageBitmap(bitmap);
                }
            }
        }

        class ItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                listener.onStickerAction(sticker, StickerPackItemViewHolder.this);
            }
        }

        class DragTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(sticker, StickerPackItemViewHolder.this);
                }
                // Returning false leaves the event unconsumed, so the handle view still handles it
                // after onStartDrag.
                return false;
            }
        }

    }

    /**
     * Holds the adapter and listener for holder subclasses; the adapter gives holders its activity
     * for icon loading.
     */
    public static abstract class StickerPackItemViewHolderBase extends BaseViewHolder {

        StickerPackItemListener listener;
        public StickerPackItemsAdapter adapter;

        public StickerPackItemViewHolderBase(StickerPackItemsAdapter adapter, View v, StickerPackItemListener listener) {
            super(v);
            this.adapter = adapter;
            this.listener = listener;
        }
    }
}
