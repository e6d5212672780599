/*
 * Watches a VideoView once a second through a PeriodicalExecutor and counts the ticks on which the
 * playback position moved. Once that count passes the threshold, it resets the count and posts a
 * view report through GuideService. The reply can end polling: it stops when the server says
 * nothing was decremented, or opens a redirect URL and stops once no views remain. start() always
 * stops any earlier executor first, and stop() halts polling from outside.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.VideoView;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.communication.guide.PostEvmRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EvmHelper {
    
    /**
     * Used both as the polling delay in milliseconds and as the views value sent with each report.
     */
    private static final int INTERVAL = 1000; //1 second
    /**
     * A report is sent on the 11th tick with movement, since the test is strictly greater than 10.
     */
    private static final int THRESHOLD = 10;
    
    /**
     * Set in start(). The reply handler and stop() stop polling through this field.
     */
    private PeriodicalExecutor periodicalExecutor;
    
    /**
     * Last seen playback position in milliseconds, compared on each tick to tell whether the video
     * is playing.
     */
    private int lastTime = 0;
    /**
     * Only ticks where the position changed count, so a paused video never triggers a report.
     */
    private int timeSinceLastPost = 0;
    
    private final VideoView videoView;
    private final MainGuideActivity mainActivity;

    
    public EvmHelper(MainGuideActivity mainActivity, VideoView videoView) {
        this.mainActivity = mainActivity;
        this.videoView = videoView;
    }
    
    /**
     * Stops polling, as when the page is left; start() polls anew.
     */
    public void stop() {
        if (periodicalExecutor != null) periodicalExecutor.stopUpdates();
    }

    public void start() {
        // Stopping first keeps two executors from polling at the same time when start() is called
        // twice.
        stop();
        this.periodicalExecutor = new PeriodicalExecutor(new Runnable(){
            @Override
            public void run() {
                if (videoView != null && mainActivity != null) {
                    int current = Math.round(videoView.getCurrentPosition());

                    if (lastTime != current) {
                        timeSinceLastPost++;
                        lastTime = current;
                    }
                    
                    // Worked example: after ten moving ticks the count is 10 and nothing is sent;
                    // the 11th makes it 11, which sends a report and resets the count to 0.
                    if (timeSinceLastPost > THRESHOLD) {
                        timeSinceLastPost = 0;
                        PostEvmRequest postEvmRequest = new PostEvmRequest(mainActivity)
                                    .withViews(INTERVAL);
                            postEvmRequest.withSuccessCallback(new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    String json = msg.getData().getSerializable("json").toString();
                                    System.out.println(json);
                                    try {
                                        final JSONObject obj = new JSONObject(json);
                                        // "decremented" being false stops polling for good, until
                                        // start() is called again.
                                        if (obj.has("decremented") && !obj.getBoolean("decremented")) { //not decremented...quit countdown
                                            periodicalExecutor.stopUpdates();
                                        } else if (obj.has("remainingViews") && obj.getInt("remainingViews") <= 0) {
                                            // When no views remain but no redirectUrl is present,
                                            // polling simply continues.
                                            if (obj.has("redirectUrl")) {
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(obj.getString("redirectUrl"))));
                                                periodicalExecutor.stopUpdates();
                                            }
                                        }
                                    } catch (JSONException jse) {}  
                                }
                            });
                            GuideService.getInstance(mainActivity)
                                        .postEvm(postEvmRequest);
                        
                        }
                    } else {
                        // With no view or activity, polling stops on the first tick.
                        periodicalExecutor.stopUpdates();
                    }
                }
        }, INTERVAL);
        // The first tick runs at once, and later ticks follow every INTERVAL milliseconds.
        this.periodicalExecutor.startUpdates();
    }
}
