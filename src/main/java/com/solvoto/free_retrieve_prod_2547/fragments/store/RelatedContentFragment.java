/*
 * Shows one related guide: its title, description, cover image, a table of contents built as HTML
 * from its pages and their bookmarks, and buttons that open the guide's store page. onResume
 * displays the content at once when it already has pages; otherwise it requests the content by
 * guide id through GuideService and, in the success handler, replaces the field with the parsed
 * reply before displaying it. displayRelatedContent looks up every view through the hosting
 * activity and ends the activity's busy indicator after filling them, also when an exception was
 * caught on the way.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractVideoPlayerFragment;
import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;
import com.solvoto.free_retrieve_prod_2547.model.Video;

public class RelatedContentFragment extends AbstractVideoPlayerFragment
{
	/******************* attribute(s) */
	private RelatedContent relatedContent;

	/******************* constructor(s) */
	public RelatedContentFragment(RelatedContent relatedContent)
	{
		super();
		// The passed content decides in onResume whether a fetch is needed; one with an empty page
		// list still supplies the guide id for the request.
		this.relatedContent = relatedContent;
	}
	
	/******************* method(s) (overriding) */
	@Override
	public int getMenuId()
	{
		return R.menu.related_content;
	}
	
	@Override
	public boolean shouldShowSearchAutoComplete()
	{
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_related_content, container, false);
	}
	
	@Override
	public boolean shouldShowNavDrawer()
	{
		return false;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu, DrawerLayout navigationDrawer)
	{
		super.onPrepareOptionsMenu(menu, navigationDrawer);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();

		final MainGuideActivity activity = getMainActivity();
		// The busy indicator started here is cleared at the end of displayRelatedContent, which
		// both branches below reach.
		activity.working(true);
		// This screen shows no player even though it extends the video fragment, so the video area
		// is hidden.
		activity.findViewById(R.id.video_group).setVisibility(View.GONE);

		// invalidateOptionsMenu exists only from Honeycomb on, hence the version check and the
		// NewApi suppression.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) activity.invalidateOptionsMenu();
		
		setTitle(activity.getString(R.string.related_knowledge));
		
		// Content counts as loaded only when it is present and has at least one page; content with
		// no pages is fetched again.
		if((this.relatedContent != null) && (!this.relatedContent.getPages().isEmpty()))
		{
			displayRelatedContent();
		} 
		else
		{
			final GetSpecificRelatedContentRequest request = new GetSpecificRelatedContentRequest(getMainActivity())
			.withExtended(true)
			.withSpecificGuideId(this.relatedContent.getGuideId())
			.withSuccessCallback(new Handler() {
				public void handleMessage(Message msg)
				{
					
					// The reply text is taken from the "json" entry of the message data.
					final String relatedJson = msg.getData().getSerializable("json").toString();
					
					// Storing the parsed reply in the field lets a later resume show it without
					// another request, as long as it has pages.
					RelatedContentFragment.this.relatedContent = RelatedContent.fromJson(relatedJson, activity);

					// A screen already left shows nothing.
					if(getActivity() != null) displayRelatedContent();
				}
			});
			
			final GuideService service = GuideService.getInstance(activity);
			// The call returns before the reply arrives; the screen is filled from the success
			// handler.
			service.getSpecificRelatedContent(request);
		}
	}

	class OnClickGooglePlayButton implements View.OnClickListener
	{
		/******************* attribute(s) */
		private final int guideId;
		private final String googlePlayPackage;

		/******************* constructor(s) */
		OnClickGooglePlayButton(final int id, final String packageName)
		{
			this.guideId = id;
			this.googlePlayPackage = packageName;
		}

		/******************* method(s) (overriding) */
		
		@Override
		public void onClick(View v)
		{
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse(String.format("market://details?id=%s", this.googlePlayPackage))));
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer player)
	{
		
	}
	
	/******************* method(s) */
	private void displayRelatedContent()
	{
		final MainGuideActivity activity = getMainActivity();
		
		// The views are found through the activity, so this fragment's layout must already be
		// attached when this runs.
		final TextView relatedContentTitle = (TextView)activity.findViewById(R.id.related_content_title);
		final TextView relatedContentDescription = (TextView)activity.findViewById(R.id.related_content_description);
		final TextView relatedContentTOCPreview = (TextView)activity.findViewById(R.id.related_content_toc_preview);
		final ImageView relatedContentCover = (ImageView)activity.findViewById(R.id.related_content_cover);
		
		final ImageButton buyButton = (ImageButton)activity.findViewById(R.id.related_content_buy_button);
		final TextView buyButtonPrice = (TextView)activity.findViewById(R.id.related_content_price_button);
				
		try
		{
			// Each page becomes a bulleted bold title line and each of its bookmarks an italic
			// line indented by five non-breaking spaces, e.g. page "Intro" with bookmark "Start"
			// gives "&bull; <strong>Intro</strong><br/>" then the spaces and
			// "<em>Start</em><br/>".
			final StringBuffer tocBuffer = new StringBuffer();
			tocBuffer.append("<html>");
			
			for(final Video page : this.relatedContent.getPages())
			{
				tocBuffer.append("&bull; ")
				.append("<strong>")
				.append(page.getTitle())
				.append("</strong>")
				.append("<br/>");
				
				if(!page.getBookmarks().isEmpty())
				{
					for(final Bookmark bookmark : page.getBookmarks())
					{
						tocBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
						.append("<em>")
						.append(bookmark.getLabel())
						.append("</em>")
						.append("<br/>");
					}
				}
			}
			
			tocBuffer.append("</html>");
			
			// The cover loads in the background, with the loading drawable shown until it arrives.
			UrlImageViewHelper.setUrlDrawable(relatedContentCover, this.relatedContent.getCoverImageUrl(), R.drawable.loading);

			relatedContentTitle.setText(this.relatedContent.getTitle());
			relatedContentDescription.setText(this.relatedContent.getDescription());
			
			// The description view is made visible only for non-empty text; otherwise it keeps the
			// visibility set by the layout.
			if(this.relatedContent.getDescription() != null && this.relatedContent.getDescription().length() > 0)
			{
				relatedContentDescription.setVisibility(View.VISIBLE);
			}

			// Html.fromHtml(String) is deprecated on newer platforms, hence the suppression.
			@SuppressWarnings("deprecation")
			Spanned text = Html.fromHtml(tocBuffer.toString());
			relatedContentTOCPreview.setText(text);
			
			// The preview header and table of contents are shown only when there is at least one
			// page.
			if(!this.relatedContent.getPages().isEmpty())
			{
				getMainActivity().findViewById(R.id.related_content_preview_header).setVisibility(View.VISIBLE);
				relatedContentTOCPreview.setVisibility(View.VISIBLE);
			}

			// The cover button and the price text both open the same store page.
			buyButton.setOnClickListener(new OnClickGooglePlayButton(this.relatedContent.getGuideId(), this.relatedContent.getGooglePlayPackage()));
			buyButtonPrice.setOnClickListener(new OnClickGooglePlayButton(this.relatedContent.getGuideId(), this.relatedContent.getGooglePlayPackage()));
		}
		catch(Exception e)
		{
			// A failure is only printed, so the screen may stay partly filled, but the busy
			// indicator below is still cleared.
			e.printStackTrace();
		}

		activity.working(false);
	}
}
