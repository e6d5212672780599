/*
 * Robolectric tests for three things: the library model's shelf and id lookups, the shared typed
 * preference store, and the per-guide resume values that the app object keeps. Each test starts
 * with AppTestSupport.resetApp() and uses the Robolectric application as its Context. Preference
 * and resume writes can finish after the call that makes them, so the tests idle the main looper,
 * poll with idleUntil, or sleep before reading the results back.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.Library;
import com.solvoto.free_retrieve_prod_2547.model.Shelf;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules under the library and sign-in jobs: shelves, typed preferences, resume maps. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps the guides' order, so comparing the joined string checks both which titles come back
     * and in what order.
     */
    private static List<String> titles(List<Guide> guides) {
        List<String> titles = new ArrayList<String>();
        for (Guide guide : guides) titles.add(guide.getTitle());
        return titles;
    }

    @Test
    public void shelvesSortByOrderAllKnowledgeByTitleOnceAndUnknownShelvesAreEmpty() {
        // Zebra has order 1 and Apple has order 2, so a sort by order puts Zebra first and a sort
        // by title puts Apple first; the two expectations below tell the two sorts apart.
        Guide zebra = new Guide().withId(1).withOrder(1).withTitle("Zebra");
        Guide apple = new Guide().withId(2).withOrder(2).withTitle("Apple");
        // Apple is put on both shelves, and on Animals it is added before Zebra, so the first
        // result below cannot come from insertion order.
        Library library = new Library()
                .addShelf(new Shelf().withName("Animals").addGuide(apple).addGuide(zebra))
                .addShelf(new Shelf().withName("Fruit").addGuide(apple));

        // The lower-case "animals" still finds the shelf named "Animals", and its guides come back
        // by order field: Zebra (1), then Apple (2).
        assertEquals("[Zebra, Apple]", titles(library.getGuidesByShelfName("animals")).toString());
        // "All Knowledge" is never added as a shelf, yet it gathers the guides of every shelf,
        // sorted by title, with Apple listed once despite sitting on two shelves.
        assertEquals("[Apple, Zebra]", titles(library.getGuidesByShelfName("All Knowledge")).toString());
        // An unknown shelf name gives an empty list rather than null, so callers can iterate it
        // directly.
        assertTrue(library.getGuidesByShelfName("Nowhere").isEmpty());
        assertEquals(zebra, library.findGuideById(1));
        // An id that no guide has (3) gives null instead of throwing.
        assertNull(library.findGuideById(3));
    }

    @Test
    public void preferencesKeepTheirTypesAndDefaults() {
        PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
        // These are the defaults before any write: an empty email, a user id of 0, autoplay on,
        // and the last-page map as the empty JSON object.
        assertEquals("", prefs.getString(RetrievePref.ACCOUNT_EMAIL, context));
        assertEquals(0, prefs.getInt(RetrievePref.ACCOUNT_USER_ID, context));
        assertTrue(prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, context));
        assertEquals("{}", prefs.getString(RetrievePref.LAST_PAGE_VIEWED_JSON, context));

        // put returns the manager itself, which is what lets the second put chain onto the first.
        prefs.put(RetrievePref.ACCOUNT_USER_ID, 42, context).put(RetrievePref.AUTOPLAY_NEXT_PAGE, false, context);
        assertEquals(42, prefs.getInt(RetrievePref.ACCOUNT_USER_ID, context));
        assertFalse(prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, context));
        try {
            // The type check follows the key's declared type, not the stored value: ACCOUNT_EMAIL
            // is a String key, so reading it as an int throws a RuntimeException with the exact
            // message asserted below.
            prefs.getInt(RetrievePref.ACCOUNT_EMAIL, context);
            fail("a String preference read as an int");
        } catch (RuntimeException expected) {
            assertEquals("pref is not type Integer", expected.getMessage());
        }
    }

    @Test
    public void aPreferenceThatCannotBeWrittenIsLoggedAndKeptInMemory() throws Exception {
        PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
        prefs.put(RetrievePref.ACCOUNT_USER_ID, 42, context);
        // This is where the shared preferences are persisted: a properties file inside the
        // RETRIEVE_DIR_NAME folder under the app's files dir.
        final File stored = new File(context.getFilesDir(), PreferencesManager.RETRIEVE_DIR_NAME + "/prod-config.properties");
        // once the first write has landed, the file gives way to a folder of that name
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The bytes are read as ISO-8859-1, the byte-per-char encoding of properties
                // files; the poll ends only once the earlier put of 42 is really on disk.
                return new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("account_user_id=42");
            }
        });
        // Replacing the file with a directory of the same name makes every later write of the file
        // fail.
        assertTrue(stored.delete() && stored.mkdir());
        List<Throwable> uncaught = new ArrayList<Throwable>();
        // Uncaught exceptions from any thread, including a background writer, are collected here;
        // the previous handler is returned so the finally block can put it back.
        Thread.UncaughtExceptionHandler before = AppTestSupport.recordUncaught(uncaught);
        try {
            prefs.put(RetrievePref.AUTOPLAY_NEXT_PAGE, false, context);
            // The sleep gives the failing background write time to happen before the checks.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // A failed write must surface as nothing uncaught, and the value still reads back from
        // memory as the false just put.
        assertEquals("[]", uncaught.toString());
        assertFalse(prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, context));
    }

    @Test
    public void lastPageAndTimeAreKeptPerGuide() {
        KnowledgeApp app = KnowledgeApp.getInstance(context);
        // setGuide makes 101 the current guide, so the two chained puts that follow are stored
        // under 101.
        app.setGuide(101, "Bread Basics", "");
        app.putLastPageViewedForCurrentGuide(1012).putLastTimeViewedForCurrentGuide(95);
        // Idling the main looper lets any posted work from the puts run before the app switches
        // guides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.setGuide(102, "Herb Garden", "");
        app.putLastPageViewedForCurrentGuide(1021);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(1012, app.getLastPageViewed(101));
        assertEquals(95, app.getLastTimeViewed(101));
        assertEquals(1021, app.getLastPageViewedForCurrentGuide());
        // Guide 102 was given a page but never a time, so its time reads as the default 0, while
        // 101 keeps both 1012 and 95.
        assertEquals(0, app.getLastTimeViewedForCurrentGuide());
        assertEquals(102, app.getLastGuideViewed());

        // With guide id 0 as current, the put of page 7 is not kept: the current page reads 0, and
        // guide 101's entry stays 1012.
        app.setGuide(0, "", "");
        app.putLastPageViewedForCurrentGuide(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, app.getLastPageViewedForCurrentGuide());
        assertEquals(1012, app.getLastPageViewed(101));
    }
}
