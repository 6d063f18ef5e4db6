/*
 * Shows sticker images as rows, each a URL string that Glide loads into one ImageView with a
 * placeholder while loading. The adapter reads the caller's list directly, with no filtering, so a
 * caller that changes that list must call notifyDataSetChanged.
 */
package com.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

public class StickerPreviewAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> items;
    LayoutInflater inflater;

    public StickerPreviewAdapter(Context c, ArrayList<String> list) {
        context = c;
        items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Keeps the row's image view so a recycled row skips findViewById.
     */
    class StickerViewHolder {
        ImageView thumbnail;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        StickerViewHolder holder;
        // A row is inflated only when no recycled view is supplied.
        if (view == null) {
            holder = new StickerViewHolder();
            view = inflater.inflate(R.layout.onlinestkdatalist, null);
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_item);
            view.setTag(holder);
        } else {
            holder = (StickerViewHolder) view.getTag();
        }
        holder = (StickerViewHolder) view.getTag();
        String sticker = items.get(position);
        // Each string is passed to Glide as its load source, and a recycled row's image is
        // replaced by this position's image.
        Glide.with(context).load(sticker).placeholder(R.drawable.load_icon).into(holder.thumbnail);
        return view;
    }
}
