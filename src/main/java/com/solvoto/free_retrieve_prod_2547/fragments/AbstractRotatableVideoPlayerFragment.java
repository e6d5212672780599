package com.solvoto.free_retrieve_prod_2547.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.views.MediaPlayerControl;

/**
 * Video fragment that hides the drop shadows, details, next/prev and action bar in landscape and
 * shows them again in portrait. The layout is reapplied regularly while the fragment is resumed.
 */
public abstract class AbstractRotatableVideoPlayerFragment extends AbstractGuideFragment implements MediaPlayer.OnPreparedListener, MediaPlayerControl {
    private Configuration configuration;
    private Thread updateThread;

    @Override
    public void onResume() {
        super.onResume();
        // updateLayout reads the orientation from the configuration stored here.
        configuration = getResources().getConfiguration();
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                tryUpdateLayout();
                startUpdateThread();
            }
        };

        handler.postDelayed(null, 300);
    }

    protected void startUpdateThread() {
        // A new thread starts only if none exists or the last one is interrupted, so repeated
        // calls do not stack loops.
        if(updateThread == null || updateThread.isInterrupted()) {
            updateThread = new Thread(new Runnable() {
                // Created on the caller's thread, so run() reposts itself there every 500 ms while
                // the fragment is resumed, and updates the layout there only.
                private Handler handler = new Handler();

                @Override
                public void run() {
                    if (!isResumed()) return;
                    handler.postDelayed(this, 500);
                    if (Looper.myLooper() == handler.getLooper()) tryUpdateLayout();
                }
            });

            updateThread.start();
        }
    }

    @Override
    public void onStop() {
        // Clearing the thread on pause is what lets startUpdateThread start a new one on resume.
        if(updateThread != null) updateThread.interrupt();
        super.onStop();
    }

    @Override
    public void onDetach() {
        if(updateThread != null) updateThread.interrupt();
        super.onDetach();
    }

    @Override
    public void onPause() {
        if(updateThread != null) updateThread.interrupt();
        // The repeating update ends with the pause; the next resume starts a new one.
        updateThread = null;
        super.onPause();
    }

    /**
     * Exceptions from updateLayout are swallowed so the repeating update keeps running.
     */
    protected void tryUpdateLayout() {
        try{
            updateLayout();
        } catch (Exception e) {}
    }

    @SuppressLint("NewApi")
    protected void updateLayout() {
        // Read before the layout changes so a paused video is still paused afterwards.
        boolean isPlaying = getMediaPlayer().isPlaying();
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tryChangeViewVisibility(View.GONE, R.id.view_drop_shadow_top, R.id.view_drop_shadow_bottom, R.id.video_view_details_container, R.id.next, R.id.prev);
            // getActionBar exists only from Honeycomb on, and the check is why NewApi is
            // suppressed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar ab = getActivity().getActionBar();
                if(ab != null) ab.hide();
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            tryChangeViewVisibility(View.VISIBLE, R.id.view_drop_shadow_top, R.id.view_drop_shadow_bottom, R.id.video_view_details_container, R.id.next, R.id.prev);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar ab = getActivity().getActionBar();
                if(ab != null) ab.show();
            }
        }
        // if it was playing, leave it playing; if not, leave it that way and ensure that the video is paused
        if(!isPlaying) getMediaPlayer().pause();
    }

    /**
     * A null activity or a missing view is skipped, so layouts without some of these ids still
     * work.
     */
    private void tryChangeViewVisibility(int visibility, int... ids) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            for(int id : ids) {
                View view = activity.findViewById(id);
                if(view != null) view.setVisibility(visibility);
            }
        }
    }

    abstract MediaPlayer getMediaPlayer();
}
