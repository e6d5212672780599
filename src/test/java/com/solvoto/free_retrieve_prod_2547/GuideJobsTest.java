package com.solvoto.free_retrieve_prod_2547;

import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.dialog;
import static com.solvoto.free_retrieve_prod_2547.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.TutorialVideoPopup;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.fragments.guide.HomeFragment;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 3, 4, 5, 6, 10, 11 and 12: a guide's screens, from the library's sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    private MainGuideActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.resetApp();
    }

    private void openGuide(String email, int guideId) throws Exception {
        AppTestSupport.addGoogleAccount(email);
        activity = AppTestSupport.startAndSignIn(new Intent().putExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, guideId));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View started = activity.findViewById(R.id.cover_get_started);
                return started != null && started.getVisibility() == View.VISIBLE && navTitles().contains("Related Knowledge");
            }
        });
    }

    private List<String> navTitles() {
        List<String> titles = new ArrayList<String>();
        for (NavDrawerItem item : activity.getNavDestinationItems()) titles.add(item.getTitle());
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingAGuideShowsItsCoverContentsAndTutorial() throws Exception {
        openGuide("cover@example.com", 101);

        assertTrue(activity.getActiveFragment() instanceof HomeFragment);
        assertEquals("[Bread Basics, Welcome, Mixing the Dough, Flour and water, Adding yeast, Kneading, Baking the Loaf, Shaping, Into the oven, Related Knowledge, Herb Garden, Knife Skills]", navTitles().toString());
        assertEquals("Bread Basics", text(R.id.cover_header_title));
        assertEquals("From flour to loaf", text(R.id.cover_header_subtitle));
        assertEquals("with Welcome", text(R.id.cover_get_started_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_related_content).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TutorialVideoPopup tutorial = (TutorialVideoPopup) ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertEquals("How to use this guide", ((TextView) tutorial.findViewById(R.id.video_dialog_title)).getText().toString());
        assertTrue(tutorial.getMediaPlayer().isPlaying());
        tutorial.findViewById(R.id.end_button).performClick();
        assertTrue(!tutorial.isShowing());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tutorial_cover).getVisibility());
        activity.findViewById(R.id.dismiss_home_tutorial_cover).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.home_tutorial_cover).getVisibility());
        assertTrue(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, activity));
    }
}
