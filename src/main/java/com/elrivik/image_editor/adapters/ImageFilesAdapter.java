/*
 * Supplies the grid of files inside one folder and lets callers fill in real icons only for rows
 * on screen. Each holder is created with this adapter and the click listener; onBindViewHolder
 * gives it its File, and loadRealImagesForItems, called with the grid's manager and view, walks
 * the visible range asking each holder to load its icon. The context, names, manager, browser and
 * RecyclerView fields are public, so other code can read or replace them.
 */
package com.elrivik.image_editor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.FolderBrowser;
import com.elrivik.wasticker.R;

import java.io.File;

/**
 * Grid adapter for the files of one folder. Row count comes from fileNames, but each row is bound
 * from folder.getFile(position), so both must describe the same files in the same order.
 */
public class ImageFilesAdapter extends RecyclerView.Adapter<FolderBrowser.FileViewHolder> {
    public Context context;
    public String[] fileNames;
    public RecyclerView.LayoutManager layoutManager;
    public FolderBrowser folder;
    public RecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * Passed to every FileViewHolder; this class never calls it itself.
     */
    private FileClickListener clickListener;

    public ImageFilesAdapter(Context context, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView,
                      String[] fileNames, FolderBrowser folder, FileClickListener listener) {
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.context = context;
        this.fileNames = fileNames;
        this.inflater = LayoutInflater.from(context);
        this.folder = folder;

        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return fileNames.length;
    }

    @Override
    public FolderBrowser.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_files_in_folder_big, parent, false);
        return new FolderBrowser.FileViewHolder(view, this, clickListener);
    }

    /**
     * Only calls super; no per-holder state is released here.
     */
    @Override
    public void onViewRecycled(FolderBrowser.FileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Loads the real images to the files which are currently displayed as defer placeholder
     */
    public void loadRealImagesForItems(GridLayoutManager layoutManager, RecyclerView rv) {
        try {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // The upper bound never exceeds getItemCount(); positions with no attached view are
            // skipped by the null check below.
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition() > getItemCount() ? getItemCount() : layoutManager.findLastVisibleItemPosition();

            for(int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                View view = layoutManager.findViewByPosition(i);
                if(view != null) {
                    // The cast holds because onCreateViewHolder only ever makes FileViewHolders.
                    FolderBrowser.FileViewHolder holder = (FolderBrowser.FileViewHolder) rv.getChildViewHolder(view);
                    if(holder != null)
                        holder.loadIconIfVisible();
                }
            }
        } catch (Exception e) {
            // An IndexOutOfBoundsException is dropped silently, anything else is logged with its
            // stack trace; either way the remaining positions are not visited.
            if(!(e instanceof IndexOutOfBoundsException)) {
                Utils.logDebug("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(FolderBrowser.FileViewHolder item, int position) {
        // Binding takes the file from the FolderBrowser, not from fileNames.
        item.bind(folder.getFile(position));
    }

    /**
     * Receives the clicked File together with a Drawable.
     */
    public interface FileClickListener {
        void onFileClicked(File file, Drawable drawable);
    }
}
