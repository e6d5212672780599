/*
 * Request for related content tied to one guide id, with an extended flag. The id starts at 0 and
 * the flag at false until their setters run, and each setter returns this for chaining.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetSpecificRelatedContentRequest
   extends AbstractRequestWithCallback<GetSpecificRelatedContentRequest>
{
   public GetSpecificRelatedContentRequest(Context context)
   {
      super(context);
   }

   public int getSpecificGuideId()
   {
      return specificGuideId;
   }

   public boolean isExtended()
   {
      return extended;
   }

   public GetSpecificRelatedContentRequest withSpecificGuideId(int specificGuideId)
   {
      this.specificGuideId = specificGuideId;
      return this;
   }

   public GetSpecificRelatedContentRequest withExtended(boolean extended)
   {
      this.extended = extended;
      return this;
   }

   /**
    * 0 until withSpecificGuideId is called, so an unset id reads the same as an explicit 0.
    */
   private int specificGuideId;
   private boolean extended;
}
