/*
 * Supplies search autocomplete suggestions from the titles of navigation drawer items. The
 * constructor copies each title into an in-memory list and starts with no cursor. Each filter run
 * builds a SuggestionsCursor that copies that list and drops words not starting with the typed
 * text, ignoring case. The cursor has an _id column holding the row position and a WORD column
 * holding the word, which the adapter binds to the item layout's text view.
 */
package com.solvoto.free_retrieve_prod_2547.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SimpleCursorAdapter;

import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoCompleteSearchAdapter extends SimpleCursorAdapter {

    /**
     * Column order matters: getLong answers only index 0 (_id) and getString only index 1 (WORD).
     */
    private static final String[] mFields = new String[]{"_id", "WORD"};
    private static final String[] mVisible = new String[]{"WORD"};
    private static final int[] mViewIds = new int[]{R.id.search_autocomplete_text};
    /**
     * The words of this adapter, which its SuggestionsCursors filter.
     */
    private final List<String> allWords = new ArrayList<String>();

    @SuppressLint("NewApi")
    public AutoCompleteSearchAdapter(Context context, List<NavDrawerItem> navIndexItems) {
        // Starts with a null cursor and flags 0, so no content observer is registered; rows appear
        // only once a filter result replaces the cursor.
        super(context, R.layout.search_autocomplete_item, null, mVisible, mViewIds, 0);

        // extract the search words from the nav drawer items
        for (NavDrawerItem navIndexItem : navIndexItems) {
            allWords.add(navIndexItem.getTitle());
        }
    }

    /**
     * The adapter's filter calls this off the UI thread for each constraint and swaps in the
     * returned cursor; allWords is only read here.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        return new SuggestionsCursor(constraint);
    }

    private class SuggestionsCursor extends AbstractCursor {
        private List<String> results = new ArrayList<String>();

        public SuggestionsCursor(CharSequence constraint) {
            // Add all the words to our list that begin with the constraint
            // CharSequence
            results.addAll(allWords);
            // A null or empty constraint keeps every word. Otherwise the test is a lowercase
            // prefix match: with words Hello, Help and Settings and constraint HE, the cursor
            // holds Hello and Help, with _id 0 and 1.
            if (!TextUtils.isEmpty(constraint)) {
                String constraintString = constraint.toString().toLowerCase();
                Iterator<String> iter = results.iterator();
                while (iter.hasNext()) {
                    if (!iter.next().toLowerCase().startsWith(constraintString))
                        iter.remove();
                }
            }
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public String[] getColumnNames() {
            return mFields;
        }

        @Override
        public long getLong(int column) {
            // The current position doubles as the row id, so ids run from 0 to getCount()-1 and
            // are renumbered on every filter run.
            if (column == 0)
                return mPos;
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public String getString(int column) {
            if (column == 1)
                return results.get(mPos);
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public short getShort(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public int getInt(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public float getFloat(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public double getDouble(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public boolean isNull(int column) {
            return false;
        }
    }
}
