package android.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;

public class RotatableVideoDialog extends Dialog {

	private MediaPlayer mediaPlayer;
	private Configuration configuration;
	private Thread updateThread;
	private final Activity activity;

	public RotatableVideoDialog(MainGuideActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Relies on the content view holding video_dialog_title already being set;
		// TutorialVideoPopup calls this only after setContentView.
		TextView customTitle = (TextView) findViewById(R.id.video_dialog_title);
		customTitle.setText(title);
		customTitle.setTextColor(Color.parseColor("#00A2E0"));
		super.setTitle(title);
	}

	/**
	 * Call to set up the thread that keeps the dialog in sync with rotation.
	 */
	public void startObservingRotate() {
		// Read once here; every later updateLayout pass branches on this same object's
		// orientation.
		configuration = activity.getResources().getConfiguration();

		// Delay the first layout update and the start of the update thread.
		Handler h = new Handler() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleMessage(Message msg) {
				tryUpdateLayout();
				startUpdateThread();
			}
		};
		// The posted message carries no runnable, so handleMessage above is what runs, 300 ms
		// later on this thread's looper.
		h.postDelayed(null, 300);
	}

	/**
	 * Return the media player object, creating it on first use.
	 * 
	 * @return
	 */
	public MediaPlayer getMediaPlayer() {
		// Created lazily, so one player serves the dialog for its whole life.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	/**
	 * Start an update thread to keep position of dialog in sync across rotate.
	 */
	protected void startUpdateThread() {
		if (updateThread == null || updateThread.isInterrupted()) {
			updateThread = new Thread(new Runnable() {
				// Built on the thread that constructs this runnable, so every repost runs on that
				// thread's looper, not on updateThread.
				private Handler handler = new Handler();

				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					// Reposting before updating keeps the 500 ms cycle alive even when an update
					// throws; the cycle ends once the dialog is dismissed. Layouts are updated on
					// the handler's thread only, not on updateThread.
					if (!isShowing()) return;
					handler.postDelayed(this, 500);
					if (Looper.myLooper() == handler.getLooper()) tryUpdateLayout();
				}
			});
			updateThread.start();
		}
	}

	/**
	 * Closing the dialog releases its media player.
	 */
	@Override
	protected void onStop() {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		super.onStop();
	}

	/**
	 * Try an update and catch exceptions.
	 */
	protected void tryUpdateLayout() {
		try {
			updateLayout();
		} catch (Exception e) {

		}
	}

	/**
	 * Update the dialog layout and the video size for the current
	 * orientation.
	 */
	protected void updateLayout() {
		// Orientations other than landscape and portrait leave the layout as it is.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tryChangeViewVisibility(View.GONE, R.id.video_dialog_title, R.id.video_dialog_buttons);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			VideoView videoView = (VideoView) findViewById(R.id.video);
			ViewGroup.LayoutParams param = videoView.getLayoutParams();
			param.height = ViewGroup.LayoutParams.MATCH_PARENT;
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			videoView.setLayoutParams(param);
			// getActionBar exists only from Honeycomb (API 11).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null)
					actionBar.hide();
			}
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			tryChangeViewVisibility(View.VISIBLE, R.id.video_dialog_title, R.id.video_dialog_buttons);
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			VideoView videoView = (VideoView) findViewById(R.id.video);
			ViewGroup.LayoutParams param = videoView.getLayoutParams();
			// Fixed height of 480 pixels in portrait, full width.
			param.height = 480;
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			videoView.setLayoutParams(param);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null)
					actionBar.show();
			}
		}
	}

	/**
	 * Change the visibility of a view on a dialog with error checking.
	 * 
	 * @param visibility
	 * @param ids
	 */
	private void tryChangeViewVisibility(int visibility, int... ids) {
		if (activity != null) {
			// Ids with no view in this dialog are skipped.
			for (int id : ids) {
				try {
					View view = findViewById(id);
					if (view != null) {
						view.setVisibility(visibility);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
