/*
 * Drives MainGuideActivity end to end under Robolectric against the server that AppTestSupport
 * provides, covering account sign-in, the library grid and shelves, home-screen shortcuts, error
 * dialogs, crash handling, the cached library and the options menu. Server answers and background
 * jobs finish asynchronously, so the helpers poll with idleUntil until a view or the nav list
 * reaches the expected state, instead of asserting at once. Each test stores its activity in a
 * shared field, and every helper reads that field, so a helper may only be called after the test
 * has assigned it.
 */
package com.solvoto.free_retrieve_prod_2547;

import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.dialog;
import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountClient;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountRequest;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountResponse;
import com.solvoto.free_retrieve_prod_2547.fragments.library.LibraryFragment;
import com.solvoto.free_retrieve_prod_2547.helper.ShortcutHelper;
import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 1, 2 and 13: start, sign-in, the library screen and failed requests. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Assigned by each test when it starts or opens the library; grid, gridTitles and the wait
     * helpers all read it.
     */
    private MainGuideActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the shared server setup and a reset app;
        // each test then builds its own activity.
        AppTestSupport.server();
        AppTestSupport.resetApp();
    }

    private ListView grid() {
        return (ListView) activity.findViewById(R.id.library_guides_grid);
    }

    /**
     * Returns an empty list while the grid has no adapter yet. The null check is evaluated again
     * on every pass, and each item is cast to Guide to read its title.
     */
    private List<String> gridTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; grid().getAdapter() != null && i < grid().getAdapter().getCount(); i++) {
            titles.add(((Guide) grid().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Keeps polling until the grid exists and holds exactly the given number of guides; fewer or
     * more both keep it waiting. The findViewById check short-circuits first, so gridTitles never
     * calls getAdapter on a missing grid.
     */
    private void waitForGrid(final int guides) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.library_guides_grid) != null && gridTitles().size() == guides;
            }
        });
    }

    /**
     * Matches the title exactly and case-sensitively against the nav destination items as they are
     * at each poll, so items added later are still found.
     */
    private void waitForNavItem(final String title) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (NavDrawerItem item : activity.getNavDestinationItems()) {
                    if (title.equals(item.getTitle())) return true;
                }
                return false;
            }
        });
    }

    /**
     * Selects every entry equal to the name, so the last match wins; with no match the selection
     * stays unchanged. Idling the main looper lets the spinner's selection listener run before the
     * caller asserts.
     */
    private void selectShelf(String name) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.library_shelves_spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * After polling succeeds, the dialog is looked up again so the caller gets the instance that
     * is showing.
     */
    private AlertDialog waitForDialog(final String title) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(title) != null;
            }
        });
        return dialog(title);
    }

    @Test
    public void signInWithTheChosenAccountOpensTheLibrary() throws Exception {
        AppTestSupport.addGoogleAccount("reader@example.com");
        activity = AppTestSupport.start(null);
        // With one Google account and no stored sign-in, the picker shows right after start; its
        // view is a ListView whose first entry is the account name.
        AlertDialog picker = dialog("Please choose your account");
        ListView accounts = (ListView) shadowOf(picker).getView();
        assertEquals("reader@example.com", accounts.getAdapter().getItem(0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the picker is confirmed, the server's library holds two guides. Its shelf list
        // then gives the spinner four entries, with "All Knowledge" first.
        waitForGrid(2);
        KnowledgeApp app = KnowledgeApp.getInstance(activity);
        assertEquals("reader@example.com", app.getAccountEmail());
        assertTrue(app.getAccountAuth().length() > 0);
        assertTrue(app.getAccountUserId() > 0);
        assertTrue(activity.getActiveFragment() instanceof LibraryFragment);
        Spinner shelves = (Spinner) activity.findViewById(R.id.library_shelves_spinner);
        assertEquals(4, shelves.getAdapter().getCount());
        assertEquals("All Knowledge", shelves.getAdapter().getItem(0));
        assertEquals("Cooking", shelves.getAdapter().getItem(1));
        assertEquals("[Bread Basics, Herb Garden]", gridTitles().toString());
        // the account's auth key is kept in the app's own storage, not on the shared card
        assertTrue(!new File(Environment.getExternalStorageDirectory(), PreferencesManager.RETRIEVE_DIR_NAME).exists());
    }

    @Test
    public void shelfChoiceFiltersTheGridAndAnEmptyShelfOffersTheStore() throws Exception {
        activity = AppTestSupport.openLibrary("shelves@example.com");

        // "Gardening" holds only "Herb Garden", so choosing it narrows the grid from two titles to
        // one.
        selectShelf("Gardening");
        assertEquals("[Herb Garden]", gridTitles().toString());

        // "Coming Soon" has no guides, so the empty view replaces the grid, and clicking it starts
        // an ACTION_VIEW intent for a market search URI.
        selectShelf("Coming Soon");
        View empty = activity.findViewById(R.id.library_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
        empty.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://search"));
    }

    @Test
    public void storedSignInSkipsThePicker() throws Exception {
        KnowledgeApp app = KnowledgeApp.getInstance(RuntimeEnvironment.getApplication());
        // The account is created directly through the content server client. Its email, auth key
        // and user id are stored in the app before start, and with all three present the start
        // finds no picker.
        ContentServerLibraryAccountResponse account = new ContentServerLibraryAccountClient().findOrCreateAccounts(
                new ContentServerLibraryAccountRequest().withEndpoint(app.getGuideEndpoint()).withEmail("stored@example.com")
                        .withControlCode(app.getGuideControlCode()).withLibId(app.getLibId()));
        app.putAccountEmail("stored@example.com").putAccountAuth(account.getAuthKey()).putAccountUserId(account.getUserId());

        activity = AppTestSupport.start(null);

        assertNull(dialog("Please choose your account"));
        waitForGrid(2);
    }

    @Test
    public void refusedSignInShowsTheAuthenticationFailedDialog() throws Exception {
        // The server is expected to refuse the account named "kiosk", and the refusal surfaces as
        // the generic error dialog with an authentication message.
        AppTestSupport.addGoogleAccount("kiosk");
        activity = AppTestSupport.startAndSignIn(null);

        AlertDialog error = waitForDialog("An error has occurred.");
        assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith("Authentication failed because"));
    }

    @Test
    public void shortcutIntentOpensItsGuideAfterSignIn() throws Exception {
        AppTestSupport.addGoogleAccount("shortcut@example.com");
        // Guide id 101 rides in the start intent, and after sign-in that guide opens instead of
        // staying on the library. "Mixing the Dough" and then "Adding yeast" are awaited in turn,
        // so items that arrive later are also covered.
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), MainGuideActivity.class)
                .putExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 101);
        activity = AppTestSupport.startAndSignIn(shortcut);

        waitForNavItem("Mixing the Dough");
        assertEquals(101, KnowledgeApp.getInstance(activity).getGuideId());
        waitForNavItem("Adding yeast");
    }

    @Test
    public void failedRequestShowsTheErrorDialogWithOkAndExit() throws Exception {
        AppTestSupport.addGoogleAccount("missing@example.com");
        // Id 999 names no guide, so the request fails and shows an error dialog offering OK and
        // Exit. Clicking OK and idling the looper must dismiss it.
        Intent shortcut = new Intent().putExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 999);
        activity = AppTestSupport.startAndSignIn(shortcut);

        AlertDialog error = waitForDialog("An error has occurred.");
        assertEquals("OK", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!error.isShowing());
    }

    @Test
    public void anUncaughtExceptionToastsFinishesAndReachesTheProcessHandler() throws Exception {
        List<Throwable> reached = new ArrayList<Throwable>();
        // Installs a default handler that records every throwable into reached and returns the
        // previous one, which the finally block restores so later tests keep the normal handler.
        Thread.UncaughtExceptionHandler before = AppTestSupport.recordUncaught(reached);
        try {
            activity = AppTestSupport.start(null);
            // The throw happens on a separate thread, and join waits until the handler has run.
            // Idling the main looper afterwards lets the toast and the finish posted to the main
            // thread take effect.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("broken");
                }
            });
            worker.start();
            worker.join();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("rGuide has crashed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The recorded list holds exactly one entry, so the app's handler passes the throwable on
        // to the process-level handler once.
        assertEquals("[java.lang.IllegalStateException: broken]", reached.toString());
    }

    @Test
    public void nextStartShowsTheCachedLibraryBeforeTheServerAnswers() throws Exception {
        activity = AppTestSupport.openLibrary("cache@example.com");
        // This cached library has a single shelf with guide 101 titled "Cached Guide", so it can
        // be told apart from the server's two-guide answer.
        String cached = "{\"shelves\":[{\"name\":\"Cached Shelf\",\"guides\":[{\"bookId\":101,\"order\":1,\"title\":\"Cached Guide\",\"coverUrl\":\"\"}]}]}";
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_LIBRARY_JSON, cached, activity);
        // The preference is persisted in prod-config.properties under the app's files directory.
        // The file is read as ISO-8859-1, the standard properties encoding, and polled until the
        // cached shelf is on disk, so resetApp cannot drop an unwritten value.
        final File stored = new File(activity.getFilesDir(), PreferencesManager.RETRIEVE_DIR_NAME + "/prod-config.properties");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("Cached Shelf");
            }
        });
        AppTestSupport.resetApp();

        // background work waits for the test's turn, so the cached library can be seen before the server answers
        Deque<Runnable> background = AppTestSupport.holdBackgroundWork();
        activity = AppTestSupport.start(null);
        // Only the first held task runs, and then the main looper drains, so the grid shows the
        // cached guide while the server's answer is still held back.
        background.poll().run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[Cached Guide]", gridTitles().toString());

        while (!background.isEmpty()) background.poll().run();
        waitForGrid(2);
        assertEquals("[Bread Basics, Herb Garden]", gridTitles().toString());
    }

    @Test
    public void gridItemPopupAddsTheGuideToTheHomeScreen() throws Exception {
        activity = AppTestSupport.openLibrary("popup@example.com");
        // Builds the row for position 1, the second guide "Herb Garden", straight from the
        // adapter. Its menu button opens a popup, and the add-to-home-screen item is then fed to
        // the popup's click listener.
        View row = grid().getAdapter().getView(1, null, grid());
        row.findViewById(R.id.library_item_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_guide_to_home_screen));

        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty();
            }
        });
        // The first broadcast must be the install-shortcut intent, carrying the guide's title, an
        // icon and an inner intent that reopens guide 102.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(ShortcutHelper.ACTION_INSTALL_SHORTCUT, install.getAction());
        assertEquals("Herb Garden", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(102, opens.getIntExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 0));
    }

    @Test
    public void resumePanelReopensTheLastGuide() throws Exception {
        // Storing 102 as the last viewed guide before start makes the library show the resume
        // panel, and a click on it opens that guide, whose nav holds "Choosing Herbs".
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_GUIDE_VIEWED, 102, RuntimeEnvironment.getApplication());
        AppTestSupport.addGoogleAccount("resume@example.com");
        activity = AppTestSupport.startAndSignIn(null);
        AppTestSupport.waitForVisible(activity, R.id.library_resume_last_guide_container);

        activity.findViewById(R.id.library_resume_last_guide_container).performClick();

        waitForNavItem("Choosing Herbs");
        assertEquals(102, KnowledgeApp.getInstance(activity).getGuideId());
    }

    @Test
    public void libraryMenuItemsReachTheirHandlers() throws Exception {
        activity = AppTestSupport.openLibrary("menu@example.com");
        // The tutorial flag is set to true first, so resetting tutorials can be seen turning it
        // back to false.
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, activity);
        Menu menu = AppTestSupport.optionsMenu(activity, R.id.menu_exit);
        assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
        assertEquals("Find Knowledge", menu.findItem(R.id.menu_find_knowledge).getTitle().toString());

        // Find Knowledge starts the same market search as the empty shelf view, and reset
        // tutorials clears HAS_SEEN_HOME_TUTORIAL.
        menu.performIdentifierAction(R.id.menu_find_knowledge, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));
        menu.performIdentifierAction(R.id.menu_reset_tutorials, 0);
        assertTrue(!PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, activity));
    }
}
