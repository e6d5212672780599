/*
 * Offers two store actions. share sends a plain-text ACTION_SEND intent whose subject names the
 * app and whose text is the Google Play details link for this package. find opens a market search
 * for a publisher's apps.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvoto.free_retrieve_prod_2547.R;

public class ShareHelper {

    public static void share(final Context context) {
        // UrlBuilder adds the package name as the "id" query parameter of the details page link.
        UrlBuilder ub = new UrlBuilder("https://play.google.com/store/apps/details").addParameter("id", "com.solvoto.free_retrieve_prod_2547");
        context.startActivity(new Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out " + context.getString(R.string.app_name) + ".")
                .putExtra(android.content.Intent.EXTRA_TEXT, ub.toString()));
    }

    public static void find(final Activity activity) {
        // The market: scheme is handled by the Play Store app, and Uri.encode escapes the
        // publisher name within the query.
        activity.startActivity(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:" + Uri.encode("Sample Publisher"))));
    }
}
