/*
 * Runs a guide search for the query passed to the constructor and shows the results in a list with
 * a header and a footer. A progress dialog is created in onCreateView, shown while the search
 * runs, hidden by either callback and dismissed in onDestroy. onResume searches only while the
 * list has no header view; performSearch adds one, so each view searches once and later resumes
 * keep what is shown. Alongside the results it asks for related content. In library mode it also
 * offers library and store buttons in a fixed footer, and each button hands the query to the main
 * activity to load another search screen.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.guide;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.adapter.SearchResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSearchRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGuideFragment extends AbstractGuideFragment  {
    /**
     * Set once by the constructor, then read by the title, the request, the header text and the
     * three footer buttons.
     */
    private String query;
    /**
     * Created at most once per fragment instance in onCreateView and reused by every search. It is
     * hidden rather than dismissed until onDestroy.
     */
    private Dialog progress;

    public SearchGuideFragment(String searchQuery) {
        this.query = searchQuery;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any setup failure hides the progress dialog so it does not stay on screen and is
            // reported. A later resume keeps the results, header and footer already shown.
            if (((ListView) getActivity().findViewById(android.R.id.list)).getHeaderViewsCount() == 0) this.performSearch();
        }
        catch (Exception e) {
            if ( progress != null && progress.isShowing() ) {
                progress.hide();
            }
            ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", e);
        }
    }

    @Override
    public void onDestroy() {
        // Uses dismiss rather than hide because the dialog is not reused once the fragment is
        // destroyed.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The content view is set after show because ProgressDialog installs its own layout when
        // first shown, which would overwrite a wait layout set earlier. The dialog can be
        // cancelled with Back but not by touching outside it.
        if (this.progress == null) {
            progress = new ProgressDialog(getActivity());
            this.progress.setCancelable( true );
            this.progress.show();
            this.progress.setContentView(R.layout.knowledge_app_wait);
            this.progress.setCanceledOnTouchOutside(false);
        }

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * Each footer listener reads the query field when clicked and asks the main activity to load
     * the matching search screen.
     */
    class OnClickSearchEntireLibrary implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getMainActivity().loadSearchLibraryFragmentForQuery(query);
        }
    }

    class OnClickSearchRelatedContent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getMainActivity().loadSearchRelatedContentFragmentForQuery(query);
        }
    }

    class OnClickSearchAppStore implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getMainActivity().loadSearchStoreFragmentForQuery(query);
        }
    }

    /**
     * Steps run in this order: show progress, set the title, build a request covering audio,
     * content and screens, add the header and footer, wire the footer buttons, send the search,
     * request related content, show the library buttons, then notify the activity.
     */
    private void performSearch(){
        KnowledgeApp myApp = KnowledgeApp.getInstance(getMainActivity());

        this.progress.show();

        final MainGuideActivity mainActivity = getMainActivity();
        // A query of tax gives the title "Search: tax".
        getMainActivity().setTitle(String.format("Search: %s", this.query));
        final GetSearchRequest getSearchRequest = new GetSearchRequest(getActivity()).withQuery(this.query)
                .withSearchAudio(true)
                .withSearchContent(true)
                .withSearchScreen(true);

        final ListView listView = (ListView) getActivity().findViewById(android.R.id.list);

        final View header = getActivity().getLayoutInflater().inflate(R.layout.search_result_header, null);
        // The empty-results message stays hidden until a callback decides whether there were
        // results.
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        // The header and footer are added as non-selectable rows. Adding the header is also what
        // makes onResume skip later searches.
        listView.addHeaderView(header, null, false);

        final View footer = getActivity().getLayoutInflater().inflate(R.layout.search_result_footer, null);
        listView.addFooterView(footer, null, false);

        // The three buttons live in the fixed footer view, which is made visible by the
        // related-content reply or by library mode.
        final View fixedFooter = getActivity().findViewById(R.id.fixed_footer);

        final Button searchEntireLibraryButton = (Button) fixedFooter.findViewById(R.id.search_entire_library);
        final Button searchRelatedContentButton = (Button) fixedFooter.findViewById(R.id.search_related_knowledge);
        final Button searchStoreButton = (Button) fixedFooter.findViewById(R.id.search_app_store);

        searchEntireLibraryButton.setOnClickListener( new OnClickSearchEntireLibrary() );
        searchRelatedContentButton.setOnClickListener( new OnClickSearchRelatedContent() );
        searchStoreButton.setOnClickListener( new OnClickSearchAppStore() );

        TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        // The query is HTML-escaped before it is wrapped in markup, so a query like a<b shows
        // literally instead of being read as a tag.
        queryText.setText(Html.fromHtml("Search Results for: <strong>" + TextUtils.htmlEncode(this.query) + "</strong>"));

        getSearchRequest.withFailedCallback(new Handler(){
            @Override
            public void handleMessage(Message message) {
                // The reply of a screen already left is dropped.
                if (getActivity() == null) return;
                // A failed search shows the empty-results message before the error is reported.
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);

                Throwable e = null;
                if ( message.getData().containsKey( "exception" ) ) {
                    e = (Throwable) message.getData().getSerializable( "exception" );
                }

                if ( progress != null && progress.isShowing() ) {
                    progress.hide();
                }

                ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", e);
            }
        });
        getSearchRequest.withSuccessCallback(new Handler(){
            @Override
            public void handleMessage(Message message) {
                // As in the failed callback, a reply that arrives after the fragment has left its
                // activity is dropped.
                if (getActivity() == null) return;
                JSONArray resultArray;
                List<SearchResult> results = new ArrayList<SearchResult>();
                String jsonString = message.getData().getSerializable("json").toString();
                try {
                    // Malformed JSON counts as an empty result list and shows the empty message.
                    // Any other exception goes to the failed callback and stops this handler.
                    resultArray = new JSONArray( jsonString );
                } catch (JSONException e) {
                    resultArray = new JSONArray();
                } catch (Exception e) {
                    getSearchRequest.getFailedCallback().sendMessage( new MessageBuilder().withException(e).getMessage() );
                    return;
                }

                // Entries that fail to parse are dropped by extractSearchResultsFromJson, so a
                // reply made only of bad entries also ends up empty.
                results.addAll( extractSearchResultsFromJson(resultArray) );
                if(results.isEmpty()) {
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                }

                SearchResultListAdapter adapter = new SearchResultListAdapter(getMainActivity(), results, query);
                listView.setAdapter(adapter);
                // The store row in the list is enabled only when the guide_id resource parses, in
                // base 10, to a nonzero number; "0" hides it.
                adapter.setShouldShowSearchStoreItem(Integer.parseInt(mainActivity.getString(R.string.guide_id), 10) != 0);

                // The placeholder empty view is replaced by the list once an adapter is set, even
                // when the adapter holds no results.
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

                if ( progress != null && progress.isShowing() ) {
                    progress.hide();
                }
            }
        });
        GuideService guideService = GuideService.getInstance( mainActivity );
        guideService.getSearch( getSearchRequest );

        // Only the related-content button depends on this reply. A non-empty array shows the
        // button and the fixed footer, while unparseable replies are ignored and no failed
        // callback is set.
        GetAllRelatedContentRequest allRelatedRequest = new GetAllRelatedContentRequest(mainActivity)
                .withExtended( false )
                .withSuccessCallback( new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        try {

                            JSONArray contentArray;

                            String jsonString = message.getData().getSerializable("json").toString();
                            contentArray = new JSONArray( jsonString );
                            if(contentArray.length() > 0) {
                                searchRelatedContentButton.setVisibility(View.VISIBLE);
                                fixedFooter.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                        }
                    }
                } );
        guideService.getAllRelatedContent(allRelatedRequest);


        // In library mode the library and store buttons and the footer are shown at once, without
        // waiting for any reply.
        if(myApp.isActAsLibrary()){
            searchEntireLibraryButton.setVisibility(View.VISIBLE);
            searchStoreButton.setVisibility(View.VISIBLE);
            fixedFooter.setVisibility(View.VISIBLE);
        }

        // Called right after the requests are sent, not after their replies arrive.
        mainActivity.afterLoadFragment();
    }

    /**
     * Each array entry is parsed on its own. id, bookId, hasAudioSearchResults and
     * matchedBookmarks are required; title, description, fragment, image and contentMatchFragment
     * default to "". A missing required key or a bad bookmark drops that whole entry, not the
     * whole list.
     */
    private List<SearchResult> extractSearchResultsFromJson(JSONArray resultArray ){
        List<SearchResult> results = new ArrayList<SearchResult>();

        for(int i = 0; i < resultArray.length(); i++){
            try {
                JSONObject resultObject =  resultArray.getJSONObject(i);
                SearchResult result = new SearchResult()
                        .withId(resultObject.getInt("id"))
                        .withBookId(resultObject.getInt("bookId"))
                        .withTitle((resultObject.has("title")) ? resultObject.getString("title") : "")
                        .withDescription((resultObject.has("description")) ? resultObject.getString("description") : "")
                        .withFragment((resultObject.has("fragment")) ? resultObject.getString("fragment") : "")
                        .withImageUrl((resultObject.has("image")) ? resultObject.getString("image") : "")
                        .withHasAudioResults(resultObject.getBoolean("hasAudioSearchResults"))
                        .withContentMatchFragment( (resultObject.has("contentMatchFragment")) ? resultObject.getString("contentMatchFragment") : "");

                JSONArray bookmarks = resultObject.getJSONArray("matchedBookmarks");
                for(int j = 0; j < bookmarks.length(); j++){
                    JSONObject bookmarkObject =  bookmarks.getJSONObject(j);
                    // The bookmark's "string" value is read as a decimal and rounded to the
                    // nearest int, with halves rounded up: "12.5" gives 13 and "12.4" gives 12.
                    result.addBookmark(bookmarkObject.getString("name"), (int) Math.round(Double.parseDouble(bookmarkObject.getString("string"))));
                }


                results.add(result);
            } catch (Exception e) {
                // skip results that can't be parsed
            }
        }



        return results;
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return true;
    }

    @Override
    public int getMenuId() {
        return R.menu.search;
    }

    @Override
    public String getTitle() {
        // performSearch separately sets the activity title to "Search: " followed by the query.
        return "Table of Contents";
    }
}
