/*
 * Backs a navigation drawer list of NavDrawerItem rows and, as a SectionIndexer, supplies
 * fast-scroll sections that are built once in the constructor. addIndexes maps each section label
 * to the first position that carries it and then orders the labels into the sections array.
 * getPositionForSection resolves a section back to a position through that map. getView reuses or
 * inflates a row, fills the icon, title and selected marker, then picks a style by item type. Each
 * style method starts with resetStyle, so a recycled row drops the padding, colours and typeface
 * left by the item type it showed before.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class NavDrawerListAdapter extends BaseAdapter implements SectionIndexer {

    // Sections can be built from nothing, from the first letter of each title, or from the page titles
    public static enum SectionIndexMethod {
        NONE, ALPHABETICAL, PAGES;
    }

    private static final Pattern LETTER_PATTERN = Pattern.compile("[a-zA-Z]");
    private Context context;
    private List<NavDrawerItem> navDrawerItems;
    /**
     * Maps a section label to a list position. As a TreeMap its keys come out in natural String
     * order, which is the alphabetical order ALPHABETICAL sections need.
     */
    private Map<String, Integer> indexMap = new TreeMap<String, Integer>();
    /**
     * Section labels in display order. Index i here is the section number that
     * getPositionForSection receives.
     */
    private String[] sections;

    public NavDrawerListAdapter(Context context, List<NavDrawerItem> navDrawerItems, SectionIndexMethod indexMethod){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        addIndexes(indexMethod);
    }

    private void addIndexes(SectionIndexMethod indexMethod) {
        // A null or NONE method leaves the map empty, so sections becomes an empty array and the
        // list shows no sections.
        if (indexMethod != null && !indexMethod.equals(SectionIndexMethod.NONE)) {
            if (indexMethod.equals(SectionIndexMethod.ALPHABETICAL)) {
                int itemSize = navDrawerItems.size();
                // Walking backwards makes each put overwrite a letter with a smaller position, so
                // the map ends up holding the first position per letter. For example, with titles
                // Apple, Banana, Avocado at 0, 1 and 2, A is put at 2 and then at 0, and B is put
                // at 1. Every title must be non-empty, since substring(0, 1) throws on an empty
                // string.
                for (int i = itemSize - 1; i >= 0; i--) {
                    String section = navDrawerItems.get(i).getTitle().substring(0, 1);
                    // Upper-casing puts apple and Avocado in the same section A.
                    section = section.toUpperCase();

                    indexMap.put(section, i); // map, remove duplicate entries
                }
            }
            else if (indexMethod.equals(SectionIndexMethod.PAGES)) {
                int itemSize = navDrawerItems.size();
                for (int i = itemSize - 1; i >= 0; i--) {
                    NavDrawerItem item = navDrawerItems.get(i);
                    // Only PAGE items become sections, keyed by their full title. Two pages with
                    // the same title share one section at the earlier position.
                    if (item.getItemType().equals(NavDrawerItem.ItemType.PAGE)) {
                        indexMap.put(item.getTitle(), i); // map, remove duplicate entries
                    }
                }
            }
        }
        else {
            // if no index, clear indexMap
            indexMap.clear();
        }

        List<String> indexList = new ArrayList<String>(indexMap.keySet()); // list of letters in map
        // Letters sort alphabetically; page sections keep the order of their pages in the list.
        Collections.sort(indexList, SectionIndexMethod.PAGES.equals(indexMethod) ? new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Orders page sections by the position of their first page. Positions are
                // non-negative list indexes, so the subtraction cannot overflow.
                return indexMap.get(lhs) - indexMap.get(rhs);
            }
        } : null);
        sections = new String[indexList.size()]; // simple conversion to String array
        indexList.toArray(sections);
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled row is reused whatever item type it last showed, which is why each style
        // method resets first.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtSelected = (TextView) convertView.findViewById(R.id.list_item_selected);

        NavDrawerItem item = navDrawerItems.get(position);

        int icon = item.getIcon();
        if (icon != -1) { // if icon is not defined, hide icon view, else set image resource.
            imgIcon.setVisibility(View.VISIBLE);
            imgIcon.setImageResource(icon);
        }
        else {
            // The left text padding of 20 set below lasts only for item types the switch does not
            // style, because resetStyle sets that padding to 0 for every styled type.
            imgIcon.setVisibility(View.GONE);
            // set padding
            txtTitle.setPadding(20, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
        }
        txtTitle.setText(item.getTitle());
        // The marker is hidden with INVISIBLE, not GONE, so it keeps its space whether or not the
        // item is selected.
        txtSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        switch (item.getItemType()) {
            case COVER_HEADER:
                styleForCoverHeader(txtTitle, convertView, item);
                break;
            case HEADER:
                styleForHeader(txtTitle, convertView, item);
                break;
            case PAGE:
                styleForPage(txtTitle, convertView, item);
                break;
            case VIDEO_BOOKMARK:
                styleForBookmark(txtTitle, convertView, item);
                break;
            case INDEX_WORD:
                styleForIndex(txtTitle, convertView, item);
                break;
            case RELATED_CONTENT:
                styleForRelatedContent(txtTitle, convertView, item);
                break;
            default:
                break;
        }
        // The tag lets code holding only the row view get back to its NavDrawerItem.
        convertView.setTag(item);
        return convertView;
    }

    /**
     * Styled like a page row, with an indent of 40, and the icon view is reused for the related
     * content's cover image.
     */
    private void styleForRelatedContent(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);

        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        txtTitle.setPadding(40, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());

        try {
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            RelatedContent relatedContent = (RelatedContent) item.getModel();
            // A model that is not RelatedContent, or a failed load, is only printed, and the row
            // keeps its page-like styling. The item's icon is used as the placeholder.
            UrlImageViewHelper.setUrlDrawable(imgIcon, relatedContent.getCoverImageUrl(), item.getIcon(), DateUtils.WEEK_IN_MILLIS);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void styleForHeader(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);

        // resetStyle has just zeroed the row padding, so the +36 gives 36 at top and bottom
        // instead of growing each time the row is reused.
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop()+36, convertView.getPaddingRight(), convertView.getPaddingBottom()+36);
        convertView.setBackgroundColor(Color.parseColor("#efefef"));
        txtTitle.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);
        txtTitle.setSingleLine(false);
        txtTitle.setTextSize(16);
        txtTitle.setTextColor(Color.parseColor("#000000"));
        txtTitle.setTypeface(null, Typeface.BOLD);

        //hide the selected indicator
        TextView txtSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
        // A height of 0 hides the marker. resetStyle restores it the next time this row is styled.
        txtSelected.setHeight(0);
    }

    private void styleForBookmark(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);

        // Bookmarks are indented 68, deeper than the 40 of pages, and are drawn smaller and grey.
        txtTitle.setPadding(68, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
        txtTitle.setTextSize(13);
        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        txtTitle.setTextColor(Color.parseColor("#777777"));
    }

    private void styleForPage(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);
        txtTitle.setSingleLine(true);
        txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        txtTitle.setPadding(40, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
        // Only a selected page gets the accent colour and bold text. An unselected page keeps the
        // black, normal text from resetStyle.
        if (item.isSelected()) {
            txtTitle.setTextColor(Color.parseColor("#2A9FD6"));
            txtTitle.setTypeface(null, Typeface.BOLD);
        }
    }

    private void styleForIndex(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);

        // Unlike the other styles, this one indents the whole row by 40 and leaves the title's own
        // left padding at 0.
        convertView.setPadding(40, 0, 0, 0);
    }

    private void styleForCoverHeader(TextView txtTitle, View convertView, NavDrawerItem item) {
        resetStyle(txtTitle, convertView);

        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop()+36, convertView.getPaddingRight(), convertView.getPaddingBottom()+36);
        convertView.setBackgroundColor(Color.parseColor("#efefef"));
        txtTitle.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);
        txtTitle.setSingleLine(false);
        txtTitle.setTextSize(16);
        txtTitle.setTextColor(Color.parseColor("#000000"));
        txtTitle.setTypeface(null, Typeface.BOLD);

        TextView txtSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
        // Unlike styleForHeader, the cover header keeps its selected marker and pads it to line up
        // with the title.
        txtSelected.setPadding(txtTitle.getPaddingLeft(), 13, txtTitle.getPaddingRight(), 13);
    }

    /**
     * Returns the row to a baseline: no row padding, a transparent background, no left text
     * padding, size 15, black, and normal weight.
     */
    private void resetStyle(TextView txtTitle, View convertView) {
        convertView.setPadding(0, 0, 0, 0);
        convertView.setBackgroundColor(Color.TRANSPARENT);
        txtTitle.setPadding(0, txtTitle.getPaddingTop(), txtTitle.getPaddingRight(), txtTitle.getPaddingBottom());
        txtTitle.setTextSize(15);
        txtTitle.setTextColor(Color.parseColor("#000000"));
        txtTitle.setTypeface(null, Typeface.NORMAL);

        //show the selected indicator
        TextView txtSelected = (TextView) convertView.findViewById(R.id.list_item_selected);
        // Uses the row's current height. A row that has not been laid out yet reports 0 here, so
        // its marker stays collapsed.
        txtSelected.setHeight(convertView.getHeight());
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // An index outside sections, such as any index while sections is empty, lands in the empty
        // catch and yields position 0.
        int position = 0;
        try {
            position = indexMap.get(sections[i]);
        }
        catch (Exception ex) {}
        return position;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0, so sections are not tracked back from positions.
        return 0;
    }
}
