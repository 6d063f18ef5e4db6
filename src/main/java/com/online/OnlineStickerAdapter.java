/*
 * Shows sticker packs as rows with a thumbnail loaded by Glide and a title taken from each image
 * URL's file name. items is what the view displays, while allItems is the full list that
 * StickerFilter searches on every pass. publishResults swaps items for the match list and then
 * notifies the view. setItems points both fields at a new list, so any filter in effect is dropped
 * until it is run again.
 */
package com.online;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

public class OnlineStickerAdapter extends BaseAdapter implements Filterable {
    Context context;
    /**
     * Created on the first getFilter call and reused for every later call.
     */
    StickerFilter stickerFilter;
    /**
     * The rows now shown; after filtering this is a new list, not allItems.
     */
    ArrayList<StickerItem> items;
    /**
     * Every filter pass starts from this list, so earlier narrowing never compounds.
     */
    ArrayList<StickerItem> allItems;
    LayoutInflater inflater;


    /**
     * Both fields share the given list, so until a filter publishes, a change to one is seen
     * through the other.
     */
    public OnlineStickerAdapter(Context c, ArrayList<StickerItem> list) {
        context = c;
        items = list;
        allItems = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public StickerItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list the constructor was given; both fields then point at the same list, which
     * the filter searches.
     */
    public void setItems(ArrayList<StickerItem> items) {
        this.items = items;
        this.allItems = this.items;
        notifyDataSetChanged();
    }

    /**
     * Keeps a row's two child views so a recycled row skips findViewById.
     */
    class PackViewHolder {
        ImageView thumbnail;
        TextView title;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Filter getFilter() {
        if (stickerFilter == null) {
            stickerFilter = new StickerFilter();
        }

        return stickerFilter;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PackViewHolder holder;
        // A null view means nothing can be recycled, so the row is inflated and its holder is
        // stored as the tag.
        if (view == null) {
            holder = new PackViewHolder();
            view = inflater.inflate(R.layout.onlinelist, null);
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_item1);
            holder.title = (TextView) view.findViewById(R.id.txttext);
            view.setTag(holder);
        } else {
            holder = (PackViewHolder) view.getTag();
        }
        holder = (PackViewHolder) view.getTag();
        StickerItem sticker = items.get(position);
        // The display name is the part of the file name between the last '_' and the extension.
        String name = sticker.imageUrl.substring(sticker.imageUrl.lastIndexOf("_") + 1, sticker.imageUrl.lastIndexOf("."));
        Glide.with(context).load(sticker.imageUrl).placeholder(R.drawable.load_icon).into(holder.thumbnail);

        // Upper-cases only the first character, for example "cats" becomes "Cats"; the name needs
        // at least one character for substring(0, 1).
        String nameChange = name.substring(0, 1).toUpperCase() + name.substring(1);
        holder.title.setText(nameChange);
        return view;
    }

    class StickerFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint publishes allItems itself, which restores the full list.
            if (constraint != null && constraint.length() > 0) {
                // Both the constraint and the name are lower-cased, so matching ignores case.
                constraint = constraint.toString().toLowerCase();
                ArrayList<StickerItem> filterList = new ArrayList<StickerItem>();
                for (int i = 0; i < allItems.size(); i++) {
                    // Uses the same last-underscore-to-extension name that getView shows, so
                    // matching follows the visible title.
                    String packName = allItems.get(i).imageUrl.substring(allItems.get(i).imageUrl.lastIndexOf("_") + 1, allItems.get(i).imageUrl.lastIndexOf("."));
                    // This is a prefix match: "ca" matches "cats" but not "bobcat".
                    if (packName.toLowerCase().startsWith(constraint + "")) {
                        try
                        {
                            filterList.add(allItems.get(i));
                        }
                        catch (Exception e)
                        {
                            Log.d("Error :",e.getMessage());
                        }
                    }

                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // Android's Filter calls this on the UI thread after performFiltering has run on a
            // worker thread.
            items = (ArrayList<StickerItem>) results.values;
            notifyDataSetChanged();
        }

    }

}
