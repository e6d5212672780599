/*
 * Holds the Android Context a request was built with, so subclasses and their callbacks can reach
 * the screen that created them.
 */
package com.solvoto.free_retrieve_prod_2547.communication;

import android.content.Context;

public abstract class AbstractRequest
{
   private final Context context;

   protected AbstractRequest(Context context)
   {
      this.context = context;
   }

   public Context getContext()
   {
      return context;
   }
}
