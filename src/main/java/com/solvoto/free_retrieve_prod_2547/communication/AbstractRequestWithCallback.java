/*
 * Gives each request a success Handler and a failure Handler, set through fluent methods that
 * return the concrete subclass type T so calls can be chained. The constructor installs a
 * DefaultFailedCallback, so a failure handler is present unless a caller replaces it through
 * withFailedCallback. That default reads an optional "exception" entry from the message data and
 * passes it to the request's Context, which must be an ExceptionHandlingFragmentActivity. No
 * success handler is set here, so getSuccessCallback returns null until withSuccessCallback is
 * called.
 */
package com.solvoto.free_retrieve_prod_2547.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

public abstract class AbstractRequestWithCallback<T>
   extends AbstractRequest
{
   private Handler successCallback;
   private Handler failedCallback;

   protected AbstractRequestWithCallback(Context context)
   {
      super(context);
      // The Handler is created here with the no-argument constructor, so it binds to the Looper of
      // the thread running this constructor, and that thread must have one.
      this.withFailedCallback(new DefaultFailedCallback());
   }

   /**
    * The cast to T is correct only when a subclass names itself as T, as each request in the guide
    * package does, for example GetPageRequest extends AbstractRequestWithCallback<GetPageRequest>.
    */
   @SuppressWarnings("unchecked")
   public T withSuccessCallback(Handler successCallback)
   {
      this.successCallback = successCallback;
      return (T) this;
   }

   public Handler getSuccessCallback()
   {
      return successCallback;
   }

   /**
    * The default failure callback reports the exception to the hosting
    * {@link ExceptionHandlingFragmentActivity}.
    */
   @SuppressWarnings("unchecked")
   public T withFailedCallback(Handler failedCallback)
   {
      this.failedCallback = failedCallback;
      return (T) this;
   }

   public Handler getFailedCallback()
   {
      return failedCallback;
   }

   /**
    * This is an inner class rather than a static nested one, so it can call getContext() on the
    * request that created it.
    */
   public final class DefaultFailedCallback
      extends Handler
   {
      /**
       * Casting the Context throws ClassCastException if the request was built with any other kind
       * of Context. Inside this class getClass() resolves to the handler itself, so the message
       * names DefaultFailedCallback rather than the request type.
       */
      @Override
      public void handleMessage(Message msg)
      {
         Throwable t = null;
         // When the key is absent, t stays null and the activity is still notified with a null
         // cause.
         if (msg.getData().containsKey("exception"))
         {
            t = (Throwable) msg.getData().getSerializable("exception");
         }
         ((ExceptionHandlingFragmentActivity) getContext()).onException("Failed to handle "
                                                                            + getClass().getSimpleName(),
                                                                        t);
      }
   }
}
