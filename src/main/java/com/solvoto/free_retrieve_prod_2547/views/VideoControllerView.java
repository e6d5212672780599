/*
 * Shows media controls over the bottom of an anchor view and drives a MediaPlayerControl from
 * them. setAnchorView inflates the layout and wires the buttons and seek bar, and setMediaPlayer
 * supplies the player; show does nothing until both are set. While the controller shows, one
 * Handler runs two tasks: a progress refresh once a second and a hide after SHOW_MILLIS. Every
 * show restarts both tasks and hide cancels them. The showing and dragging flags, read by those
 * tasks and set by the listeners, are the state they share.
 */
package com.solvoto.free_retrieve_prod_2547.views;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.R;

/**
 * The page's media controller. It sits at the bottom of its anchor view, shows for a few seconds
 * at a time, and drives a MediaPlayerControl: play/pause, rewind/fast-forward, prev/next, a seek
 * bar with the current and total times, and full screen where the player allows it.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Package-visible durations in milliseconds: how long a show lasts, and the step of the rewind
     * and fast-forward buttons.
     */
    static final int SHOW_MILLIS = 3000;
    static final int REWIND_MILLIS = 5000;
    static final int FAST_FORWARD_MILLIS = 15000;
    /**
     * The seek bar's range. Positions map onto 0 to 1000, so each step is a thousandth of the
     * duration.
     */
    private static final int PROGRESS_STEPS = 1000;

    private final boolean useFastForward;
    /**
     * Bound to the looper of the thread that builds the view, so both timed tasks touch the views
     * on that thread.
     */
    private final Handler handler = new Handler();
    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * Handlers, not listeners: each is sent an empty message 0 when the controller is added to or
     * removed from the anchor.
     */
    private Handler onShowCallback;
    private Handler onHideCallback;
    private View.OnClickListener nextListener;
    private View.OnClickListener prevListener;
    /**
     * True only while this view is a child of the anchor.
     */
    private boolean showing;
    /**
     * True between the start and the end of a touch on the seek bar.
     */
    private boolean dragging;

    private ImageButton pauseButton;
    private ImageButton fullscreenButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private SeekBar progress;
    private TextView currentTime;
    private TextView endTime;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself every second and stops on its own once the controller is hidden or the bar is
     * being dragged; show posts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (showing && !dragging) {
                setProgress();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VideoControllerView(Context context, boolean useFastForward) {
        super(context);
        this.useFastForward = useFastForward;
    }

    /**
     * May be called before setAnchorView, because the update methods skip buttons that are not
     * there yet, and show refreshes them later.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * The controller is laid over the bottom of this view while it shows.
     */
    public void setAnchorView(ViewGroup view) {
        anchor = view;
        // Clears an earlier inflation, so a second call does not stack a second control bar.
        removeAllViews();
        // Inflated with attachToRoot false and then added by hand, so root is the layout's own top
        // view and not this FrameLayout.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, false);
        addView(root);
        initControllerView(root);
    }

    public void setOnShowCallback(Handler onShowCallback) {
        this.onShowCallback = onShowCallback;
    }

    public void setOnHideCallback(Handler onHideCallback) {
        this.onHideCallback = onHideCallback;
    }

    /**
     * Either listener may be null, which hides its button. The listeners may be set before or
     * after setAnchorView, because initControllerView installs them again.
     */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        nextListener = next;
        prevListener = prev;
        installPrevNextListeners();
    }


    /**
     * Shows the controller for SHOW_MILLIS; each call starts the time again. Nothing shows before
     * the anchor and the player are set.
     */
    public void show() {
        if (anchor == null || player == null) {
            return;
        }
        // Only the step from hidden to shown adds the view and signals onShowCallback; a repeated
        // show just renews the timers.
        if (!showing) {
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            if (onShowCallback != null) onShowCallback.sendEmptyMessage(0);
        }
        updatePausePlay();
        updateFullScreen();
        // Removing before posting keeps one progress loop and one pending hide however often show
        // is called. For example, a show at 0 ms and another at 2000 ms hide the controller at
        // 5000 ms.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, SHOW_MILLIS);
    }

    public void hide() {
        // Both tasks are cancelled first, so nothing runs while hidden. The view is removed and
        // onHideCallback signalled only if the controller was showing.
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(progressRunnable);
        if (showing) {
            anchor.removeView(this);
            showing = false;
            if (onHideCallback != null) onHideCallback.sendEmptyMessage(0);
        }
    }

    /**
     * The layout must hold every id looked up here, because a missing pause, rew, ffwd, fullscreen
     * or progress view throws NullPointerException when its listener is set. The click listeners
     * use player without a check, since the controller can only be on screen after show has found
     * a player.
     */
    private void initControllerView(View root) {
        pauseButton = (ImageButton) root.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by the player's own state; show then redraws the icon through
                // updatePausePlay and restarts the hide timer.
                if (player.isPlaying()) player.pause();
                else player.start();
                show();
            }
        });

        ImageButton rewButton = (ImageButton) root.findViewById(R.id.rew);
        ImageButton ffwdButton = (ImageButton) root.findViewById(R.id.ffwd);
        rewButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
        ffwdButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0: at 3000 ms a rewind goes to 0, not to -2000.
                player.seekTo(Math.max(0, player.getCurrentPosition() - REWIND_MILLIS));
                setProgress();
                show();
            }
        });
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the duration: at 110000 of 120000 ms a fast-forward goes to 120000,
                // not to 125000.
                player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + FAST_FORWARD_MILLIS));
                setProgress();
                show();
            }
        });

        fullscreenButton = (ImageButton) root.findViewById(R.id.fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                updateFullScreen();
                show();
            }
        });

        nextButton = (ImageButton) root.findViewById(R.id.next);
        prevButton = (ImageButton) root.findViewById(R.id.prev);
        installPrevNextListeners();

        progress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
        progress.setMax(PROGRESS_STEPS);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The progress loop stops at its next run and the hide is cancelled, so the bar
                // neither jumps under the finger nor disappears during a drag.
                dragging = true;
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Only moves made by the user seek; setProgress also changes the bar and must not
                // seek back.
                if (fromUser && player != null) {
                    // Widened to long before multiplying, because a 3000000 ms duration times 1000
                    // overflows int. For example, value 500 on a 120000 ms video seeks to 60000.
                    int position = (int) ((long) player.getDuration() * value / PROGRESS_STEPS);
                    player.seekTo(position);
                    currentTime.setText(stringForTime(position));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // show restarts the progress loop and the hide that the drag held off.
                dragging = false;
                show();
            }
        });

        currentTime = (TextView) root.findViewById(R.id.time_current);
        endTime = (TextView) root.findViewById(R.id.time);
    }

    /**
     * Each button is skipped before inflation. A listener takes effect only once both the view and
     * the listener exist, whichever of the two arrived last.
     */
    private void installPrevNextListeners() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setVisibility(nextListener != null ? View.VISIBLE : View.GONE);
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setVisibility(prevListener != null ? View.VISIBLE : View.GONE);
        }
    }

    private void setProgress() {
        // Nothing to show before a player is set or before the layout is inflated.
        if (player == null || progress == null) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A zero duration leaves the bar where it is instead of dividing by zero. At 40000 of
        // 120000 ms, the bar reads 333.
        if (duration > 0) {
            progress.setProgress((int) ((long) PROGRESS_STEPS * position / duration));
        }
        // The buffer percentage is scaled to the bar: 50 percent gives 500.
        progress.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_STEPS / 100);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
    }

    private void updatePausePlay() {
        if (pauseButton != null && player != null) {
            pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        }
    }

    private void updateFullScreen() {
        if (fullscreenButton != null && player != null) {
            fullscreenButton.setVisibility(player.canFullScreen() ? View.VISIBLE : View.GONE);
            fullscreenButton.setImageResource(player.isFullScreen() ? R.drawable.ic_media_fullscreen_shrink : R.drawable.ic_media_fullscreen_stretch);
        }
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    static String stringForTime(int millis) {
        // Integer division drops the milliseconds. For example, 3725000 ms is 3725 s and gives
        // 1:02:05, while 95000 ms gives 1:35.
        int totalSeconds = millis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
    }
}
