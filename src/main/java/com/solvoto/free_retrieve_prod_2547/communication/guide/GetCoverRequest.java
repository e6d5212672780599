/*
 * Carries only a Context and the inherited callbacks, with no parameters of its own.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetCoverRequest
   extends AbstractRequestWithCallback<GetCoverRequest>
{
   public GetCoverRequest(Context context)
   {
      super(context);
   }
}
