/*
 * Request naming one page by guide id and page id, set through chaining setters. Both ids stay 0
 * until their setter runs, so an unset id cannot be told apart from an explicit 0.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetPageRequest
   extends AbstractRequestWithCallback<GetPageRequest>
{
   public GetPageRequest(Context context)
   {
      super(context);
   }

   public int getPageId()
   {
      return pageId;
   }

   public int getGuideId()
   {
      return guideId;
   }

   /**
    * Returns this, so it can be chained with withGuideId and the inherited callback setters in any
    * order.
    */
   public GetPageRequest withPageId(int id)
   {
      this.pageId = id;
      return this;
   }

   public GetPageRequest withGuideId(int id)
   {
      this.guideId = id;
      return this;
   }

   private int guideId;
   private int pageId;
}
