/*
 * Drives whole screens of a guide through MainGuideActivity on a 360 by 800 dp screen, and each
 * test starts from a fresh app signed in through the account picker. A test opens a guide through
 * AppTestSupport, then acts on views, menus and the drawer. Pages, dialogs and network replies
 * arrive later on the main looper, so tests wait with idleUntil or by moving that looper's clock.
 * prepareVideo plays the part of the device's player for a page's video, and hands the page a
 * prepared MediaPlayer.
 */
package com.solvoto.free_retrieve_prod_2547;

import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.dialog;
import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.TimedText;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.TutorialVideoPopup;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.fragments.guide.HomeFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.guide.VideoPlayerFragment;
import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.Library;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.model.Shelf;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 3, 4, 5, 6, 10, 11 and 12: a guide's screens, from the library's sign-in on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GuideJobsTest {

    /**
     * Set by each test's opening step; the helpers below read it.
     */
    private MainGuideActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the reset, and both happen before any activity is built, as
        // AppTestSupport requires.
        AppTestSupport.server();
        AppTestSupport.resetApp();
    }

    private void openGuide(String email, int guideId) throws Exception {
        activity = AppTestSupport.openGuideFromLibrary(email, guideId);
    }

    private List<String> navTitles() {
        return AppTestSupport.navTitles(activity);
    }

    private String text(int id) {
        return AppTestSupport.text(activity, id);
    }

    @Test
    public void openingAGuideShowsItsCoverContentsAndTutorial() throws Exception {
        openGuide("cover@example.com", 101);
        // the guide was tapped at once: the library's resume check comes a second after it loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // A guide opens on the home fragment, which shows its cover.
        assertTrue(activity.getActiveFragment() instanceof HomeFragment);
        // Drawer order: the guide title, then each page followed by its bookmarks, then the
        // Related Knowledge heading and the related guides.
        assertEquals("[Bread Basics, Welcome, Mixing the Dough, Flour and water, Adding yeast, Kneading, Resting the Dough, Steam and Crust, Cooling, Storing Bread, Baking the Loaf, Shaping, Into the oven, Related Knowledge, Herb Garden, Knife Skills]", navTitles().toString());
        assertEquals("Bread Basics", text(R.id.cover_header_title));
        assertEquals("From flour to loaf", text(R.id.cover_header_subtitle));
        assertEquals("with Welcome", text(R.id.cover_get_started_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_related_content).getVisibility());
        // The tutorial popup only appears after the looper clock moves on; 400 ms more is enough
        // for it to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TutorialVideoPopup tutorial = (TutorialVideoPopup) ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertEquals("How to use this guide", ((TextView) tutorial.findViewById(R.id.video_dialog_title)).getText().toString());
        MediaPlayer tutorialPlayer = tutorial.getMediaPlayer();
        // It plays because start registered the tutorial file with the shadow player.
        assertTrue(tutorialPlayer.isPlaying());
        tutorial.findViewById(R.id.end_button).performClick();
        assertTrue(!tutorial.isShowing());
        // The end button dismisses the popup and releases its player, which the shadow reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tutorialPlayer).getState());

        // The home tutorial cover shows until dismissed. Dismissing it stores
        // HAS_SEEN_HOME_TUTORIAL, so a rebuilt home screen keeps the cover hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tutorial_cover).getVisibility());
        activity.findViewById(R.id.dismiss_home_tutorial_cover).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.home_tutorial_cover).getVisibility());
        assertTrue(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, activity));
        assertEquals(View.GONE, leaveAndReturnHome().findViewById(R.id.home_tutorial_cover).getVisibility());
        // Reset tutorials clears that flag, so the next return home shows the cover again.
        AppTestSupport.optionsMenu(activity, R.id.menu_reset_tutorials).performIdentifierAction(R.id.menu_reset_tutorials, 0);
        assertEquals(View.VISIBLE, leaveAndReturnHome().findViewById(R.id.home_tutorial_cover).getVisibility());
    }

    /**
     * Opens a page and goes back, so the home fragment is built anew and reads the tutorial flag
     * again.
     */
    private MainGuideActivity leaveAndReturnHome() throws Exception {
        clickNavItem("Welcome");
        waitForTitle("Welcome");
        activity.onBackPressed();
        waitForTitle("Table of Contents");
        return activity;
    }

    private void clickNavItem(String title) {
        // Each row is built with getView rather than taken from the list, so the click works
        // whether or not the row is on screen; the first matching title wins.
        ListView pages = activity.getPagesListView();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            if (title.equals(((NavDrawerItem) pages.getAdapter().getItem(i)).getTitle())) {
                pages.performItemClick(pages.getAdapter().getView(i, null, pages), i, i);
                return;
            }
        }
        // A missing title fails the test at once, instead of a wait for a title that never comes.
        throw new AssertionError("no drawer item " + title);
    }

    private void waitForTitle(String title) throws Exception {
        AppTestSupport.waitForTitle(activity, title);
    }

    /** The host's player gets the page's video ready, as the device would once it has loaded. */
    private MediaPlayer prepareVideo() throws Exception {
        // Reads the URI the page gave its VideoView, so the player is prepared on exactly that
        // source.
        VideoView videoView = (VideoView) activity.findViewById(R.id.page_videoview);
        String uri = shadowOf(videoView).getVideoURIString();
        // Both the data source and the view's shadow get 120000 ms, so the player and the view
        // report the same duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(120000, 0));
        shadowOf(videoView).setDuration(120000);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(uri);
        player.prepare();
        // The page's listener receives this player, as the VideoView would hand over its own once
        // prepared.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        player.start();
        // Lets the page react to being prepared; for example, the video tutorial cover is hidden
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player;
    }

    private String firstBookmarkLabel() {
        // The first row's label, which is the page's earliest bookmark.
        return ((TextView) ((ListView) activity.findViewById(R.id.page_bookmarks)).getChildAt(0).findViewById(R.id.video_bookmark_label)).getText().toString();
    }

    @Test
    public void playingAPageShowsItsTextVideoAndBookmarks() throws Exception {
        openGuide("player@example.com", 101);
        // Get started opens the first page, Welcome, which has no video: its text shows expanded
        // and the video area is hidden.
        activity.findViewById(R.id.cover_get_started).performClick();
        waitForTitle("Welcome");
        assertEquals(View.GONE, activity.findViewById(R.id.page_video_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_text_for_expanded).getVisibility());
        assertTrue(text(R.id.page_text_for_expanded).startsWith("Welcome to Bread Basics."));
        // The video tutorial cover shows until tapped, and the tap stores HAS_SEEN_VIDEO_TUTORIAL.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_tutorial_cover).getVisibility());
        activity.findViewById(R.id.video_tutorial_cover).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.video_tutorial_cover).getVisibility());
        assertTrue(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, activity));

        // A bookmark opens its page, titled after the page, with the video at the bookmark's time:
        // Adding yeast starts at 40000 ms.
        clickNavItem("Adding yeast");
        waitForTitle("Mixing the Dough");
        VideoView videoView = (VideoView) activity.findViewById(R.id.page_videoview);
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/media/bread/mixing-640.mp4"));
        assertEquals(40000, videoView.getCurrentPosition());
        MediaPlayer player = prepareVideo();
        // The cover stays hidden after preparing, since the flag was stored above.
        assertEquals(View.GONE, activity.findViewById(R.id.video_tutorial_cover).getVisibility());

        ListView bookmarks = (ListView) activity.findViewById(R.id.page_bookmarks);
        // Mixing the Dough has three bookmarks, as in the drawer: Flour and water, Adding yeast
        // and Kneading.
        assertEquals(3, bookmarks.getAdapter().getCount());
        assertEquals("Flour and water", firstBookmarkLabel());
        // A touch on the video shows the controller, so next can be clicked; the position is still
        // 40000 ms afterwards.
        videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.findViewById(R.id.next).performClick();
        assertEquals(40000, videoView.getCurrentPosition());
        View kneading = null;
        // Rows are searched by label, because a row's label is the only way to find Kneading among
        // the list's children.
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            TextView label = (TextView) bookmarks.getChildAt(i).findViewById(R.id.video_bookmark_label);
            if (label.getText().toString().equals("Kneading")) kneading = bookmarks.getChildAt(i);
        }
        // Clicking Kneading seeks to 95000 ms and marks its row as the current one.
        bookmarks.performItemClick(kneading, bookmarks.indexOfChild(kneading), 0);
        assertEquals(95000, videoView.getCurrentPosition());
        assertEquals(View.VISIBLE, kneading.findViewById(R.id.video_bookmark_current).getVisibility());

        // the controller: shown by a touch on the video, prev seeks to the bookmark before the active one
        videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        View prev = activity.findViewById(R.id.prev);
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        assertEquals(40000, videoView.getCurrentPosition());

        // the position is kept for resume when the page is left; completion plays the next page
        ((VideoPlayerFragment) activity.getActiveFragment()).onCompletion(player);
        waitForTitle("Resting the Dough");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 1014 is the page id recorded once Resting the Dough has opened.
        assertEquals(1014, KnowledgeApp.getInstance(activity).getLastPageViewedForCurrentGuide());
    }

    /**
     * Each poll takes the next started activity off the shadow's list, so the first non-null one
     * found is kept and returned.
     */
    private Intent waitForStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void aMeteredGuideOpensItsStoreListingWhenTheFreeViewsRunOut() throws Exception {
        // Guide 102 shows a cover graphic, and its first page is Choosing Herbs.
        openGuide("metered@example.com", 102);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_graphic).getVisibility());
        activity.findViewById(R.id.cover_get_started).performClick();
        waitForTitle("Choosing Herbs");
        MediaPlayer player = prepareVideo();
        VideoView videoView = (VideoView) activity.findViewById(R.id.page_videoview);
        // Clears the intents started so far, so the loop sees only the store intent.
        shadowOf(activity).clearNextStartedActivities();

        Intent store = null;
        // Plays on second by second up to 39 s. Each step seeks, moves the looper clock one
        // second, gives other threads 30 ms of real time and drains the looper, then looks for a
        // started store intent.
        for (int second = 1; store == null && second < 40; second++) {
            videoView.seekTo(second * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views a listing whose address ends with the guide's id, 102.
        assertTrue(store.getDataString().endsWith("/store/102"));

        // the countdown has stopped: more playing opens the listing no more
        for (int second = 100; second < 125; second++) {
            // Seconds 100 to 124, well past where the listing opened, must start nothing more.
            videoView.seekTo(second * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // leaving the page leaves no metering, bookmark marker or layout update running
        activity.onBackPressed();
        waitForTitle("Table of Contents");
        // The test player is stopped too. The wait then ends when the shadow looper reports a zero
        // next scheduled time, which means no task is left in the queue.
        player.stop();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            }
        });
    }

    @Test
    public void videoMenuSetsQualityCaptionsAndAutoplay() throws Exception {
        openGuide("menu@example.com", 101);
        clickNavItem("Mixing the Dough");
        waitForTitle("Mixing the Dough");
        MediaPlayer player = prepareVideo();
        // Waits until the video menu for this page, which holds the autoplay item, has been built.
        Menu menu = AppTestSupport.optionsMenu(activity, R.id.menu_autoplay);

        // Choosing HD switches the VideoView to the 800 file at once and stores QUALITY_HD.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings_video_quality_hd));
        VideoView videoView = (VideoView) activity.findViewById(R.id.page_videoview);
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/media/bread/mixing-800.mp4"));
        assertTrue(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, activity));
        // When the quality item is opened again, its checks show HD chosen and SD not.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings_video_quality));
        assertTrue(menu.findItem(R.id.menu_settings_video_quality_hd).isChecked() && !menu.findItem(R.id.menu_settings_video_quality_sd).isChecked());

        // Choosing English writes the captions to captions.srt in the cache directory in SRT form,
        // with each cue a time-range line followed by its text.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings_video_captions_en));
        String srt = new String(Files.readAllBytes(new File(activity.getCacheDir(), "captions.srt").toPath()), "UTF-8");
        assertTrue(srt, srt.contains("00:00:05,000 --> 00:00:09,500\nStart with flour and warm water."));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings_video_captions));
        assertTrue(menu.findItem(R.id.menu_settings_video_captions_en).isChecked() && !menu.findItem(R.id.menu_settings_video_captions_fr).isChecked());
        VideoPlayerFragment page = (VideoPlayerFragment) activity.getActiveFragment();
        // A TimedText is built by reflection, with its text padded by spaces and no bounds; the
        // caption view shows it trimmed.
        page.getCaptionsHelper().onTimedText(player, ReflectionHelpers.callConstructor(TimedText.class,
                ReflectionHelpers.ClassParameter.from(String.class, " Start with flour "), ReflectionHelpers.ClassParameter.from(Rect.class, null)));
        assertEquals("Start with flour", text(R.id.page_caption_text));

        // Toggling autoplay stores the opposite of the item's current check.
        boolean autoplay = menu.findItem(R.id.menu_autoplay).isChecked();
        menu.performIdentifierAction(R.id.menu_autoplay, 0);
        assertEquals(!autoplay, PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, activity));
    }

    @Test
    public void drawerShowsIndexWordsHighlightsThePageAndBackReturns() throws Exception {
        openGuide("drawer@example.com", 101);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened and closed without animation, the drawer leaves the home title in place.
        drawer.openDrawer(Gravity.START, false);
        drawer.closeDrawer(Gravity.START, false);
        assertEquals("Table of Contents", String.valueOf(activity.getActionBar().getTitle()));
        // The index button swaps the pages list for the index list, whose adapter is set later.
        activity.findViewById(R.id.drawer_button_for_index).performClick();
        final ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return index.getAdapter() != null;
            }
        });
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < index.getAdapter().getCount(); i++) words.add(((NavDrawerItem) index.getAdapter().getItem(i)).getTitle());
        // Index words come one per occurrence, so yeast appears twice.
        assertEquals("[flour, water, yeast, salt, dough, kneading, yeast, oven, loaf]", words.toString());
        assertEquals(View.VISIBLE, index.getVisibility());
        assertEquals(View.GONE, activity.getPagesListView().getVisibility());
        activity.findViewById(R.id.drawer_button_for_pages).performClick();
        assertEquals(View.VISIBLE, activity.getPagesListView().getVisibility());

        clickNavItem("Adding yeast");
        waitForTitle("Mixing the Dough");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A bookmark's click selects its page's row: index 2, Mixing the Dough, is selected while
        // index 4, Adding yeast, is not.
        assertTrue(activity.getNavDestinationItems().get(2).isSelected());
        assertTrue(!activity.getNavDestinationItems().get(4).isSelected());

        activity.onBackPressed();
        // Back returns to the home fragment once 600 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.getActiveFragment() instanceof HomeFragment);

        // through the drawer's related items to another guide: the list is told of its rows as they come, and its own index
        clickNavItem("Herb Garden");
        // Runs one looper task per round, so the test sees the drawer filling row by row. The loop
        // ends once both a page of Herb Garden and the related heading are present, and it fails
        // after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !navTitles().contains("Choosing Herbs") || !navTitles().contains("Related Knowledge"); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The list's own count matches the drawer items, so every added row reached the adapter.
        assertEquals(navTitles().size(), activity.getPagesListView().getCount());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Herb Garden's own index has five words, the first being basil.
                return index.getAdapter() != null && index.getAdapter().getCount() == 5;
            }
        });
        assertEquals("basil", ((NavDrawerItem) index.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void relatedKnowledgeListDetailsAndOwnedGuides() throws Exception {
        openGuide("related@example.com", 101);
        // The related button opens a dialog that lists two related guides once its adapter is set.
        activity.findViewById(R.id.button_related_content).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog list = dialog("Related Knowledge");
                return list != null && ((ListView) list.findViewById(android.R.id.list)).getAdapter() != null;
            }
        });
        ListView related = (ListView) dialog("Related Knowledge").findViewById(android.R.id.list);
        assertEquals(2, related.getAdapter().getCount());
        // Tapping the second row's view opens a details dialog, found by its visible contents
        // preview.
        related.getAdapter().getView(1, null, related).performClick();
        final AlertDialog[] shown = new AlertDialog[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    View preview = dialog.findViewById(R.id.related_content_toc_preview);
                    if (dialog.isShowing() && preview != null && preview.getVisibility() == View.VISIBLE) shown[0] = (AlertDialog) dialog;
                }
                return shown[0] != null;
            }
        });
        AlertDialog details = shown[0];
        assertEquals("Knife Skills", ((TextView) details.findViewById(R.id.related_content_title)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.related_content_toc_preview)).getText().toString().contains("Holding the Knife"));
        details.findViewById(R.id.related_content_buy_button).performClick();
        // The buy button opens the related guide's store listing.
        assertEquals("market://details?id=example.guide.knives", shadowOf(activity).getNextStartedActivity().getDataString());

        // Guide 103 is Knife Skills; loaded as a fragment, it shows the same details under the
        // Related Knowledge title.
        activity.loadRelatedContentFragment(103);
        waitForTitle("Related Knowledge");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Knife Skills".equals(text(R.id.related_content_title));
            }
        });

        // an owned guide in the drawer opens that guide
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Herb Garden is owned, so its drawer row opens that guide, 102, instead of its details.
        clickNavItem("Herb Garden");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return navTitles().contains("Choosing Herbs");
            }
        });
        assertEquals(102, KnowledgeApp.getInstance(activity).getGuideId());
    }

    @Test
    public void aboutThisGuideShowsTheCoverColumnsWithTheirImages() throws Exception {
        openGuide("about@example.com", 101);
        activity.findViewById(R.id.button_about).performClick();
        // Waits until the first column has one image span whose drawable is 40 pixels wide, which
        // happens when URLImageParser has sized it to the loaded bitmap. Before that its bounds
        // are zero.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog about = dialog("Retrieve");
                if (about == null) return false;
                TextView content = (TextView) about.findViewById(R.id.cover_col1_content);
                ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.getText().length(), ImageSpan.class);
                return images.length == 1 && images[0].getDrawable().getBounds().width() == 40;
            }
        });
        AlertDialog about = dialog("Retrieve");
        assertEquals("Bread Basics", ((TextView) about.findViewById(R.id.cover_header_title)).getText().toString());
        assertEquals("About the author", ((TextView) about.findViewById(R.id.cover_col2_title)).getText().toString());
    }

    @Test
    public void homeMenuActions() throws Exception {
        openGuide("actions@example.com", 101);
        Menu menu = AppTestSupport.optionsMenu(activity, R.id.menu_view_on_desktop);
        // Home's menu offers a return to the library.
        assertTrue(menu.findItem(R.id.menu_return_to_library).isVisible());

        menu.performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out Retrieve.", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Counts the server's outbox first, because the mail request runs on another thread and
        // its entry arrives later.
        final int sent = AppTestSupport.server().getOutbox().size();
        menu.performIdentifierAction(R.id.menu_view_on_desktop, 0);
        // The toast shows at once, before the e-mail request has run.
        assertEquals("A link to this guide is being e-mailed to actions@example.com", ShadowToast.getTextOfLatestToast());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppTestSupport.server().getOutbox().size() > sent;
            }
        });
        // The new outbox entry begins with the account's address and the guide's title.
        assertTrue(AppTestSupport.server().getOutbox().get(sent).startsWith("actions@example.com: view 'Bread Basics'"));

        // Gives KnowledgeApp a library holding guide 101 with a cover image on the server, so the
        // shortcut has a title and an icon to use.
        KnowledgeApp.getInstance(activity).withLibrary(new Library().addShelf(new Shelf().withName("Cooking")
                .addGuide(new Guide().withId(101).withTitle("Bread Basics").withImageUrl(KnowledgeApp.getInstance(activity).getGuideEndpoint() + "/media/images/cover-101.png"))));
        menu.performIdentifierAction(R.id.menu_add_to_home_screen, 0);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The install broadcast comes later, so the test waits until one is recorded.
                return !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty();
            }
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The shortcut is named after the guide's title from the library set above.
        assertEquals("Bread Basics", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        menu.performIdentifierAction(R.id.menu_return_to_library, 0);
        waitForTitle("Library");

        // Cleared first, so the kill check sees only what exit does.
        ShadowProcess.clearKilledProcesses();
        menu.performIdentifierAction(R.id.menu_exit, 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void resumeBlockNamesTheLastPageAndBookmarkAndResumesThere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saved before start: page 1012 of guide 101 at 90 seconds, as JSON keyed by guide id.
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_PAGE_VIEWED_JSON, "{\"101\":\"1012\"}", context)
                .put(RetrievePref.LAST_TIME_VIEWED_JSON, "{\"101\":\"90\"}", context);
        openGuideToResume("resume@example.com");

        assertEquals("Mixing the Dough", text(R.id.cover_resume_page));
        // 90 s lies between Adding yeast at 40 s and Kneading at 95 s, so Adding yeast is named,
        // the last bookmark at or before the saved time, followed by the time as 01:30.
        assertEquals("Adding yeast (01:30)", text(R.id.cover_resume_bookmark_time));
        activity.findViewById(R.id.cover_resume).performClick();
        waitForTitle("Mixing the Dough");
        // The video starts at the saved 90 s, which is 90000 ms.
        assertEquals(90000, ((VideoView) activity.findViewById(R.id.page_videoview)).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Row 2, Mixing the Dough, is the selected drawer row.
        assertTrue(activity.getNavDestinationItems().get(2).isSelected());
    }

    @Test
    public void resumeAtTheStartNamesTheFirstBookmarkWithoutATime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.LAST_PAGE_VIEWED_JSON, "{\"101\":\"1012\"}", context);
        openGuideToResume("start@example.com");

        // Without a saved time, the page's first bookmark is named and no time is shown.
        assertEquals("Flour and water", text(R.id.cover_resume_bookmark_time));
    }

    private void openGuideToResume(String email) throws Exception {
        AppTestSupport.addGoogleAccount(email);
        // The shortcut extra opens guide 101 straight after sign-in, without a tap in the library.
        activity = AppTestSupport.startAndSignIn(new Intent().putExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 101));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View resume = activity.findViewById(R.id.cover_resume);
                // Waits for the resume block and for its bookmark text, which fills in after the
                // block appears.
                return resume != null && resume.getVisibility() == View.VISIBLE && text(R.id.cover_resume_bookmark_time).length() > 0;
            }
        });
    }

    @Test
    public void completionStaysWithoutANextPageOrWithoutAutoplay() throws Exception {
        openGuide("completion@example.com", 101);
        clickNavItem("Into the oven");
        waitForTitle("Baking the Loaf");
        MediaPlayer player = prepareVideo();
        // Baking the Loaf is the last page, with Beginning as its first bookmark, so completion
        // has no next page to open.
        assertEquals("Beginning", firstBookmarkLabel());
        ((VideoPlayerFragment) activity.getActiveFragment()).onCompletion(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Baking the Loaf", String.valueOf(activity.getActionBar().getTitle()));

        // With autoplay off, completion on a page that does have a next one also stays put.
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.AUTOPLAY_NEXT_PAGE, false, activity);
        clickNavItem("Flour and water");
        waitForTitle("Mixing the Dough");
        player = prepareVideo();
        ((VideoPlayerFragment) activity.getActiveFragment()).onCompletion(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Mixing the Dough", String.valueOf(activity.getActionBar().getTitle()));
    }
}
