/*
 * Shows one guide page for a navigation drawer item, as a video page or a text-only page. On
 * resume it records the page and start time with the app, requests the page from the guide
 * service, and builds the layout in the success handler, seeking to the item's stored seconds. The
 * options menu callbacks read and write shared preferences for video quality, autoplay and caption
 * language. When playback completes with autoplay on, it finds the next page item in the drawer
 * and displays it; afterVideoStarted pulls back a resume point that lies too close to the end.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.guide;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.captions.Captions;
import com.solvoto.free_retrieve_prod_2547.captions.CaptionsHelper;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetPageRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractVideoPlayerFragment;
import com.solvoto.free_retrieve_prod_2547.helper.JsonHelper;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.model.Video;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import org.json.JSONObject;

public class VideoPlayerFragment extends AbstractVideoPlayerFragment {

	/**
	 * Drawer entry for this page. onResume reads its id and seconds, and onCompletion uses it to
	 * locate this page in the drawer, so the fragment needs an item before it resumes.
	 */
	private final NavDrawerItem item;
	
	public VideoPlayerFragment() {
		this(null);
	}
	
	public VideoPlayerFragment(NavDrawerItem item) {
		this.item = item;
	}

	@Override
	public int getMenuId() {
		return R.menu.video;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_page, container, false);
		// The tutorial cover stays visible as inflated until the user has seen the video tutorial.
		if (PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, getActivity()))
			rootView.findViewById(R.id.video_tutorial_cover).setVisibility(View.GONE);
		return rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout) {
		PreferencesManager<RetrievePref> prefs=PreferencesManagerFactory.getSharedInstance();
		final boolean isHdQuality=prefs.getBoolean(RetrievePref.QUALITY_HD, getActivity());
		final boolean isAutoplay=prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, getMainActivity());
		
		final MenuItem quality_hd=menu.findItem(R.id.menu_settings_video_quality_hd);
		quality_hd.setChecked(isHdQuality);

		final MenuItem quality_sd=menu.findItem(R.id.menu_settings_video_quality_sd);
		// HD and SD are set as opposites of one preference, so exactly one of them is checked.
		quality_sd.setChecked(!isHdQuality);
		
		final MenuItem autoplay=menu.findItem(R.id.menu_autoplay);
		autoplay.setChecked(isAutoplay);
		
		super.onPrepareOptionsMenu(menu, drawerLayout);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu) {
		
		final MenuItem item_captions=menu.findItem(R.id.menu_settings_video_captions);
		if (item_captions!=null)
		{
			// The helper is built here only to ask whether captions are supported; when they are
			// not, the captions entry is hidden.
			CaptionsHelper helper=new CaptionsHelper(null, getMainActivity());
			item_captions.setVisible(helper.areCaptionsSupported());
		}
		
		super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the two parent entries, quality and captions, use this submenu, to set their
		// children's checks before they are shown.
		final SubMenu menu=item.getSubMenu();
		switch(item.getItemId())
		{
			case R.id.menu_settings_video_quality:
				// Refreshes the checks from the stored preference each time the quality submenu
				// opens, so they match the last choice.
				final boolean isHd=PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, getActivity());
				
				final MenuItem quality_hd=menu.findItem(R.id.menu_settings_video_quality_hd);
				quality_hd.setChecked(isHd);

				final MenuItem quality_sd=menu.findItem(R.id.menu_settings_video_quality_sd);
				quality_sd.setChecked(!isHd);
				
				return super.onOptionsItemSelected(item);

			case R.id.menu_settings_video_quality_hd:
				setVideoQuality(VideoQuality.HD);
				return true;
				
			case R.id.menu_settings_video_quality_sd:
				setVideoQuality(VideoQuality.SD);
				return true;

			case R.id.menu_settings_video_captions:
				// Checks only the child whose language equals the current one; the break then
				// falls through to return true.
				final Captions currentLanguage=getCaptionsHelper().getCurrentLanguage();
				menu.findItem(R.id.menu_settings_video_captions_off).setChecked(currentLanguage.equals(Captions.OFF));
				menu.findItem(R.id.menu_settings_video_captions_en).setChecked(currentLanguage.equals(Captions.ENGLISH));
				menu.findItem(R.id.menu_settings_video_captions_es).setChecked(currentLanguage.equals(Captions.SPANISH));
				menu.findItem(R.id.menu_settings_video_captions_fr).setChecked(currentLanguage.equals(Captions.FRENCH));
				break;
				
			case R.id.menu_settings_video_captions_off:
				// setCaptionLanguage returns the helper, so refresh applies the new language
				// straight away.
				getCaptionsHelper().setCaptionLanguage(Captions.OFF).refresh();
				return true;
				
			case R.id.menu_settings_video_captions_en:
				getCaptionsHelper().setCaptionLanguage(Captions.ENGLISH).refresh();
				return true;

			case R.id.menu_settings_video_captions_es:
				getCaptionsHelper().setCaptionLanguage(Captions.SPANISH).refresh();
				return true;

			case R.id.menu_settings_video_captions_fr:
				getCaptionsHelper().setCaptionLanguage(Captions.FRENCH).refresh();
				return true;

				
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only from the captions parent case.
		return true;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		
		final MainGuideActivity mainActivity=getMainActivity();

		// invalidateOptionsMenu exists only from Honeycomb on, hence the version check and the
		// lint suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mainActivity.invalidateOptionsMenu();
		
		// The busy state is cleared in the text-only branch and by the failure path through the
		// activity.
		mainActivity.working(true);

		final int pageId=item.getId();
		// The cast drops any fraction, e.g. 42.7 becomes 42.
		final int seconds=(int) item.getSeconds();

		
		final KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
		
		// Stored before the request so afterVideoStarted can compare the saved time with the
		// video's duration.
		app.putLastPageViewedForCurrentGuide(pageId)
				.putLastTimeViewedForCurrentGuide(seconds);

		final GetPageRequest getPageRequest=new GetPageRequest(mainActivity)
				.withGuideId(app.getGuideId())
				.withPageId(pageId);

		getPageRequest.withSuccessCallback(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				try {	
					// The service puts the response under the "json" key of the message data.
					String json=msg.getData().getSerializable("json").toString();

					JSONObject jsonObject;
					jsonObject = new JSONObject(json);

			        JsonHelper helper=new JsonHelper(mainActivity);
			        Video video=helper.getVideo(jsonObject);

			        // handle a single video page
			        
			        setCurrentVideo(video);
			        
					getMainActivity().setTitle(video.getTitle());
					setPageText(video.getDescription());
					// A page counts as a video page only when its SD URL is non-empty; otherwise
					// it is shown as text only.
					boolean hasVideo = (video != null && video.getSdUrl() != null && video.getSdUrl().length() > 0);
					boolean hasBookmarks=!getCurrentVideo().getBookmarks().isEmpty();
					boolean hasPageText = video.getDescription() != null &&	video.getDescription().length() > 0;
					
					if (!hasVideo) {
						makeTextOnlyPage();
						mainActivity.working(false);
					} else {
						makeVideoPage(hasBookmarks);
        				try {
        					final Video currentVideo = getCurrentVideo();
        					final Uri videoURI = getVideoURI(currentVideo);
    						getVideoView().setVideoURI(videoURI);
    						// seekTo takes milliseconds, so 42 stored seconds become 42000.
    						getVideoView().seekTo(seconds*1000);
        				} catch (Exception e) {
        					// errors setting up the video are ignored
        				}
        				if (hasBookmarks)
        					loadBookmarks();

        				// Page text is expanded in both cases; with neither text nor bookmarks,
        				// touches on the bottom area are also ignored.
        				if (hasPageText) {
        					expandPageText();
        				} else if (!hasBookmarks) {
        					// show text and disable touches to bottom because we don't have a bookmark section
        					expandPageText();
        					shouldIgnorePageTextTouch=true;
        				}

        				startVideoView();
					}
	

				} catch (Throwable t) {
					// Any error while building the page goes to the failure handler, so it is
					// reported the same way as a failed request.
					getPageRequest.getFailedCallback().sendMessage(new MessageBuilder()
							.withException(t)
							.getMessage());
				}
			}

		});

		getPageRequest.withFailedCallback(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// The exception is optional in the message, so onException may receive null.
				Throwable t=null;
				if (msg.getData().containsKey("exception"))
					t=(Throwable) msg.getData().getSerializable("exception");
				MainGuideActivity activity = getMainActivity();
				// The activity can be gone by the time the response arrives, in which case the
				// error is dropped.
				if (activity!=null)
					activity.onException("Unable to get Page", t);
			}
			
		});
		
		// The request is sent only after both callbacks are attached, since either may run once it
		// completes.
		GuideService.getInstance(mainActivity).getPage(getPageRequest);
		
	}
	
	@Override
	public boolean canFullScreen() {
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {

		final PreferencesManager<RetrievePref> preferences = PreferencesManagerFactory.getSharedInstance();
		final boolean shouldAutoplayNextPage = preferences.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, getMainActivity());

		if (shouldAutoplayNextPage) {
			NavDrawerItem currentItem=item;
			NavDrawerItem nextItem=null;
			// State becomes 1 once the current item is seen, and the first PAGE item after it is
			// chosen. For [Section A, Page 1 (current), Section B, Page 2] the choice is Page 2;
			// if the current item is last or not found, nothing is displayed.
			int state=0; 
			for (NavDrawerItem item : getMainActivity().getNavDestinationItems()) {
				if (item.equals(currentItem)) {
					// we are the current item, go to the next
					state=1;
				} else if (state==1 && nextItem==null && item.getItemType()==NavDrawerItem.ItemType.PAGE) {
					// get the next item
					nextItem=item;
					break;
				}
			}

			if (nextItem!=null) {
				CharSequence title=String.format("%s", nextItem.getTitle());
				
				Toast.makeText(getMainActivity(), title , Toast.LENGTH_LONG).show();
				
				getMainActivity().displayView(nextItem);
			}
		}
	}

	@Override
	public boolean shouldShowNavDrawer() {
		return true;
	}
	
	@Override
	public boolean shouldShowSearchAutoComplete() {
		return true;
	}
	
	@Override
	protected void afterVideoStarted() {
		final KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());

		// Runs only when a positive start time was saved for this guide.
		if (app.getLastTimeViewedForCurrentGuide() > 0) {
			// If the saved time is within 3 seconds of the end, the video is moved to 20 seconds
			// before the end: for a 120000 ms video the threshold is 117 s, and a saved 118 s
			// seeks to 100000 ms; a 15 s video is clamped to 0.
			if (app.getLastTimeViewedForCurrentGuide() > getVideoView().getDuration()/1000 - 3) {
				getVideoView().seekTo(Math.max(0, getVideoView().getDuration()-20*1000));
			}
		}

	}
}
