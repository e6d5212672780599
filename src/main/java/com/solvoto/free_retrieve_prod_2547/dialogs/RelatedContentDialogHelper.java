/*
 * Shows the details of one related guide, or goes straight to it. initialize() uses the
 * RelatedContent given, or first downloads the extended version when it has no pages.
 * displayRelatedContent then chooses between opening the guide in this app, launching its own
 * installed app, or filling the dialog with cover, description, an HTML table of contents and Play
 * store buttons. The working indicator goes on in initialize and goes off when the dialog is
 * filled or dismissed.
 */
package com.solvoto.free_retrieve_prod_2547.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;
import com.solvoto.free_retrieve_prod_2547.model.Video;

public class RelatedContentDialogHelper implements DialogHelper {

    private final MainGuideActivity activity;
    private final Dialog dialog;
    private final View rootView;
    /**
     * Not final, because the download callback replaces it with the extended version parsed from
     * the reply.
     */
    private RelatedContent relatedContent;
    private boolean initialized;

    public static final int LAYOUT = R.layout.dialog_related_content;

    public RelatedContentDialogHelper(RelatedContent relatedContent, final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
        this.initialized = false;
        this.relatedContent = relatedContent;
        this.activity = activity;
        this.rootView = activity.getLayoutInflater().inflate(LAYOUT, null);
        this.dialog = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setNeutralButton("Close", onCloseClickListener)
                .create();
        // The first two display branches end in hide(), so this listener is what clears their
        // working indicator.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.working(false);
            }
        });
    }

    public RelatedContentDialogHelper(RelatedContent relatedContent, MainGuideActivity activity) {
        this(relatedContent, activity, DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        // Dialog shown first, so the loading view inside the layout is visible while content is
        // fetched.
        dialog.show();
        if (!initialized)
            initialize();
    }

    @Override
    public void initialize() {
        activity.working(true);

        // Hidden every time. Nothing in this class shows it again.
        rootView.findViewById(R.id.video_group).setVisibility(View.GONE);

        TextView relatedContentTitleTextView = (TextView) rootView.findViewById(R.id.related_content_title);
        relatedContentTitleTextView.setText(relatedContent.getTitle());

        // An empty page list is taken to mean the item has no full details yet. With extended=true
        // the guide-id request is expected to return them. No failed callback is set, so on error
        // the dialog stays in its loading state.
        if (relatedContent == null || relatedContent.getPages().isEmpty()) {
            GetSpecificRelatedContentRequest getSpecificRelatedContentRequest = new GetSpecificRelatedContentRequest(activity);
            getSpecificRelatedContentRequest = getSpecificRelatedContentRequest.withExtended(true)
                    .withSpecificGuideId(relatedContent.getGuideId())
                    .withSuccessCallback(new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            final String json = message.getData().getSerializable("json").toString();
                            // Replaces the field before displaying, so the branch choice and the
                            // fields shown come from the downloaded data.
                            relatedContent = RelatedContent.fromJson(json, activity);
                            displayRelatedContent();
                        }
                    });
            GuideService.getInstance(activity).getSpecificRelatedContent(getSpecificRelatedContentRequest);
        } else {
            displayRelatedContent();
        }
    }

    private void displayRelatedContent() {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(activity);
        // Order matters: the library branch is checked before the installed-app branch, so when
        // both apply the guide opens inside this app.
        if (knowledgeApp.isActAsLibrary() && relatedContent.isOwned()) {
            // Action as library display guide instead of details screen
            knowledgeApp.setGuide(relatedContent.getGuideId(), relatedContent.getTitle(), "");
            // Closed before loadGuide so the dialog does not stay over the guide that loads next.
            hide();
            activity.loadGuide();
        } else if (relatedContent.isOwned() && relatedContent.isAppInstalled(activity)) {
            // App is installed, launch app instead of details screen
            activity.startActivity(new Intent(relatedContent.getGooglePlayPackage()));
            // The intent action is the package string itself, so it starts only if that app
            // declares an activity for that action.
            hide();
        } else {
            // Fill in the details of the dialog box and show it
            TextView relatedContentTitleTextView = (TextView) rootView.findViewById(R.id.related_content_title);
            TextView relatedContentTextView = (TextView) rootView.findViewById(R.id.related_content_description);
            TextView relatedContentTOCTextView = (TextView) rootView.findViewById(R.id.related_content_toc_preview);
            ImageView relatedContentImageView = (ImageView) rootView.findViewById(R.id.related_content_cover);
            ImageButton relatedContentBuyButton = (ImageButton) rootView.findViewById(R.id.related_content_buy_button);
            TextView relatedContentPriceButton = (TextView) rootView.findViewById(R.id.related_content_price_button);

            try {
                // Builds a nested list. A page "Intro" with bookmark "Start" gives "&bull;
                // <strong>Intro</strong><br/>" and then five &nbsp; plus "<em>Start</em><br/>".
                StringBuffer tocBuffer = new StringBuffer();
                tocBuffer.append("<html>");
                for (Video page : relatedContent.getPages()) {
                    tocBuffer.append("&bull; ").append("<strong>").append(page.getTitle()).append("</strong>").append("<br/>");
                    if (!page.getBookmarks().isEmpty()) {
                        for (Bookmark bookmark : page.getBookmarks()) {
                            tocBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("<em>").append(bookmark.getLabel()).append("</em>").append("<br/>");
                        }
                    }
                }
                tocBuffer.append("</html>");
                UrlImageViewHelper.setUrlDrawable(relatedContentImageView, relatedContent.getCoverImageUrl(), R.drawable.loading);
                relatedContentTitleTextView.setText(relatedContent.getTitle());
                relatedContentTextView.setText(relatedContent.getDescription());
                if (relatedContent.getDescription() == null || relatedContent.getDescription().length() <= 0) {
                    relatedContentTextView.setVisibility(View.GONE);
                } else {
                    relatedContentTextView.setVisibility(View.VISIBLE);
                }
                relatedContentTOCTextView.setText(Html.fromHtml(tocBuffer.toString()));
                // The buffer always holds at least the html tags, so this check always passes and
                // the preview header shows even with no pages.
                if (tocBuffer.toString().length() > 0) {
                    rootView.findViewById(R.id.related_content_preview_header).setVisibility(View.VISIBLE);
                    relatedContentTOCTextView.setVisibility(View.VISIBLE);
                }
                // Both the buy icon and the price text open the same store page for this item's
                // package.
                relatedContentBuyButton.setOnClickListener(new OnClickGooglePlayButton(relatedContent.getGuideId(), relatedContent.getGooglePlayPackage()));
                relatedContentBuyButton.setVisibility(View.VISIBLE);
                relatedContentPriceButton.setOnClickListener(new OnClickGooglePlayButton(relatedContent.getGuideId(), relatedContent.getGooglePlayPackage()));
                relatedContentPriceButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Failed, display empty box
            }

            // Runs even when the try block failed, so the loading view is removed and whatever was
            // filled so far stays visible.
            rootView.findViewById(R.id.related_content_loading).setVisibility(View.GONE);

            // Clears the indicator here because this branch leaves the dialog open, so no dismiss
            // has happened yet.
            activity.working(false);
        }
    }

    @Override
    public void hide() {
        dialog.hide();
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    class OnClickGooglePlayButton implements View.OnClickListener {
        private final int guideId;
        private final String googlePlayPackage;

        OnClickGooglePlayButton(int guideId, String googlePlayPackage) {
            this.guideId = guideId;
            this.googlePlayPackage = googlePlayPackage;
        }

        @Override
        public void onClick(View view) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s", googlePlayPackage))));
        }
    }

}
