/*
 * Shows the library screen: a shelf spinner, a list of guide covers for the chosen shelf, and a
 * panel for resuming the last viewed guide. On resume it resets the app's current guide, fills the
 * spinner from the library already held, then requests the library. Each result is parsed from
 * JSON into shelves and guides, and then the spinner and list are rebuilt. About a second later
 * the resume panel is checked. The field selectedShelfText is shared state: the spinner listener
 * writes it, and addShelves and addGuides read it, so the chosen shelf survives each rebuild.
 * Tapping a guide stores it in KnowledgeApp and asks the activity to load it.
 */
package com.solvoto.free_retrieve_prod_2547.fragments.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.adapter.LibraryGridViewAdapter;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetPageRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.communication.library.GetLibraryRequest;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.GuideFragment;
import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.Library;
import com.solvoto.free_retrieve_prod_2547.model.Shelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends AbstractGuideFragment implements GuideFragment {

	private LibraryGridViewAdapter libraryGridViewAdapter = null;
	/**
	 * Starts as the all-guides entry, which addShelves always puts at spinner position 0.
	 */
	private String selectedShelfText = KnowledgeApp.ALL_KNOWLEDGE;
    /**
     * An empty string means there is no restart entry; ResumeLastGuideHelper fills it
     * asynchronously, so a read made before the page request returns gets "".
     */
    private String resumeMenuPageTitleIfOneExists = "";
    private String resumeMenuBookmarkTitleIfOneExists = "";
    private static final int PLUS_ONE_REQUEST_CODE = 0;

	/**
	 * Kept from construction and returned by getMainActivity, so inner classes and getTitle reach
	 * the activity through this field rather than through getActivity().
	 */
	private final MainGuideActivity mainGuideActivity;
	public LibraryFragment(MainGuideActivity mainGuideActivity) {
		this.mainGuideActivity = mainGuideActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_library, container, false);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onResume() {
		super.onResume();
		
		final MainGuideActivity mainActivity = getMainActivity();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
		
		// Resets the app's current guide to id 0 with empty titles while the library is on screen.
		knowledgeApp.setGuide(0, "", "");
		// Fills the spinner from whatever library KnowledgeApp already holds, so shelves appear
		// before the request answers.
		addShelves(mainActivity);

		Handler loadLibraryHandler = new Handler() {
			public void handleMessage(Message msg) {
		        // The message must carry the response under the "json" key.
		        String json = msg.getData().getSerializable("json").toString();
		        // Replaces the held library; malformed JSON yields a partial or empty library, not
		        // an exception.
		        knowledgeApp.withLibrary(extractLibrary(json));
		        // Shelves are rebuilt before guides so the spinner's selected index is computed
		        // against the new shelf list.
		        addShelves(mainActivity);
		        addGuides(mainActivity);
		        Handler resume = new Handler() {
		        	@Override
		        	public void handleMessage(Message msg) {
		        		// Skips the resume check when the library layout is no longer in the
		        		// activity's view tree.
		        		if (mainActivity.findViewById(R.id.library_resume_last_guide_container) != null) {
		        			ResumeLastGuideHelper resumeLastGuideHelper = new ResumeLastGuideHelper();
		        			resumeLastGuideHelper.showMenuIfApplicable();
		        		}
		        	}
		        };
		        // A message posted with no Runnable falls through to handleMessage, so this runs
		        // the resume-menu check about one second after the library has loaded, if the
		        // library still shows.
		        resume.postDelayed(null, 1000);
			}
		};
		// The same handler serves both the cached and the fetched result, so it can run twice, and
		// each run rebuilds the views and schedules its own resume check.
		GetLibraryRequest getLibraryRequest = new GetLibraryRequest(mainActivity).withSuccessCallback(loadLibraryHandler).withLoadFromCacheCallback(loadLibraryHandler);
		LibraryService libraryService = LibraryService.getInstance(mainActivity);
		libraryService.getLibrary(getLibraryRequest);
		// Pairs with working(true) in GuideItemOnClickListener.
		mainActivity.working(false);
	}
	
    
	/**
	 * Expects {"shelves":[{"name","guides":[{"bookId","order","title","coverUrl"}]}]}. A shelf's
	 * order is its array index, while a guide's order comes from its own field. Null or empty
	 * input returns an empty library. A JSONException stops parsing but keeps shelves already
	 * added: if shelf 2 lacks "guides", shelves 0 and 1 remain.
	 */
	private Library extractLibrary(String jsonResponse) {
		Library library = new Library();
		if (jsonResponse != null && jsonResponse.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonResponse);
				JSONArray shelves = jsonObject.getJSONArray("shelves");
				
		        for (int i = 0; i < shelves.length(); i++) {
		            JSONObject shelf = shelves.getJSONObject(i);
		            Shelf oShelf = new Shelf().withName(shelf.getString("name")).withOrder(i);
		            JSONArray guides = shelf.getJSONArray("guides");
		            for (int j = 0; j < guides.length(); j++) {
		            	JSONObject guide = guides.getJSONObject(j);
		            	oShelf.addGuide(new Guide().withId(guide.getInt("bookId")).withOrder(guide.getInt("order")).withTitle(guide.getString("title")).withImageUrl(guide.getString("coverUrl")));
		            }
		            
		            library.addShelf(oShelf);
		        }				
			} catch (JSONException e) {
				// NOOP - the library will be empty
			}
		}
		
		return library;
	}

	private void addGuides(MainGuideActivity mainActivity) {
		KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
		List<Guide> guides = new ArrayList<Guide>();
		// Copies the guides of the selected shelf into a fresh list owned by the new adapter.
		guides.addAll(knowledgeApp.getLibrary().getGuidesByShelfName(selectedShelfText));
		
		ListView guideGrid = (ListView) mainActivity.findViewById(R.id.library_guides_grid);
		libraryGridViewAdapter = new LibraryGridViewAdapter(mainActivity, guides);
		guideGrid.setAdapter(null);
		guideGrid.setAdapter(libraryGridViewAdapter);
        // The listener holds this adapter, so click positions index the same list that was just
        // bound.
        guideGrid.setOnItemClickListener(new GuideItemOnClickListener(getMainActivity(), guideGrid, libraryGridViewAdapter));
        // The grid is shown by default and swapped for the empty view only when the shelf has no
        // guides.
        guideGrid.setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.library_empty).setVisibility(View.GONE);
        if (guides.isEmpty()) {
        	guideGrid.setVisibility(View.GONE);
        	mainActivity.findViewById(R.id.library_empty).setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Position 0 is the all-guides entry, so library shelf i sits at spinner position i+1. For
	 * example, selectedShelfText "Science" matching shelf index 2 selects position 3. The match
	 * ignores case, and with no match the selection falls back to 0. When two shelves share a
	 * name, the last one wins.
	 */
	private void addShelves(MainGuideActivity mainActivity) {
		List<String> shelfNames = new ArrayList<String>();
		shelfNames.add(KnowledgeApp.ALL_KNOWLEDGE);
        int selected = 0;
		KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
		for (int i = 0; i < knowledgeApp.getLibrary().getShelves().size(); i++) {
			Shelf shelf = knowledgeApp.getLibrary().getShelves().get(i);
			shelfNames.add(shelf.getName());
            if (selectedShelfText.equalsIgnoreCase(shelf.getName())) {
                selected = i + 1;
            }
		}

		// Looked up through getActivity(), so the fragment must be attached when this runs.
		Spinner shelvesSpinner = (Spinner) getActivity().findViewById(R.id.library_shelves_spinner);
	    String [] shelfNamesArray = shelfNames.toArray(new String[shelfNames.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, R.layout.library_shelves_item, shelfNamesArray);
	    shelvesSpinner.setAdapter(adapter);
		shelvesSpinner.setOnItemSelectedListener(new ShelvesOnItemSelectedListener(shelvesSpinner));
        shelvesSpinner.setSelection(selected);
	}
	
	public String getResumeMenuPageTitleIfOneExists() {
        return resumeMenuPageTitleIfOneExists;
    }
	public String getResumeMenuBookmarkTitleIfOneExists() {
        return resumeMenuBookmarkTitleIfOneExists;
    }
	//  INNER CLASSES

	class ShelvesOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        final Spinner spinner;
        ShelvesOnItemSelectedListener(Spinner spinner) {
            this.spinner = spinner;
        }
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Stores the item's text rather than its position, so the choice still applies after
			// the shelves are reloaded in a different order.
			selectedShelfText = parent.getItemAtPosition(pos).toString();
			spinner.setSelection(pos);
			// Rebuilds the guide list for the newly chosen shelf.
			addGuides(getMainActivity());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
            System.out.println(parent);
		}
	}

	class GuideItemOnClickListener implements AdapterView.OnItemClickListener {
		private final MainGuideActivity activity;
		private final AbsListView grid;
		private final LibraryGridViewAdapter libraryGridViewAdapter;

		public GuideItemOnClickListener(MainGuideActivity activity, AbsListView grid, LibraryGridViewAdapter libraryGridViewAdapter) {
			this.activity = activity;
			this.grid = grid;
			this.libraryGridViewAdapter = libraryGridViewAdapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
			MainGuideActivity mainActivity = getMainActivity();
			// The position indexes the adapter list built in addGuides for the current shelf.
			Guide item = (Guide) libraryGridViewAdapter.getItem(position);
			// loadGuide takes no arguments, so the guide id and title are handed over through
			// KnowledgeApp, set just before the call.
			KnowledgeApp.getInstance(mainActivity).setGuide(item.getId(), item.getTitle(), "");
			mainActivity.working(true);
			mainActivity.loadGuide();
		}
	}

	class ResumeLastGuideHelper {
		/**
		 * A last guide id of 0 means none was viewed. The panel stays INVISIBLE, keeping its
		 * layout space, when no guide was viewed or the guide is not in the current library.
		 * Otherwise the cover load and the title request start independently.
		 */
		void showMenuIfApplicable() {
			final MainGuideActivity mainActivity = getMainActivity();
            final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
			int lastGuideViewedId = knowledgeApp.getLastGuideViewed();
			
			final View container = mainActivity.findViewById(R.id.library_resume_last_guide_container);
			if (lastGuideViewedId == 0) {
				container.setVisibility(View.INVISIBLE);
			} else {
		        Guide guide = knowledgeApp.getLibrary().findGuideById(lastGuideViewedId);
				if (guide == null) {
					container.setVisibility(View.INVISIBLE);
				} else {
					loadImageThenShow(container, guide);
					loadLastPageAndBookmarkTitles(lastGuideViewedId);
				}
			}
		}
		
		/**
		 * Builds "Restart '<title>'" from the page's title. It resets first so a title from an
		 * earlier guide never lingers when the new page has none or fails to parse.
		 */
		private void setResumePageTitleFromJson(String json) {
			resumeMenuPageTitleIfOneExists = "";
			try {
				JSONObject page = new JSONObject(json);
				if (page.has("title")) {
			    	resumeMenuPageTitleIfOneExists = String.format("Restart '%s'", page.getString("title"));
			    }
			} catch (Exception e) {
				// NOOP - there will be no Page Title!
				resumeMenuPageTitleIfOneExists = "";
			}
		}
		
		/**
		 * lastTimeViewed is in seconds (getTime receives it times 1000), and 0 or less means no
		 * resume title. After reversing, the first bookmark strictly before that time wins. With
		 * bookmarks at 30, 90 and 200 and lastTimeViewed 120, the order becomes 200, 90, 30, and
		 * 90 is picked. The result is "Resume '(<time of 120s>) <label>'". A bookmark at exactly
		 * 120 would be skipped.
		 */
		private void setResumeBookmarkTitleFromJson(String json, int lastTimeViewed) {
			resumeMenuBookmarkTitleIfOneExists = "";
			if (lastTimeViewed > 0) {
				try {
					JSONObject page = new JSONObject(json);
					if (lastTimeViewed > 0 && page.has("bookmarks")) {
						List<Bookmark> bookmarks = new ArrayList<Bookmark>();
						JSONArray pageBookmarks = page.getJSONArray("bookmarks");
						for (int i = 0; i < pageBookmarks.length(); i++) {
							JSONObject bookmarkJson = pageBookmarks.getJSONObject(i);
							bookmarks.add(new Bookmark().withLabel(bookmarkJson.getString("label")).withSeconds(bookmarkJson.getDouble("seconds")).withTime(bookmarkJson.getString("time")));
						}
				        Collections.reverse(bookmarks);
						
						String bookmarkText = "";
		                try {
		                    for (Bookmark bookmark : bookmarks) {
	                            if (bookmark.getSeconds()<lastTimeViewed) {
		                            bookmarkText = bookmark.getLabel();
		                            break;
		                        }
			                }
		                } catch (Exception e) {
		                	// NOOP
		                }
		                if (bookmarkText==null || bookmarkText.length()<=0) {
		                	resumeMenuBookmarkTitleIfOneExists = "";
		                } else {
			                String timeAsText = getMainActivity().getTime(lastTimeViewed*1000);
					    	resumeMenuBookmarkTitleIfOneExists = String.format("Resume '(%s) %s'", timeAsText, bookmarkText);
		                }
					}
				} catch (Exception e) {
					resumeMenuBookmarkTitleIfOneExists = "";
					// NOOP - there will be no Bookmark Title!
				}
		    }
		}
		
		/**
		 * Both titles are cleared before the request, so they read "" until the page arrives, and
		 * they stay "" on failure or when no page id above 0 is stored. lastTimeViewed is captured
		 * as final for the success handler.
		 */
		private void loadLastPageAndBookmarkTitles(int lastGuideViewedId) {
			final MainGuideActivity mainActivity = getMainActivity();
            final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainActivity);
            final int lastPageViewedId = knowledgeApp.getLastPageViewed(lastGuideViewedId);
            final int lastTimeViewed = knowledgeApp.getLastTimeViewed(lastGuideViewedId);
			resumeMenuPageTitleIfOneExists = "";
			resumeMenuBookmarkTitleIfOneExists = "";
            if (lastPageViewedId > 0) {
	            GetPageRequest getPageRequest = new GetPageRequest(mainActivity).withPageId(lastPageViewedId).withGuideId(lastGuideViewedId).withSuccessCallback(new Handler() {
	    	        public void handleMessage(Message msg) {
	    	        	String json = msg.getData().getSerializable("json").toString();
	    	        	setResumePageTitleFromJson(json);
	    	        	setResumeBookmarkTitleFromJson(json, lastTimeViewed);
	    	        }
	    	    }).withFailedCallback(new Handler() {
	    	        public void handleMessage(Message msg) {
	    	        	resumeMenuPageTitleIfOneExists = "";
	    	        	resumeMenuBookmarkTitleIfOneExists = "";
	    	    	}
	    	    });
	            GuideService guideService = GuideService.getInstance(mainActivity);
	            guideService.getPage(getPageRequest);
            }
		}
		
		private void loadImageThenShow(final View container, Guide guide) {
			MainGuideActivity mainActivity = getMainActivity();
			try {
				ImageView imageView = (ImageView) mainActivity.findViewById(R.id.library_resume_last_guide_image);
				// The panel becomes visible only once the image has loaded.
				UrlImageViewHelper.setUrlDrawable(imageView, guide.getCoverUrl(), R.drawable.loading, DateUtils.WEEK_IN_MILLIS, new UrlImageViewCallback() {
	                @Override
	                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
	                	container.setVisibility(View.VISIBLE);
	                }
	            });
			} catch (Throwable t) {
				container.setVisibility(View.INVISIBLE);
			}
		}
	}

	//  METHODS TO IMPLEMENT INTERFACES

	@Override
	public String getTitle() {
		// Resolved through the stored activity, so it works before the fragment is attached.
		return mainGuideActivity.getString(R.string.library_title);
	}

	@Override
	public MainGuideActivity getMainActivity() {
		return mainGuideActivity;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void afterLoadFragment() {
		// getActionBar exists only from Honeycomb on, so on older devices the action bar is left
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        ActionBar actionBar = getMainActivity().getActionBar();

	        actionBar.setIcon(R.drawable.ic_items_blue);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * The base class inflates this menu resource and finds its search item through
	 * getSearchMenuItemId.
	 */
	@Override
	public int getMenuId() {
		return R.menu.library;
	}

	@Override
	public int getSearchMenuItemId() {
		return R.id.action_search;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout) {
        super.onPrepareOptionsMenu(menu,drawerLayout);

    }

}
