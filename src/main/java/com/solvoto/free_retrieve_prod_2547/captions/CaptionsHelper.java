/*
 * Shows SRT captions over video playback. start(MediaPlayer) registers this object as the player's
 * timed-text listener. start then reads the stored language, downloads the matching captions
 * through the guide endpoint on an AsyncTask, writes them in SRT form to a cache file, and adds
 * and selects that file as a timed-text source. The player then calls onTimedText, which copies
 * each cue into the caption TextView. The language lives in the shared preferences store, so every
 * method reads the same value.
 */
package com.solvoto.free_retrieve_prod_2547.captions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.helper.UrlBuilder;
import com.solvoto.free_retrieve_prod_2547.model.Video;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class CaptionsHelper implements MediaPlayer.OnTimedTextListener {
	public static final float OPACITY = 0.7f;
	private FrameLayout captionsContainer;
	private TextView captions;
	private final Video video;
	private MediaPlayer mediaPlayer;
	private final MainGuideActivity activity;
	private Boolean areCaptionsSupportedCache = null;


    /**
     * With a null activity the view lookups are skipped, and start and onTimedText look the views
     * up again while they are null.
     */
    public CaptionsHelper(Video video, MainGuideActivity activity) {
		this.video = video;
		this.activity = activity;
		if (activity != null) {
			captions = (TextView) activity.findViewById(R.id.page_caption_text);
			captionsContainer = (FrameLayout) activity.findViewById(R.id.page_captions_container);
		}
	}

	/**
	 * A missing or unrecognised preference maps to OFF, so captions stay off until a language is
	 * stored.
	 */
	public boolean getCaptionsEnabled() {
		return ! getCurrentLanguage().equals(Captions.OFF);
	}

	public Captions getCurrentLanguage() {
		String prefValue = PreferencesManagerFactory.getSharedInstance().getString(RetrievePref.CAPTIONS, activity);
		return Captions.findByLanguage(prefValue);
	}

    /**
     * Stores the enum's label, which getCurrentLanguage turns back into the same constant through
     * findByLanguage.
     */
    public CaptionsHelper setCaptionLanguage(Captions caption) {
		PreferencesManagerFactory.getSharedInstance().put(RetrievePref.CAPTIONS, caption.getLanguage(), activity);
		return this;
	}

    /**
     * A null player keeps the one registered earlier; with no player registered at all, start only
     * hides the container.
     */
    public void start(MediaPlayer mediaPlayer) {
        if(mediaPlayer != null) {
            this.mediaPlayer = mediaPlayer;
            this.mediaPlayer.setOnTimedTextListener(this);
        }

        start();
    }

	public void start() {
		// The support check runs first, so on an unsupported device the preference is never read.
		if (! areCaptionsSupported() || ! getCaptionsEnabled() || mediaPlayer == null) {
			hide();
			return;
		}

		Captions caption = getCurrentLanguage();
		
		if (caption.equals(Captions.OFF)) {
			hide();
			return;
		}
		
		String captionXmlUrl;
		switch (caption) {
		case ENGLISH:
			captionXmlUrl = video.getEnglishCaptionsUrl();
			break;
		case SPANISH:
			captionXmlUrl = video.getSpanishCaptionsUrl();
			break;
		case FRENCH:
			captionXmlUrl = video.getFrenchCaptionsUrl();
			break;

		default:
			return;
		}
		
		String endPoint = KnowledgeApp.getInstance(activity).getGuideEndpoint();
		String captionUrl = new UrlBuilder(endPoint + "/AjaxMediaUtilController.spr")
		.addParameter("method", "getCaptionsXmlAsSrt")
		.addParameter("url", captionXmlUrl).toString();
		
		File srtFile;
		
		try {
			srtFile= downloadCaptionSrtFileToDevice(captionUrl);
		} catch (TimeoutException t) {
			// A slow download keeps the chosen language; only missing captions turn it off.
			hide();
			return;
		} catch (Throwable t) {
			srtFile = null;
			Log.e(getClass().getName(), "failed caption file", t);
		}
		
		// Any failure other than a timeout, or a null file from the task, stores OFF as the
		// language. Later start calls then stop at the first guard until a language is chosen
		// again.
		if (srtFile == null) {
			setCaptionLanguage(Captions.OFF);
			return;
		}
		
		if (captions == null) {
			captions = (TextView) activity.findViewById(R.id.page_caption_text);
		}

		if (captionsContainer == null) {
			captionsContainer = (FrameLayout) activity.findViewById(R.id.page_captions_container);
		}
				
		try {
			
			mediaPlayer.getTrackInfo();
			mediaPlayer.addTimedTextSource(srtFile.getAbsolutePath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            // Each pass looks at the last entry of the track list and selects it when it is a
            // timed-text track.
            for(int i= 0; i < mediaPlayer.getTrackInfo().length; i++){
                MediaPlayer.TrackInfo trackInfo = mediaPlayer.getTrackInfo()[(mediaPlayer.getTrackInfo().length - 1)];
                if(trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
                    mediaPlayer.selectTrack(mediaPlayer.getTrackInfo().length - 1);
                }
            }
			show();

		} catch (Throwable t) {
			// This failure path sets visibility on the calling thread rather than through hide,
			// then shows the exception message in a toast.
			captionsContainer.setVisibility(ViewGroup.GONE);
			Log.e(getClass().getSimpleName(), "Failed to load captions", t);	
			Toast.makeText(activity, t.getMessage(), Toast.LENGTH_LONG).show();			
		}		
	}

	@Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (captions == null) {
            captions = (TextView) activity.findViewById(R.id.page_caption_text);
        }

        if (captionsContainer == null) {
            captionsContainer = (FrameLayout) activity.findViewById(R.id.page_captions_container);
        }


		// Cues that arrive while captions are disabled, or that carry no text, are ignored and
		// leave the previous text on screen.
		if (getCaptionsEnabled() && text != null && text.getText() != null) {
			if (captions != null) {
				captions.setText(text.getText().trim());
			}
		} 
		
		
    }


    /**
     * Posted to the UI thread, so it can be called from any thread.
     */
    public CaptionsHelper hide() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				captionsContainer.setVisibility(ViewGroup.GONE);
			}
		});
		return this;
	}

	public CaptionsHelper show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the alpha to OPACITY before showing, so the container is drawn 70 percent
                // opaque.
                captionsContainer.setAlpha(OPACITY);
				captionsContainer.setVisibility(ViewGroup.VISIBLE);
            }
        });
        return this;
	}
	
	/**
	 * Sets visibility on the calling thread from the preference; start may then hide the captions,
	 * or reload and show them.
	 */
	public CaptionsHelper refresh() {
		captionsContainer.setVisibility(getCaptionsEnabled() ? ViewGroup.VISIBLE : ViewGroup.GONE);
		
		start();
		return this;
	}
	
	/**
	 * Computed once and cached. The result is false below Jelly Bean, which lacks timed-text
	 * support, and false when the guide_captions_enabled string cannot be read or is anything but
	 * "true", ignoring case.
	 */
	public boolean areCaptionsSupported() {
		if (areCaptionsSupportedCache == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && activity != null) {
				try {
					areCaptionsSupportedCache = Boolean.parseBoolean(activity.getString(R.string.guide_captions_enabled));
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed to check if captions are supported", e);
					areCaptionsSupportedCache = false;
				}
			} else {
				areCaptionsSupportedCache = false;
			}
		}
		return areCaptionsSupportedCache;
	}
	
	private File downloadCaptionSrtFileToDevice(String captionUrl) throws Throwable {
		File srtFile = null;
		try {
			// Blocks the caller for up to ten seconds; on timeout the task is not cancelled and
			// may still finish writing the file later.
			srtFile = new DownloadSrtFile(captionUrl, activity).execute().get(10, TimeUnit.SECONDS);

		} catch (InterruptedException | ExecutionException e) {
			// a failed download leaves the file null; a timeout reaches the caller
		}
		return srtFile;
	}

	class DownloadSrtFile extends AsyncTask<Void, Void, File> {
		private final String captionUrl;
		private final Context context;

		public DownloadSrtFile(String captionUrl, Context context) {
			this.captionUrl = captionUrl;
			this.context = context;
		}

		@Override
		protected File doInBackground(Void... urls) {
			File file;
			try {
				// Any exception in the download becomes a null file, which start treats as missing
				// captions.
				file = tryDoInBackground();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "failed to fetch SRT", e);
				file = null;
			}
			return file;

		}

		private File tryDoInBackground() throws Exception {
			// The same cache file is deleted and recreated on every download, so each run replaces
			// the previous captions.
			File file = new File(activity.getCacheDir(), "captions.srt");
			file.delete();
			file.createNewFile();
			Log.i(getClass().getSimpleName(), "cache dir: " + context.getCacheDir());
			Log.i(getClass().getSimpleName(), captionUrl);
			Log.i(getClass().getSimpleName(), file.getAbsolutePath());
			URL url = new URL(captionUrl);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with \n, whatever line endings the server sent.
					sb.append(line).append("\n");
				}
			} finally {
				reader.close();
			}

			String fullSrtString = sb.toString();
			//fix timestamps: comma instead of period before the milliseconds
			fullSrtString = fullSrtString.replaceAll("(\\d{1,2}:\\d{1,2}:\\d{1,2})\\.(\\d{1,4})", "$1,$2");
			// Collapses a <br /> that has whitespace on both sides into one space, so "one \n<br
			// />\n two" becomes "one two".
			fullSrtString = fullSrtString.replaceAll("\\s+<br \\/>\\s+", " ");

			// An empty response yields a null file, so start turns captions off.
			boolean hasCaptionContent = fullSrtString != null && fullSrtString.length() > 0;
			if (! hasCaptionContent) {
				file = null;
			} else {

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					// Written with the platform default charset, the same one the reader used to
					// decode the download.
					fos.write(fullSrtString.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					file = null;
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}

			return file;
		}
	}
}
