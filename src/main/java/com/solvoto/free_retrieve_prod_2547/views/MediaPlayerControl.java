/*
 * The player side that VideoControllerView drives. The controller reads positions and durations as
 * milliseconds, and getBufferPercentage as 0 to 100.
 */
package com.solvoto.free_retrieve_prod_2547.views;

/**
 * What VideoControllerView drives: the player's state, seeking and full screen.
 */
public interface MediaPlayerControl {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean isPlaying();

    int getBufferPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    boolean canFullScreen();

    boolean isFullScreen();

    void toggleFullScreen();
}
