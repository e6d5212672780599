/*
 * Shows search results in a list capped at 50 rows and sends taps either to a page in the current
 * guide or to an information dialog about the guide. getView fills each row with the title, an
 * optional guide badge, an image, up to two "fragment" paragraphs with time codes removed, and one
 * clickable row per bookmark. A row tap or bookmark tap first checks the app's library for the
 * result's guide; if the guide is found it sets that guide and loads the page, otherwise it
 * requests the guide's related content and shows it with RelatedContentDialogHelper. The
 * transcript button opens a dialog at once, then fills it with a
 * TranscriptionSearchResultListAdapter when the transcript request succeeds. The activity and the
 * query given to the constructor are shared by every row, listener and dialog.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.dialogs.RelatedContentDialogHelper;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.model.SearchResultBookmark;
import com.solvoto.free_retrieve_prod_2547.model.TranscriptSearchResultModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSearchResultListAdapter extends BaseAdapter {
	/**
	 * Filled once by copying the caller's list at construction, so later changes to that list do
	 * not reach the adapter.
	 */
	private final List<SearchResult> results = new ArrayList<SearchResult>();
	private final LayoutInflater inflater;
	/**
	 * Always true, so the time-code removal in getView always runs.
	 */
	private static final boolean REMOVE_TIMES_FROM_FRAGMENT = true;
	/**
	 * At most this many fragment paragraphs are joined into one row's description.
	 */
	private static final int MAX_FRAGMENTS = 2;
	/**
	 * Limits getCount, so the list never asks for rows past this index even when more results
	 * exist.
	 */
	private static final int MAX_RESULTS = 50;
	private final MainGuideActivity guideActivity;
	private final String query;

	public StoreSearchResultListAdapter(MainGuideActivity guideActivity, List<SearchResult> searchResults, String query) {
		this.guideActivity = guideActivity;
		this.results.addAll(searchResults);
		this.inflater = (LayoutInflater)guideActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.query = query;
	}

	@Override
	public int getCount() {
		// For example, 80 results give 50 rows and 12 results give 12.
		return Math.min(this.results.size(), MAX_RESULTS);
	}

	@Override
	public Object getItem(int position) {
		return this.results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow a result if the list's contents
		// change.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row still holds the previous result's state, which is why every view below is
		// set again on each call.
		if(view == null) {
			view = this.inflater.inflate(R.layout.search_result_item, null);
		}

		TextView title = (TextView)view.findViewById(R.id.search_result_title);
		TextView details = (TextView)view.findViewById(R.id.search_result_description);
		final ImageView icon = (ImageView)view.findViewById(R.id.search_result_image);
		LinearLayout bookmarkContainer = (LinearLayout)view.findViewById(R.id.search_result_bookmarks);
		Button searchTranscript = (Button)view.findViewById(R.id.search_transcript_button);

		final SearchResult result = results.get(position);

		title.setText(result.getTitle());

		// Any exception while filling the guide badge is swallowed, so the rest of the row is
		// still filled; the inner catch hides only the icon if image loading throws.
		try {
			ImageView guideIcon = (ImageView)view.findViewById(R.id.search_result_guide_image);

			if (result.getGuideImageUrl() != null && result.getGuideImageUrl().length() > 0) {
				view.findViewById(R.id.search_result_guide_container).setVisibility(View.VISIBLE);

				TextView guideIconTitle = (TextView)view.findViewById(R.id.search_result_guide_title);
				guideIconTitle.setText(result.getGuideTitle());
				guideIcon.setVisibility(View.VISIBLE);

				try {
					// Passes the loading drawable as the placeholder and seven days in
					// milliseconds as the cache duration.
					UrlImageViewHelper.setUrlDrawable(guideIcon, result.getGuideImageUrl(), R.drawable.loading, DateUtils.DAY_IN_MILLIS * 7);
				} catch (Throwable t) {
					guideIcon.setVisibility(View.GONE);
				}
			} else {
				guideIcon.setVisibility(View.GONE);
				view.findViewById(R.id.search_result_guide_container).setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		searchTranscript.setVisibility(result.isHasAudioResults() ? View.VISIBLE : View.GONE);
		// Set again on every bind so that the button acts on this row's result and not on the one
		// the recycled view showed before.
		searchTranscript.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTranscriptSearchDialog(result.getId(), result.getBookId(), StoreSearchResultListAdapter.this.query);
			}
		});

		// A null or empty fragment becomes "", so the matcher below finds nothing and the
		// description stays hidden.
		String contentHtml = (result.getContentMatchFragment() != null) && (result.getContentMatchFragment().length() > 0) ? result.getContentMatchFragment() : "";

		// Extract just the "fragment" paragraphs
		int fragmentCount = 0;
		StringBuffer sb = new StringBuffer();
		// The lazy .*? stops at the first closing tag so that each paragraph matches on its own,
		// and DOTALL lets a paragraph span line breaks.
		Pattern p = Pattern.compile("<p class=\"fragment\">.*?</p>", Pattern.DOTALL);
		Matcher m = p.matcher(contentHtml);
		while (m.find()) {
			fragmentCount++;
			// The count is raised before this check, so the third match ends the loop and only
			// matches one and two are appended.
			if (fragmentCount > MAX_FRAGMENTS) {
				break;
			}

			String fragment = m.group(0);
			if (REMOVE_TIMES_FROM_FRAGMENT) {
				// Removes time codes of the form digits:digits.digits with an optional trailing
				// colon; for example "0:12.5: hello" becomes " hello".
				fragment = fragment.replaceAll("\\d+:\\d+\\.\\d+:?", "");
			}
			sb.append(fragment);
		}

		// Reset first because a recycled row may have left the icon INVISIBLE or GONE.
		icon.setVisibility(View.VISIBLE);
		if (result.getImageUrl() == null || result.getImageUrl().length() == 0) {
			icon.setVisibility(View.INVISIBLE);
		} else {
			// No placeholder is given; the callback makes the view visible again once the bitmap
			// has loaded.
			UrlImageViewHelper.setUrlDrawable(icon, result.getImageUrl(), null, DateUtils.DAY_IN_MILLIS * 7, new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					imageView.setVisibility(View.VISIBLE);
				}
			});
		}

		// If no matching content found, show the full "fragment" with no time codes
		//
		// If transcript search exists. show just the title. The fragment will appear only in the transcript search results.
		//
		// If bookmarks are present. Only title will be shown.
		details.setText(contentHtml);
		// Hidden by default; the raw text set above is shown only if the next check replaces it
		// with the parsed fragments.
		details.setVisibility(View.GONE);

		// The description is shown only when fragments were found, the result has no audio matches
		// and it has no bookmarks.
		if (sb.length() > 0 && !result.isHasAudioResults() && result.getBookmarks().isEmpty()) {
			details.setText(Html.fromHtml(sb.toString()));
			details.setVisibility(View.VISIBLE);

			// INVISIBLE still takes up space, so a missing image is switched to GONE to give the
			// text the room.
			if (icon.getVisibility() == View.INVISIBLE) {
				icon.setVisibility(View.GONE); // If we got a description and image is Invisible, hide. Else under text.
			}
		}

		if (result.getBookmarks().isEmpty()) {
			bookmarkContainer.setVisibility(View.GONE);
		} else {
			// Clears bookmark rows left over from the result this recycled view showed before.
			bookmarkContainer.removeAllViews();

			for (SearchResultBookmark bookmark : result.getBookmarks()) {

				View bookmarkViewItem = this.inflater.inflate(R.layout.search_result_bookmark_item, null);
				TextView bookmarkTitle = (TextView)bookmarkViewItem.findViewById(R.id.search_result_bookmark_label);
				TextView bookmarkTime = (TextView)bookmarkViewItem.findViewById(R.id.search_result_bookmark_time);
				bookmarkTitle.setText(bookmark.getLabel());
				// The bookmark time is multiplied by 1000 before the activity formats it, and the
				// result is shown in parentheses.
				bookmarkTime.setText(String.format("(%s)", this.guideActivity.getTime(bookmark.getTime() * 1000)));
				BookmarkOnClickListener onClickListener = new BookmarkOnClickListener(result, bookmark, this.guideActivity);
				bookmarkViewItem.setOnClickListener(onClickListener);
				bookmarkViewItem.setTag(bookmark);
				bookmarkContainer.addView(bookmarkViewItem);
			}
			bookmarkContainer.setVisibility(View.VISIBLE);
		}

		// Replaced on every bind so that the tap opens this row's result.
		OnClickListener onClickListener = new SearchResultOnClickListener(result, this.guideActivity);
		view.setOnClickListener(onClickListener);
		view.setTag(result);

		return view;
	}

	/**
	 * Shows the dialog with its loading view first, then sends the transcript request; on success
	 * the JSON array is turned into models, only entries whose isShouldShow is true are kept, the
	 * loading view is hidden and the list is filled. If the reply fails to parse, the handler does
	 * nothing, so the loading view stays.
	 */
	private void showTranscriptSearchDialog(int pageId, final int bookId, String query) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.guideActivity);
		LayoutInflater inflater = this.guideActivity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_search_transcript, null);

		TextView queryText = (TextView)dialogView.findViewById(R.id.search_results_query);
		// The query is HTML-encoded before it goes into the markup, so a character such as < in
		// the query shows as text and is not read as a tag.
		queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(query))));

		builder.setView(dialogView).setNeutralButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Created here before the request is sent so that the callback can hand the dialog to the
		// new adapter, which dismisses it when a row is tapped.
		final AlertDialog window = builder.create();
		window.show();

		GetSearchTranscriptRequest req = new GetSearchTranscriptRequest(guideActivity).withPageId(pageId).withGuideId(bookId).withQuery(query);

		req.withSuccessCallback(new Handler() {
			@Override public void handleMessage(Message message) {
				try {
					String jsonText = message.getData().getSerializable("json").toString();
					JSONArray jsonArray = new JSONArray(jsonText);

					List<TranscriptSearchResultModel> transcriptResults = new ArrayList<TranscriptSearchResultModel>();

					for (int i = 0; i < jsonArray.length(); i++) {
						// bookId is passed into each model so that a tap in the transcript list
						// can set the right guide.
						TranscriptSearchResultModel result = TranscriptSearchResultModel.fromJson(bookId, jsonArray.getJSONObject(i));

						if (result.isShouldShow()) {
							transcriptResults.add(result);
						}
					}

					dialogView.findViewById(R.id.search_transcript_loading).setVisibility(View.GONE);
					ListView transcriptionList = (ListView)dialogView.findViewById(android.R.id.list);
					transcriptionList.setAdapter(new TranscriptionSearchResultListAdapter(StoreSearchResultListAdapter.this.guideActivity, transcriptResults, query, window));
				} catch (JSONException e) {}
			}
		});

		GuideService.getInstance(this.guideActivity).getSearchTranscript(req);
	}

	/*
	 * Takes a user to a specific page in a guide.
	 * If the user is not subscribed to the guide, will open a dialog that informs the user about the guide they're not subscribed to.
	 */
	class SearchResultOnClickListener implements OnClickListener {
		final SearchResult searchResult;
		final MainGuideActivity mainGuideActivity;

		public SearchResultOnClickListener(SearchResult result, MainGuideActivity guideActivity) {
			this.searchResult = result;
			this.mainGuideActivity = guideActivity;
		}

		@Override
		public void onClick(View arg0) {
			// The busy indicator is turned on before either branch; in the related-content branch
			// a parse failure turns it off again.
			StoreSearchResultListAdapter.this.guideActivity.working(true);
			final int guideId = searchResult.getBookId();

			// The result's guide being found in the library decides between opening the page
			// directly and fetching information about the guide.
			if(KnowledgeApp.getInstance(StoreSearchResultListAdapter.this.guideActivity).getLibrary().findGuideById(guideId) != null) {
				// Set the Guide
				KnowledgeApp.getInstance(this.mainGuideActivity).setGuide(searchResult.getBookId(), searchResult.getGuideTitle(), "");
				Handler handler = new Handler() {
					@Override public void handleMessage(Message msg) {
						mainGuideActivity.loadPage(searchResult.getId());
					}
				};

				handler.postDelayed(null, 300);
			} else {
				// Asks for extended related content for just this guide; the reply arrives in the
				// handler below.
				GetSpecificRelatedContentRequest request = new GetSpecificRelatedContentRequest(StoreSearchResultListAdapter.this.guideActivity).withExtended(true).withSpecificGuideId(guideId);
				request.withSuccessCallback(new Handler() {
					@Override public void handleMessage(Message message) {
						try {
							String jsonText = message.getData().getSerializable("json").toString();
							// The reply is the one related guide as an object; JSON that won't
							// parse throws JSONException here, so no dialog is shown and the busy
							// indicator is cleared.
							JSONObject json = new JSONObject(jsonText);
							RelatedContent r = RelatedContent.fromJson(json.toString(), StoreSearchResultListAdapter.this.guideActivity);
							RelatedContentDialogHelper helper = new RelatedContentDialogHelper(r, StoreSearchResultListAdapter.this.guideActivity);
							helper.show();
						} catch (JSONException e) {
							e.printStackTrace();
							StoreSearchResultListAdapter.this.guideActivity.working(false);
						}
					}
				});

				GuideService.getInstance(StoreSearchResultListAdapter.this.guideActivity).getSpecificRelatedContent(request);
			}
		}
	}

	/*
	 * Takes a user to a specific page in a guide.
	 * If the user is not subscribed to the guide, will open a dialog that informs the user about the guide they're not subscribed to.
	 */
	class BookmarkOnClickListener implements OnClickListener {
		final SearchResult searchResult;
		final SearchResultBookmark bookmark;
		final MainGuideActivity mainGuideActivity;

		public BookmarkOnClickListener(SearchResult result, SearchResultBookmark bookmark, MainGuideActivity guideActivity) {
			this.searchResult = result;
			this.bookmark = bookmark;
			this.mainGuideActivity = guideActivity;
		}

		@Override
		public void onClick(View arg0) {
			// The busy indicator is turned on before either branch.
			StoreSearchResultListAdapter.this.guideActivity.working(true);
			final int guideId = searchResult.getBookId();

			// If we have the guide
			if(KnowledgeApp.getInstance(StoreSearchResultListAdapter.this.guideActivity).getLibrary().findGuideById(guideId) != null) {
				// Set the Guide
				KnowledgeApp.getInstance(StoreSearchResultListAdapter.this.guideActivity).setGuide(searchResult.getBookId(), "", "");

				int page = searchResult.getId();
				// The bookmark's time is passed to loadPage as a string together with the page id,
				// so the page opens at that bookmark.
				String time = String.valueOf(this.bookmark.getTime());

				this.mainGuideActivity.working(true);
				this.mainGuideActivity.loadPage(page, time);
			} else {
				GetSpecificRelatedContentRequest request = new GetSpecificRelatedContentRequest(StoreSearchResultListAdapter.this.guideActivity).withExtended(true).withSpecificGuideId(guideId);
				request.withSuccessCallback(new Handler() {
					@Override public void handleMessage(Message message) {
						// Unlike the row listener, this passes the raw reply string straight to
						// RelatedContent.fromJson without parsing it first.
						String jsonString = message.getData().getSerializable("json").toString();

						RelatedContent r = RelatedContent.fromJson(jsonString, StoreSearchResultListAdapter.this.guideActivity);
						RelatedContentDialogHelper helper = new RelatedContentDialogHelper(r, StoreSearchResultListAdapter.this.guideActivity);
						helper.show();
					}
				});
				GuideService.getInstance(StoreSearchResultListAdapter.this.guideActivity).getSpecificRelatedContent(request);
			}
		}
	}
}
