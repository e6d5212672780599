/*
 * Plays a guide page's video and shows its page text and bookmark list, and acts as the control
 * surface for the on-screen video controller. A subclass calls getVideoView and startVideoView to
 * play. onPrepared then keeps the player, sets up the controller, captions and the EvmHelper, and
 * calls the afterVideoStarted hook. loadBookmarks fills the list and starts a periodic task. That
 * task moves the eye marker to the bookmark being played, and prev/next, row clicks and quality
 * changes seek the same VideoView. onResume wires the page-text toggle, and onPause saves the
 * position in seconds and stops the periodic work.
 */
package com.solvoto.free_retrieve_prod_2547.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.android.URLImageParser;
import com.solvoto.free_retrieve_prod_2547.captions.CaptionsHelper;
import com.solvoto.free_retrieve_prod_2547.helper.EvmHelper;
import com.solvoto.free_retrieve_prod_2547.helper.PeriodicalExecutor;
import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.Video;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;
import com.solvoto.free_retrieve_prod_2547.views.VideoControllerView;

import java.util.List;

import org.jsoup.Jsoup;

abstract public class AbstractVideoPlayerFragment extends AbstractRotatableVideoPlayerFragment implements MediaPlayer.OnCompletionListener {

    /**
     * One shared instance. loadBookmarks puts it at the front of a video's list when the first
     * bookmark starts after zero, so the list can always seek back to the start.
     */
    private static final Bookmark BOOKMARK_AT_ZERO = new Bookmark().withSeconds(0).withTime("00:00:00").withLabel("Beginning");
    private Video currentVideo;
    private MediaPlayer mediaPlayer;
    private CaptionsHelper captionsHelper;
    private EvmHelper evmHelper = null;
    private PeriodicalExecutor bookmarkUpdater;
    private TextView expandedPageText;
    private TextView collapsedPageText;
    private ImageView pageTextTouchTip;
    /**
     * makeTextOnlyPage sets this to true and makeVideoPage sets it to false. While it is true,
     * togglePageText does nothing.
     */
    protected boolean shouldIgnorePageTextTouch = false;
    /**
     * Tracks which of the two text views is showing, so that togglePageText knows which way to
     * switch.
     */
    private boolean pageTextCollapsed = true;

    @Override
    public void onResume() {
        super.onResume();

        // Each lookup has its own guard, so a failed lookup leaves only that field null and the
        // later null checks skip it.
        try {
            pageTextTouchTip = (ImageView) getActivity().findViewById(R.id.page_text_touch_tip);
        } catch (Exception e) {
            pageTextTouchTip = null;
        }

        try {
            expandedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_expanded);
        } catch (Exception e) {
            expandedPageText = null;
        }

        try {
            collapsedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_collapsed);
        } catch (Exception e) {
            collapsedPageText = null;
        }

        // Listeners are attached only when both the tip and the expanded text were found. Clicking
        // any of the three views toggles the text.
        if (pageTextTouchTip != null && expandedPageText != null) {
            pageTextTouchTip.setOnClickListener(new OnPageTitleClickListener());
            expandedPageText.setOnClickListener(new OnPageTitleClickListener());
            collapsedPageText.setOnClickListener(new OnPageTitleClickListener());
        }
    }

    public AbstractVideoPlayerFragment setCurrentVideo(Video currentVideo) {
        this.currentVideo = currentVideo;
        // The captions helper is built only once, and only when the host is a MainGuideActivity.
        // Otherwise it stays null, and every caller checks for null.
        if (captionsHelper == null) captionsHelper = getActivity() instanceof MainGuideActivity ? new CaptionsHelper(currentVideo, (MainGuideActivity) getActivity()) : null;
        return this;
    }

    public AbstractVideoPlayerFragment setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // Registers this fragment so that the subclass's onCompletion hears when playback ends.
        this.mediaPlayer.setOnCompletionListener(this);
        return this;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    /**
     * Turns the page into text only. It hides the video and its shadows, shows the full multi-line
     * text, hides the tip, and blocks toggling.
     */
    protected void makeTextOnlyPage() {
        shouldIgnorePageTextTouch = true;
        MainGuideActivity activity = getMainActivity();
        activity.findViewById(R.id.page_video_container).setVisibility(View.GONE);
        activity.findViewById(R.id.view_drop_shadow_top).setVisibility(View.GONE);
        activity.findViewById(R.id.view_drop_shadow_bottom).setVisibility(View.GONE);

        TextView expandedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_expanded);
        TextView collapsedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_collapsed);
        expandedPageText.setVisibility(View.VISIBLE);
        collapsedPageText.setVisibility(View.GONE);
        expandedPageText.setSingleLine(false);
        activity.findViewById(R.id.page_text_touch_tip).setVisibility(View.GONE);
    }

    protected void makeVideoPage(boolean hasBookmarks) {
        shouldIgnorePageTextTouch = false;
        MainGuideActivity activity = getMainActivity();

        activity.findViewById(R.id.page_video_container).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.view_drop_shadow_top).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.view_drop_shadow_bottom).setVisibility(View.VISIBLE);

        TextView expandedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_expanded);
        expandedPageText.setSingleLine(true);
        // The expand/collapse tip is shown only when the video has bookmarks.
        activity.findViewById(R.id.page_text_touch_tip).setVisibility(hasBookmarks ? View.VISIBLE : View.GONE);
    }

    public String getTitle() {
        return "Loading...";
    }

    protected void setTitle(String title) {
        getMainActivity().setTitle(title);
    }

    /**
     * When the HTML is not empty, the text starts collapsed: the plain-text view is shown and the
     * rendered view is filled but hidden. A null or empty string hides the container and both
     * views.
     */
    protected void setPageText(String html) {
        TextView expandedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_expanded);
        TextView collapsedPageText = (TextView) getActivity().findViewById(R.id.page_text_for_collapsed);
        View pageTextContainer = getActivity().findViewById(R.id.page_text_container);

        if (expandedPageText != null) {
            if (html != null && html.length() != 0) {
                collapsedPageText.setVisibility(View.VISIBLE);
                expandedPageText.setVisibility(View.GONE);
                pageTextContainer.setVisibility(View.VISIBLE);

                // Jsoup keeps only the text, so "<b>Hi</b> there" becomes "Hi there" for the
                // collapsed line. The expanded view renders the same HTML, and URLImageParser
                // supplies its images.
                collapsedPageText.setText(Jsoup.parse(html).text());
                expandedPageText.setText(Html.fromHtml(html, new URLImageParser(expandedPageText, getActivity()), null));
            } else {
                expandedPageText.setVisibility(View.GONE);
                pageTextContainer.setVisibility(View.GONE);
                collapsedPageText.setVisibility(View.GONE);
            }
        }
    }

    protected Uri getVideoURI(Video video) {

        // The stored HD preference chooses between the video's HD and SD URLs each time this is
        // called.
        return Uri.parse(PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, getActivity()) ? video.getHdUrl() : video.getSdUrl());
    }

    protected View getVideoContainer() {

        return getActivity().findViewById(R.id.page_video_container);
    }

    private VideoView videoView;

    private VideoControllerView controller;

    /**
     * The view is looked up once and cached. The first call also sets this fragment as the
     * prepared listener, builds the controller and hooks up its show and hide callbacks.
     */
    protected VideoView getVideoView() {
        if (videoView == null) {
            videoView = (VideoView) getActivity().findViewById(R.id.page_videoview);
            videoView.setOnPreparedListener(this);

            controller = new VideoControllerView(getActivity(), true);
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    controller.show();
                    // Returning false lets the touch still reach the VideoView after the
                    // controller is shown.
                    return false;
                }
            });

            // The captions are hidden while the controller is showing. On hide they come back only
            // if they are enabled.
            controller.setOnShowCallback(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (getCaptionsHelper() != null) getCaptionsHelper().hide();
                }
            });

            controller.setOnHideCallback(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (getCaptionsHelper() != null && getCaptionsHelper().getCaptionsEnabled()) getCaptionsHelper().show();
                }
            });

        }

        // The EvmHelper is built on the first call that finds no helper, and it is bound to the
        // cached view.
        if (evmHelper == null) evmHelper = new EvmHelper(getMainActivity(), videoView);

        return videoView;
    }

    public CaptionsHelper getCaptionsHelper() {
        return captionsHelper;
    }

    class OnClickPrevious implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Finds the visible row equal to activeBookmark (equality is by seconds) and aims at
            // the row before it. If the active row is at index 0, target stays at -1 and no seek
            // happens. The marker is then recomputed either way.
            int target = -1;
            for (int i=0; i < bookmarksListView.getChildCount(); i++) {

                if (bookmarksListView.getChildAt(i).getTag().equals(activeBookmark)) {
                    target = i-1; // actually select the *previous* item
                }
            }
            if (target > -1) {
                BookmarkViewHolder targetBookmark = (BookmarkViewHolder) bookmarksListView.getChildAt(target).getTag();
                // Seconds become milliseconds for seekTo: a row at 12.5 s seeks to 12500.
                getVideoView().seekTo((int) (targetBookmark.getSeconds() * 1000.0));
            }
            new ActiveBookmarkRunnable().run();

        }
    }

    class OnClickNext implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int target = -1;
            // The loop stops one short of the last row, so target can never go past the end. When
            // the last row is active, nothing is sought.
            for (int i=0; i < bookmarksListView.getChildCount()-1; i++) {

                if (bookmarksListView.getChildAt(i).getTag().equals(activeBookmark)) {
                    target = i+1; // actually select the *next* item
                }
            }
            if (target > -1) {
                BookmarkViewHolder targetBookmark = (BookmarkViewHolder) bookmarksListView.getChildAt(target).getTag();
                getVideoView().seekTo((int) (targetBookmark.getSeconds() * 1000.0));
            }
            new ActiveBookmarkRunnable().run();
        }
    }

    protected void startVideoView(int ... optionalDelay) {

        // With no argument the delay is 50 ms, and only the first extra argument is used.
        int delay = optionalDelay.length == 0 ? 50 : optionalDelay[0];

        // A message with no callback is posted, so after the delay the Handler calls
        // handleMessage, which starts playback on this thread.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A page already left starts nothing.
                if (getActivity() == null) return;
                getVideoView().start();
                getMainActivity().working(false);
            }
        }.postDelayed(null, delay);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Runs once the VideoView has a prepared player. Everything after it depends on that
        // player.
        View progress = getActivity().findViewById(R.id.page_video_loading);
        if (progress != null) progress.setVisibility(View.GONE);

        setMediaPlayer(mediaPlayer);

        ViewGroup parent = (ViewGroup) getVideoView().getParent();

        // The controller's buttons come back to this fragment's MediaController methods below,
        // which act on the kept player.
        controller.setMediaPlayer(this);
        controller.setAnchorView(parent);

        // Prev/next buttons are set up only when the video has bookmarks.
        if (! getCurrentVideo().getBookmarks().isEmpty()) controller.setPrevNextListeners(new OnClickNext(), new OnClickPrevious());
        if (captionsHelper != null) captionsHelper.start(mediaPlayer);
        if (evmHelper != null) getEvmHelper().start();
        if (progress != null) progress.setVisibility(View.GONE);

        afterVideoStarted();
    }

    /**
     * Called at the end of onPrepared, after the captions and the EvmHelper have started.
     */
    protected void afterVideoStarted() {
        // for overriding classes
    }

    private ListView bookmarksListView;

    /**
     * Stored as the tag of each bookmark row. Equality and hash use only the seconds, so two rows
     * at the same second are equal. compareTo truncates the difference, so 3.7 against 3.2 gives
     * (int) 0.5 = 0.
     */
    class BookmarkViewHolder implements Comparable<BookmarkViewHolder> {
        private View view;
        public BookmarkViewHolder(View view) {
            this.view = view;
            eye = (ImageView) view.findViewById(R.id.video_bookmark_current);
            // Every new holder starts with its eye hidden, so only ActiveBookmarkRunnable or a
            // click marks a row.
            setInactive();
        }

        public BookmarkViewHolder(View view, Bookmark bookmark) {
            this(view);
            update(bookmark);
        }

        private TextView label = null;
        private TextView time = null;
        private double seconds = 0;
        private ImageView eye;

        public TextView getLabel() {
            // The label and time views are looked up once per holder and then cached.
            if (label == null) label = (TextView) this.view.findViewById(R.id.video_bookmark_label);
            return label;
        }

        public TextView getTime() {
            if (time == null) time = (TextView) this.view.findViewById(R.id.video_bookmark_time);
            return time;
        }

        double getSeconds() {
            return seconds;
        }

        void setSeconds(double seconds) {
            this.seconds = seconds;
        }

        void setActive() {
            eye.setVisibility(View.VISIBLE);
        }

        void setInactive() {
            eye.setVisibility(View.GONE);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            BookmarkViewHolder that = (BookmarkViewHolder) o;
            return Double.compare(that.seconds, seconds) == 0;
        }

        @Override
        public int hashCode() {
            // This is the same bit-folding that Double uses for its hash, so the hash agrees with
            // equals on seconds.
            long temp = Double.doubleToLongBits(seconds);
            return (int) (temp ^ (temp >>> 32));
        }

        @Override
        public int compareTo(BookmarkViewHolder another) {
            return (int) (this.seconds - another.seconds);
        }

        public void update(Bookmark bookmark) {
            getLabel().setText(bookmark.getLabel());
            getTime().setText(bookmark.getTime());
            setSeconds(bookmark.getSeconds());
        }

        public View getView() {
            return view;
        }
    }

    class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        BookmarkAdapter(Context context, int resource, List<Bookmark> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                // The view is inflated without a parent.
                view = vi.inflate(R.layout.list_item_bookmark, null);
            }

            // Even a reused row gets a fresh holder for its current position, so its tag and text
            // match the bookmark now at that spot and its eye starts hidden.
            view.setTag(new BookmarkViewHolder(view, getItem(position)));

            return view;
        }

    }

    private BookmarkViewHolder activeBookmark;

    /**
     * Walks the visible rows from last to first and marks the first whose start is at or before
     * the current second; every other row is cleared. For rows at 0, 30 and 90 s and a position of
     * 45 s, 90 is cleared, 30 is marked, and 0 is cleared. Only rows the ListView has as children
     * are checked.
     */
    class ActiveBookmarkRunnable implements Runnable {
        public void run() {

            // bad state
            try {
                if (videoView == null)
                    videoView = (VideoView) getActivity().findViewById(R.id.page_videoview);
                if (videoView == null || bookmarksListView == null) return;
            } catch (Exception e) { return; }

            // Integer division truncates, so 45900 ms counts as second 45.
            int currentTime = videoView.getCurrentPosition() / 1000;
            boolean alreadyFound = false;
            for (int i=bookmarksListView.getChildCount()-1; i >= 0; i--) {
                BookmarkViewHolder holder = (BookmarkViewHolder) bookmarksListView.getChildAt(i).getTag();

                if (alreadyFound) holder.setInactive();
                else if (! alreadyFound && currentTime >= holder.getSeconds()) {
                    holder.setActive();
                    activeBookmark = holder;
                    alreadyFound = true;
                }
                else holder.setInactive();
            }
        }
    }

    protected void loadBookmarks() {
        bookmarksListView = (ListView) getActivity().findViewById(R.id.page_bookmarks);

        if (! getCurrentVideo().getBookmarks().isEmpty()) {

            // This inserts into the video's own list. A first bookmark at 15 s gets "Beginning" at
            // 0 put before it, while a list starting at 0 is left as is. Because the first entry
            // is then 0, a second load adds nothing.
            if (getCurrentVideo().getBookmarks().get(0).getSeconds() > 0) getCurrentVideo().getBookmarks().add(0, BOOKMARK_AT_ZERO);

            BookmarkAdapter adapter = new BookmarkAdapter(getActivity(), R.layout.list_item_bookmark, getCurrentVideo().getBookmarks());
            bookmarksListView.setAdapter(adapter);
            bookmarksListView.setOnItemClickListener(new OnBookmarkClickListener());

            // Keeps the marker in step with playback while the page is shown; 2500 is passed as
            // the period. A reload replaces the updater of the load before.
            if (bookmarkUpdater != null) bookmarkUpdater.stopUpdates();
            bookmarkUpdater = new PeriodicalExecutor(new ActiveBookmarkRunnable(), 2500);
            bookmarkUpdater.startUpdates();

        }
    }

    class OnBookmarkClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The tapped row marks itself at once, without waiting for the periodic task. Playback
            // resumes if it was paused.
            BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) view.getTag();
            activeBookmark = bookmarkViewHolder;
            // Uses the cached view that getVideoView stored.
            videoView.seekTo((int) (bookmarkViewHolder.getSeconds() * 1000));

            if (! videoView.isPlaying()) videoView.start();

            for (int i=0; i < bookmarksListView.getChildCount(); i++)
                ((BookmarkViewHolder)bookmarksListView.getChildAt(i).getTag()).setInactive();

            bookmarkViewHolder.setActive();
        }
    }

    public enum VideoQuality {
        HD,SD
    }

    protected void setVideoQuality(VideoQuality quality) {

        // The current preference is read before it is overwritten, so that the change can be told
        // apart from staying put.
        boolean wasHdQuality = PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, getActivity());

        // HD to HD stops here. SD to SD gets past this test but leaves both flags false, so only a
        // real change does anything.
        if (wasHdQuality && quality.equals(VideoQuality.HD)); // nope, already hd!
        else {

            boolean isSDtoHD = ! wasHdQuality && quality.equals(VideoQuality.HD);
            boolean isHDtoSD = wasHdQuality && quality.equals(VideoQuality.SD);

            if (isSDtoHD || isHDtoSD) {

                View progress = getActivity().findViewById(R.id.page_video_loading);
                if (progress != null) progress.setVisibility(View.VISIBLE);

                // save the quality
                PreferencesManagerFactory.getSharedInstance().put(RetrievePref.QUALITY_HD, quality.equals(VideoQuality.HD), getActivity());

                // get the current position so we can seek to it after in the stream at the new bitrate
                int currentPosition = getCurrentPosition();
                // The loading view shown above is hidden again in onPrepared once the new stream
                // is ready.
                videoView.setVideoURI(getVideoURI(getCurrentVideo()));
                videoView.seekTo(currentPosition);
            }
        }

    }

    public EvmHelper getEvmHelper() {
        return evmHelper;
    }



    /* MediaController Ctrl */

    @Override
    public void start() {
        // Each control below does nothing, or returns 0 or false, until onPrepared has set a
        // player. State exceptions from the player are swallowed.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {}
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {}
        }
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            try {
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {}
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (mediaPlayer != null) {
            try {
                // The position is read from the VideoView, but it stays 0 until a player has been
                // set.
                position = videoView.getCurrentPosition();
            } catch (Exception e) {}
        }
        return position;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(pos);
            } catch (IllegalStateException e) {

            }
        }
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (mediaPlayer != null) {
            try {
                playing = mediaPlayer.isPlaying();
            } catch (Exception e) {}
        }
        return playing;
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is always reported as 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean canFullScreen() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        // Full screen means the activity has requested landscape. Toggling only ever asks for
        // landscape.
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void toggleFullScreen() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /* End of MediaController Ctrl */

    @Override
    public void onPause() {

        try {
            // The position is saved in whole seconds for the current guide. Any failure is ignored
            // so that the pause still goes through.
            int seconds = getVideoView().getCurrentPosition() / 1000;
            KnowledgeApp.getInstance(this.getMainActivity()).putLastTimeViewedForCurrentGuide(seconds);
        } catch (Exception e) {}
        // The page's periodic work stops here; resuming loads the page and starts it again.
        if (bookmarkUpdater != null) bookmarkUpdater.stopUpdates();
        if (evmHelper != null) evmHelper.stop();

        super.onPause();
    }

    @Override
    MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onTutorialDismissed() {
        // Playback begins once the tutorial overlay is dismissed.
        getVideoView().start();
    }

    /**
     * The expanded text is hidden, the one-line text is shown, and the tip's icon is switched to
     * "expand". The tip must have been found, because it is used without a check.
     */
    protected void collapsePageText() {

        if (expandedPageText != null) {
            expandedPageText.setSingleLine(false);
            expandedPageText.setVisibility(View.GONE);
        }
        if (collapsedPageText != null) {
            collapsedPageText.setVisibility(View.VISIBLE);
        }
        pageTextCollapsed = true;
        pageTextTouchTip.setImageResource(R.drawable.expand_down);
    }

    protected void expandPageText() {
        if (expandedPageText != null) {
            expandedPageText.setSingleLine(false);
            expandedPageText.setSelected(true);
            expandedPageText.setVisibility(View.VISIBLE);
        }
        if (collapsedPageText != null) {
            collapsedPageText.setVisibility(View.GONE);
        }
        pageTextCollapsed = false;
        pageTextTouchTip.setImageResource(R.drawable.collapse_up);
    }

    /**
     * Switches to the other state unless the page is text only.
     */
    protected void togglePageText() {
        if (! shouldIgnorePageTextTouch) {
            if (pageTextCollapsed) expandPageText();
            else collapsePageText();
        }
    }

    /**
     * The same toggle runs for a click, a touch or a long click. onResume registers it only as a
     * click listener. Returning false lets each event carry on to the view.
     */
    private class OnPageTitleClickListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
        public OnPageTitleClickListener() {}

        @Override
        public void onClick(View view) {
            togglePageText();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            togglePageText();
            return false;
        }

        @Override
        public boolean onLongClick(View view) {
            togglePageText();
            return false;
        }
    }

    /**
     * Each subclass decides what happens when the video reaches its end.
     */
    @Override
    public abstract void onCompletion(MediaPlayer mediaPlayer);
}
