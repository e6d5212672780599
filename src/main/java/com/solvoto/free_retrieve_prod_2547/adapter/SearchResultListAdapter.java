/*
 * Builds the rows of a search result list for MainGuideActivity. Each row shows a result's title,
 * an optional guide image and title, a thumbnail, a trimmed HTML match fragment and any bookmarks,
 * and an optional last row opens the store search for the same query. The constructor copies at
 * most MAX_RESULTS results, and setShouldShowSearchStoreItem adds or removes a sentinel
 * SearchResult at the end of that list, which getView recognises by its id. Tapping a row or a
 * bookmark sets the guide in KnowledgeApp and asks the activity to load the page; the transcript
 * button opens a dialog that GuideService fills with transcript matches.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSearchTranscriptRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.model.SearchResultBookmark;
import com.solvoto.free_retrieve_prod_2547.model.TranscriptSearchResultModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultListAdapter extends BaseAdapter {

	private final MainGuideActivity guideActivity;
	private final LayoutInflater inflater;
	private static final int MAX_RESULTS = 50;
	/**
	 * Only the first two fragment paragraphs of a match are kept for the description; a third and
	 * any later ones are dropped.
	 */
	private static final int MAX_FRAGMENTS = 2;
	
	/**
	 * Being a constant true, the whole fragment and thumbnail block in getView always runs.
	 */
	private static final boolean REMOVE_TIMES_FROM_FRAGMENT = true;
	
	private final List<SearchResult> results = new ArrayList<SearchResult>();

	/**
	 * The sentinel row is told apart from real results only by this id, so no real result may use
	 * it.
	 */
	private final int SEARCH_STORE_ITEM_ID = -25656;
	private final SearchResult SEARCH_STORE_ITEM = new SearchResult().withId(SEARCH_STORE_ITEM_ID).withBookId(0);
	
	/**
	 * Kept in step with the list: true exactly when the sentinel has been appended to results.
	 */
	private boolean shouldShowSearchStoreItem = false;
	
	private final String query;
	
	public SearchResultListAdapter(MainGuideActivity context, List<SearchResult> results, String query) {
		this.guideActivity = context;
		// The list is copied, so with 120 incoming results only the first 50 are held and later
		// changes to the caller's list do not reach the adapter.
		this.results.addAll(results.size() > MAX_RESULTS ? results.subList(0, MAX_RESULTS) : results);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.query = query;
	}
	
	@Override
	public int getCount() {
		// Rows past MAX_RESULTS (50) are never kept, so the store row still follows the last one.
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they shift when the store row is added or removed.
		return position;
	}
	
	/**
	 * Returns the adapter so the call can be chained after the constructor.
	 */
	public SearchResultListAdapter setShouldShowSearchStoreItem(boolean shouldShowSearchStoreItem) {
		this.shouldShowSearchStoreItem = shouldShowSearchStoreItem;
		if(shouldShowSearchStoreItem == false) {
			results.remove(SEARCH_STORE_ITEM);
		} else {
			// The contains check stops repeated true calls from adding a second store row; since
			// nothing else grows the list, the row stays last.
			if(!results.contains(SEARCH_STORE_ITEM)) {
				results.add(SEARCH_STORE_ITEM);
			}
		}
		
		return this;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {

		// A recycled store row has none of a result's views.
		if (itemView == null || itemView.findViewById(R.id.search_result_title) == null) {
			itemView = inflater.inflate(R.layout.search_result_item, null);
		}
		
		TextView title = (TextView) itemView.findViewById(R.id.search_result_title);
		TextView description = (TextView) itemView.findViewById(R.id.search_result_description);
		ImageView searchResultImage = (ImageView) itemView.findViewById(R.id.search_result_image);
		LinearLayout bookmarks = (LinearLayout) itemView.findViewById(R.id.search_result_bookmarks);
		
		// These lookups run on the possibly recycled view before the row type is known; for the
		// store row they go unused.
		Button searchTranscriptButton = (Button) itemView.findViewById(R.id.search_transcript_button);
		
		final SearchResult item = results.get(position);
		// The store row always gets a freshly inflated layout, so its view lacks the result views
		// and is never reused for a result.
		if(item.getId() == SEARCH_STORE_ITEM_ID) {
			// is search store button item
			itemView = inflater.inflate(R.layout.search_store_button_item, null);
			itemView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					guideActivity.loadSearchStoreFragmentForQuery(query);
				}
			});
			return itemView;
		}
		
		title.setText(item.getTitle());

		
		
		// Any failure in the guide block is swallowed so the rest of the row is still filled.
		try {
			ImageView guideImage = (ImageView) itemView.findViewById(R.id.search_result_guide_image);
			if(item.getGuideImageUrl() != null && item.getGuideImageUrl().length() > 0) {
				itemView.findViewById(R.id.search_result_guide_container).setVisibility(View.VISIBLE);
				TextView guideTitle = (TextView) itemView.findViewById(R.id.search_result_guide_title);
				guideTitle.setText(item.getGuideTitle());
				guideImage.setVisibility(View.VISIBLE);
				
				// Catching Throwable hides the guide image on any load error, including class
				// verification errors.
				try {
					UrlImageViewHelper.setUrlDrawable(guideImage, item.getGuideImageUrl(), R.drawable.loading, DateUtils.WEEK_IN_MILLIS);
				} catch (VerifyError e) {
					guideImage.setVisibility(View.GONE);
				} catch (Throwable e) {
					guideImage.setVisibility(View.GONE);
				}
			} else {
				guideImage.setVisibility(View.GONE);
				itemView.findViewById(R.id.search_result_guide_container).setVisibility(View.GONE);
			}
		} catch (Exception e) {
		
		}
		
		
		// Only results with audio matches show the transcript button; the listener is set either
		// way.
		searchTranscriptButton.setVisibility(item.isHasAudioResults()? View.VISIBLE : View.GONE);
		searchTranscriptButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTranscriptSearchDialog(item.getId(), item.getBookId(), query);
			}
		});
		
		// Starts empty, so a result without a fragment yields no paragraphs and the description
		// stays hidden.
		String fragment = "";
		
		if(item.getContentMatchFragment() != null && item.getContentMatchFragment().length() > 0) {
			fragment = item.getContentMatchFragment();
		}
		if (REMOVE_TIMES_FROM_FRAGMENT) {
			
			int fragNumber = 0;
			StringBuffer newFragment = new StringBuffer();
			// Non-greedy matching takes each fragment paragraph separately instead of one span
			// from the first opening to the last closing tag.
			Pattern p = Pattern.compile("<p class=\"fragment\">.*?</p>", Pattern.MULTILINE);
			Matcher m = p.matcher(fragment);
			while (m.find()) {
				fragNumber++;
				if(fragNumber > MAX_FRAGMENTS) {
					break;
				}
				String temp = m.group(0);
				// Strips time stamps such as 12:34.5: so a paragraph like 12:34.5: hello keeps
				// only hello.
				temp = temp.replaceAll("\\d+:\\d+\\.\\d+:?", "");
				newFragment.append(temp);
			}
			
			searchResultImage.setVisibility(View.VISIBLE);
			if(item.getImageUrl() != null && item.getImageUrl().length() != 0) {
				// The callback makes the image visible again once the drawable has loaded.
				UrlImageViewHelper.setUrlDrawable(searchResultImage, item.getImageUrl(), null, DateUtils.WEEK_IN_MILLIS, new UrlImageViewCallback() {
					
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						imageView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				// INVISIBLE keeps the thumbnail's space so rows without images stay aligned; it
				// turns to GONE only when the description is shown.
				searchResultImage.setVisibility(View.INVISIBLE);
			}
			
			// The raw fragment is set but hidden, so the text stays hidden unless the checks below
			// pass.
			description.setText(fragment);
			description.setVisibility(View.GONE);
		
			// The trimmed HTML is shown only when a paragraph was kept and the row has no audio
			// button and no bookmarks.
			if(newFragment.length() > 0 && !item.isHasAudioResults() && item.getBookmarks().isEmpty()) {
				description.setText(Html.fromHtml(newFragment.toString()));
				description.setVisibility(View.VISIBLE);
				
				if(searchResultImage.getVisibility() == View.INVISIBLE) {
					searchResultImage.setVisibility(View.GONE);
				}	
			}
		}

		if(item.getBookmarks().isEmpty()) {
			bookmarks.setVisibility(View.GONE);
		} else {
			// A recycled row may still hold the previous result's bookmark views, which would
			// otherwise pile up.
			bookmarks.removeAllViews();
			for (SearchResultBookmark searchResultBookmark : item.getBookmarks()) {
				View bookmarkView = inflater.inflate(R.layout.search_result_bookmark_item, null);
				TextView label = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_label);
				TextView time = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_time);
				
				label.setText(searchResultBookmark.getLabel());
				// The bookmark time is multiplied by 1000 before the activity formats it, while
				// the click listener passes the unscaled value.
				time.setText(String.format("(%s)", guideActivity.getTime(searchResultBookmark.getTime() * 1000)));
				bookmarkView.setOnClickListener(new BookmarkOnClickListener(item, searchResultBookmark, guideActivity));
				bookmarkView.setTag(searchResultBookmark);
				bookmarks.addView(bookmarkView);
			}
			bookmarks.setVisibility(View.VISIBLE);
		}
		
		// A new listener is bound on each call so a recycled view opens the result now at this
		// position.
		itemView.setOnClickListener(new SearchResultOnClickListener(item, guideActivity));
		
		itemView.setTag(item);

		return itemView;
	}
	
	/**
	 * The dialog opens at once with its loading view. The list is filled only when the request
	 * succeeds, and a JSON error takes the loading view down with an empty list.
	 */
	private void showTranscriptSearchDialog(int pageId, int bookId, String query) {
		AlertDialog.Builder builder = new AlertDialog.Builder(guideActivity);
		
 
		LayoutInflater inflater = guideActivity.getLayoutInflater();
		
		final View view = inflater.inflate(R.layout.dialog_search_transcript, null);
	    TextView queryText = (TextView) view.findViewById(R.id.search_results_query);
	    // The query is HTML-encoded first so characters such as < in it show as text and not as
	    // markup.
	    queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(query))));
	    
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(view)
			// Add action buttons
			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
	   		
		
		// The dialog is shown before the request is sent, so its loading view is visible while the
		// reply is awaited.
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		GetSearchTranscriptRequest request = new GetSearchTranscriptRequest(guideActivity)
			.withPageId(pageId)
			.withGuideId(bookId)
			.withQuery(query);
		
		request.withSuccessCallback(new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					// The reply arrives as a serializable under the key json in the message's
					// Bundle and is parsed as a JSON array.
					String jsonString = msg.getData().getSerializable("json").toString();
					JSONArray json = new JSONArray(jsonString);
					final List<TranscriptSearchResultModel> results = new ArrayList<TranscriptSearchResultModel>();
					
					for (int i = 0; i < json.length(); i++) {
						TranscriptSearchResultModel m = TranscriptSearchResultModel.fromJson(bookId, json.getJSONObject(i));
						// Entries whose model says they should not show are dropped, so the list
						// may end up shorter than the array.
						if(m.isShouldShow()) {
							results.add(m);
						}
					}
					
					view.findViewById(R.id.search_transcript_loading).setVisibility(View.GONE);
					
					ListView list = (ListView) view.findViewById(android.R.id.list);
					// The nested adapter receives the dialog along with the filtered results and
					// the query.
					list.setAdapter(new TranscriptionSearchResultListAdapter(guideActivity, results, query, dialog));
					
				} catch (JSONException e) {
					view.findViewById(R.id.search_transcript_loading).setVisibility(View.GONE);
				}
			}
		
		});
		
		// The request is sent only after its success callback is attached.
		GuideService.getInstance(guideActivity).getSearchTranscript(request);
	}
	
	
	class SearchResultOnClickListener implements OnClickListener {

		final SearchResult searchResult;
		final MainGuideActivity mainGuideActivity;
		
		public SearchResultOnClickListener(SearchResult searchResult, MainGuideActivity context) {
			this.searchResult = searchResult;
			mainGuideActivity= context;
		}
		
		@Override
		public void onClick(View v) {
			// The activity is told it is working before the guide switches, and the page loads
			// after the delay below.
			mainGuideActivity.working(true);
			KnowledgeApp.getInstance(mainGuideActivity).setGuide(searchResult.getBookId(), searchResult.getGuideTitle(), "");
					
			
			// Posting a null runnable leaves the message without a callback, so the Handler
			// delivers it to handleMessage about 300 ms later on this thread.
			new Handler() {

				@Override
				public void handleMessage(Message msg) {
					mainGuideActivity.loadPage(searchResult.getId());
				};
				
			}.postDelayed(null, 300);
		}
	}
	
	class BookmarkOnClickListener implements OnClickListener {

		final SearchResult searchResult;
		final SearchResultBookmark bookmark;
		final MainGuideActivity mainGuideActivity;
		
		public BookmarkOnClickListener(SearchResult searchResult, SearchResultBookmark bookmark, MainGuideActivity context) {
			this.searchResult = searchResult;
			this.bookmark = bookmark;
			mainGuideActivity = context;
		}
		
		@Override
		public void onClick(View v) {
			// The guide is set with an empty title, and the bookmark's time is passed as a string
			// with the page id.
			KnowledgeApp.getInstance(guideActivity).setGuide(searchResult.getBookId(), "",	"");
			int pageId = searchResult.getId();
			String time = String.valueOf(bookmark.getTime());
			mainGuideActivity.working(true);
			mainGuideActivity.loadPage(pageId, time);
		}
	}
}
