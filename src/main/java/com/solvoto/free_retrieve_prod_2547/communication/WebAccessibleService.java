/*
 * Fetches a URL with an HTTP GET and returns the body as a String, JSONObject or JSONArray.
 * getString runs the request on this service's own DefaultHttpClient, logs the start and the
 * elapsed time, and wraps IOException in GuideNetworkException. The JSON variants call getString
 * and wrap parse errors in GuideException. The String overloads parse text the caller already has,
 * and getJSONArray(String) turns one fixed empty-list body into an empty array.
 */
package com.solvoto.free_retrieve_prod_2547.communication;

import android.content.Context;
import android.util.Log;

import com.solvoto.free_retrieve_prod_2547.exception.GuideException;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;
import com.solvoto.free_retrieve_prod_2547.helper.UrlBuilder;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebAccessibleService
{

   public WebAccessibleService(Context context)
   {
      this.context = context;
   }

   /**
    * BasicResponseHandler returns the body only for status codes below 300. Higher codes raise
    * HttpResponseException, an IOException subclass, so they also end up as GuideNetworkException.
    */
   protected String getString(UrlBuilder urlBuilder) throws GuideNetworkException
   {
      Log.e(WebAccessibleService.class.getSimpleName(), "HTTP started: " + urlBuilder.toString());
      long start = System.currentTimeMillis();
      try
      {
         HttpGet httpGet = new HttpGet(urlBuilder.toUri());
         // Blocks until the response is read; execute uses the client field shared by every call
         // on this instance.
         return httpClient.execute(httpGet, responseHandler);
      }
      catch (IOException e)
      {
         Log.e(this.getClass().getSimpleName(), "failed to fetch from server");
         Log.e(this.getClass().getSimpleName(), urlBuilder.toString());
         throw new GuideNetworkException("failed to fetch from server", e);
      }
      finally
      {
         // Because this is a finally block, the timing is logged on success and on failure alike.
         long stop = System.currentTimeMillis();
         // The subtraction is evaluated before the string join, so start 1200 and stop 1450 log
         // "250ms to run ...".
         Log.e(WebAccessibleService.class.getSimpleName(), stop - start + "ms to run " + urlBuilder.toString());
      }
   }

   /**
    * <b>Warning!</b> This is a blocking IO operation. Don't call it on the UI
    * thread!
    */
   protected JSONObject getJSON(UrlBuilder urlBuilder) throws GuideException
   {
      try
      {
         String string = getString(urlBuilder);
         return new JSONObject(string);
      }
      catch (JSONException e)
      {
         Log.e(this.getClass().getSimpleName(), "failed to convert response to JSON");
         Log.e(this.getClass().getSimpleName(), urlBuilder.toString());
         throw new GuideException("failed to process JSON response", e);
      }
   }

   /**
    * <b>Warning!</b> This is a blocking IO operation. Don't call it on the UI
    * thread!
    */
   protected JSONArray getJSONArray(UrlBuilder urlBuilder) throws GuideException
   {
      try
      {
         String string = getString(urlBuilder);
         // Delegating to the String overload means the fixed empty-list body is also handled for
         // fetched responses.
         return getJSONArray(string);
      }
      catch (JSONException e)
      {
         Log.e(this.getClass().getSimpleName(), "failed to convert response to JSON");
         Log.e(this.getClass().getSimpleName(), urlBuilder.toString());
         throw new GuideException("failed to process JSON response", e);
      }
   }

   protected JSONArray getJSONArray(String string)
      throws JSONException
   {
      // The match ignores letter case but is otherwise exact, including the single newline; any
      // other spacing falls through to new JSONArray, which throws JSONException on an object
      // body.
      if ("{\"list\": [\n]}".equalsIgnoreCase(string))
      {
         return new JSONArray();
      }

      return new JSONArray(string);
   }

   protected JSONObject getJSON(String string)
      throws JSONException
   {
      return new JSONObject(string);
   }

   /**
    * Each service has a client of its own, not shared with other services.
    */
   private final HttpClient httpClient = new DefaultHttpClient();
   /**
    * Converts a successful response entity into a String; it is shared across calls, like the
    * client.
    */
   private final BasicResponseHandler responseHandler = new BasicResponseHandler();
   private final Context context;
}
