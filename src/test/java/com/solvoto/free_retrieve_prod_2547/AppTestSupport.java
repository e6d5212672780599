/*
 * Shared setup for the Robolectric tests. It starts a content server once per class loader, resets
 * the app's static singletons by reflection, and offers helpers that start MainGuideActivity, sign
 * in, open the library or a guide, and query dialogs, titles, views and menus. Every wait goes
 * through idleUntil, which gives real time to background threads and simulated time to the main
 * looper in turn, until a condition holds or 20 seconds pass. Tests call server and resetApp
 * before they build an activity, so the activity starts with fresh singletons that talk to the
 * running server.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;
import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Starts the stand-in content server once, resets the app's singletons as a new process would, and
 * waits for background work the way the main looper would deliver it.
 */
public final class AppTestSupport {

    /**
     * Static, so every test class in the same class loader shares one started server; it is only
     * touched inside the synchronized server method.
     */
    private static ContentServer server;

    private AppTestSupport() {
    }

    /**
     * Starts the server on the first call only, serving the stubs/data directory relative to the
     * working directory. When the port is already bound, the field stays null and null is
     * returned.
     */
    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            try {
                server = new ContentServer(new File("stubs/data"), ContentServer.PORT).start();
            } catch (BindException alreadyRunning) {
                // another test class loader started it
            }
        }
        return server;
    }

    public static void resetApp() throws Exception {
        // Clears the field named instance in each class, so the next getInstance builds a new
        // object. The field names must match exactly, or getDeclaredField throws
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {KnowledgeApp.class, GuideService.class, LibraryService.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(PreferencesManagerFactory.class, "sharedInstance", null);
        setStatic(PreferencesManagerFactory.class, "appInstance", null);
        // a late reply of the last test writes through the new manager: its file is this test's app's first
        PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.ACCOUNT_EMAIL, RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds the class's own fields, private ones included, but not inherited
        // ones. setAccessible lets the static be written with a null target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Makes the process's handler of uncaught exceptions one that keeps them in the list; returns the one before. */
    public static Thread.UncaughtExceptionHandler recordUncaught(final List<Throwable> uncaught) {
        // The default handler is process-wide and stays in place until something restores the
        // handler returned here.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                uncaught.add(e);
            }
        });
        return before;
    }

    /** Holds back the app's background work: it runs only when the test takes it from the queue. */
    public static Deque<Runnable> holdBackgroundWork() {
        final Deque<Runnable> background = new ArrayDeque<Runnable>();
        // AsyncTasks started through the shadow go into this queue in order instead of running. A
        // test runs one by taking it out and calling run.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                background.add(task);
            }
        });
        return background;
    }

    /** The device's Google account, as the host's AccountManager holds it. */
    public static void addGoogleAccount(String email) {
        // The account stays in the shadow account manager, so startAndSignIn has an account to
        // pick.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    /** Starts the app as the launcher (or a shortcut's intent) would, with the host's media player knowing the tutorial video. */
    public static MainGuideActivity start(Intent intent) {
        String tutorial = RuntimeEnvironment.getApplication().getString(R.string.tutorial_video_url_fragment);
        // Registers the tutorial's 640 file with the shadow media player as 30000 ms long with no
        // preparation delay, so the player knows the source and can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tutorial + "-640.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(MainGuideActivity.class, intent).setup().get();
    }

    /** Starts the app and picks the first account in the account picker. */
    public static MainGuideActivity startAndSignIn(Intent intent) throws Exception {
        MainGuideActivity activity = start(intent);
        // Needs the account picker to be showing already. Without an added account the lookup
        // gives null and the click throws.
        dialog("Please choose your account").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /** The showing alert dialog with this title, or null. */
    public static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in ShadowDialog's list, so isShowing filters them out.
            // String.valueOf turns a null title into the text null instead of throwing.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Signs in and waits for the library's grid; a tap then comes before the library's resume check. */
    public static MainGuideActivity openLibrary(String email) throws Exception {
        addGoogleAccount(email);
        final MainGuideActivity activity = startAndSignIn(null);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
                // Two child rows mark the grid as filled from the data; an empty or still-loading
                // grid keeps the wait going.
                return grid != null && grid.getChildCount() == 2;
            }
        });
        return activity;
    }

    /** Opens the library and taps the guide in its grid. */
    public static MainGuideActivity openGuideFromLibrary(String email, int guideId) throws Exception {
        final MainGuideActivity activity = openLibrary(email);
        ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Adapter positions are matched to child indexes, which holds while the first row is
            // at position 0. Every row that matches is clicked.
            if (((Guide) grid.getAdapter().getItem(i)).getId() == guideId) grid.performItemClick(grid.getChildAt(i), i, i);
        }
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View started = activity.findViewById(R.id.cover_get_started);
                // The guide counts as open once its cover button shows and the drawer has reached
                // the related section, which comes after the pages.
                return started != null && started.getVisibility() == View.VISIBLE && navTitles(activity).contains("Related Knowledge");
            }
        });
        return activity;
    }

    public static List<String> navTitles(MainGuideActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (NavDrawerItem item : activity.getNavDestinationItems()) titles.add(item.getTitle());
        return titles;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitForTitle(final Activity activity, final String title) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf copes with a null action bar title while the page is still
                // loading.
                return title.equals(String.valueOf(activity.getActionBar().getTitle()));
            }
        });
    }

    /** Waits until the view with this id is on screen and visible. */
    public static void waitForVisible(final Activity activity, final int id) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The action bar's menu once it holds this item. */
    public static Menu optionsMenu(final Activity activity, final int itemId) throws Exception {
        // The menu is rebuilt later on the main looper, so it is asked for again and waited on
        // until the item appears.
        activity.invalidateOptionsMenu();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Menu menu = shadowOf(activity).getOptionsMenu();
                return menu != null && menu.findItem(itemId) != null;
            }
        });
        return shadowOf(activity).getOptionsMenu();
    }

    /** Runs the main looper, its clock moving on as the device's would, until the condition holds (20 seconds at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time. Each round sleeps 10 ms of real time for network threads,
        // then moves the looper clock 50 ms and runs what fell due, so 20 s allow at most about
        // 2000 rounds. A condition that is already true returns at once, without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
