/*
 * Feeds a grid with one row per Guide, each showing the guide's title and, when the guide has a
 * cover URL, a cover loaded through UrlImageViewHelper with a loading placeholder and a one-week
 * cache. The guides are copied into the adapter's own list at construction. getItem, getPosition,
 * getCount and getView all read that list, and the super call hands ArrayAdapter no items of its
 * own.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.Guide;

import java.util.ArrayList;
import java.util.List;

public class LibraryGridViewAdapter extends ArrayAdapter {
    private final Context context;
    /**
     * Holds references copied from the constructor's list, so later adds or removes on the
     * caller's list do not reach the grid.
     */
    private final List<Guide> guides = new ArrayList<Guide>();

    public LibraryGridViewAdapter(Context context, List<Guide> values) {
        super(context, 0);
        this.context = context;
        this.guides.addAll(values);
    }

    public Guide getItem(int i) {
        return guides.get(i);
    }

    public int getPosition(Guide item) {
        return guides.indexOf(item);
    }

    @Override
    public int getCount() {
        return guides.size();
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Guide guide = guides.get(position);

        // check if convert view is already there
        boolean viewNotInitialized = convertView == null || convertView.getTag() == null ||
                !(convertView.getTag() instanceof Guide) ||
                ((Guide) convertView.getTag()).getId() != guide.getId();

        // A recycled view is reused only when its tag is a Guide with the same id. A null tag, or
        // a view that showed guide 3 now asked for guide 5, inflates a fresh row, so a row is
        // never rebound in place.
        if (viewNotInitialized) {
            // The context must be an Activity, or this cast throws.
            View rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.library_grid_horz_item, parent, false);
            TextView textViewTitle = (TextView) rowView.findViewById(R.id.library_item_text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.library_item_image);
            textViewTitle.setText(guide.getTitle());
            if (guide.getCoverUrl() != null && guide.getCoverUrl().length() > 0) {
                try {
                    // Any Throwable from the loader hides the cover instead of failing the row.
                    UrlImageViewHelper.setUrlDrawable(imageView, guide.getCoverUrl(), R.drawable.loading, DateUtils.WEEK_IN_MILLIS);
                } catch (Throwable e) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            else {
                imageView.setVisibility(View.INVISIBLE);
            }

            // The tag is what the reuse check above reads when this row comes back as convertView.
            rowView.setTag(guide);
            convertView = rowView;
        }

        return convertView;
    }

}
