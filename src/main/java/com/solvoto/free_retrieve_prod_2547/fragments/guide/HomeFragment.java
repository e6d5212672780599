/*
 * Shows the guide's cover each time the screen resumes. It asks the guide service for the cover,
 * then shows either a logo image loaded from a URL or a colored header with title, subtitle and
 * author text. The success handler schedules two delayed UI steps: revealing the cover and the
 * start-or-resume block after 250 ms, and ending the activity's working state after 500 ms. Any
 * error in the success path goes to the failed callback, which reports it through the activity's
 * onException. Each resume also shows the tutorial once, based on a stored flag, and asks for
 * related content to decide whether the related-content button appears.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.guide;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.android.UrlImageView;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetCoverRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.dialogs.TutorialDialogHelper;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.GuideFragment;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fits into the guide fragment contract through the menu, drawer, autocomplete and title methods
 * below. All the cover work happens in onResume, so it is redone on every return to this screen.
 */
public class HomeFragment extends AbstractGuideFragment implements GuideFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is held in a final local so the request callbacks and the delayed handlers
        // below can still reach it after onResume returns.
        final MainGuideActivity mainActivity = getMainActivity();
        final GetCoverRequest request = new GetCoverRequest(mainActivity);
        mainActivity.setTitle("Table of Contents");
        // The reply arrives as a Serializable under the "json" key of the message data, and its
        // string form is parsed as one JSON object.
        request.withSuccessCallback(new Handler(){
            @Override
            public void handleMessage(Message message) {
                try {
                    JSONObject cover;
                    // If the data has no "json" entry, getSerializable gives null and toString
                    // throws. The catch below turns that into a failed-callback message.
                    String jsonString = message.getData().getSerializable("json").toString();
                    cover = new JSONObject ( jsonString );

                    // A present, non-empty logoUrl wins: only the graphic is shown and the header
                    // texts are hidden. With {"logoUrl": ""} or no logoUrl key, the default logo,
                    // color, title, subtitle and author are applied in that order, so a throw in
                    // setColor leaves the texts unset.
                    if (cover.has("logoUrl") && cover.getString("logoUrl").length() > 0) {
                        setGraphic(cover.getString("logoUrl"));
                    } else {
                        setDefaultLogo();
                        setColor(cover);
                        setTitle(cover);
                        setSubtitle(cover);
                        setAuthor(cover);
                    }

                    ( new Handler() {
                        @Override
                        public void handleMessage(Message theMessage) {
                            // Runs about 500 ms after the cover arrives. postDelayed with a null
                            // Runnable queues a message that has no callback, so Android
                            // dispatches it to this handler's own handleMessage, which ends the
                            // activity's working state.
                            mainActivity.working(false);
                        }
                    } ).postDelayed(null, 500);


                    ( new Handler() {
                        @Override
                        public void handleMessage(Message theMessage) {
                            // Runs about 250 ms after the cover arrives, before the working state
                            // ends. The finally hides the resume-loading view even when
                            // displayStartOrResumeBlock throws. Anything thrown, including from
                            // the finally, is swallowed so the cover already drawn stays as it is.
                            try {
                                if (mainActivity != null ) {
                                    try {
                                        // The cover layout is looked up in the activity and made
                                        // visible only when it exists in the current layout.
                                        if (mainActivity.findViewById(R.id.cover_layout) != null )
                                        {
                                            mainActivity.findViewById(R.id.cover_layout).setVisibility(View.VISIBLE);
                                        }

                                        mainActivity.displayStartOrResumeBlock();
                                    } finally {
                                        if ( mainActivity != null ) {
                                            mainActivity.findViewById(R.id.cover_resume_loading).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            catch (Exception t) {
                                // whatever the error, just don't show the resume block.
                            }
                        }
                    } ).postDelayed(null, 250);

                } catch (Exception e) {
                    // Parse errors and view errors from the helpers above are reported through the
                    // same failed callback as a service failure, wrapped by MessageBuilder as an
                    // exception message.
                    request.getFailedCallback().sendMessage( new MessageBuilder().withException(e).getMessage() );
                }

            }
         });

        // The exception is optional in the message. Without an "exception" key, onException gets
        // null along with the fixed text.
        request.withFailedCallback( new Handler() {
            @Override
            public void handleMessage(Message message) {
                if ( mainActivity != null ) {
                    Throwable e = null;
                    if ( message.getData().containsKey( "exception" ) ) {
                        e = (Throwable) message.getData().getSerializable( "exception" );
                    }
                    mainActivity.onException( "Unable to get Cover", e);
                }
            }
        } );


        // Sent only after both callbacks are attached, so a reply always finds its handlers. It
        // goes through the field created when this fragment was constructed.
        guideService.getCover( request );

        PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
        // The tutorial shows only while the stored flag is false, and the flag is written right
        // after show, so the tutorial appears once even if it is dismissed at once. Later resumes
        // hide the tutorial cover view instead.
        if(!prefs.getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, getActivity())){
            TutorialDialogHelper helper = new TutorialDialogHelper(mainActivity);
            helper.show();
            prefs.put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, mainActivity);
        } else {
            mainActivity.findViewById(R.id.home_tutorial_cover).setVisibility(View.GONE);
        }

        /**
         * Only in Honeycomb or above, update the options menu
         */
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
            // invalidateOptionsMenu exists only from API 11. Calling it makes the menu be rebuilt,
            // which reaches onPrepareOptionsMenu below.
            mainActivity.invalidateOptionsMenu();
        }

        // Related content is requested on every resume, independently of the cover request.
        addRelatedContent();
    }

    /**
     * Hides the four header views, points the image view at the URL and, once the view is laid
     * out, makes it square. Any Throwable, such as a MalformedURLException for a bad URL or a
     * missing view, hides the image instead, and the header stays hidden too.
     */
    private void setGraphic(String logoUrl) {
        final UrlImageView urlImageView = ((UrlImageView) getActivity().findViewById(R.id.cover_graphic));

        try {
            getActivity().findViewById(R.id.cover_header_layout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_title).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_subtitle).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cover_header_author).setVisibility(View.GONE);

            urlImageView.setImageURL(new URL(logoUrl));
            urlImageView.setVisibility(View.VISIBLE);
            // Deferred with post because getWidth is 0 until the view has been laid out. The
            // minimum height takes the measured width. The layout height copies the layout width
            // value, so for MATCH_PARENT or WRAP_CONTENT it is that same constant rather than a
            // pixel size.
            urlImageView.post(new Runnable() {
                @Override
                public void run() {
                    urlImageView.setMinimumHeight(urlImageView.getWidth());
                    ViewGroup.LayoutParams params = urlImageView.getLayoutParams();
                    params.height = params.width;
                    urlImageView.setLayoutParams(params);
                }
            });
        } catch (Throwable throwable) {
            urlImageView.setVisibility(View.GONE);
        }
    }

    private void setDefaultLogo() {
        getActivity().findViewById(R.id.cover_header_logo_knowledge_app).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the author line when the key is missing or the value is empty. Otherwise it adds the
     * prefix "with ", so "Editors" shows as "with Editors".
     */
    private void setAuthor(JSONObject cover) throws JSONException {
        TextView authorElement = ((TextView) getActivity().findViewById(R.id.cover_header_author));
        if (!cover.has("authorName")) {
            authorElement.setVisibility(View.GONE);
        } else {
            String authorName = cover.getString("authorName");
            if (authorName == null || authorName.length() == 0) {
                authorElement.setVisibility(View.GONE);
            } else {
                authorName = "with " + authorName;
                authorElement.setText ( authorName );
                authorElement.setVisibility(View.VISIBLE);
            }
        }
    }
    private void addRelatedContent()
    {
        // If this app includes Related Content , call webservice to get any related content!
        String includeRelatedContent = getString(R.string.guide_include_related_content);
        // Boolean.parseBoolean is true only for "true" in any letter case. Any other resource
        // text, including empty text, skips the request entirely.
        boolean showRelatedContent = Boolean.parseBoolean(includeRelatedContent);
        if (showRelatedContent)
        {
            GetAllRelatedContentRequest allRelatedRequest = new GetAllRelatedContentRequest(getMainActivity())
                    .withExtended( false )
                    .withSuccessCallback( new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            try {

                                JSONArray contentArray;

                                String jsonString = message.getData().getSerializable("json").toString();
                                contentArray = new JSONArray( jsonString );
                                // The button is only ever made visible here, and only for a
                                // non-empty list while the cover is still shown. Unparseable
                                // replies are ignored, and no failed callback is set.
                                if(contentArray.length() > 0 && getActivity() != null) {
                                    getMainActivity().findViewById(R.id.button_related_content).setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } );
            GuideService.getInstance( getMainActivity() ).getAllRelatedContent(allRelatedRequest);
        }
    }

    /**
     * Unlike setAuthor, a subtitle that is present but empty is still shown, as a blank visible
     * line.
     */
    private void setSubtitle(JSONObject cover) throws JSONException {
        TextView subheader = ((TextView) getActivity().findViewById(R.id.cover_header_subtitle));
        if (!cover.has("subtitle")) {
            subheader.setVisibility(View.GONE);
        } else {
            subheader.setText(cover.getString("subtitle"));
            subheader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides setting the header text, a present title is stored in the app instance and pushed to
     * the home navigation item, so all three match the cover.
     */
    private void setTitle(JSONObject cover) throws JSONException {
        TextView header = ((TextView) getActivity().findViewById(R.id.cover_header_title));
        if (!cover.has("title")) {
            header.setVisibility(View.GONE);
        } else {
            String title = cover.getString("title");
            KnowledgeApp.getInstance( getMainActivity() ).putGuideTitle (title);
            getMainActivity().updateHomePageNavItem( title );

            header.setText(title);
            header.setVisibility(View.VISIBLE);
        }
    }

    private void setLogo(JSONObject cover) throws JSONException {
        getActivity().findViewById(R.id.cover_header_logo_knowledge_app).setVisibility(View.VISIBLE);
    }

    /**
     * The color string gets a "#" prefix, so "336699" becomes #336699. A missing key throws
     * JSONException and the method returns, keeping the layout's default drawables. A value that
     * parseColor rejects throws IllegalArgumentException up to the cover callback, which reports
     * it as a failure.
     */
    private void setColor(JSONObject cover) throws JSONException {
        int color;
        try {
            color = Color.parseColor("#" + cover.get("color"));
        } catch (JSONException e) {
            return;
        }

        // set the color for the cover banner
        View coverHeader = getActivity().findViewById(R.id.cover_header_layout);
        // The resource shapes are recolored: the header shape gets a solid fill and the container
        // shape a 4 px border, both in the cover color.
        GradientDrawable coverHeaderShape = (GradientDrawable) getResources().getDrawable(R.drawable.cover_rounded_shape);
        coverHeaderShape.setColor(color);
        coverHeader.setBackgroundDrawable(coverHeaderShape);

        // Set the color for the TOC border
        View coverBottomBorder = getActivity().findViewById(R.id.home_outer_container);
        GradientDrawable coverBottomBorderShape = (GradientDrawable) getResources().getDrawable(R.drawable.home_shape);
        coverBottomBorderShape.setStroke(4, color);
        coverBottomBorder.setBackgroundDrawable(coverBottomBorderShape);
    }

    @Override
    public int getMenuId() {
        return R.menu.home;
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
    public void onPrepareOptionsMenu(Menu menu, DrawerLayout mDrawerLayout) {

        super.onPrepareOptionsMenu(menu, mDrawerLayout);

        // The return-to-library item is shown only when the app acts as a library. The null check
        // covers menus that lack the item.
        MenuItem previousMenu = menu.findItem(R.id.menu_return_to_library);
        if (previousMenu != null) {
            previousMenu.setVisible(KnowledgeApp.getInstance(getMainActivity()).isActAsLibrary());
        }
    }

    /**
     * Initialized when the fragment object is constructed, using whatever getMainActivity returns
     * at that point. onResume sends the cover request through it.
     */
    private final GuideService guideService = GuideService.getInstance( getMainActivity() );

    @Override
    public String getTitle() {
        return "Table of Contents";
    }
}
