/*
 * Lists transcript matches inside the search dialog, capped at 50 rows, with each row showing a
 * formatted time and an HTML label. A tap sets the match's guide, loads its page starting up to 8
 * earlier than the match time, and dismisses the dialog passed to the constructor. getView looks
 * up the row's views into fields, then styleView uses those fields to style bookmark entries apart
 * from plain matches, so styleView must run only after those lookups in the same call. The
 * transcript icon is shown only on the first entry or on an entry that follows a bookmark, judged
 * from the entry before it in the list.
 */
package com.solvoto.free_retrieve_prod_2547.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.TranscriptSearchResultModel;

import java.util.ArrayList;
import java.util.List;

public class TranscriptionSearchResultListAdapter extends BaseAdapter {
	private final List<TranscriptSearchResultModel> results = new ArrayList<TranscriptSearchResultModel>();
	private final LayoutInflater inflater;
	private static final int MAX_RESULTS = 50;
	private final MainGuideActivity guideActivity;
	private final String query;
	/**
	 * The dialog that holds this list; it is closed after a row tap.
	 */
	private final AlertDialog window;

	// Borrowed Views
	private TextView time;
	/**
	 * Set on each getView call and then read by styleView; they only refer to the row being bound
	 * at that moment.
	 */
	private TextView label;
	private ImageView image;

	public TranscriptionSearchResultListAdapter(MainGuideActivity guideActivity, List<TranscriptSearchResultModel> searchResults, String query, AlertDialog window) {
		this.guideActivity = guideActivity;
		this.results.addAll(searchResults);
		this.inflater = (LayoutInflater)guideActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.query = query;
		this.window = window;
	}

	@Override
	public int getCount() {
		return Math.min(this.results.size(), MAX_RESULTS);
	}

	@Override
	public Object getItem(int position) {
		return this.results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null) {
			view = this.inflater.inflate(R.layout.search_result_transcript_item, null);
		}

		this.time = (TextView)view.findViewById(R.id.time);
		this.label = (TextView)view.findViewById(R.id.label);
		this.image = (ImageView)view.findViewById(R.id.image);

		final TranscriptSearchResultModel result = results.get(position);

		// The match time is multiplied by 1000 before the activity formats it.
		this.time.setText(guideActivity.getTime(result.getTime() * 1000));
		this.label.setText(Html.fromHtml(result.getHtmlLabel()));

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the model from the tag rather than from a captured variable; since the tag
				// is reset on every bind, a recycled view acts on the row it shows now.
				TranscriptSearchResultModel resultModel = (TranscriptSearchResultModel)v.getTag();

				KnowledgeApp.getInstance(guideActivity).setGuide(resultModel.getGuideId(), "", "");
				// Starts 8 before the match time, but not before the start. For example, 20 gives
				// 12 and 3 gives 0.
				guideActivity.loadPage(resultModel.getPageId(), Math.max(0, resultModel.getTime()-8));

				window.dismiss();
			}
		});

		view.setTag(result);

		// Borrow view properties
		styleView(view, result, position > 0 ? this.results.get(position - 1) : null);

		return view;
	}

	private void styleView(View v, TranscriptSearchResultModel mine, TranscriptSearchResultModel previous) {
		// Entries whose isShouldShow is false are collapsed to GONE.
		v.setVisibility(mine.isShouldShow() ? View.VISIBLE : View.GONE);

		if(mine.isBookmark()) {
			// Both branches set every styled property, so a recycled row never keeps styling from
			// the other kind of entry.
			v.setBackgroundColor(Color.parseColor("#eeeeee"));
			v.setPadding(8, 8, 8, 8);

			this.time.setTypeface(null, Typeface.BOLD);
			this.time.setTextColor(Color.parseColor("#777777"));

			this.label.setTypeface(null, Typeface.BOLD);
			this.label.setMaxLines(1);
			this.label.setPadding(0, 0, 0, 0);

			this.image.setVisibility(View.VISIBLE);
			this.image.setImageResource(R.drawable.fontio_bookmark_black);
		} else {
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			v.setPadding(8, 14, 8, 14);

			this.time.setTypeface(null, Typeface.NORMAL);
			this.time.setTextColor(Color.parseColor("#aaaaaa"));

			this.label.setTypeface(null, Typeface.NORMAL);
			this.label.setMaxLines(3);
			this.label.setPadding(40, 0, 0, 0);

			// Show the transcript icon only on the first entry or right after a bookmark
			this.image.setVisibility(previous == null || previous.isBookmark() ? View.VISIBLE : View.INVISIBLE);
			this.image.setImageResource(R.drawable.fontio_comment_black);
		}
	}
}
