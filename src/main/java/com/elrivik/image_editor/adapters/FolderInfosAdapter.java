/*
 * Turns a list of FolderBrowser objects into folder rows, each showing a count label, the folder
 * name, a shortened path and a strip driven by that folder's own topItemsAdapter. Binding links
 * holder and browser in both directions, and recycling undoes both links. The selection listener
 * is handed to every holder when it is created; the adapter itself never calls it.
 */
package com.elrivik.image_editor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.util.PathUtils;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.FolderBrowser;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

public class FolderInfosAdapter extends RecyclerView.Adapter<FolderBrowser.FolderViewHolder> {
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<FolderBrowser> folders;
    private LayoutInflater inflater;
    private FolderInfosAdapter.OnFolderSelectedListener listener;

    public FolderInfosAdapter(Context context, ArrayList<FolderBrowser> folders, OnFolderSelectedListener listener) {
        this.folders = folders;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderBrowser.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_folder_infos_list_item, parent, false);
        return new FolderBrowser.FolderViewHolder(view, listener);
    }

    @Override
    public void onViewRecycled(FolderBrowser.FolderViewHolder holder) {
        super.onViewRecycled(holder);

        // Undoes both ends of the link made in onBindViewHolder, so the browser stops pointing at
        // a view that may soon show another folder.
        if(holder.browser != null) {
            holder.browser.viewHolder = null;
            holder.browser = null;
        }
    }

    @Override
    public void onBindViewHolder(FolderBrowser.FolderViewHolder holder, int position) {
        FolderBrowser info = folders.get(position);

        // Two-way link: info.viewHolder lets the browser reach the row currently showing it.
        holder.browser = info;
        info.viewHolder = holder;

        int itemCount = info.itemCount;

        // Five or more items reads as, e.g., "View All 7"; fewer shows the bare number, e.g. "3".
        if(itemCount >= 5) {
            holder.countText.setText("View All " + itemCount);
        } else {
            holder.countText.setText(itemCount + "");
        }

        holder.nameText.setText(info.folderName);
        holder.pathText.setText(PathUtils.shortenPath(info.getPath()));

        // A null topItemsAdapter clears the holder's previous strip.
        if(info.topItemsAdapter != null) {
            holder.setTopItemsAdapter(info.topItemsAdapter);
        } else {
            holder.setTopItemsAdapter(null);
            Utils.logDebug("===== This line should not be reached After real loading:- " + info.folderName);
        }
    }

    /**
     * Given to each FolderViewHolder; receives the FolderBrowser of the chosen row.
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(FolderBrowser info);
    }
}
