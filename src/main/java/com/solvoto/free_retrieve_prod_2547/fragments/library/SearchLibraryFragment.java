/*
 * Shows paged library search results for the query and shelf kept in the shared KnowledgeApp
 * state, with a spinner for switching shelves. onCreateView opens a wait dialog when none exists
 * yet, and onResume runs performSearch and then fills the shelf spinner. performSearch builds a
 * request for the current page, rebuilds the list header with its paging controls, and registers
 * failure and success handlers that fill the list and close the wait indicators when the reply
 * arrives. The page buttons and shelf changes call performSearch again, and every call shares the
 * page field and the header field.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.library;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.adapter.SearchResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSearchRequest;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.model.Shelf;
import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchLibraryFragment extends AbstractGuideFragment {
    /**
     * The header currently attached to the list, kept so the next search can remove it before
     * adding a fresh one; without that, headers would stack up on each search.
     */
    LinearLayout header;
    private Dialog progress;
    /**
     * One-based page number sent with the next request; the previous button never lets it drop
     * below 1, and a shelf change resets it to 1.
     */
    private int page = 1;

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The search runs before the spinner is filled; addShelves selects the stored shelf,
            // so its listener normally sees no change and does not search a second time.
            performSearch();
            addShelves();
        } catch (Exception e) {
            // Any exception from either call closes the wait dialog, clears the busy state and
            // reports the failure, so the screen is not left waiting.
            if(progress != null && progress.isShowing()){
                progress.hide();
            }
            getMainActivity().working(false);
            getMainActivity().onException("Unable to get Search Results", e);
        }
    }

    @Override
    public void onDestroy() {
        // Dismiss, unlike the hide used elsewhere, removes the dialog's window for good when the
        // fragment is destroyed.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    private void addShelves() {
        List<String> shelfNames = new ArrayList<String>();
        // Position 0 is the ALL_KNOWLEDGE entry, which stays selected when no shelf name matches
        // the stored shelf.
        int shelfPosition = 0;
        shelfNames.add(KnowledgeApp.ALL_KNOWLEDGE);
        final KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
        for (int i = 0; i < app.getLibrary().getShelves().size(); i++) {
            Shelf shelf = app.getLibrary().getShelves().get(i);
            shelfNames.add(shelf.getName());
            if (app.getLibraryQueryShelf().equalsIgnoreCase(shelf.getName())) {
                // Offset by one because the ALL_KNOWLEDGE entry comes first, so the shelf at index
                // 2 is spinner item 3; if several names match ignoring case, the last one wins.
                shelfPosition = i+1;
            }
        }

        final Spinner spinner = (Spinner) getActivity().findViewById(R.id.library_shelves_spinner);
        String[] shelfArr = shelfNames.toArray(new String[shelfNames.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(), R.layout.library_shelves_item, shelfArr);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new ShelvesOnItemSelectedListener(spinner));
        spinner.setSelection(shelfPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created only while the field is null, so recreating the view does not open a second
        // dialog; the content view is set after show() and the window is placed at the top centre,
        // 20% of the screen height down.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(true);
            progress.show();
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            wmlp.verticalMargin = 0.2f;
            progress.getWindow().setAttributes(wmlp);
        }
        return inflater.inflate(R.layout.fragment_library_search, container, false);
    }

    private void performSearch() {
        final MainGuideActivity activity = getMainActivity();
        activity.working(true);
        final KnowledgeApp app = KnowledgeApp.getInstance(activity);
        String query = app.getLibraryQuery();
        // getActionBar exists only from Honeycomb on, so older devices keep their title unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActivity().getActionBar();
            if (bar != null) {
                bar.setTitle("Search: " + query);
            }
        }
        // Ten results per page, matching audio, content and screen text together, for the stored
        // query and shelf.
        final GetSearchRequest getSearchRequest = new GetSearchRequest(getActivity())
                .withQuery(query).withShelf(app.getLibraryQueryShelf())
                .withPageSize(10)
                .withPage(page)
                .withSearchAudio(true).withSearchContent(true).withSearchScreen(true);
        // Uses the id of the first guide on the first shelf; any failure, such as an empty shelf
        // or guide list, falls back to 0.
        try {
            getSearchRequest.withSomeGuideId(
                    app.getLibrary().getShelves().get(0).getGuides().get(0).getId()
            );
        }catch (Exception ex){
            getSearchRequest.withSomeGuideId(0);
        }

        final ListView listView = (ListView)getActivity().findViewById(android.R.id.list);
        // The adapter is cleared before the header is swapped, so the header is added while the
        // list has no adapter, which older Android versions require.
        listView.setAdapter(null);
        if(header != null) {
            listView.removeHeaderView(header);
        }
        // A new header is inflated for each search, so the button listeners below act on this
        // call's views.
        header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.search_result_header, null);
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        listView.addHeaderView(header);

        final Button previousPageButton = (Button) header.findViewById(R.id.search_library_previous_page);
        final Button nextPageButton = (Button) header.findViewById(R.id.search_library_next_page);
        final TextView pagesText = (TextView) header.findViewById(R.id.search_library_pages_text);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().working(true);
                page--;
                // Clamped at 1: from page 1 the count goes to 0, back to 1, and page 1 is fetched
                // again.
                if(page <= 1){
                    page = 1;
                }
                performSearch();
            }
        });
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().working(true);
                // No upper limit is checked here; the success handler hides this button once the
                // last result is on screen.
                page++;
                performSearch();
            }
        });

        final TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        // The query is HTML-encoded before it is inserted, so any markup it contains is shown as
        // text.
        queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(query))));

        getSearchRequest.withFailedCallback(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The reply of a screen already left is dropped.
                if (getActivity() == null) return;
                // On failure the empty-results message is shown, and the exception from the
                // message bundle is passed on, or null when the bundle has none.
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                Throwable e = null;
                if(msg.getData().containsKey("exception")){
                    e = (Throwable) msg.getData().getSerializable("exception");
                }
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                activity.working(false);
                ((ExceptionHandlingFragmentActivity)getActivity()).onException("Unable to get Search Results", e);
            }
        });
        getSearchRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Same guard as the failure handler: a reply that arrives after the fragment is
                // detached is ignored.
                if (getActivity() == null) return;
                List<SearchResult> searchResults = new ArrayList<SearchResult>();
                JSONArray jsonResults = null;
                int totalResults = 0;
                int currentPage = 0;
                int pageSize = 0;

                try {
                    // Any missing or malformed field sends the exception to the failure handler
                    // and returns before the list is touched.
                    String json = msg.getData().getSerializable("json").toString();
                    JSONObject payload = new JSONObject(json);
                    totalResults = payload.getInt("totalResults");
                    currentPage = payload.getInt("page");
                    pageSize = payload.getInt("pageSize");
                    JSONObject jsonObject = new JSONObject(payload.getString("results"));
                    jsonResults = jsonObject.getJSONArray("list");
                }catch(Exception e1){
                    getSearchRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e1).getMessage());
                    return;
                }

                // Items that fail to parse are skipped, so the list can hold fewer entries than
                // the page reported.
                searchResults.addAll(extractSearchResultsFromJson(jsonResults));
                SearchResultListAdapter adapter = new SearchResultListAdapter(getMainActivity(),
                        searchResults, query);
                listView.setAdapter(adapter);
                // An empty page shows both the empty message and its follow-up text in the header.
                if (searchResults.isEmpty()) {
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                    header.findViewById(R.id.search_results_empty_more).setVisibility(View.VISIBLE);
                }
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

                try{
                    // Worked example: page 3 with pageSize 10 starts at item 21; 10 results and 25
                    // in total give end = min(30, 25) = 25, so the text reads 21-25 of 25 and the
                    // next button is hidden.
                    int startItemNo = ((currentPage - 1) * pageSize) + 1;
                    int endItemNo = Math.min((startItemNo + jsonResults.length() - 1), totalResults);
                    // Paging controls appear only when the total exceeds the request's page size
                    // of 10.
                    header.findViewById(R.id.search_paging_container)
                            .setVisibility(totalResults > getSearchRequest.getPageSize()
                                    ? View.VISIBLE
                                    : View.GONE);
                    pagesText.setText("Viewing results\n" + startItemNo + "-" + endItemNo + " of " + totalResults);
                    pagesText.setVisibility(View.VISIBLE);
                    boolean nextPageEnabled = endItemNo < totalResults;
                    previousPageButton.setVisibility(currentPage > 1 ? View.VISIBLE : View.INVISIBLE);
                    nextPageButton.setVisibility(nextPageEnabled ? View.VISIBLE : View.INVISIBLE);
                    // The store item is enabled only when the paging text was worked out without
                    // error.
                    adapter.setShouldShowSearchStoreItem(true);
                }catch (Exception ex){
                    // If anything in the paging step throws, every paging control is hidden, but
                    // the results stay in the list.
                    pagesText.setVisibility(View.INVISIBLE);
                    previousPageButton.setVisibility(View.INVISIBLE);
                    nextPageButton.setVisibility(View.INVISIBLE);
                    header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
                }

                // Closing the wait state comes last, after the list and header are updated.
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                activity.working(false);
            }
        });

        // The request is sent, and the no-argument Handlers created above run their callbacks
        // later on this thread's looper.
        LibraryService.getInstance(activity).getSearch(getSearchRequest);
        // Called as soon as the request is dispatched, before any result has arrived.
        getMainActivity().afterLoadFragment();
    }

    /**
     * Turns each raw item into a SearchResult: id, bookId, hasAudioSearchResults and
     * matchedBookmarks must be present, while the text fields default to an empty string.
     */
    private List<SearchResult> extractSearchResultsFromJson(JSONArray jsonResults) {
        List<SearchResult> searchResults = new ArrayList<SearchResult>();
        for (int i = 0; i < jsonResults.length(); i++) {
            try {
                JSONObject jsonObject = jsonResults.getJSONObject(i);
                SearchResult result = new SearchResult()
                        .withId(jsonObject.getInt("id"))
                        .withBookId(jsonObject.getInt("bookId"))
                        .withTitle(jsonObject.has("title") ? jsonObject.getString("title") : "")
                        .withDescription(jsonObject.has("description") ? jsonObject.getString("description") : "")
                        .withFragment(jsonObject.has("fragment") ? jsonObject.getString("fragment") : "")
                        .withImageUrl(jsonObject.has("image") ? jsonObject.getString("image") : "")
                        .withGuideTitle(jsonObject.has("guideTitle") ? jsonObject.getString("guideTitle") : "")
                        .withGuideImageUrl(jsonObject.has("guideImageUrl") ? jsonObject.getString("guideImageUrl") : "")
                        .withHasAudioResults(jsonObject.getBoolean("hasAudioSearchResults"))
                        .withContentMatchFragment(jsonObject.has("contentMatchFragment") ? jsonObject.getString("contentMatchFragment") : "");

                //do bookmarks
                JSONArray jsonBookMarks = jsonObject.getJSONArray("matchedBookmarks");
                // Each matched bookmark adds a name and a time to the result; one bad bookmark
                // makes the whole result fail and be skipped.
                for (int j = 0; j < jsonBookMarks.length(); j++) {
                    JSONObject jsonBookMarksObject = jsonBookMarks.getJSONObject(j);
                    // The bookmark time arrives as a numeric string and is rounded, so "12.6"
                    // becomes 13.
                    int time = (int) Math.round(
                            Double.parseDouble(jsonBookMarksObject.getString("string")));
                    result.addBookmark(jsonBookMarksObject.getString("name"), time);
                }

                // Only results whose fields and bookmarks all parsed are added.
                searchResults.add(result);
            } catch (Exception e) {
                //skip results that fail to parse
            }
        }
        return searchResults;
    }

    @Override
    public int getMenuId() {
        return R.menu.library_search;
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Library Search Results";
    }


    /**
     * Reacts to shelf choices in the spinner by storing the new shelf and searching again from
     * page 1.
     */
    private class ShelvesOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
        final Spinner spinner;
        ShelvesOnItemSelectedListener(Spinner spinner){
            this.spinner=spinner;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            final KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
            String prevShelf = app.getLibraryQueryShelf();
            String newShelf = adapterView.getItemAtPosition(position).toString();
            // Searches only on a real change, so the selection addShelves makes for the stored
            // shelf does not search again; this check is case-sensitive, unlike the
            // case-insensitive lookup in addShelves.
            if(!prevShelf.equals(newShelf)){
                // The current query is kept, and only the shelf is replaced in the shared app
                // state before the new search reads it.
                app.withLibrarySearch(app.getLibraryQuery(), newShelf);
                spinner.setSelection(position);
                page = 1;
                performSearch();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
