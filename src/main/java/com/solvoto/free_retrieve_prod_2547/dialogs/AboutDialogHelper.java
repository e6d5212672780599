/*
 * Shows the guide's About dialog and fills it from the cover JSON that GuideService.getCover
 * returns. The constructor builds the dialog around the inflated layout, show() opens it and then
 * calls initialize() to start the request. The success Handler sets the header colour, the title
 * and up to two HTML columns, and the failed Handler hides the progress bar. The activity's
 * working indicator is turned on in initialize and turned off either on parse failure or when the
 * dialog is dismissed.
 */
package com.solvoto.free_retrieve_prod_2547.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.android.URLImageParser;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetCoverRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutDialogHelper implements DialogHelper {

    private final MainGuideActivity activity;
    private final Dialog dialog;
    private final View rootView;
    /**
     * Checked by show() to choose whether initialize runs. Nothing in this class sets it to true,
     * so each show() starts another cover request.
     */
    private boolean initialized;

    public static final int LAYOUT = R.layout.dialog_about_guide;

    public AboutDialogHelper(final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
        this.initialized = false;
        this.activity = activity;
        this.rootView = activity.getLayoutInflater().inflate(LAYOUT, null);
        // The neutral Close button uses the given listener, which by default dismisses the dialog
        // and so reaches the dismiss listener below.
        this.dialog = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setNeutralButton("Close", onCloseClickListener)
                .create();
        // Clears the working indicator on every dismiss. On the success path this is the only
        // place it is turned off.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.working(false);
            }
        });
    }

    public AboutDialogHelper(MainGuideActivity activity) {
        this(activity, DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        // The dialog is shown before loading starts, so it opens with the progress bar visible and
        // fills in when the reply comes.
        dialog.show();
        if (!initialized)
            initialize();
    }

    @Override
    public void initialize() {
        activity.working(true);
        final View progressBar = rootView.findViewById(R.id.cover_cols_loading);
        progressBar.setVisibility(View.VISIBLE);
        // A title failure is ignored, so the cover request is still sent.
        try {
            dialog.setTitle(activity.getString(R.string.app_name));
        } catch (Exception e) {
        }
        GetCoverRequest getCoverRequest = new GetCoverRequest(activity);
        // Handler callbacks run on the thread whose Looper the Handler was created with, so the
        // views are touched on the UI thread here.
        getCoverRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                View header = rootView.findViewById(R.id.cover_header_layout);
                TextView title = (TextView) rootView.findViewById(R.id.cover_header_title);
                View col1 = rootView.findViewById(R.id.cover_col1);
                TextView col1title = (TextView) rootView.findViewById(R.id.cover_col1_title);
                TextView col1content = (TextView) rootView.findViewById(R.id.cover_col1_content);
                View col2 = rootView.findViewById(R.id.cover_col2);
                TextView col2title = (TextView) rootView.findViewById(R.id.cover_col2_title);
                TextView col2content = (TextView) rootView.findViewById(R.id.cover_col2_content);
                // Both columns start hidden and are shown only if the columns array holds a
                // matching index.
                col1.setVisibility(View.GONE);
                col2.setVisibility(View.GONE);
                JSONObject jsonObject;
                try {
                    // A missing "json" entry would throw a NullPointerException here, which this
                    // JSONException catch does not handle.
                    String json = msg.getData().getSerializable("json").toString();
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    getCoverRequest.getFailedCallback().sendMessage(new MessageBuilder()
                            .withException(e)
                            .getMessage());
                    activity.working(false);
                    return;
                }
                try {
                    // The colour is stored without '#'. For example "3366CC" becomes "#3366CC". A
                    // missing key or bad value hides the header instead of failing the whole
                    // dialog.
                    int color = Color.parseColor("#" + jsonObject.get("color"));
                    GradientDrawable shape = (GradientDrawable) activity.getResources().getDrawable(R.drawable.cover_rounded_shape);
                    shape.setColor(color);
                    header.setBackgroundDrawable(shape);
                } catch (Exception e) {
                    header.setVisibility(View.GONE);
                }
                try {
                    if (!jsonObject.has("title")) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setVisibility(View.VISIBLE);
                        title.setText(jsonObject.getString("title"));
                    }
                } catch (Exception e) {
                    title.setVisibility(View.GONE);
                }
                // Set only when a column with that index is filled, and used after the loop to set
                // each column's visibility.
                boolean hasCol1 = false, hasCol2 = false;
                try {
                    JSONArray cols = jsonObject.getJSONArray("columns");
                    for (int i = 0; i < cols.length(); i++) {
                        JSONObject col = cols.getJSONObject(i);
                        // Only indexes 0 and 1 are used, and others are skipped. If two entries
                        // share an index, the later one overwrites the text of the earlier one.
                        if (col.getInt("index") == 0) {
                            col1title.setText(col.getString("title"));
                            // Html.fromHtml uses URLImageParser as the ImageGetter for <img> tags
                            // in the column content.
                            col1content.setText(Html.fromHtml(col.getString("content"),
                                    new URLImageParser(col1content, activity), null));
                            hasCol1 = true;
                        } else if (col.getInt("index") == 1) {
                            col2title.setText(col.getString("title"));
                            col2content.setText(Html.fromHtml(col.getString("content"),
                                    new URLImageParser(col2content, activity), null));
                            hasCol2 = true;
                        }
                    }
                } catch (JSONException e) {
                    getCoverRequest.getFailedCallback().sendMessage(new MessageBuilder()
                            .withException(e)
                            .getMessage());
                    activity.working(false);
                    return;
                }
                // Runs only after the whole array parsed. One bad column ends the handler early,
                // and no column is shown.
                col1.setVisibility(hasCol1 ? View.VISIBLE : View.GONE);
                col2.setVisibility(hasCol2 ? View.VISIBLE : View.GONE);
                // Reached only when every column parsed. The early returns above hide the progress
                // bar through the failed callback.
                progressBar.setVisibility(View.GONE);
            }
        });
        // Only hides the progress bar. The working indicator is turned off by the callers above,
        // or by a later dismiss.
        getCoverRequest.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Returns at once. One of the two Handlers above gets the result later.
        GuideService.getInstance(activity).getCover(getCoverRequest);
    }

    @Override
    public void hide() {
        // hide() then dismiss(), with dismiss errors swallowed, so calling this on a dialog that
        // is already gone does not throw. The dismiss also fires the working reset.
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

}
