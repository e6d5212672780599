/*
 * Asks the content server to e-mail the current guide to the signed-in account, and tells the user
 * so with a toast. Both calls return this, so displayMessage and requestWelcomeEmail can be
 * chained; the toast does not wait for the request or depend on its result. The request URL is
 * built on the calling thread from KnowledgeApp's endpoint, library, guide and account values. The
 * URL is then fetched through the inherited getString on a new thread.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.communication.WebAccessibleService;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;

/**
 * "View on desktop": the content server e-mails a link to the current guide to the signed-in
 * account's address.
 */
public class ViewOnDesktopHelper extends WebAccessibleService {

    public static final String WELCOME_EMAIL_ENDPOINT = "AndroidWelcomeEmail.spr";

    private final Context context;

    public ViewOnDesktopHelper(Context context) {
        super(context);
        this.context = context;
    }

    public ViewOnDesktopHelper displayMessage() {
        String email = KnowledgeApp.getInstance(context).getAccountEmail();
        // Shown at once, whatever later happens to the request.
        Toast.makeText(context, String.format("A link to this guide is being e-mailed to %s", email), Toast.LENGTH_LONG).show();
        return this;
    }

    /**
     * Sent on a thread of its own; a failure is only logged.
     */
    public ViewOnDesktopHelper requestWelcomeEmail() {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        String endpoint = knowledgeApp.getGuideEndpoint();
        // Exactly one slash joins endpoint and page name: an endpoint that ends in a slash gets
        // the name appended as it is, and any other endpoint gets a slash first.
        final UrlBuilder urlBuilder = new UrlBuilder(endpoint.endsWith("/") ? endpoint + WELCOME_EMAIL_ENDPOINT : endpoint + "/" + WELCOME_EMAIL_ENDPOINT)
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameter("bookId", knowledgeApp.getGuideId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());
        // The fetch runs off the calling thread. It reads the final builder made above, so account
        // values changed after this call do not reach the request.
        new Thread() {
            @Override
            public void run() {
                try {
                    getString(urlBuilder);
                } catch (GuideNetworkException e) {
                    Log.e(ViewOnDesktopHelper.class.getSimpleName(), "welcome e-mail request failed", e);
                }
            }
        }.start();
        return this;
    }
}
