/*
 * Shows one page of store search results for the query held by the app object, with previous and
 * next paging buttons in a list header. onCreateView creates a wait dialog once. onResume hides
 * the shelves container and calls performSearch. performSearch rebuilds the header, sends a
 * request for the current page with 10 results per page, and leaves the outcome to two Handlers:
 * one parses the JSON reply into the list adapter and paging text, the other shows the empty
 * notice and reports the error. The paging buttons change the page field and call performSearch
 * again, so each page is a fresh request.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.store;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.adapter.StoreSearchResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.communication.library.GetSearchStoreRequest;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStoreFragment extends AbstractGuideFragment {


    /**
     * Header added to the list by the last performSearch; it is kept so the next call can remove
     * it before adding a new one, or headers would pile up on every page change.
     */
    LinearLayout header;

    @Override
    public void onResume() {
        super.onResume();
        // Any exception while starting the search only hides the wait dialog, so a failed start
        // leaves no spinner on screen.
        try {
                getActivity().findViewById(R.id.library_shelves_container).setVisibility(View.GONE);
                performSearch();
        } catch (Exception e) {
            if (progress != null && progress.isShowing()) {
                progress.hide();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The reply handlers only hide the dialog; dismissing it here releases it before the
        // activity window goes away.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * One-based page asked of the server; it keeps its value across performSearch calls and only
     * the paging buttons change it.
     */
    private int page = 1;
    /**
     * Created once in onCreateView, hidden after each reply or failure, and dismissed in
     * onDestroy.
     */
    private Dialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A recreated view reuses the existing dialog instead of stacking a second one.
        if ( progress == null ) {

            progress = new ProgressDialog(getActivity());
            progress.setCancelable(true);
            progress.show();
            // The content view is set after show(), once the dialog has been created, so the wait
            // layout replaces the dialog's own layout.
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
            wmlp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            // verticalMargin is a fraction of the screen height, so the dialog sits about 20% down
            // from the top, centred horizontally.
            wmlp.verticalMargin = 0.2f;

            progress.getWindow().setAttributes(wmlp);


        }
        return inflater.inflate(R.layout.fragment_library_search, container, false);
    }

    private void performSearch() {

        final MainGuideActivity mainActivity = getMainActivity();
        // Marks the activity busy; the success handler, the parse-failure path and the failure
        // handler each call working(false).
        mainActivity.working(true);
        KnowledgeApp app = KnowledgeApp.getInstance(mainActivity);
        final String query = app.getLibraryQuery();

        // getActionBar exists only from Honeycomb on, so older devices keep their title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Search: "+query);
            }
        }


        // Asks for 10 results of the current page; for example, page 3 covers items 21 to 30.
        final GetSearchStoreRequest getSearchRequest = new GetSearchStoreRequest(getActivity()).withQuery(query).withPageSize(10).withPage(page).withPlatform("android");

        final ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        // The adapter is cleared before the header is swapped: on older Android versions
        // addHeaderView must come before setAdapter, and the new adapter is set only when the
        // reply arrives.
        listView.setAdapter(null);
        if (header != null) {
            listView.removeHeaderView(header);
        }
        this.header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.search_result_header, null);
        // The no-results notice stays hidden until a reply comes back empty or the request fails.
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        listView.addHeaderView(header);


        final Button previousPageButton = (Button) header.findViewById(R.id.search_library_previous_page);
        final Button nextPageButton = (Button) header.findViewById(R.id.search_library_next_page);
        final TextView pagesText = (TextView) header.findViewById(R.id.search_library_pages_text);

        previousPageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().working(true);
                page--;
                // Page never drops below 1; pressing previous on page 1 gives 0, which is clamped
                // back to 1, so page 1 is simply fetched again.
                if (page <= 1) {
                    page = 1;
                }
                performSearch();
            }

        });

        nextPageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().working(true);
                // No upper bound is checked here, because the next button is visible only while
                // more results remain.
                page++;
                performSearch();
            }

        });


        TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        // The query is HTML-encoded, so markup typed into the search is shown as text inside the
        // bold tag.
        queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(query))));


        getSearchRequest.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The reply of a screen already left is dropped.
                if (getActivity() == null) return;
                //display no-results
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);


                Throwable throwable = null;
                // The failure may carry no exception; onException then gets a null throwable along
                // with the message.
                if (msg.getData().containsKey("exception")) {
                    throwable = (Throwable) msg.getData().getSerializable("exception");
                }
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                mainActivity.working(false);
                ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", throwable);
            }
        });
        getSearchRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null) return;

                final List<SearchResult> searchResults = new ArrayList<SearchResult>();
                // This local page, read from the reply, shadows the field, so the paging text
                // follows the server's page while the field keeps the requested one.
                int totalResults, page, pageSize;
                JSONArray searchResultsList;
                try {
                    // The reply arrives under the "json" key; its "results" value is itself a JSON
                    // string, so it is parsed a second time to reach "list".
                    String json = msg.getData().getSerializable("json").toString();
                    JSONObject obj = new JSONObject(json);
                    totalResults = obj.getInt("totalResults");
                    page = obj.getInt("page");
                    pageSize = obj.getInt("pageSize");
                    searchResultsList = new JSONObject(obj.getString("results")).getJSONArray("list");
                } catch (Exception e) {
                    mainActivity.working(false);
                    // A reply that cannot be parsed is handed to the failure handler, so it gets
                    // the same empty notice and error report as a failed request.
                    getSearchRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    return;
                }
                // Entries that fail to parse are dropped by extractSearchResultsFromJson, so this
                // list can be shorter than the reply's list.
                searchResults.addAll(extractSearchResultsFromJson(searchResultsList));
                StoreSearchResultListAdapter adapter = new StoreSearchResultListAdapter(getMainActivity(), searchResults, query);
                listView.setAdapter(adapter);
                if (searchResults.isEmpty()) {
                    //display no-results
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                }
                // Hides the list's empty view and shows the list, so the header and its notice are
                // visible even when no results came back.
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);


                try {
                    // Worked example: page 3, pageSize 10, 7 items, totalResults 27 gives start 21
                    // and end min(21+7-1, 27) = 27, shown as "21-27 of 27" with the next button
                    // hidden.
                    int startingItemPosition = (page - 1) * pageSize + 1;
                    int endingItemPosition = Math.min(startingItemPosition + searchResultsList.length() - 1, totalResults);
                    // When all results fit within the requested page size, e.g. 8 of 10, the whole
                    // paging row is hidden.
                    if (totalResults <= getSearchRequest.getPageSize()) {
                        header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
                    }
                    pagesText.setText("Viewing results\n" + startingItemPosition + "-" + endingItemPosition + " of " + totalResults);
                    pagesText.setVisibility(View.VISIBLE);

                    //paging buttons
                    final boolean hasAdditionalPages = endingItemPosition < totalResults;
                    // INVISIBLE rather than GONE keeps the button's space, so the other button and
                    // the text do not shift.
                    previousPageButton.setVisibility(page > 1 ? View.VISIBLE : View.INVISIBLE);
                    nextPageButton.setVisibility(hasAdditionalPages ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception ex) {
                    //just hide this stuff
                    pagesText.setVisibility(View.INVISIBLE);
                    previousPageButton.setVisibility(View.INVISIBLE);
                    nextPageButton.setVisibility(View.INVISIBLE);
                    header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
                }
                // hide() leaves the dialog object in place for onDestroy to dismiss.
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                mainActivity.working(false);

            }
        });
        final LibraryService service = LibraryService.getInstance(mainActivity);
        // The call returns before the reply; results arrive later on the two Handlers set above.
        service.getSearchStore(getSearchRequest);

        // Runs right after the request is sent, without waiting for the reply.
        getMainActivity().afterLoadFragment();
    }

    /**
     * Builds one SearchResult per entry. id, bookId, hasAudioSearchResults and matchedBookmarks
     * are required, and an entry missing any of them, or with a bad bookmark, is skipped silently.
     * The optional strings default to "".
     */
    private List<SearchResult> extractSearchResultsFromJson(JSONArray resultsList) {
        List<SearchResult> searchResults = new ArrayList<SearchResult>();
        for (int i = 0; i < resultsList.length(); i++) {
            try {

                JSONObject obj = resultsList.getJSONObject(i);
                SearchResult sr = new SearchResult()
                        .withId(obj.getInt("id"))
                        .withBookId(obj.getInt("bookId"))
                        .withTitle(obj.has("title")
                                ? obj.getString("title")
                                : "")
                        .withDescription(obj.has("description")
                                ? obj.getString("description")
                                : "")
                        .withFragment(obj.has("fragment")
                                ? obj.getString("fragment")
                                : "")
                        .withImageUrl(obj.has("image")
                                ? obj.getString("image")
                                : "")
                        .withGuideTitle(obj.has("guideTitle")
                                ? obj.getString("guideTitle")
                                : "")
                        .withGuideImageUrl(obj.has("guideImageUrl")
                                ? obj.getString("guideImageUrl")
                                : "")
                        .withHasAudioResults(obj.getBoolean("hasAudioSearchResults"))
                        .withContentMatchFragment(obj.has("contentMatchFragment")
                                ? obj.getString("contentMatchFragment")
                                : "");
                //try and load matched bookmarks
                JSONArray matchedBookmarks = obj.getJSONArray("matchedBookmarks");
                for (int j = 0; j < matchedBookmarks.length(); j++) {
                    JSONObject bm = matchedBookmarks.getJSONObject(j);
                    // The bookmark's "string" value is read as a decimal and rounded to a whole
                    // number, e.g. "138.6" becomes 139.
                    sr.addBookmark(bm.getString("name"), (int) Math.round(Double.parseDouble(bm.getString("string"))));
                }
                searchResults.add(sr);
            } catch (Exception ex) {

            }

        }
        return searchResults;
    }

    @Override
    public int getMenuId() {
        // Supplies the menu resource the host activity inflates for this screen.
        return R.menu.library_search;
    }

    @Override
    public boolean shouldShowNavDrawer() {
        // The navigation drawer is not offered on this screen.
        return false;
    }


    @Override
    public String getTitle() {
        return "Knowledge App Store Search";
    }
}
