/*
 * Sends the library, shelf search and store-wide search calls to the guide endpoint and posts each
 * JSON reply to the request's Handlers. Every call builds a full URL from the endpoint, the
 * KnowledgeApp account values and the request fields, then runs the download on an AsyncTask. A
 * map shared by all three calls holds URL-to-response entries, so a URL already in it is answered
 * without another download. Each success also records the URL and JSON in KnowledgeApp, and
 * getLibrary reads that record to answer at once through the cache callback. The two search calls
 * empty the shared map after they post.
 */
package com.solvoto.free_retrieve_prod_2547.communication.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.communication.WebAccessibleService;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSearchRequest;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;
import com.solvoto.free_retrieve_prod_2547.helper.BundleBuilder;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.helper.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class LibraryService extends WebAccessibleService {

    private static final String TAG = LibraryService.class.getSimpleName();
    /**
     * Process-wide singleton. Only the activity passed on the first getInstance call is kept.
     */
    private static LibraryService instance;
    /**
     * Shared by all three request methods and filled and read on AsyncTask worker threads.
     * getLibrary never clears it, but either search clears the whole map after it posts, library
     * entries included.
     */
    private final Map<String, String> cachedUrlToResponse = new HashMap<String, String>();

    protected LibraryService(MainGuideActivity activity) {
        super(activity);
    }

    /**
     * Lazy creation with no locking, so it is meant to be called from one thread. A later call
     * with another activity still returns the first instance.
     */
    public static LibraryService getInstance(MainGuideActivity activity) {
        if (LibraryService.instance == null) {
            LibraryService.instance = new LibraryService(activity);
        }
        return LibraryService.instance;
    }

    /**
     * Posts the library JSON twice at most: first the stored copy to the cache callback, when it
     * matches, then the fresh or map-cached copy to the success callback from the background task.
     */
    public void getLibrary(final GetLibraryRequest request) {

        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

        String currentEndpoint = knowledgeApp.getGuideEndpoint();
        String url;
        // Joins endpoint and page with exactly one slash. Both "base" and "base/" give
        // "base/ModernLibraryAjax.spr".
        if (currentEndpoint.endsWith("/")) {
            url = currentEndpoint + "ModernLibraryAjax.spr";
        } else {
            url = currentEndpoint + "/" + "ModernLibraryAjax.spr";
        }

        // The full URL string is the key both for the shared map and for the stored-library check
        // below. Email and authKey go through the encoding variant, while method and libId are
        // added as they are.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "library")
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        if (request.getLoadFromCacheCallback() != null) {
            // Matches only when the last recorded request had this exact URL. Because both
            // searches also record their URLs, a search run after the last library call makes this
            // false. An empty stored JSON is treated as no copy.
            if (knowledgeApp.getLastLibraryUrl().equals(urlBuilder.toString()) && knowledgeApp.getLastLibraryJson().length() > 0) {
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                        .withString("method", "library")
                        .withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth())
                        .withString("json", knowledgeApp.getLastLibraryJson())
                        .getBundle());
                // Sent on the caller's thread before the network task starts, so the UI can draw
                // stored data while the fresh copy downloads.
                request.getLoadFromCacheCallback().sendMessage(msg);
            }
        }

        // A local class, so it can read the final urlBuilder, request and knowledgeApp captured
        // above.
        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... objects) {

                // Only a URL missing from the map triggers a download. If the download throws,
                // nothing is stored, so a later call retries it.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString()))
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(),
                                getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder()
                                .withException(e)
                                .getMessage()
                        );
                        // On failure only the failed callback gets a message, and the stored
                        // library record is left unchanged.
                        return false;
                    }
                // Read back from the map so the map-hit and fresh-download paths post the same
                // value.
                String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                        .withString("method", "library")
                        .withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth())
                        .withString("json", json)
                        .getBundle());
                // Recorded before the success post, so the next getLibrary with the same URL and a
                // cache callback can answer at once.
                knowledgeApp.putLastLibraryUrl(urlBuilder.toString())
                        .putLastLibraryJson(json);

                request.getSuccessCallback().sendMessage(msg);

                return null;
            }

		}

		new Connection().execute();
	}

	/**
	 * Shelf search inside the current library. It uses the same endpoint page as getLibrary with
	 * method=search, and also sends bookId, page, pageSize, query and shelf.
	 */
	public void getSearch(final GetSearchRequest request) {

		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

        String currentEndpoint = knowledgeApp.getGuideEndpoint();
        String url;
        if (currentEndpoint.endsWith("/")) {
            url = currentEndpoint + "ModernLibraryAjax.spr";
        } else {
            url = currentEndpoint + "/" + "ModernLibraryAjax.spr";
        }

		// Every request field goes into the URL, so any change to query, page or shelf gives a new
		// map key and a new download.
		final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "search")
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameter("bookId", request.getSomeGuideId())
                .addParameter("page", request.getPage())
                .addParameter("pageSize", request.getPageSize())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("shelf", request.getShelf())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

		class Connection extends AsyncTask {

			@Override
			protected Object doInBackground(Object... arg0) {

				// A URL cached by an earlier getLibrary or search is answered from the map without
				// a request, unless a search has cleared it since.
				if (!cachedUrlToResponse.containsKey(urlBuilder.toString()))
					try {
						cachedUrlToResponse.put(urlBuilder.toString(),
								getString(urlBuilder));
					} catch (GuideNetworkException e) {
						request.getFailedCallback().sendMessage(
								new MessageBuilder().withException(e)
										.getMessage());
						return false;
					}
				String json = cachedUrlToResponse.get(urlBuilder.toString());
				Message msg = new Message();
                msg.setData(new BundleBuilder()
                        .withString("method", "library")
                        .withString("query", request.getQuery())
                        .withString("shelf", request.getShelf())
                        .withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth())
                        .withString("json", json)
                        .getBundle());
                knowledgeApp.putLastLibraryUrl(urlBuilder.toString())
                        .putLastLibraryJson(json);

                request.getSuccessCallback().sendMessage(msg);
                // Empties the map after each successful search, so a repeated search with the same
                // URL downloads again and earlier library entries are dropped too.
                cachedUrlToResponse.clear();

				return null;
			}

		}

		new Connection().execute();
	}

    /**
     * Store-wide search on ModernStoreSearchAjax.spr. It sends libId, page, pageSize, platform,
     * query and credentials.
     */
    public void getSearchStore(final GetSearchStoreRequest request) {

        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

        // Same slash handling as the other calls. "base" gives "base/ModernStoreSearchAjax.spr".
        String currentEndpoint = knowledgeApp.getGuideEndpoint();
        String url;
        if (currentEndpoint.endsWith("/")) {
            url = currentEndpoint + "ModernStoreSearchAjax.spr";
        } else {
            url = currentEndpoint + "/" + "ModernStoreSearchAjax.spr";
        }

        // Platform is added without encoding, while query and the credentials use the encoding
        // variant.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "searchAllStoreContent")
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameter("page", request.getPage())
                .addParameter("pageSize", request.getPageSize())
                .addParameter("platform", request.getPlatform())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... arg0) {

                if (!cachedUrlToResponse.containsKey(urlBuilder.toString()))
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(),
                                getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e)
                                        .getMessage());
                        return false;
                    }
                String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                // This bundle carries query but no shelf, unlike the shelf-search bundle.
                msg.setData(new BundleBuilder()
                        .withString("method", "library")
                        .withString("query", request.getQuery())
                        .withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth())
                        .withString("json", json)
                        .getBundle());
                // Overwrites the library record with the store-search URL, so the next getLibrary
                // will not find a match and will not call its cache callback.
                knowledgeApp.putLastLibraryUrl(urlBuilder.toString())
                        .putLastLibraryJson(json);

                request.getSuccessCallback().sendMessage(msg);
                // Cleared after posting, as in getSearch, so every store search after this one
                // downloads again.
                cachedUrlToResponse.clear();

                return null;
            }

        }

        // Returns at once. Both callbacks are called later from the worker thread through their
        // Handlers.
        new Connection().execute();
    }

}
