/*
 * Plays the tutorial video in a popup built from a single URL prefix string resource. show creates
 * a new popup on each call, with HD and SD MP4 files and captions in English, Spanish and French,
 * starting at position 0. No reference to the popup is kept, so hide and initialize do nothing,
 * and isShowing always reports false.
 */
package com.solvoto.free_retrieve_prod_2547.dialogs;

import android.view.TutorialVideoPopup;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.Video;

public class TutorialDialogHelper implements DialogHelper {

    private MainGuideActivity activity;

    public TutorialDialogHelper(MainGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        int position = 0;

        String vidPrefix = activity.getString(R.string.tutorial_video_url_fragment);
        Video video = new Video()
                .withTitle(activity.getString(R.string.tutorial_dialog_title))
                .withHDUrl(vidPrefix + "-800.mp4")
                .withSDUrl(vidPrefix + "-640.mp4")
                .withEnglishCaptionsUrl(vidPrefix + ".xml")
                .withSpanishCaptionsUrl(vidPrefix + "_es.xml")
                .withFrenchCaptionsUrl(vidPrefix + "_fr.xml")
                .withPosition(position);

        TutorialVideoPopup videoPopup = new TutorialVideoPopup(activity, video);

        videoPopup.show();
    }

    @Override
    public void initialize() {

    }

    @Override
    public void hide() {

    }

    @Override
    public boolean isShowing() {
        return false;
    }
}
