/*
 * Supplies ImageView cells for a list or grid: one cell per item, plus a trailing "more" cell
 * while includeMore holds a non-null bitmap. Items are typed loosely, but getView casts each one
 * to HasThumbnail to get its bitmap.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
    
    private ArrayList<?> mItems;
    private int mItemWidth;
    private int mItemHeight;
    private Bitmap mMore;

    public ThumbnailAdapter(Context c, ArrayList<?> items, int itemWidth, int itemHeight) {
        mItems = items;
        mItemWidth = itemWidth;
        mItemHeight = itemHeight;
        mMore = null;
    }

    public void includeMore(Bitmap bmp) {
        mMore = bmp;
    }
    
    public int getCount() {
        int n = mItems.size();
        // Calling includeMore(null) removes the extra cell again.
        if (mMore != null)
            n += 1;
        return n;
    }

    public Object getItem(int position) {
        // The extra cell reports a null item, which sets it apart from real items.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        // Layout, scaling and padding are set only when a view is created; a recycled view keeps
        // them and only its bitmap changes.
        if (convertView == null) {
            iv = new ImageView(parent.getContext());
            iv.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setPadding(2, 2, 2, 2);
        } else {
            iv = (ImageView) convertView;
        }
        Bitmap bm;
        if (position < mItems.size()) {
            // An item that does not implement HasThumbnail fails this cast with a
            // ClassCastException.
            HasThumbnail item = (HasThumbnail) mItems.get(position);
            bm = item.getThumbnail();
        } else {
            bm = mMore;
        }
        iv.setImageBitmap(bm);
        return iv;
    }

}
