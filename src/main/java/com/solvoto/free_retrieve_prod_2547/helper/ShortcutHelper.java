/*
 * Builds install-shortcut broadcasts whose shortcut intent opens MainGuideActivity, either for the
 * app as a whole or for one guide. Both overloads start from startIntent. The app overload uses
 * the app name and the launcher icon resource, and it records in the shared preferences that the
 * shortcut was added. The guide overload adds the guide id as an extra and uses a name and bitmap
 * icon given by the caller.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

/**
 * Puts shortcuts on the home screen through the launcher's install-shortcut broadcast.
 */
public class ShortcutHelper {

    /**
     * The launcher's broadcast action; public, so callers can match or send the same action.
     */
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * A shortcut to the app itself, with its name and launcher icon.
     */
    public static void addToHome(Activity activity) {
        Intent install = new Intent(ACTION_INSTALL_SHORTCUT)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent(activity))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
        activity.sendBroadcast(install);
        // Recorded after the broadcast. Only this overload sets ADDED_TO_HOME_SCREEN; the guide
        // shortcut leaves it alone.
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.ADDED_TO_HOME_SCREEN, true, activity);
    }

    /**
     * A shortcut that opens one guide of the library after sign-in.
     */
    public static void addToHome(Activity activity, String title, Bitmap icon, int guideId) {
        Intent install = new Intent(ACTION_INSTALL_SHORTCUT)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent(activity).putExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, guideId))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        activity.sendBroadcast(install);
    }

    /**
     * A new Intent on every call, so a guide id put on one shortcut never reaches another.
     * CLEAR_TOP brings a running MainGuideActivity forward and closes the activities above it.
     */
    private static Intent startIntent(Activity activity) {
        return new Intent(activity.getApplicationContext(), MainGuideActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
