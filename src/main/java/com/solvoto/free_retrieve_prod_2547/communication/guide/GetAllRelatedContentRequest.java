/*
 * Request for all related content. Besides the inherited callbacks it carries only an extended
 * flag, which is false until withExtended sets it.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetAllRelatedContentRequest
   extends AbstractRequestWithCallback<GetAllRelatedContentRequest>
{
   public GetAllRelatedContentRequest(Context context)
   {
      super(context);
   }

   public boolean isExtended()
   {
      return extended;
   }

   /**
    * Returns this, so it chains with the inherited setters, whose return type T is also this
    * class.
    */
   public GetAllRelatedContentRequest withExtended(boolean extended)
   {
      this.extended = extended;
      return this;
   }

   private boolean extended = false;
}
