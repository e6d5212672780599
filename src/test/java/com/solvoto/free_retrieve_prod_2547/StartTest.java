/*
 * Starts the app with no Google account and checks three things: it shows a wait dialog, then a No
 * Accounts Found alert, and the alert's negative button kills the app's process.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutGoogleAccountShowsWaitDialogThenNoAccountsFound() throws Exception {
        AppTestSupport.resetApp();
        Robolectric.buildActivity(MainGuideActivity.class).setup();

        boolean waitShown = false;
        // All dialogs shown so far are searched rather than just the latest, since the alert came
        // after the wait dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            waitShown |= dialog instanceof ProgressDialog;
        }
        assertTrue(waitShown);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals("No Accounts Found", org.robolectric.Shadows.shadowOf(alert).getTitle().toString());

        // Cleared so that only a kill caused by this click counts.
        ShadowProcess.clearKilledProcesses();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the click queued before the kill is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
