/*
 * Plays a tutorial video inside the rotatable dialog: it builds the dialog's views, wires the
 * play/pause and end buttons to the shared media player, and 300 ms later loads the video's SD URL
 * into that player, which starts once it is prepared. The inherited getMediaPlayer keeps one
 * player per dialog until onStop releases it, so the buttons, the delayed setup and the completion
 * listener all act on the same instance. Rotation tracking is started last.
 */
package android.view;

import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.Video;

import java.io.IOException;

public class TutorialVideoPopup extends RotatableVideoDialog implements SurfaceHolder.Callback {

	boolean pausing = false;

	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;

	Video video;

	/**
	 * The video supplies both the dialog title and the URL that is played.
	 */
	public TutorialVideoPopup(MainGuideActivity activity, Video video) {
		super(activity);
		this.video = video;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		positionDialog();
		// Window features must be requested before any content is set, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_dialog);

		// The inherited setTitle looks up the title view in the content layout, so it only works
		// after setContentView.
		setTitle(video.getTitle());

		final ImageButton buttonStartVideo = (ImageButton) findViewById(R.id.start_button);
		final ImageButton buttonEndVideo = (ImageButton) findViewById(R.id.end_button);

		getWindow().setFormat(PixelFormat.UNKNOWN);

		surfaceView = (SurfaceView) findViewById(R.id.video);
		// Places the video surface above the dialog window so the picture is not hidden behind the
		// dialog's own views.
		surfaceView.setZOrderOnTop(true);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// The push-buffer type lets the media player draw into this surface on older platform
		// versions; newer versions set it automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		buttonStartVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon shows what the next press will do: the pause icon appears while playing
				// and the play icon while paused.
				if (getMediaPlayer().isPlaying()) {
					getMediaPlayer().pause();
					buttonStartVideo.setImageResource(R.drawable.ic_action_av_play_blue);
				} else {
					getMediaPlayer().start();
					buttonStartVideo.setImageResource(R.drawable.ic_action_av_pause_blue);
				}
				pausing = false;
			}
		});

		final TutorialVideoPopup popup = this;
		buttonEndVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing leads to the inherited onStop, which releases the player and clears
				// the field, so a later getMediaPlayer call gets a new player.
				getMediaPlayer().stop();
				popup.dismiss();
			}
		});

		// Player setup runs 300 ms after onCreate, unless the popup is closed by then; handleMessage
		// is reached because the posted message has no runnable.
		Handler h = new Handler() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleMessage(Message msg) {
				if (!isShowing()) return;
				// The pause icon is set ahead of time because playback begins on its own once
				// preparation finishes.
				buttonStartVideo.setImageResource(R.drawable.ic_action_av_pause_blue);
				getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
				getMediaPlayer().setDisplay(surfaceHolder);
				// Playback starts once the source is ready, off the main thread; a source that fails
				// to load or prepare never starts.
				getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				try {
					getMediaPlayer().setDataSource(video.getSdUrl());
					getMediaPlayer().prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		};
		h.postDelayed(null, 300);

		// The listener is set now, before the delayed setup runs, on the same player that the
		// setup will load; when the video ends, the dialog closes and the player is released.
		getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				popup.dismiss();
			}
		});

		// Schedules a first layout update for the current orientation 300 ms from now, followed by
		// repeated updates every 500 ms.
		startObservingRotate();
	}

	private void positionDialog() {
		getWindow();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
