/*
 * Makes sure a device account has content-server credentials stored in the KnowledgeApp instance,
 * then runs the caller's callback on the UI thread. init gives a UserAccountHelper this object as
 * its ready listener. The helper either reports the stored email at once or shows a picker and
 * reports the chosen email later. onUserAccountReady then calls ContentServerLibraryAccountClient
 * on a background AsyncTask to find or create the account, saves the email, auth key and user id,
 * and posts the callback or any error back to the activity's UI thread.
 */
package com.solvoto.free_retrieve_prod_2547.auth;

import android.os.AsyncTask;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.auth.account.UserAccountChangedListenerImpl;
import com.solvoto.free_retrieve_prod_2547.auth.account.UserAccountHelper;
import com.solvoto.free_retrieve_prod_2547.auth.account.UserAccountReadyListener;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountClient;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountRequest;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountResponse;
import com.solvoto.free_retrieve_prod_2547.exception.GuideException;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;

import java.util.concurrent.Callable;

/**
 * Picks the user account and stores its content server auth data in the KnowledgeApp instance
 */
public class AuthenticationService implements UserAccountReadyListener {

  private final MainGuideActivity mainGuideActivity;
  private final Callable callback;

  public AuthenticationService(MainGuideActivity mainGuideActivity, Callable callback) {
    this(mainGuideActivity, callback, false);
  }

  /**
   * Passing true wipes the stored credentials first, so the helper's authorization check fails and
   * init shows the account picker.
   */
  public AuthenticationService(MainGuideActivity mainGuideActivity, Callable callback, boolean clearExistingAccount) {
    this.mainGuideActivity = mainGuideActivity;
    this.callback = callback;
    if (clearExistingAccount) {
      this.clearAuth();
    }
  }

  /**
   * Empty email and auth with user id 0 are exactly what UserAccountHelper treats as not
   * authorized; it returns this, so a call like clearAuth().init() can be chained.
   */
  public AuthenticationService clearAuth() {
    KnowledgeApp.getInstance(mainGuideActivity)
      .putAccountAuth("")
      .putAccountEmail("")
      .putAccountUserId(0);

    return this;
  }

  /**
   * When credentials already exist, onUserAccountReady runs during this call; otherwise it runs
   * later, from the picker's Ok button.
   */
  public void init() {
    try {
      new UserAccountHelper(mainGuideActivity)
        .setOnUserAccountChangeListener(new UserAccountChangedListenerImpl(mainGuideActivity))
        .setOnUserAccountReadyListener(this)
        .showAccountPickerIfAccountIsNotSet();
    } catch (GuideException e) {
      mainGuideActivity.onException(e);
    }
  }

  @Override
  public void onUserAccountReady(final String email) throws GuideException {
    final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainGuideActivity);
    // The network request runs on a worker thread because Android does not allow network calls on
    // the main thread.
    new AsyncTask < Void, Void, Void > () {
      @Override
      protected Void doInBackground(Void...params) {
        try {
          ContentServerLibraryAccountResponse response = new ContentServerLibraryAccountClient().findOrCreateAccounts(
            new ContentServerLibraryAccountRequest()
            .withEndpoint(knowledgeApp.getGuideEndpoint())
            .withEmail(email)
            .withControlCode(knowledgeApp.getGuideControlCode())
            .withLibId(knowledgeApp.getLibId())
          );

          // These values are written only after the request returns, so a failed request leaves
          // the previous auth key and user id in place.
          KnowledgeApp.getInstance(mainGuideActivity).putAccountEmail(email)
          .putAccountAuth(response.getAuthKey())
          .putAccountUserId(response.getUserId());
  
          if(callback != null) {
            // Any exception from the callback is routed to onException on the UI thread instead of
            // ending the task.
            mainGuideActivity.runOnUiThread(new Runnable () {
              public void run () {
                try {
                  callback.call();
                } catch(Exception ex) {
                  mainGuideActivity.onException(ex);
                }
              }
            });
          }
        } catch (final GuideNetworkException e) {
          // This clause comes before the general Exception clause so that GuideNetworkException
          // gets its own message.
          mainGuideActivity.runOnUiThread(new Runnable () { public void run () { mainGuideActivity.onException(
            "Request was redirected. Authenticate Request was redirected. Your WiFi provider may be redirecting you through their intranet. Open your browser to see if you need to log in to your WiFi provider", e); } });
        } catch (final Exception e) {
          // The message embeds e.getMessage(), so an exception without a message produces the text
          // "because null".
          final String error = String.format("Authentication failed because %s. Unable to continue.",
            e.getMessage());
          mainGuideActivity.runOnUiThread(new Runnable () { public void run () { mainGuideActivity.onException(error, e); } });
        }
        return null;
      }
    }.execute();
  }
}
