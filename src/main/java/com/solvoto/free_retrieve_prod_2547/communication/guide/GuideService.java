/*
 * Fetches guide data from the configured guide endpoint on background AsyncTasks and hands the
 * response text back through the request's callbacks. Each request method builds a URL from the
 * app's endpoint, a servlet name and query parameters taken from KnowledgeApp and the request. It
 * then starts a local Connection task that either sends a failure message carrying the exception
 * or a success message whose bundle echoes the parameters plus the body under "json". Most
 * GET-style methods share one map of responses keyed by URL string, so an identical repeat request
 * is answered without a network call. Related-content search and transcript search always fetch,
 * and postEvm sends a POST through its own HTTP client.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.communication.WebAccessibleService;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;
import com.solvoto.free_retrieve_prod_2547.helper.BundleBuilder;
import com.solvoto.free_retrieve_prod_2547.helper.IOUtil;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.helper.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The inherited getString(UrlBuilder) supplies the response text for every method except postEvm
 * and reports failure by throwing GuideNetworkException.
 */
public class GuideService extends WebAccessibleService {
    private final static String TAG = GuideService.class.getSimpleName();

    /**
     * Keyed by UrlBuilder.toString(), so requests that produce different URL strings, including
     * ones differing only in email or authKey, are stored separately. An entry is added only after
     * getString returns, so a failed fetch leaves no entry and the next identical call goes to the
     * network again. It is read and written from the Connection tasks' background threads.
     */
    private final Map<String, String> cachedUrlToResponse = new HashMap<String, String>();

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static GuideService instance = null;

    /**
     * Protected, so code outside the package and its subclasses obtains the shared object through
     * getInstance; the activity goes straight to the WebAccessibleService constructor.
     */
    protected GuideService(MainGuideActivity ctx) {
        super(ctx);
    }

    /**
     * Creates the instance on the first call only; later calls return that object and ignore their
     * ctx argument, so the service stays bound to the activity passed first.
     */
    public static GuideService getInstance(MainGuideActivity ctx) {
        if(instance == null) {
            instance = new GuideService(ctx);
        }
        return instance;
    }

    // Returns json for toc (table-of-contents)
    public void getPages(final GetPagesRequest request) {
       // The request's context locates the KnowledgeApp, which supplies the endpoint, ids and
       // account credentials used both in the URL and in the reply bundle.
       final Context ctx = request.getContext();
       final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
       String guideEndpoint = app.getGuideEndpoint();
       // Joins endpoint and servlet name with a single slash: an endpoint ending in "guide" or in
       // "guide/" both yield ".../guide/ModernPageAjax.spr".
       String postfix = guideEndpoint.endsWith("/") ? "ModernPageAjax.spr" : "/ModernPageAjax.spr";
       String url = guideEndpoint + postfix;
       // The table of contents is requested for the app's current guide, since bookId comes from
       // app.getGuideId() rather than from the request. Email and authKey go through
       // addParameterEncoded; ids use addParameter.
       final UrlBuilder urlBuilder = new UrlBuilder(url)
               .addParameter("method", "toc")
               .addParameter("bookId", app.getGuideId())
               .addParameter("libId", app.getLibId())
               .addParameterEncoded("email", app.getAccountEmail())
               .addParameterEncoded("authKey", app.getAccountAuth());

        // Declared locally so doInBackground can reach the final locals urlBuilder, app and
        // request as well as the enclosing cachedUrlToResponse; the raw AsyncTask type lets
        // execute() be called with no arguments.
        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... params) {
                // Only a miss reaches the network. A hit goes straight to building the reply, so a
                // cached table of contents is returned even if the server's data has since
                // changed.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        // getString runs on the task's background thread; the map entry is created
                        // only if it returns without throwing.
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        // The exception is wrapped by MessageBuilder and sent to the failed
                        // callback, and the task returns before the success callback is reached,
                        // so only one of the two messages is sent.
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        // The false and null return values are the task's result and are not
                        // passed to either callback.
                        return false;
                    }
                }
                // Read back from the map rather than from getString, so cache hits and fresh
                // fetches follow the same path.
                String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                // The bundle repeats the request's parameters next to the JSON, so the receiver
                // gets both in one message.
                msg.setData(new BundleBuilder()
                                .withString("method", "toc")
                                .withInt("bookId", app.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                // Sent from doInBackground, which runs off the main thread.
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        // Returns at once; the result arrives later through one of the request's callbacks.
        connection.execute();
    }

    //Returns json for cover page
    public void getCover(final GetCoverRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        // Cover data comes from its own servlet with method "cover"; the slash handling is the
        // same as in getPages.
        String postfix = guideEndpoint.endsWith("/") ? "ModernCoverPageAjax.spr" : "/ModernCoverPageAjax.spr";
        String url = guideEndpoint + postfix;
        // As in getPages, the ids come from the app, so the cover requested is the one for the
        // app's current guide and library.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "cover")
                .addParameter("bookId", app.getGuideId())
                .addParameter("libId", app.getLibId())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());

        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... params) {
                // The cover's cache key differs from the table-of-contents key because both the
                // servlet path and the method value differ.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                final String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                                .withString("method", "cover")
                                .withInt("bookId", app.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }

    //Actually gets page 
    public void getPage(final GetPageRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        // Same servlet as getPages; the method value "page" and the pageId parameter keep the two
        // apart, including in the cache.
        String postfix = guideEndpoint.endsWith("/") ? "ModernPageAjax.spr" : "/ModernPageAjax.spr";
        String url = guideEndpoint + postfix;
        // Unlike getPages, bookId comes from the request, so a page of a guide other than the
        // app's current one can be fetched; libId and credentials still come from the app.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "page")
                .addParameter("pageId", request.getPageId())
                .addParameter("bookId", request.getGuideId())
                .addParameter("libId", app.getLibId())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());

        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... params) {
                // Each distinct pageId and bookId pair is fetched once and then served from the
                // map, so revisiting a page needs no network call.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                final String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                // pageId and bookId are echoed from the request, matching the values sent in the
                // URL.
                msg.setData(new BundleBuilder()
                                .withString("method", "page")
                                .withInt("pageId", request.getPageId())
                                .withInt("bookId", request.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }

    /**
     * Gets the index
     */
    public void getIndex(final GetIndexRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        // The content index uses its own servlet with method "contentIndex"; ids and credentials
        // come from the app as in getPages.
        String postfix =  guideEndpoint.endsWith("/") ? "ModernContentIndexAjax.spr" : "/ModernContentIndexAjax.spr";
        String url = guideEndpoint + postfix;
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "contentIndex")
                .addParameter("bookId", app.getGuideId())
                .addParameter("libId", app.getLibId())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());

        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... params) {
                // Cached like the other app-level requests; repeat calls with an unchanged app
                // state return the stored index.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                final String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                                .withString("method", "contentIndex")
                                .withInt("bookId", app.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }

        Connection connection = new Connection();
        connection.execute();
    }
    public void getSearch(final GetSearchRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix =  guideEndpoint.endsWith("/") ? "ModernSearchAjax.spr" : "/ModernSearchAjax.spr";
        String url = guideEndpoint + postfix ;
        // bookId and guideId both carry app.getGuideId(); the three request flags go in unencoded,
        // while the query text is encoded.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "search")
                .addParameter("bookId", app.getGuideId())
                .addParameter("guideId", app.getGuideId())
                .addParameter("libId", app.getLibId())
                .addParameter("searchScreen", request.getSearchScreen())
                .addParameter("searchContent", request.getSearchContent())
                .addParameter("searchAudio", request.getSearchAudio())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());

        class Connection extends AsyncTask{

            @Override
            protected Object doInBackground(Object... params) {
                // Search results are cached too: the same query with the same flags returns the
                // stored JSON, while changing a flag or the query text gives a new key and a fresh
                // fetch.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                final String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                // The bundle holds bookId but not guideId, and the three flags are put back as
                // booleans next to the raw, unencoded query.
                msg.setData(new BundleBuilder()
                                .withString("method", "search")
                                .withInt("bookId", app.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withBoolean("searchScreen", request.getSearchScreen())
                                .withBoolean("searchContent", request.getSearchContent())
                                .withBoolean("searchAudio", request.getSearchAudio())
                                .withString("query", request.getQuery())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }
    
    public void getSpecificRelatedContent (final GetSpecificRelatedContentRequest request){
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix = guideEndpoint.endsWith("/") ? "ModernLibraryAjax.spr" : "/ModernLibraryAjax.spr";
        String url = guideEndpoint +postfix;
        // Both related-content methods call ModernLibraryAjax.spr with method "relatedContent";
        // this one adds specificGuideId, and withPromo follows request.isExtended().
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("guideId", app.getGuideId())
                .addParameter("method", "relatedContent")
                .addParameter("specificGuideId", request.getSpecificGuideId())
                .addParameter("withPromo", request.isExtended())
                .addParameter("libId",app.getLibId())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth()
        );
        class Connection extends AsyncTask{
            @Override
            protected Object doInBackground(Object... params) {
                // A change in specificGuideId or in the extended flag produces a different key, so
                // each combination is cached on its own.
                if(!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(),getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                            .withInt("guideId", app.getGuideId())
                            .withString("method", "relatedContent")
                            .withBoolean("withPromo", request.isExtended())
                            .withInt("specificGuideId", request.getSpecificGuideId())
                            .withInt("libId", app.getLibId())
                            .withString("email", app.getAccountEmail())
                            .withString("authKey", app.getAccountAuth())
                            .withString("json", json)
                            .getBundle()
                );
                // The URL and JSON are recorded on the app before the success message is sent, on
                // cache hits as well as fresh fetches, so the app already holds this response as
                // the last library result when the message goes out.
                app.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(json);
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }

    public void getAllRelatedContent(final GetAllRelatedContentRequest request){
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix = guideEndpoint.endsWith("/") ? "ModernLibraryAjax.spr" : "/ModernLibraryAjax.spr";
        String url = guideEndpoint + postfix;
        // Same call as getSpecificRelatedContent without specificGuideId, so the two produce
        // different cache keys even for the same guide.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("guideId", app.getGuideId())
                .addParameter("method", "relatedContent")
                .addParameter("withPromo", request.isExtended())
                .addParameter("libId", app.getLibId())
                .addParameterEncoded("email",app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());

        class Connection extends AsyncTask{
            
            @Override
            protected Object doInBackground(Object... params) {
                if(!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException e) {
                        request.getFailedCallback().sendMessage(
                                new MessageBuilder().withException(e).getMessage());
                        return false;
                    }
                }
                String json = cachedUrlToResponse.get(urlBuilder.toString());
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                        .withInt("guideId", app.getGuideId())
                        .withInt("libId", app.getLibId())
                        .withString("method", "relatedContent")
                        .withString("email", app.getAccountEmail())
                        .withString("authKey", app.getAccountAuth())
                        .withString("json", json)
                        .withBoolean("withPromo", request.isExtended())
                        .getBundle()
                );
                // Replaces the last library URL and JSON held by the app, including a result
                // stored earlier by getSpecificRelatedContent.
                app.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(json);
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }

        Connection connection = new Connection();
        connection.execute();
    }

    public void getRelatedContentSearch(final GetSearchRelatedContentRequest request) {

        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix = guideEndpoint.endsWith("/") ? "ModernLibraryAjax.spr" : "/ModernLibraryAjax.spr";
        String url = guideEndpoint + postfix;
        // guideId here comes from request.getForGuideId() rather than from the app; page and
        // pageSize are passed through unchanged.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("guideId", request.getForGuideId())
                .addParameter("method", "searchRelatedContent")
                .addParameter("libId", app.getLibId())
                .addParameter("page", request.getPage())
                .addParameter("pageSize", request.getPageSize())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());
        
        class Connection extends AsyncTask{
            
            @Override
            protected Object doInBackground(Object... params) {
                // No cache lookup: every call fetches, so repeating a query or changing page
                // reaches the server each time, and nothing is added to cachedUrlToResponse.
                String json;
                try {
                    json = getString(urlBuilder);
                } catch (GuideNetworkException e){
                    request.getFailedCallback().sendMessage(
                            new MessageBuilder().withException(e).getMessage());
                    return false;
                }
                Message msg = new Message();
                // page and pageSize are sent in the URL but are not included in the bundle.
                msg.setData(new BundleBuilder()
                                .withInt("guideId",request.getForGuideId())
                                .withString("method", "searchRelatedContent")
                                .withInt("libId", app.getLibId())
                                .withString("query", request.getQuery())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }

    /**
     * Posts the EVM
     */

    public void postEvm(final PostEvmRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix = guideEndpoint.endsWith("/") ? "EvmJson.spr" : "/EvmJson.spr";
        String url = guideEndpoint + postfix;
        // All values ride in the query string built by UrlBuilder; the HttpPost below is sent
        // without a request entity.
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("bookId", app.getGuideId())
                .addParameter("userId", app.getAccountUserId())
                .addParameter("views", request.getViews())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());
        // A new client is created for each call, captured by the task below and shut down after its request.
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        class Connection extends AsyncTask {

            @Override
            protected Object doInBackground(Object... params) {
                // Starts empty and is replaced by the response text; the failure branch returns
                // before the value is used.
                String json = "";
                try {
                    HttpPost httppost = new HttpPost(urlBuilder.getUrl());
                    // Executed directly on the captured client, not through getString, so there is
                    // no cache lookup and no GuideNetworkException wrapping.
                    HttpResponse response = httpClient.execute(httppost);
                    // The entity's content stream becomes the string sent back under "json"; a
                    // missing entity also ends up in the catch below.
                    json = IOUtil.slurp(response.getEntity().getContent());
                } catch (Exception e) {
                    // Unlike the GET-style methods, this catch takes any Exception, so runtime
                    // errors while reading the response reach the failed callback as well.
                    request.getFailedCallback().sendMessage(
                            new MessageBuilder().withException(e).getMessage());
                    return false;
                } finally {
                    // Runs on both paths: on success it closes the client before the success
                    // message is built, and on failure the catch has already sent its message.
                    httpClient.getConnectionManager().shutdown();
                }
                Message msg = new Message();
                msg.setData(new BundleBuilder()
                                .withInt("bookId", app.getGuideId())
                                .withInt("userId", app.getAccountUserId())
                                .withInt("views", request.getViews())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .withString("json", json)
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }

    public void getSearchTranscript(final GetSearchTranscriptRequest request) {
        final Context ctx = request.getContext();
        final KnowledgeApp app = KnowledgeApp.getInstance(ctx);
        String guideEndpoint = app.getGuideEndpoint();
        String postfix = guideEndpoint.endsWith("/") ? "ModernSearchAjax.spr" : "/ModernSearchAjax.spr";
        String url = guideEndpoint + postfix;
        // The request's guide id is sent as both bookId and guideId, alongside pageId and the
        // encoded query, to ModernSearchAjax.spr with method "searchTranscript".
        final UrlBuilder urlBuilder = new UrlBuilder(url)
                .addParameter("method", "searchTranscript")
                .addParameter("pageId", request.getPageId())
                .addParameter("bookId", request.getGuideId())
                .addParameter("guideId", request.getGuideId())
                .addParameter("libId", app.getLibId())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("email", app.getAccountEmail())
                .addParameterEncoded("authKey", app.getAccountAuth());
        
        class Connection extends AsyncTask{
            @Override
            protected Object doInBackground(Object... params) {
                String json;
                // Fetched on every call with no cache, as in getRelatedContentSearch.
                try {
                    json = getString(urlBuilder);
                } catch (GuideNetworkException e){
                    request.getFailedCallback().sendMessage(
                            new MessageBuilder().withException(e).getMessage());
                    return false;
                }
                Message msg = new Message();
                // The bundle echoes pageId, both guide ids and the raw query alongside the JSON.
                msg.setData(new BundleBuilder()
                                .withString("json",json)
                                .withString("method", "searchTranscript")
                                .withInt("pageId", request.getPageId())
                                .withInt("bookId", request.getGuideId())
                                .withInt("guideId", request.getGuideId())
                                .withInt("libId", app.getLibId())
                                .withString("query",request.getQuery())
                                .withString("email", app.getAccountEmail())
                                .withString("authKey", app.getAccountAuth())
                                .getBundle()
                );
                request.getSuccessCallback().sendMessage(msg);
                return null;
            }
        }
        Connection connection = new Connection();
        connection.execute();
    }
}
