/*
 * Robolectric tests that drive MainGuideActivity through its search screens: search inside a guide
 * and its transcript dialogs, library search with paging and shelves, store search, and
 * related-knowledge search. Each test starts the test server, resets the app, then opens the
 * library or a guide as a named user through AppTestSupport. Replies arrive asynchronously, so the
 * helpers poll with idleUntil until the android.R.id.list results list is visible and filled, or
 * until the paging header shows the expected text. Rows are built through the list adapter's
 * getView, so rows that are off screen can still be read and clicked. @Config fixes the screen at
 * 360 by 800 dp.
 */
package com.solvoto.free_retrieve_prod_2547;

import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.idleUntil;
import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.text;
import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.waitForTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.free_retrieve_prod_2547.fragments.guide.SearchGuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.library.LibraryFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.library.SearchLibraryFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.RelatedContentFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.SearchRelatedContentFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.SearchStoreFragment;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.search.AutoCompleteSearchAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 7 to 10: searching a guide, its transcripts, the library, the store and related knowledge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SearchJobsTest {

    /**
     * Set by each test when it opens the library or a guide; every helper reads it.
     */
    private MainGuideActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.resetApp();
    }

    /** Types the query into the action bar's search view and submits it. */
    private void search(String query) throws Exception {
        // The menu action runs first so that the search view exists in the action bar; setQuery
        // with submit true then fires the same submit path as the keyboard.
        AppTestSupport.optionsMenu(activity, R.id.action_search);
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery(query, true);
    }

    private ListView results() throws Exception {
        // A list that exists but is still hidden or has no adapter does not count, so a search
        // still loading is not read as an empty result.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
            }
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private List<String> resultTitles() throws Exception {
        ListAdapter adapter = results().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only SearchResult items with an id above 0 are counted as titles; other adapter
            // items and results without a positive id are skipped.
            if (item instanceof SearchResult && ((SearchResult) item).getId() > 0) titles.add(((SearchResult) item).getTitle());
        }
        return titles;
    }

    /** A result row as the list shows it. */
    private View row(String title) throws Exception {
        ListView list = results();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SearchResult && title.equals(((SearchResult) item).getTitle())) {
                // Builds a fresh view for the matching position instead of using an on-screen
                // child, so rows outside the visible area work too; clicking it still runs the
                // row's listeners.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no result " + title);
    }

    private View header() throws Exception {
        ListView list = results();
        // Uses the on-screen first child when it is the results header, which carries
        // search_results_empty; otherwise it builds adapter position 0, where ListView's
        // header-wrapping adapter puts the single header.
        return list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.search_results_empty) != null
                ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
    }

    private void waitForPages(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The header text gives the shown range and the total, for example "Viewing
                // results\n1-10 of 11" for the first page of 11 hits.
                return text.equals(((TextView) header().findViewById(R.id.search_library_pages_text)).getText().toString());
            }
        });
    }

    @Test
    public void guideSearchShowsResultsAndOpensAResult() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("guidesearch@example.com", 101);
        search("yeast");

        // "yeast" matches two pages of guide 101, listed in this order.
        assertEquals("[Welcome, Mixing the Dough]", resultTitles().toString());
        assertTrue(activity.getActiveFragment() instanceof SearchGuideFragment);
        assertEquals("Search Results for: yeast", text(activity, R.id.search_results_query));
        View welcome = row("Welcome");
        // Welcome's description shows the matching text; trim drops the whitespace around it.
        assertEquals("This guide needs only flour, water, yeast and salt.", ((TextView) welcome.findViewById(R.id.search_result_description)).getText().toString().trim());
        View mixing = row("Mixing the Dough");
        // Mixing the Dough shows no description but has a transcript button and a bookmark time of
        // (00:40).
        assertEquals(View.GONE, mixing.findViewById(R.id.search_result_description).getVisibility());
        assertEquals(View.VISIBLE, mixing.findViewById(R.id.search_transcript_button).getVisibility());
        ViewGroup bookmarks = (ViewGroup) mixing.findViewById(R.id.search_result_bookmarks);
        assertEquals("(00:40)", ((TextView) bookmarks.getChildAt(0).findViewById(R.id.search_result_bookmark_time)).getText().toString());
        // The related-knowledge button is shown later than the results, so the test waits for it
        // before checking the two other ways to widen the search.
        AppTestSupport.waitForVisible(activity, R.id.search_related_knowledge);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_entire_library).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_app_store).getVisibility());

        // back from another app: the results keep one header and one footer
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results().getHeaderViewsCount());
        assertEquals(1, results().getFooterViewsCount());

        // The Welcome row built earlier is still clickable, and clicking it opens that page.
        welcome.performClick();
        waitForTitle(activity, "Welcome");
    }

    /** Starts a search whose replies wait, leaves its screen by back, then lets the replies come. */
    private void leaveBeforeTheReply(Callable<Object> startSearch) throws Exception {
        // Background work is held in this queue instead of running, so the search's requests wait
        // until the screen has been left; running them and idling afterwards delivers the replies
        // to a screen that is gone, and the test fails if that throws.
        Deque<Runnable> background = AppTestSupport.holdBackgroundWork();
        startSearch.call();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        while (!background.isEmpty()) background.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears Robolectric's paused AsyncTask state so the held tasks do not carry into the next
        // step.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void aSearchLeftBeforeItsReplyOrRestoredByTheSystemStartsNothingStale() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("restore@example.com", 101);
        // The same check runs for guide search, then library search, then store search.
        leaveBeforeTheReply(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                search("yeast");
                return null;
            }
        });
        leaveBeforeTheReply(new Callable<Object>() {
            @Override
            public Object call() {
                activity.loadSearchLibraryFragmentForQuery("yeast");
                return null;
            }
        });
        leaveBeforeTheReply(new Callable<Object>() {
            @Override
            public Object call() {
                activity.loadSearchStoreFragmentForQuery("yeast");
                return null;
            }
        });

        // the system saves the screen and starts the app anew: it opens the library as at a start
        search("yeast");
        // Waits until results are shown, so the saved state holds a finished search.
        resultTitles();
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        // The reset between saving and rebuilding stands in for the system restarting the app; the
        // rebuilt activity must then show the library, not the saved search.
        AppTestSupport.resetApp();
        activity = Robolectric.buildActivity(MainGuideActivity.class).setup(saved).get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getActiveFragment() instanceof LibraryFragment;
            }
        });
    }

    private ListView transcriptLines() throws Exception {
        // A one-element array lets the anonymous Callable hand back the list it finds.
        final ListView[] lines = new ListView[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    ListView list = (ListView) dialog.findViewById(android.R.id.list);
                    // A shown dialog counts only if it has a filled list and the transcript
                    // loading view; when several match, the last one wins.
                    if (dialog.isShowing() && list != null && list.getAdapter() != null && dialog.findViewById(R.id.search_transcript_loading) != null) lines[0] = list;
                }
                return lines[0] != null;
            }
        });
        return lines[0];
    }

    @Test
    public void transcriptDialogRowAndBookmarkOpenThePageAtTheirTimes() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("transcript@example.com", 101);
        search("yeast");
        row("Mixing the Dough").findViewById(R.id.search_transcript_button).performClick();
        ListView lines = transcriptLines();
        // Three transcript lines; the second, at 00:42, opens the page at 34000 ms, which is 8
        // seconds before its time.
        assertEquals(3, lines.getAdapter().getCount());
        View line = lines.getAdapter().getView(1, null, lines);
        assertEquals("00:42", ((TextView) line.findViewById(R.id.time)).getText().toString());
        line.performClick();
        waitForTitle(activity, "Mixing the Dough");
        assertEquals(34000, ((VideoView) activity.findViewById(R.id.page_videoview)).getCurrentPosition());

        // Lets the page settle before going back to the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.onBackPressed();
        ViewGroup bookmarks = (ViewGroup) row("Mixing the Dough").findViewById(R.id.search_result_bookmarks);
        // A bookmark opens at its exact time: (00:40) gives 40000 ms.
        bookmarks.getChildAt(0).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                VideoView video = (VideoView) activity.findViewById(R.id.page_videoview);
                return video != null && video.getCurrentPosition() == 40000;
            }
        });

        // a line in the first seconds opens the page at its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.onBackPressed();
        // "warm" gives a transcript whose first line is within the first seconds of the page.
        search("warm");
        row("Mixing the Dough").findViewById(R.id.search_transcript_button).performClick();
        ListView early = transcriptLines();
        early.getAdapter().getView(0, null, early).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                VideoView video = (VideoView) activity.findViewById(R.id.page_videoview);
                // Waits until the video has a URI, so the position read next comes from the opened
                // page.
                return video != null && shadowOf(video).getVideoURIString() != null;
            }
        });
        assertEquals(0, ((VideoView) activity.findViewById(R.id.page_videoview)).getCurrentPosition());
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("nothing@example.com", 101);
        search("zucchini");
        assertEquals("[]", resultTitles().toString());
        // With no matches, no titles are listed and the header's empty-results view is shown.
        assertEquals(View.VISIBLE, header().findViewById(R.id.search_results_empty).getVisibility());
    }

    @Test
    public void indexWordsAndSuggestedWordsRunAGuideSearch() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("words@example.com", 101);
        activity.findViewById(R.id.drawer_button_for_index).performClick();
        final ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return index.getAdapter() != null;
            }
        });
        // Opens the search action three times, idling after each, before the suggestions adapter
        // is read.
        for (int built = 0; built < 3; built++) {
            AppTestSupport.optionsMenu(activity, R.id.action_search);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SearchView searchView = (SearchView) activity.findViewById(R.id.action_search);
        // The prefix "ove" gives exactly one suggestion row.
        assertEquals(1, ((AutoCompleteSearchAdapter) searchView.getSuggestionsAdapter()).runQueryOnBackgroundThread("ove").getCount());
        // Clicking the first index word runs a guide search for "flour", the same search the query
        // line below reports.
        index.performItemClick(index.getAdapter().getView(0, null, index), 0, 0);
        assertEquals("[Welcome, Mixing the Dough]", resultTitles().toString());
        assertEquals("Search Results for: flour", text(activity, R.id.search_results_query));

        // An inflated autocomplete item with the text "oven", clicked while search is open, runs a
        // search for its own text.
        TextView suggested = (TextView) activity.getLayoutInflater().inflate(R.layout.search_autocomplete_item, null);
        suggested.setText("oven");
        AppTestSupport.optionsMenu(activity, R.id.action_search);
        suggested.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Search Results for: oven".equals(text(activity, R.id.search_results_query));
            }
        });
        assertEquals("[Steam and Crust, Baking the Loaf]", resultTitles().toString());
    }

    @Test
    public void librarySearchPagesAndFollowsTheShelf() throws Exception {
        activity = AppTestSupport.openLibrary("librarysearch@example.com");
        search("water");
        waitForPages("Viewing results\n1-10 of 11");
        assertTrue(activity.getActiveFragment() instanceof SearchLibraryFragment);
        // On the first page the previous button is INVISIBLE rather than GONE, so it keeps its
        // place in the header.
        assertEquals(View.INVISIBLE, header().findViewById(R.id.search_library_previous_page).getVisibility());

        header().findViewById(R.id.search_library_next_page).performClick();
        // 11 hits at ten per page leave one hit on page 2, whose next button is then hidden.
        waitForPages("Viewing results\n11-11 of 11");
        assertEquals(View.INVISIBLE, header().findViewById(R.id.search_library_next_page).getVisibility());
        header().findViewById(R.id.search_library_previous_page).performClick();
        waitForPages("Viewing results\n1-10 of 11");

        // a new shelf's search starts at page 1
        header().findViewById(R.id.search_library_next_page).performClick();
        waitForPages("Viewing results\n11-11 of 11");
        Spinner shelves = (Spinner) activity.findViewById(R.id.library_shelves_spinner);
        // Picking a shelf while on page 2 restarts the search at page 1; its 5 hits fit on one
        // page, so the paging container is GONE.
        shelves.setSelection(2);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return resultTitles().size() == 5;
            }
        });
        assertEquals("[Watering, Soil, Sunlight, Pruning, Harvesting]", resultTitles().toString());
        assertEquals(View.GONE, header().findViewById(R.id.search_paging_container).getVisibility());

        // the last row widens the search to the store
        ListView list = results();
        // The last adapter position is the row that widens the search to the store; the poll
        // checks that the store search starts and lists Watering.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return activity.getActiveFragment() instanceof SearchStoreFragment && resultTitles().contains("Watering");
            }
        });
    }

    @Test
    public void emptyLibrarySearchWidensToTheStoreWhichPagesAndOpensGuides() throws Exception {
        activity = AppTestSupport.openLibrary("storesearch@example.com");
        search("whetstone");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A library search with no hits shows the search_results_empty_more link, which
                // moves the same query to the store.
                return header().findViewById(R.id.search_results_empty_more).getVisibility() == View.VISIBLE;
            }
        });
        header().findViewById(R.id.search_results_empty_more).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return activity.getActiveFragment() instanceof SearchStoreFragment && resultTitles().contains("Sharpening");
            }
        });

        activity.onBackPressed();
        // Sets the app's library search to "water" on All Knowledge before loading the store
        // search directly, which gives 17 hits: 1-10, then 11-17.
        KnowledgeApp.getInstance(activity).withLibrarySearch("water", "All Knowledge");
        activity.loadSearchStoreFragmentForQuery("water");
        waitForPages("Viewing results\n1-10 of 17");
        header().findViewById(R.id.search_library_next_page).performClick();
        waitForPages("Viewing results\n11-17 of 17");
        assertTrue(resultTitles().contains("Honing"));

        // a guide of the store only: its related-content dialog
        row("Honing").performClick();
        final AlertDialog[] details = new AlertDialog[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    View title = dialog.findViewById(R.id.related_content_title);
                    if (dialog.isShowing() && title != null && ((TextView) title).getText().toString().equals("Knife Skills")) details[0] = (AlertDialog) dialog;
                }
                return details[0] != null;
            }
        });
        details[0].dismiss();

        // a guide of the library: its page
        header().findViewById(R.id.search_library_previous_page).performClick();
        waitForPages("Viewing results\n1-10 of 17");
        // Mixing the Dough is in the library, so clicking its store row opens its page.
        row("Mixing the Dough").performClick();
        waitForTitle(activity, "Mixing the Dough");
    }

    @Test
    public void relatedKnowledgeSearchPagesAndOpensRelatedOrOwnedGuides() throws Exception {
        activity = AppTestSupport.openGuideFromLibrary("relatedsearch@example.com", 101);
        search("water");
        AppTestSupport.waitForVisible(activity, R.id.search_related_knowledge);
        activity.findViewById(R.id.search_related_knowledge).performClick();
        waitForPages("Viewing results\n1-10 of 11");
        assertTrue(activity.getActiveFragment() instanceof SearchRelatedContentFragment);
        // The related-knowledge search leaves out the current guide's own page, and its rows have
        // no transcript button.
        assertFalse(resultTitles().contains("Mixing the Dough"));
        assertEquals(View.GONE, row("Watering").findViewById(R.id.search_transcript_button).getVisibility());

        header().findViewById(R.id.search_library_next_page).performClick();
        waitForPages("Viewing results\n11-11 of 11");
        row("Honing").performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getActiveFragment() instanceof RelatedContentFragment && "Knife Skills".equals(text(activity, R.id.related_content_title));
            }
        });
        // Once the related content has loaded, the related_content_loading view is gone from the
        // layout.
        assertEquals(null, activity.findViewById(R.id.related_content_loading));

        activity.onBackPressed();
        header().findViewById(R.id.search_library_previous_page).performClick();
        waitForPages("Viewing results\n1-10 of 11");
        // A related result that is also in the library, like Watering, opens its page.
        row("Watering").performClick();
        waitForTitle(activity, "Watering");
    }
}
