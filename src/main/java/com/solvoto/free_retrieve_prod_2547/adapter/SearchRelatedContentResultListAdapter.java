/*
 * Shows search results as list rows, capped at 50, each with a title, an optional guide strip with
 * its cover, an HTML fragment as the description, an optional result image, and a list of timed
 * bookmarks. A click on a row or on a bookmark calls working(true) on the activity and asks
 * GuideService for the result's related content by book id. The success handler then opens the
 * related-content fragment, or, when the app acts as a library that holds that guide, loads the
 * page directly; a bookmark click also passes its time. Rows are recycled, so each branch of
 * getView sets visibility and content for the current result.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;
import com.solvoto.free_retrieve_prod_2547.model.SearchResult;
import com.solvoto.free_retrieve_prod_2547.model.SearchResultBookmark;

import java.util.List;

public class SearchRelatedContentResultListAdapter extends BaseAdapter {

    /**
     * Caps the rows shown. getItem still reads the full list, but the list never asks past
     * getCount.
     */
    private static final int MAX_RESULTS = 50;
    private final LayoutInflater inflater;
    private List<SearchResult> results;
    private MainGuideActivity context;

    public SearchRelatedContentResultListAdapter(MainGuideActivity context, List<SearchResult> results) {
        this.context = context;
        this.results = results;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // For example, 80 results show 50 rows, and an empty list shows none.
        return Math.min(results.size(), MAX_RESULTS);
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_item, null);
        }

        TextView searchResultTitle = (TextView)convertView.findViewById(R.id.search_result_title);
        TextView searchResultDescription = (TextView)convertView.findViewById(R.id.search_result_description);
        ImageView searchResultImageView = (ImageView)convertView.findViewById(R.id.search_result_image);
        LinearLayout searchResultBookmarkContainer = (LinearLayout)convertView.findViewById(R.id.search_result_bookmarks);

        SearchResult item = results.get(position);
        searchResultTitle.setText(item.getTitle());

        // The guide strip appears only when a guide image URL is present. If the loader throws,
        // only the image is hidden and the strip keeps its title.
        if (item.getGuideImageUrl() != null && item.getGuideImageUrl().length() > 0) {
            View relatedContentView = convertView.findViewById(R.id.search_result_guide_container);
            relatedContentView.setVisibility(View.VISIBLE);
            TextView relatedContentTitle = (TextView) convertView.findViewById(R.id.search_result_guide_title);
            relatedContentTitle.setText(item.getGuideTitle());
            ImageView relatedContentImage = (ImageView) convertView.findViewById(R.id.search_result_guide_image);
            relatedContentImage.setVisibility(View.VISIBLE);
            try {
                UrlImageViewHelper.setUrlDrawable(relatedContentImage, item.getGuideImageUrl(), R.drawable.loading, DateUtils.WEEK_IN_MILLIS);
            } catch (Throwable e) {
                relatedContentImage.setVisibility(View.GONE);
            }
        } else {
            // a recycled row keeps no guide of the result it showed before
            convertView.findViewById(R.id.search_result_guide_container).setVisibility(View.GONE);
        }
        if (item.getFragment() != null && item.getFragment().length() > 0) {
            searchResultDescription.setText(Html.fromHtml(item.getFragment()));
        } else {
            searchResultDescription.setText("");
        }
        // Hidden at first, so the row keeps the image's space until onLoaded below makes it
        // visible once the bitmap arrives.
        searchResultImageView.setVisibility(View.INVISIBLE);
        if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
            UrlImageViewHelper.setUrlDrawable(searchResultImageView, item.getImageUrl(), null, DateUtils.WEEK_IN_MILLIS, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // The callback shows the view it is given, which is the ImageView passed to
                    // setUrlDrawable above.
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            searchResultImageView.setVisibility(View.GONE);
        }

        // getBookmarks must not return null. An empty list hides the container.
        if (item.getBookmarks().isEmpty()) {
            searchResultBookmarkContainer.setVisibility(View.GONE);
        }
        else {
            // Clears the bookmark views a recycled row kept from its previous result, so they do
            // not pile up.
            searchResultBookmarkContainer.removeAllViews();
            for (SearchResultBookmark searchResultBookmark : item.getBookmarks()) {
                View bookmarkView = inflater.inflate(R.layout.search_result_bookmark_item, null);
                TextView bookmarkLabel = (TextView)bookmarkView.findViewById(R.id.search_result_bookmark_label);
                TextView bookmarkTime = (TextView)bookmarkView.findViewById(R.id.search_result_bookmark_time);
                bookmarkLabel.setText(searchResultBookmark.getLabel());
                // The time is scaled by 1000 before getTime formats it. For example, a time of 90
                // is passed as 90000 and shown in parentheses.
                bookmarkTime.setText(String.format("(%s)", context.getTime(searchResultBookmark.getTime() * 1000)));
                // Each bookmark gets its own listener carrying its bookmark, in addition to the
                // row's listener set below.
                bookmarkView.setOnClickListener(new BookmarkOnClickListener(item, searchResultBookmark, context));
                bookmarkView.setTag(searchResultBookmark);

                searchResultBookmarkContainer.addView(bookmarkView);
            }
            searchResultBookmarkContainer.setVisibility(View.VISIBLE);
        }

        // A new listener is bound on every getView, so a recycled row opens the result it now
        // shows.
        convertView.setOnClickListener(new SearchResultOnClickListener(item, context));
        convertView.setTag(item);

        return convertView;
    }
    
    /**
     * Opens a result by fetching its related content, then choosing between the installed app, the
     * library page and the related-content fragment.
     */
    private class SearchResultOnClickListener implements View.OnClickListener {
        final SearchResult item;
        final MainGuideActivity context;

        public SearchResultOnClickListener(SearchResult item, MainGuideActivity context) {
            this.item = item;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            context.working(true);
            // The request and the library lookup use the result's book id. The Handler is created
            // on the click thread, so the callback runs there.
            GuideService.getInstance(context).getSpecificRelatedContent(new GetSpecificRelatedContentRequest(context)
                    .withSpecificGuideId(item.getBookId())
                    .withExtended(true)
                    .withSuccessCallback(new Handler() {
                        @Override
                        public void handleMessage(Message message) {

                            // The success message must carry a Serializable under the key json.
                            // Its string form is parsed into RelatedContent.
                            String json = message.getData().getSerializable("json").toString();
                            RelatedContent relatedContent = RelatedContent.fromJson(json, context);
                            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
                            // An installed app for the content takes priority. Only when there is
                            // none is the library checked for the guide.
                            if (relatedContent.isAppInstalled(context)) {
                                context.loadRelatedContentFragment(relatedContent);
                            }
                            else if(knowledgeApp.isActAsLibrary() && knowledgeApp.getLibrary() != null && knowledgeApp.getLibrary().findGuideById(item.getBookId()) != null) {
                                // Reached only when the app acts as a library and the library
                                // finds the guide by book id. The page is then opened by the
                                // result's own id, not by its book id.
                                context.loadPage(item.getId());
                            }
                            else {
                                context.loadRelatedContentFragment(relatedContent);
                            }
                        }
                    }));
        }
    }

    /**
     * Runs the same fetch and the same three-way choice as SearchResultOnClickListener, but the
     * library branch also opens the page at the bookmark's time.
     */
    private class BookmarkOnClickListener implements View.OnClickListener {
        final SearchResult item;
        final SearchResultBookmark searchResultBookmark;
        final MainGuideActivity context;

        public BookmarkOnClickListener(SearchResult item, SearchResultBookmark searchResultBookmark, MainGuideActivity context) {
            this.item = item;
            this.searchResultBookmark = searchResultBookmark;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            context.working(true);
            GuideService.getInstance(context).getSpecificRelatedContent(new GetSpecificRelatedContentRequest(context)
                    .withSpecificGuideId(item.getBookId())
                    .withExtended(true)
                    .withSuccessCallback(new Handler() {
                        @Override
                        public void handleMessage(Message message) {

                            String json = message.getData().getSerializable("json").toString();
                            RelatedContent relatedContent = RelatedContent.fromJson(json, context);
                            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
                            if (relatedContent.isAppInstalled(context)) {
                                context.loadRelatedContentFragment(relatedContent);
                            }
                            else if(knowledgeApp.isActAsLibrary() && knowledgeApp.getLibrary() != null && knowledgeApp.getLibrary().findGuideById(item.getBookId()) != null) {
                                // Passes the raw bookmark time as text, unscaled. For example, a
                                // time of 90 becomes "90", while the row label showed it scaled by
                                // 1000.
                                context.loadPage(item.getId(), String.valueOf(searchResultBookmark.getTime()));    
                            }
                            else {
                                context.loadRelatedContentFragment(relatedContent);
                            }
                        }
                    }));
        }
    }
}
