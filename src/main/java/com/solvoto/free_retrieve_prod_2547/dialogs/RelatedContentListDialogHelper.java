/*
 * Shows a dialog that lists related content fetched from the guide service, sorted by title.
 * Tapping an entry opens that entry's own dialog and closes this one. The constructor builds the
 * dialog around an inflated layout and ties dismissal to clearing the activity's busy state. show
 * displays the dialog and then calls initialize, which marks the activity busy, shows a spinner
 * and sends the request. The success handler builds the list adapter, and whether or not parsing
 * succeeds it hides the spinner and clears the busy state.
 */
package com.solvoto.free_retrieve_prod_2547.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RelatedContentListDialogHelper implements DialogHelper {

    public static final int LAYOUT = R.layout.dialog_related_content_list;

    private final MainGuideActivity activity;
    private final Dialog dialog;
    private final View rootView;

    private boolean initialized = false;

    /**
     * The root view is inflated once here and reused by every later show; the given listener
     * handles the Close button.
     */
    public RelatedContentListDialogHelper(final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
        this.activity = activity;
        rootView = activity.getLayoutInflater().inflate(LAYOUT,null);

        dialog = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setNeutralButton("Close",onCloseClickListener)
                .create();

        // Every dismissal, including the one in hide, clears the busy flag that initialize sets.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.working(false);
            }
        });
    }

    /**
     * Uses the interface's default listener for the Close button.
     */
    public RelatedContentListDialogHelper(final MainGuideActivity activity) {
        this(activity, DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        dialog.show();

        if(!initialized) initialize();
    }

    @Override
    public void initialize() {
        // The busy flag is cleared again either in the success handler's finally block or by the
        // dismiss listener.
        activity.working(true);
        final View progressBar = rootView.findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);

        // A failure while setting the title is ignored, and the dialog keeps whatever title it
        // had.
        try{
            dialog.setTitle(activity.getString(R.string.related_knowledge));
        }catch (Exception e) {}

        GetAllRelatedContentRequest request = new GetAllRelatedContentRequest(activity)
                .withExtended(false)
                .withSuccessCallback(new Handler(){
                    @Override
                    public void handleMessage(Message message){
                        try{
                            // The response arrives as a serializable under the "json" key; its
                            // string form must be a JSON array whose elements are strings that
                            // RelatedContent.fromJson can parse, otherwise the JSONException skips
                            // the adapter setup.
                            JSONArray json = new JSONArray(message.getData().getSerializable("json").toString());
                            ListView list = (ListView) dialog.findViewById(android.R.id.list);
                            final LayoutInflater layoutInflater = activity.getLayoutInflater();

                            final List<RelatedContent> relatedContentList = new ArrayList<RelatedContent>();
                            for(int i = 0; i < json.length(); i++) {
                                RelatedContent content = RelatedContent.fromJson(json.getString(i), activity);
                                relatedContentList.add(content);
                            }

                            // String.compareTo is case-sensitive, so a title "Zebra" sorts before
                            // "apple" because uppercase letters have lower character codes.
                            Collections.sort(relatedContentList, new Comparator<RelatedContent>() {
                                @Override
                                public int compare(RelatedContent lhs, RelatedContent rhs) {
                                    return lhs.getTitle().compareTo(rhs.getTitle());
                                }
                            });

                            BaseAdapter adapter = new BaseAdapter(){
                                @Override
                                public int getCount() {
                                    return relatedContentList.size();
                                }

                                @Override
                                public Object getItem(int position) {
                                    return relatedContentList.get(position);
                                }

                                @Override
                                public long getItemId(int position) {
                                    // The guide id is used as the row id.
                                    return relatedContentList.get(position).getGuideId();
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    RelatedContent relatedContent = (RelatedContent) getItem(position);
                                    int icon = relatedContent.isOwned() ?
                                            R.drawable.related_green : R.drawable.related_orange;

                                    // A fresh row is inflated on every call, and convertView is
                                    // not reused.
                                    View view = layoutInflater.inflate(R.layout.related_content_item_for_home,null);
                                    ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
                                    imageView.setImageResource(icon);
                                    // The owned or unowned icon appears at once and stays as the
                                    // placeholder while the cover image loads; the downloaded
                                    // image is cached for a week.
                                    UrlImageViewHelper.setUrlDrawable(imageView, relatedContent.getCoverImageUrl(), icon, DateUtils.WEEK_IN_MILLIS);
                                    ((TextView) view.findViewById(R.id.title)).setText(relatedContent.getTitle());

                                    // The row keeps its content in the tag so that the one shared
                                    // click listener can tell the rows apart.
                                    view.setTag(relatedContent);
                                    view.setOnClickListener(clickListener);
                                    return view;
                                }

                                private View.OnClickListener clickListener = new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        RelatedContent relatedContent = (RelatedContent) view.getTag();
                                        RelatedContentDialogHelper helper = new RelatedContentDialogHelper(relatedContent, activity);
                                        helper.show();
                                        // Dismissing this dialog after the detail dialog opens
                                        // also clears the busy flag.
                                        hide();
                                    }
                                };
                            };

                            // The list is made visible only on this path, so a JSON error leaves
                            // it unshown and only removes the spinner.
                            list.setAdapter(adapter);
                            list.setVisibility(View.VISIBLE);

                        }catch (JSONException je) {
                        }finally{
                            // Runs after success and after a JSONException alike.
                            progressBar.setVisibility(View.GONE);
                            activity.working(false);
                        }
                    }
                });

        // Results come back only through the success handler above.
        GuideService.getInstance(activity).getAllRelatedContent(request);
    }

    @Override
    public void hide() {
        // The dialog is hidden and then dismissed, and any exception from dismiss is ignored.
        dialog.hide();
        try{
            dialog.dismiss();
        } catch (Exception e) {}
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }
}
