/*
 * Fills a folder's preview strip with one tile per File: a shortened file name plus an icon that
 * FileIconLoader loads in the background, with the file's default icon used when loading fails.
 * The click handler goes to each holder at creation. Each holder records its current file and
 * bitmap, and the callbacks compare that file with the one they were started for before touching
 * the view.
 */
package com.elrivik.image_editor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.FolderBrowser;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.ArrayList;

public class FolderTopItemsAdapter extends RecyclerView.Adapter<FolderBrowser.TopItemViewHolder> {
    /**
     * Held by reference; the row count and binding read it live.
     */
    private ArrayList<File> files;
    private final FolderBrowser.FileSelectionListener clickHandler;
    private Context context;
    private LayoutInflater inflater;

    public FolderTopItemsAdapter(Context context, ArrayList<File> files,
                                 FolderBrowser.FileSelectionListener clickHandler) {
        this.files = files;
        this.context = context;

        inflater = LayoutInflater.from(context);

        this.clickHandler = clickHandler;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public FolderBrowser.TopItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_folder_top_items, parent, false);
        return new FolderBrowser.TopItemViewHolder(view, clickHandler);
    }

    @Override
    public void onBindViewHolder(final FolderBrowser.TopItemViewHolder holder, int position) {
        holder.file = files.get(position);

        // The label view may be absent from the layout, so it is null-checked; iconView is used
        // without a check.
        if(holder.label != null) {
            holder.label.setText(Utils.shortenFileName(holder.file.getName()));
        }

        // A new loader is started on every bind, and nothing cancels it on rebind. A late callback
        // for a file the holder no longer shows is dropped.
        final File file = holder.file;
        FileIconLoader iconLoader = new FileIconLoader(context, holder.file, new FileIconLoader.IconCallback() {
            @Override
            public void onFailure() {
                if (holder.file != file)
                    return;
                holder.bitmap = FileIconLoader.getDefaultIcon(FolderTopItemsAdapter.this.context, holder.file);
                holder.iconView.setImageBitmap(holder.bitmap);
            }

            @Override
            public void onSuccess(Bitmap bitmapIcon) {
                if (holder.file != file)
                    return;
                // holder.bitmap is set first, so if setImageBitmap throws, the holder already
                // records the new icon while the view keeps its old image; the error is only
                // printed.
                try {
                    holder.bitmap = bitmapIcon;
                    holder.iconView.setImageBitmap(bitmapIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Started only after the callback is fully wired.
        iconLoader.loadInBackground();
    }

    /**
     * Defers to the default, so every row shares one view type and the single layout inflated in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }
}
