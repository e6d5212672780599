/*
 * Request for a transcript search, holding a query, a guide id and a page id set through chaining
 * setters. The query stays null and the ids stay 0 until their setters run, and no values are
 * checked.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetSearchTranscriptRequest
   extends AbstractRequestWithCallback<GetSearchTranscriptRequest>
{
   public GetSearchTranscriptRequest(Context context)
   {
      super(context);
   }

   public GetSearchTranscriptRequest withQuery(String query)
   {
      this.query = query;
      return this;
   }

   public GetSearchTranscriptRequest withGuideId(int guideId)
   {
      this.guideId = guideId;
      return this;
   }

   public GetSearchTranscriptRequest withPageId(int pageId)
   {
      this.pageId = pageId;
      return this;
   }

   public String getQuery()
   {
      return query;
   }

   public int getGuideId()
   {
      return guideId;
   }

   public int getPageId()
   {
      return pageId;
   }

   /**
    * Null until withQuery is called.
    */
   private String query;
   private int guideId;
   private int pageId;
}
