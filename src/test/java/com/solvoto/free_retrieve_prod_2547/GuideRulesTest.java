/*
 * Robolectric tests that pin down two display rules: how MainGuideActivity.getTime turns a
 * millisecond count into clock text, and how NavDrawerListAdapter builds its fast-scroll sections
 * under each SectionIndexMethod. The time test needs a built activity because getTime is an
 * instance method, while the adapter tests only need the application context and a hand-built item
 * list.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.assertEquals;

import com.solvoto.free_retrieve_prod_2547.adapter.NavDrawerListAdapter;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules under the guide screens: times as the cover and resume block show them, index and page sections. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {

    @Test
    public void timesShowMinutesAndSecondsAndHoursOnlyWhenThereAreAny() throws Exception {
        AppTestSupport.resetApp();
        MainGuideActivity activity = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
        assertEquals("00:00", activity.getTime(0));
        // 65000 ms is 65 s, which is 1 min 5 s, so "01:05"; 3725000 ms is 3725 s, which is 1 h 2
        // min 5 s, so "01:02:05". The hours field appears only when it is nonzero, and 0 still
        // gives two padded fields.
        assertEquals("01:05", activity.getTime(65000));
        assertEquals("01:02:05", activity.getTime(3725000));
    }

    @Test
    public void indexSectionsAreFirstLettersInOrderEachAtItsFirstWord() {
        List<NavDrawerItem> words = new ArrayList<NavDrawerItem>();
        for (String word : new String[] {"yeast", "flour", "Water", "fold", "water"}) words.add(NavDrawerItem.index(word));
        NavDrawerListAdapter alphabetical = new NavDrawerListAdapter(RuntimeEnvironment.getApplication(), words, NavDrawerListAdapter.SectionIndexMethod.ALPHABETICAL);
        // The first letters are y, f, W, f, w; they are upper-cased, merged and sorted, so "Water"
        // and "water" share one W section.
        assertEquals("[F, W, Y]", Arrays.toString(alphabetical.getSections()));
        // Positions index into the list's own unsorted order: F maps to "flour" at 1, W to "Water"
        // at 2 and Y to "yeast" at 0.
        assertEquals(1, alphabetical.getPositionForSection(0));
        assertEquals(2, alphabetical.getPositionForSection(1));
        assertEquals(0, alphabetical.getPositionForSection(2));

        NavDrawerListAdapter none = new NavDrawerListAdapter(RuntimeEnvironment.getApplication(), words, NavDrawerListAdapter.SectionIndexMethod.NONE);
        assertEquals(0, none.getSections().length);

        List<NavDrawerItem> contents = new ArrayList<NavDrawerItem>();
        contents.add(NavDrawerItem.page("Welcome", 1));
        contents.add(NavDrawerItem.bookmark("Flour", 2, 5));
        contents.add(NavDrawerItem.page("Mixing", 3));
        contents.add(NavDrawerItem.page("Baking", 4));
        NavDrawerListAdapter pages = new NavDrawerListAdapter(RuntimeEnvironment.getApplication(), contents, NavDrawerListAdapter.SectionIndexMethod.PAGES);
        // Under PAGES only page items become sections, so the bookmark "Flour" is left out.
        // "Mixing" is section 1 but position 2 because the bookmark still takes position 1 in the
        // list.
        assertEquals("[Welcome, Mixing, Baking]", Arrays.toString(pages.getSections()));
        assertEquals(2, pages.getPositionForSection(1));
    }
}
