/*
 * Carries only a Context and the inherited callbacks, with no parameters of its own.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetPagesRequest
   extends AbstractRequestWithCallback<GetPagesRequest>
{
   public GetPagesRequest(Context context)
   {
      super(context);
   }
}
