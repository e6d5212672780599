/*
 * Runs a paged search for related content matching a query given at construction, and lists the
 * results under a header that holds paging controls. onCreateView shows a wait dialog once, and
 * onResume calls performSearch, which rebuilds the list header and sends a request for the current
 * page with a page size of 10 through GuideService. The success handler parses the totals and
 * results, fills the adapter, sets the range text and paging buttons and hides the dialog; a parse
 * failure is routed to the failed handler, which shows the empty message and reports the exception
 * to the activity. The paging buttons change the shared page field and search again.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.store;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.adapter.SearchRelatedContentResultListAdapter;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSearchRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRelatedContentFragment extends AbstractGuideFragment
{
	/******************* attribute(s) */
	private final String query;
	/**
	 * One-based page index shared by the paging buttons and performSearch.
	 */
	private int page = 1;

	/**
	 * Kept so the next search can remove the previous header before adding a new one; otherwise
	 * headers would pile up on each search.
	 */
	private LinearLayout header = null;
	/**
	 * Created once in onCreateView, hidden by the reply handlers and dismissed in onDestroy.
	 */
	private Dialog progress;
	
	/******************* constructor(s) */
	public SearchRelatedContentFragment(final String query)
	{
		super();
		this.query = query;
	}
	
	/******************* method(s) (overriding) */
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			performSearch();
		}
		catch(Exception ex)
		{
			// If the search fails before a reply can arrive, the dialog and busy indicator are
			// cleared here so the screen is not left waiting.
			if(this.progress != null && this.progress.isShowing()) this.progress.hide();
			getMainActivity().working(false);
		}
	}

	@Override
	public void onDestroy()
	{
		// Dismissing, not just hiding, releases the dialog's window along with the fragment.
		if(this.progress != null) this.progress.dismiss();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The null check keeps a single dialog when the view is created again.
		if(this.progress == null)
		{
			this.progress = new ProgressDialog(getActivity());
			this.progress.setCancelable(true);
			this.progress.show();
			// The wait layout is set after show so it replaces the content the progress dialog
			// builds when first shown.
			this.progress.setContentView(R.layout.knowledge_app_wait);
			this.progress.setCanceledOnTouchOutside(false);

			WindowManager.LayoutParams wmlp = this.progress.getWindow().getAttributes();
			wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// The margin is a fraction of the screen height, so the dialog sits about a fifth of
			// the way down, centred horizontally.
			wmlp.verticalMargin = 0.2f;
			
			this.progress.getWindow().setAttributes(wmlp);
		}
		
		return inflater.inflate(R.layout.fragment_related_content_search, container, false);
	}
	
	/******************* method(s) */
	
	private void performSearch()
	{
		final MainGuideActivity activity = getMainActivity();
		activity.working(true);
		
		final KnowledgeApp app = KnowledgeApp.getInstance(activity);		
		getMainActivity().setTitle(String.format("Search: %s", this.query));
		
		// The page field is read when the request is built, so a change made by a paging button
		// takes effect on this call.
		final GetSearchRelatedContentRequest request = new GetSearchRelatedContentRequest(getMainActivity())
		.withForGuideId(app.getGuideId())
		.withQuery(this.query)
		.withPage(page)
		.withPageSize(10)
		.withSearchAudio(true)
		.withSearchContent(true)
		.withSearchScreen(true);

		final ListView listView = (ListView)getActivity().findViewById(android.R.id.list);
		// Old results are cleared at once; the new adapter is set only in the success handler.
		listView.setAdapter(null);
		
		if(this.header != null) listView.removeHeaderView(this.header);
		
		this.header = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.search_related_content_result_header, null);
		this.header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
		listView.addHeaderView(this.header);
		
		final Button previousPageButton = (Button)(this.header.findViewById(R.id.search_library_previous_page));
		final Button nextPageButton = (Button)(this.header.findViewById(R.id.search_library_next_page));
		final TextView pagesText = (TextView)(this.header.findViewById(R.id.search_library_pages_text));
		
		previousPageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SearchRelatedContentFragment.this.getMainActivity().working(true);
				page--;

				// Going back from page 1 clamps to 1 and simply searches page 1 again.
				if(page <= 1) page = 1;

				performSearch();
			}
		});

		nextPageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SearchRelatedContentFragment.this.getMainActivity().working(true);
				// No upper bound is checked here; the success handler hides this button once the
				// last result is shown.
				page++;
				performSearch();
			}
		});
		
		final TextView queryText = (TextView)getActivity().findViewById(R.id.search_results_query);
		// The query is HTML-encoded so characters such as "<" in it show as typed instead of being
		// read as markup.
		queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(this.query))));

		request.withFailedCallback(new Handler() {
			public void handleMessage(Message msg)
			{
				// The reply of a screen already left is dropped.
				if(getActivity() == null) return;
				SearchRelatedContentFragment.this.header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
				
				Throwable throwable = null;
				
				if(msg.getData().containsKey("exception"))
				{
					// The exception entry is optional; without it the activity is told of the
					// failure with a null throwable.
					throwable = (Throwable)msg.getData().getSerializable("exception");
				}
				
				if(SearchRelatedContentFragment.this.progress != null && SearchRelatedContentFragment.this.progress.isShowing()) SearchRelatedContentFragment.this.progress.hide();
				
				activity.working(false);
				
				((ExceptionHandlingFragmentActivity)getActivity()).onException("Unable to get Search Results", throwable);
			}
		});
		
		request.withSuccessCallback(new Handler() {
			public void handleMessage(Message msg)
			{
				if(getActivity() == null) return;
				final List<SearchResult> searchResults = new ArrayList<SearchResult>();
				
				int total;
				// This local page holds the page number from the reply and shadows the field,
				// which only the paging buttons change.
				int page;
				int perPage;
				
				JSONArray results;

				try
				{
					final String searchResultJson = msg.getData().getSerializable("json").toString();
					final JSONObject json = new JSONObject(searchResultJson);
					
					total = json.getInt("totalResults");
					page = json.getInt("page");
					perPage = json.getInt("pageSize");
					
					// The "results" entry is read as a string holding a JSON object, parsed again,
					// whose "list" array holds the results.
					final JSONObject list = new JSONObject(json.getString("results"));
					
					results = list.getJSONArray("list");
					
					System.out.println(total);
				}
				catch(Exception e)
				{
					// A malformed reply goes through the failed handler as a queued message, so
					// all failures share one path to the empty message and error report.
					request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
					return;
				}
				
				// Entries that fail to parse are left out, so the list can be shorter than the
				// results array.
				searchResults.addAll(extractSearchResultsFromJson(results));
				
				listView.setAdapter(new SearchRelatedContentResultListAdapter(getMainActivity(), searchResults));

				// An empty page still shows the list, with the empty message in its header.
				if(searchResults.isEmpty()) SearchRelatedContentFragment.this.header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
				
				getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
				getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
				
				try
				{
					// Item range for the current page. For example, page 2 with a page size of 10,
					// 10 results and a total of 35 gives items 11 to 20; a last page 2 with 1 result
					// out of 11 gives 11 to 11.
					final int startingItem = ((page - 1) * perPage) + 1;
					final int endingItem = Math.min((startingItem + results.length()) - 1, total);
				
					// Paging controls are hidden when every result fits on one page, e.g. a total
					// of 8 with a page size of 10.
					if(total <= request.getPageSize()) header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
					
					pagesText.setText("Viewing results"+"\n"+startingItem+"-"+endingItem+" of "+total);
					pagesText.setVisibility(View.VISIBLE);
					// Previous shows beyond page 1 and next while results remain, e.g. ending item
					// 20 of a total of 35 keeps next visible.
					previousPageButton.setVisibility((page > 1) ? View.VISIBLE : View.INVISIBLE);
					nextPageButton.setVisibility((endingItem < total) ? View.VISIBLE : View.INVISIBLE);
				}
				catch(Exception e)
				{
					// If the range cannot be worked out, the paging controls are hidden instead of
					// showing a wrong range.
					pagesText.setVisibility(View.INVISIBLE);
					previousPageButton.setVisibility(View.INVISIBLE);
					nextPageButton.setVisibility(View.INVISIBLE);
					
					header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
				}

				if(SearchRelatedContentFragment.this.progress != null && SearchRelatedContentFragment.this.progress.isShowing()) SearchRelatedContentFragment.this.progress.hide();
				
				activity.working(false);
			}
		});
		
		final GuideService service = GuideService.getInstance(activity);
		service.getRelatedContentSearch(request);
	}
	
	/**
	 * Turns each array element into a SearchResult. id, bookId, hasAudioSearchResults and
	 * matchedBookmarks must be present, or that element is skipped, while the optional text fields
	 * default to an empty string.
	 */
	private List<SearchResult> extractSearchResultsFromJson(final JSONArray results)
	{
		final List<SearchResult> searchResults = new ArrayList<SearchResult>();
		
		for(int i = 0; i < results.length(); i++)
		{
			try
			{
				final JSONObject searchResultJson = results.getJSONObject(i);

				final SearchResult searchResult = new SearchResult()
				.withId(searchResultJson.getInt("id"))
				.withBookId(searchResultJson.getInt("bookId"))
				.withTitle((searchResultJson.has("title")) ? searchResultJson.getString("title") : "")
				.withDescription((searchResultJson.has("description")) ? searchResultJson.getString("description") : "")
				.withFragment((searchResultJson.has("fragment")) ? searchResultJson.getString("fragment") : "")
				.withImageUrl((searchResultJson.has("image")) ? searchResultJson.getString("image") : "")
				.withGuideTitle((searchResultJson.has("guideTitle")) ? searchResultJson.getString("guideTitle") : "")
				.withGuideImageUrl((searchResultJson.has("guideImageUrl")) ? searchResultJson.getString("guideImageUrl") : "")
				.withHasAudioResults(searchResultJson.getBoolean("hasAudioSearchResults"))
				.withContentMatchFragment((searchResultJson.has("contentMatchFragment")) ? searchResultJson.getString("contentMatchFragment") : "");
				
				final JSONArray matchedBookmarks = searchResultJson.getJSONArray("matchedBookmarks");
				for(int j = 0; j < matchedBookmarks.length(); j++)
				{
					final JSONObject matchedBookmarkJson = matchedBookmarks.getJSONObject(j);
					final String name = matchedBookmarkJson.getString("name");
					// The bookmark time arrives as decimal text in the "string" field and is
					// rounded to a whole number, e.g. "12.6" gives 13.
					final int time = (int)(Math.round(Double.parseDouble(matchedBookmarkJson.getString("string"))));
					searchResult.addBookmark(name, time);
				}
				
				searchResults.add(searchResult);
			}
			catch(Exception e)
			{
			}
		}

		return searchResults;
	}
	
	/******************* method(s) (implemented) */
	
	@Override
	public int getMenuId()
	{
		return R.menu.library_search;
	}
	
	/**
	 * On a shelf change it stores the new shelf with the current library query in the app and
	 * searches again; picking the shelf that is already set does nothing, so the setSelection call
	 * below does not start a second search.
	 */
	private class ShelvesOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		final Spinner spinner;
		
		ShelvesOnItemSelectedListener(Spinner spinner)
		{
			this.spinner = spinner;
		}
		
		@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			final KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
			final String oldShelf = app.getLibraryQueryShelf();
			final String shelf = parent.getItemAtPosition(position).toString();
			
			if(!oldShelf.equals(shelf))
			{
				app.withLibrarySearch(app.getLibraryQuery(), shelf);
				this.spinner.setSelection(position);
				performSearch();
			}
		}
		
		@Override public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
}
