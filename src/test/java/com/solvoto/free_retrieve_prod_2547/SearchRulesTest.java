/*
 * Checks search behavior through the app's own classes under Robolectric: SearchResult's fragment
 * rewriting, row building and view recycling in the three result list adapters,
 * TranscriptSearchResultModel's JSON reading, the index-word suggestion cursor and UrlBuilder's
 * parameter handling. The adapter tests first call AppTestSupport.resetApp, then start
 * MainGuideActivity and use it as the context that inflates the rows. The other tests need no
 * activity.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.adapter.SearchRelatedContentResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.adapter.SearchResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.adapter.StoreSearchResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.helper.UrlBuilder;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.model.TranscriptSearchResultModel;
import com.solvoto.free_retrieve_prod_2547.search.AutoCompleteSearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules under the searches: highlights, fragments, recycled rows, transcript rows, suggestions, request URLs. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Test
    public void highlightSpansBecomeEmphasisOneMatchAtATime() {
        // Only spans written with single quotes are expected to turn into em; the third span, with
        // double quotes around highlight, must come back unchanged.
        SearchResult result = new SearchResult().withFragment("<span class='highlight'>salt</span> and <span class='highlight'>yeast</span>, <span class=\"highlight\">flour</span>");
        assertEquals("<em>salt</em> and <em>yeast</em>, <span class=\"highlight\">flour</span>", result.getFragment());
    }

    @Test
    public void resultRowsShowTwoFragmentsWithoutTimeCodesUnlessThereIsAudio() throws Exception {
        AppTestSupport.resetApp();
        MainGuideActivity activity = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
        // Three fragments: two start with m:ss.s: time codes like those ContentServer.timeCode
        // writes (70.5 seconds gives 1:10.5:), and the third has none.
        String fragments = "<p class=\"fragment\">0:42.0: add the yeast</p><p class=\"fragment\">1:10.5: stir the yeast</p><p class=\"fragment\">third yeast</p>";
        SearchResult text = new SearchResult().withId(1).withTitle("Text").withFragment("").withContentMatchFragment(fragments);
        SearchResult audio = new SearchResult().withId(2).withTitle("Audio").withFragment("").withContentMatchFragment(fragments).withHasAudioResults(true);
        SearchResultListAdapter adapter = new SearchResultListAdapter(activity, Arrays.asList(text, audio), "yeast");

        // Row 0 must show only the first two fragments, with their time codes removed and a blank
        // line between them; trim ignores any whitespace around them.
        TextView shown = (TextView) adapter.getView(0, null, null).findViewById(R.id.search_result_description);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("add the yeast\n\nstir the yeast", shown.getText().toString().trim());
        // The same fragments on a result flagged with audio hits leave the description hidden.
        assertEquals(View.GONE, adapter.getView(1, null, null).findViewById(R.id.search_result_description).getVisibility());
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnResult() throws Exception {
        AppTestSupport.resetApp();
        MainGuideActivity activity = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
        // Only the visibility of the guide container and image is checked, so nothing depends on
        // the image URL loading.
        SearchResult inGuide = new SearchResult().withId(1).withTitle("Mint").withFragment("about mint").withGuideTitle("Herb Garden").withGuideImageUrl("http://127.0.0.1:1/recycled.png");
        SearchResult plain = new SearchResult().withId(2).withTitle("Basil").withFragment("");
        List<SearchResult> results = Arrays.asList(inGuide, plain);
        // With the store item on, the adapter has one more row after the two results, which is
        // fetched at position 2 below.
        SearchResultListAdapter guideSearch = new SearchResultListAdapter(activity, results, "mint").setShouldShowSearchStoreItem(true);
        // Each adapter gets the same checks on one row view, which is reused across positions.
        for (BaseAdapter adapter : new BaseAdapter[] {guideSearch, new StoreSearchResultListAdapter(activity, results, "mint"), new SearchRelatedContentResultListAdapter(activity, results)}) {
            View row = adapter.getView(0, null, null);
            assertEquals(View.VISIBLE, row.findViewById(R.id.search_result_guide_container).getVisibility());
            // Reusing the guide row for the plain result must hide the guide container and
            // overwrite the title and description; the empty fragment gives an empty description.
            row = adapter.getView(1, row, null);
            assertEquals(View.GONE, row.findViewById(R.id.search_result_guide_container).getVisibility());
            assertEquals("Basil", ((TextView) row.findViewById(R.id.search_result_title)).getText().toString());
            assertEquals("", ((TextView) row.findViewById(R.id.search_result_description)).getText().toString());
            // Handing the plain row back for result 0 must make the guide image visible again.
            assertEquals(View.VISIBLE, adapter.getView(0, row, null).findViewById(R.id.search_result_guide_image).getVisibility());
        }
        // the store row, recycled for a result, gives way to a result row
        View store = guideSearch.getView(2, null, null);
        assertEquals("Mint", ((TextView) guideSearch.getView(0, store, null).findViewById(R.id.search_result_title)).getText().toString());
    }

    @Test
    public void transcriptBookmarksShowOnlyWithHitsAndLinesAlways() throws Exception {
        // A bookmark with no hits field counts as having none and stays hidden, as does hits 0,
        // while hits 2 shows it; these objects have the shape ContentServer.transcriptSearch
        // writes.
        assertFalse(TranscriptSearchResultModel.fromJson(101, "{\"isBookmark\":true,\"plaintext\":\"Mint\",\"html\":\"Mint\",\"seconds\":30,\"pageId\":1021}").isShouldShow());
        assertFalse(TranscriptSearchResultModel.fromJson(101, "{\"isBookmark\":true,\"plaintext\":\"Mint\",\"html\":\"Mint\",\"seconds\":30,\"pageId\":1021,\"hits\":0}").isShouldShow());
        assertTrue(TranscriptSearchResultModel.fromJson(101, "{\"isBookmark\":true,\"plaintext\":\"Mint\",\"html\":\"Mint\",\"seconds\":30,\"pageId\":1021,\"hits\":2}").isShouldShow());
        // A transcript line is shown whatever its hits; its seconds become the time, and the first
        // argument of fromJson becomes the guide id.
        TranscriptSearchResultModel line = TranscriptSearchResultModel.fromJson(101, "{\"isBookmark\":false,\"plaintext\":\"pot\",\"html\":\"pot\",\"seconds\":33,\"pageId\":1021}");
        assertTrue(line.isShouldShow());
        assertEquals(33, line.getTime());
        assertEquals(101, line.getGuideId());
    }

    @Test
    public void suggestionsAreIndexWordsStartingWithTheTypedTextInAnyCase() {
        List<NavDrawerItem> words = new ArrayList<NavDrawerItem>();
        // lazy contains zy, but not at the start, so it must not be suggested.
        for (String word : new String[] {"zygote", "Zymase", "lazy"}) words.add(NavDrawerItem.index(word));
        AutoCompleteSearchAdapter adapter = new AutoCompleteSearchAdapter(RuntimeEnvironment.getApplication(), words);

        // The query is typed in mixed case to show that matching ignores case.
        Cursor cursor = adapter.runQueryOnBackgroundThread("zY");
        List<String> found = new ArrayList<String>();
        while (cursor.moveToNext()) found.add(cursor.getString(1));
        // Sorted because the cursor's order isn't part of the rule; String order puts Zymase
        // before zygote because uppercase Z sorts before lowercase z.
        Collections.sort(found);
        assertEquals("[Zymase, zygote]", found.toString());
    }

    @Test
    public void urlsKeepParameterOrderEncodeOnRequestAndEndCleanly() {
        // The base URL already carries method=search; the later method parameter replaces its
        // value in place, so method stays first.
        UrlBuilder url = new UrlBuilder("http://host/ModernSearchAjax.spr?method=search")
                .addParameter("bookId", 101)
                .addParameterEncoded("query", "salt & yeast")
                .addParameter("method", "searchTranscript");
        // The value given to addParameterEncoded appears form-encoded, with each space as + and &
        // as %26.
        assertEquals("http://host/ModernSearchAjax.spr?method=searchTranscript&bookId=101&query=salt+%26+yeast", url.toString());
        // Empty custom parameters add no question mark, and the bookmark follows a hash sign.
        assertEquals("http://host/a.spr#top", new UrlBuilder("http://host/a.spr").setCustomParameters("").setBookmark("top").getUrl());
        // Custom parameters that begin with & are joined to the existing query without a doubled
        // &.
        assertEquals("http://host/a.spr?x=1&y=2", new UrlBuilder("http://host/a.spr").addParameter("x", 1).setCustomParameters("&y=2").getUrl());
    }
}
