/*
 * Hosts the app's single screen: a left navigation drawer with a pages list and a word index, and
 * a frame container whose fragment changes as the user moves through the cover, video pages,
 * related content, library and search results. After authentication, loadGuide fetches the page
 * list into navDestinationItems, and the pages ListView shows that list by position. It later
 * fetches the index words into navIndexItems; in library mode loadLibrary shows the library
 * instead. Fragment loads are replace-and-addToBackStack transactions that set activeFragment, and
 * activeFragment then drives the options menu, title, drawer lock and search routing. Replies from
 * GuideService arrive through Handler success callbacks passed with each request.
 */
package com.solvoto.free_retrieve_prod_2547;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.free_retrieve_prod_2547.adapter.NavDrawerListAdapter;
import com.solvoto.free_retrieve_prod_2547.auth.AuthenticationService;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetIndexRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetPagesRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.free_retrieve_prod_2547.communication.guide.GuideService;
import com.solvoto.free_retrieve_prod_2547.dialogs.AboutDialogHelper;
import com.solvoto.free_retrieve_prod_2547.dialogs.RelatedContentDialogHelper;
import com.solvoto.free_retrieve_prod_2547.dialogs.RelatedContentListDialogHelper;
import com.solvoto.free_retrieve_prod_2547.fragments.AbstractGuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.GuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.guide.HomeFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.guide.SearchGuideFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.guide.VideoPlayerFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.library.LibraryFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.library.SearchLibraryFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.RelatedContentFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.SearchRelatedContentFragment;
import com.solvoto.free_retrieve_prod_2547.fragments.store.SearchStoreFragment;
import com.solvoto.free_retrieve_prod_2547.helper.ApplicationHelper;
import com.solvoto.free_retrieve_prod_2547.helper.MessageBuilder;
import com.solvoto.free_retrieve_prod_2547.helper.ShareHelper;
import com.solvoto.free_retrieve_prod_2547.helper.ShortcutHelper;
import com.solvoto.free_retrieve_prod_2547.helper.ViewOnDesktopHelper;
import com.solvoto.free_retrieve_prod_2547.model.Guide;
import com.solvoto.free_retrieve_prod_2547.model.ItemIndexModel;
import com.solvoto.free_retrieve_prod_2547.model.NavDrawerItem;
import com.solvoto.free_retrieve_prod_2547.model.RelatedContent;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManager;
import com.solvoto.free_retrieve_prod_2547.preferences.PreferencesManagerFactory;
import com.solvoto.free_retrieve_prod_2547.preferences.RetrievePref;
import com.solvoto.free_retrieve_prod_2547.search.AutoCompleteSearchAdapter;
import com.solvoto.free_retrieve_prod_2547.views.ExceptionHandlingFragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGuideActivity extends ExceptionHandlingFragmentActivity {
    /**
     * Tag given to each back-stack entry this class adds, so all entries share one name.
     */
    public static final String FRAGMENT_HISTORY_TAG = "fragBack";

    /**
     * Fragment this activity treats as the one on screen. It is set just before or just after each
     * transaction commits, and reread from the fragment manager after a back press. Menu building,
     * search routing and drawer state all read it, and it is null until the first fragment load.
     */
    private GuideFragment activeFragment;
    private ActionBarDrawerToggle drawerToggle;
    private RelativeLayout drawerContainer;
    private DrawerLayout drawerLayout;
    /**
     * Title of the current fragment, kept so onDrawerClosed can put it back after the open drawer
     * showed drawerTitle.
     */
    private CharSequence title;
    private CharSequence drawerTitle;

    private ListView indexListView;
    private ListView pagesListView;
    private NavDrawerListAdapter navIndexAdapter;
    private NavDrawerListAdapter navDestinationsAdapter;


    /**
     * Rows of the pages list in display order. The positions used by displayView, getFirstPage,
     * getNavItemById and setActiveNavDrawerPage are indexes into this list. loadGuide replaces it
     * with the cover row, then each page followed by its bookmarks, then any related content rows.
     */
    private List<NavDrawerItem> navDestinationItems = new ArrayList<NavDrawerItem>();
    /**
     * Cover row of the current guide, kept so updateHomePageNavItem can rename it in place.
     */
    private NavDrawerItem homePageNavDrawerItem = null;
    /**
     * Words of the drawer index. An empty list means not yet loaded, which is what initIndexData
     * and the index tab check before fetching.
     */
    private List<NavDrawerItem> navIndexItems = new ArrayList<NavDrawerItem>();
    /**
     * The one wait dialog used by every working(true) and working(false) call; it is created once
     * and kept across onRestart.
     */
    private Dialog progress;
    /**
     * Read from a string resource; when true, the crash handler also opens an email draft with the
     * stack traces.
     */
    private boolean useEmailErrorHandler;
    /**
     * Handler that was the process default before this class installed its own. It is static, so
     * it outlives each activity instance, and the crash handler passes every crash on to it.
     */
    private static Thread.UncaughtExceptionHandler systemErrorHandler;


    /**
     * Rebuilds the whole screen on restart by running the same setup as onCreate, including
     * authentication and loading of the guide or library.
     */
    @Override protected void onRestart() {
        super.onRestart();
        myOnCreate();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The app starts over from sign-in, so fragments of a saved state are not brought back.
        super.onCreate(null);
        myOnCreate();
    }

    /**
     * Dismisses the wait dialog so its window does not outlive the activity.
     */
    @Override protected void onDestroy() {
        progress.dismiss();
        super.onDestroy();
    }


    /**
     * Shared setup for onCreate and onRestart. It installs the error handler, sets up the action
     * bar, wait dialog, layout, drawer lists and toggle, then starts authentication, which leads
     * to a guide or the library. It also schedules a delayed record of the run time.
     */
    private void myOnCreate() {
        // The resource holds "true" or "false"; any other text parses as false.
        useEmailErrorHandler = Boolean.parseBoolean(this.getString(R.string.guide_use_email_error_handler));
        setupErrorHandler();

        // getActionBar returns null when the window has no action bar, and any failure in this
        // block is ignored.
        try {
            setTitle("");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().setIcon(R.drawable.blank);
            }
        } catch (Exception e) {

        }


        // Built only once per activity instance, so a restart reuses the dialog. ProgressDialog
        // builds its own layout when first shown, so setContentView comes after show() to replace
        // it. The window is then placed at the top center, a fifth of the screen down.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setCancelable(true);
            progress.show();
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);

            WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wmlp.verticalMargin = .2f;

            progress.getWindow().setAttributes(wmlp);
        }

        // The layout must be in place before the findViewById calls below.
        setContentView(R.layout.activity_main);
        // The wait dialog stays up until something calls working(false).
        working(true);

        // Both titles start from the activity's current title; later calls to the overridden
        // setTitle change only title.
        title = drawerTitle = getTitle();

        drawerContainer = (RelativeLayout) findViewById(R.id.list_slidermenu_container);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        pagesListView = (ListView) findViewById(R.id.list_drawer_pages_listview);
        // Clicks on the pages list open the row's page or bookmark. Fast scroll stays visible on
        // both lists.
        pagesListView.setOnItemClickListener(new SlideMenuClickListener());
        pagesListView.setFastScrollAlwaysVisible(true);
        pagesListView.setFastScrollEnabled(true);

        // The index list gets this listener now and again when initIndexData builds its adapter.
        indexListView = (ListView) findViewById(R.id.list_drawer_index_listview);
        indexListView.setOnItemClickListener(new OnIndexItemClickListener());

        indexListView.setFastScrollEnabled(true);
        indexListView.setFastScrollAlwaysVisible(true);

        // Header row shown before a guide loads; loadGuide later replaces navDestinationItems,
        // which drops this row.
        navDestinationItems.add(NavDrawerItem.header(getString(R.string.app_name), R.drawable.knowledge_book_icon));


        // Enables the home button, which onOptionsItemSelected sends to the drawer toggle or to
        // onBackPressed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setIcon(R.drawable.blank);
        }

        // The toggle draws the home indicator and swaps the action bar title: drawerTitle while
        // the drawer is open, the fragment's title after it closes. invalidateOptionsMenu on both
        // edges makes onPrepareOptionsMenu run again with the new drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            public void onDrawerClosed(View view) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setTitle(title);
                    invalidateOptionsMenu();
                }
            }

            public void onDrawerOpened(View drawerView) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getActionBar().setTitle(drawerTitle);
                    invalidateOptionsMenu();
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // handleMessage is called directly below with a null message, so authentication starts at
        // once on this thread and not through the message queue. AuthenticationService receives
        // AfterAuthenticatedCallable, which chooses between guide and library.
        Handler authenticatedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AuthenticationService authenticationService = new AuthenticationService(MainGuideActivity.this, new AfterAuthenticatedCallable());
                authenticationService.init();
            }
        };

        authenticatedHandler.handleMessage(null);

        // after a second, record the "last run" time for this guide
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Posting a null Runnable leaves the message without a callback, so Handler
                // dispatch falls through to this handleMessage one second later on the main
                // thread. The stored value is a JSON object mapping each guide id to its last run
                // time in milliseconds, and this guide's entry is overwritten on each run.
                try {
                    PreferencesManager<RetrievePref> preferencesManager = PreferencesManagerFactory.getSharedInstance();
                    String lastRunJson = preferencesManager.getString(RetrievePref.LAST_RUN_JSON, MainGuideActivity.this);
                    String guideId = MainGuideActivity.this.getString(R.string.guide_id);
                    // If the stored string is not a JSON object, the constructor throws, nothing
                    // is saved, and only a warning is logged.
                    JSONObject json = new JSONObject(lastRunJson);
                    json.put(guideId, new Date().getTime());
                    preferencesManager.put(RetrievePref.LAST_RUN_JSON, json.toString(), MainGuideActivity.this);

                    // JSONObject.get throws JSONException when key "0" is absent, so that case
                    // ends in the warning log after the new time has already been stored.
                    boolean hasAtLeastOneRecordedTime = json.get("0") != null;
                } catch (JSONException e) {
                    Log.w(MainGuideActivity.this.getClass().getSimpleName(), e.getMessage());
                }
            }
        }.postDelayed(null, 1000);
    }

    /**
     * This replaces the default uncaught-exception handler for every thread in the process. Any
     * crash shows a toast, can open an email with the stack traces, finishes this activity, then
     * goes on to the handler the process had before.
     */
    private void setupErrorHandler() {
        Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                // The toast is posted to the UI thread because the crash can come from any thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainGuideActivity.this, "rGuide has crashed.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                if (useEmailErrorHandler) {

                    try {
                        // Walks the cause chain and appends each throwable's message and full
                        // stack trace, so the causes of a wrapped exception are included as well.
                        StringBuffer sb = new StringBuffer();
                        Throwable t = ex;
                        while (t != null) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            t.printStackTrace(pw);

                            pw.flush();
                            pw.close();
                            sb.append("\r\n" + t.getMessage() + " : " + sw.getBuffer().toString());
                            // go deep
                            t = t.getCause();
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("plain/text");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "android slider error: ");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                        // A failure to start the mail intent is swallowed, so the handler still
                        // reaches finish and the earlier handler.
                        startActivity(sendIntent);
                    } catch (Exception ex2) {
                        // ignore
                    }

                }
                finish();
                // Passing the crash on lets the earlier default handler do its own crash handling
                // after this activity finishes.
                if (systemErrorHandler != null) systemErrorHandler.uncaughtException(thread, ex);
            }
        };
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each call builds a new anonymous handler of the same class. If the current default is
        // already one of these from an earlier myOnCreate, systemErrorHandler keeps the handler
        // saved at that time, so it is not replaced by one of this class's own handlers.
        if (current == null || current.getClass() != onRuntimeError.getClass()) systemErrorHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
    }

    /**
     * Fetches the index words once: it does nothing while navIndexItems has entries. The success
     * callback flattens every page's words into navIndexItems, then builds the alphabetical
     * adapter and rebinds the search view.
     */
    private void initIndexData() {
        if (navIndexItems.isEmpty()) {
            final GetIndexRequest getIndexRequest = new GetIndexRequest(this);
            getIndexRequest.withSuccessCallback(new Handler() {
                @Override public void handleMessage(Message message) {
                    JSONArray json = new JSONArray();
                    try {
                        Bundle data = message.getData();
                        // The reply text sits under the "json" key of the message bundle.
                        String string = data.getSerializable("json").toString();
                        // This exact text marks an empty list and ends the callback without
                        // building an adapter.
                        if (string.equalsIgnoreCase("{\"list\": [\n]}")) {
                            return;
                        }
                        json = new JSONArray(string);
                    } catch (JSONException e) {
                        // Unparsable JSON also ends the callback. Other failures are reported to
                        // the failure callback, and parsing then goes on with the empty array,
                        // which still builds an adapter from the words already collected.
                        return;
                    } catch (Exception e) {
                        getIndexRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    }

                    JSONObject page;
                    JSONArray wordArray;
                    JSONArray blacklist;
                    String word;

                    // Blacklists are collected as pages are read, so each word is checked against
                    // the blacklist of its own page and of the pages before it.
                    List<String> blacklistMaster = new ArrayList<String>();

                    for (int i = 0; i < json.length(); i++) {
                        try {
                            page = json.getJSONObject(i);
                            wordArray = page.getJSONArray("words");

                            if (page.has("blacklist")) {
                                // add in everything on the blacklist for this page to the master list of blacklisted words to be added later
                                blacklist = page.getJSONArray("blacklist");
                                for (int i2 = 0; i2 < blacklist.length(); i2++) {
                                    blacklistMaster.add(blacklist.getString(i2));
                                }
                            }

                            for (int j = 0; j < wordArray.length(); j++) {
                                try {
                                    word = wordArray.getString(j);
                                    // ignore anything on the blacklist (case sensitive)
                                    if (word.length() > 2) {
                                        // Words of two letters or fewer were already skipped, so
                                        // "of" is dropped and "map" is kept. The match against the
                                        // blacklist is exact, and there is no duplicate check, so
                                        // a word listed on two pages shows up twice.
                                        if (!blacklistMaster.contains(word)) {
                                            navIndexItems.add(NavDrawerItem.index(word));
                                        }
                                    }
                                } catch (JSONException ex2) {
                                    // ignore
                                }
                            }
                        } catch (JSONException ex) {
                            // ignore
                        }
                    }

                    // A new adapter over navIndexItems is built each time this callback gets that
                    // far, and the click listener is set again with it.
                    navIndexAdapter = new NavDrawerListAdapter(MainGuideActivity.this, navIndexItems, NavDrawerListAdapter.SectionIndexMethod.ALPHABETICAL);
                    indexListView.setOnItemClickListener(new OnIndexItemClickListener());
                    indexListView.setAdapter(navIndexAdapter);

                    // The search view is looked up in the window by the fragment's search menu
                    // item id. When it is found, its query listener and suggestions are set again,
                    // so suggestions use the words just loaded.
                    if (getActiveFragment() != null && findViewById(getActiveFragment().getSearchMenuItemId()) instanceof SearchView) {
                        SearchView searchView = (SearchView) findViewById(getActiveFragment().getSearchMenuItemId());
                        searchView.setOnQueryTextListener(new SearchQueryTextListener(searchView));
                        if (getActiveFragment().shouldShowSearchAutoComplete()) {
                            searchView.setSuggestionsAdapter(new AutoCompleteSearchAdapter(MainGuideActivity.this, navIndexItems));
                        }
                    }

                }
            });

            GuideService.getInstance(this).getIndex(getIndexRequest);
        }
    }

    public ListView getPagesListView() {
        return pagesListView;
    }

    /**
     * Inflates only the active fragment's menu. With no fragment, or a menu id of 0, it returns
     * false and no options menu is shown. On Honeycomb and later the search action view gets the
     * searchable config, the shared query listener and, when the fragment asks for it, word
     * suggestions from navIndexItems; an adapter that is already set is kept. The fragment then
     * adjusts the menu itself.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean toreturn = false;
        GuideFragment activeFragment = getActiveFragment();
        if (activeFragment != null && activeFragment.getMenuId() != 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(activeFragment.getMenuId(), menu);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (activeFragment.getSearchMenuItemId() > 0 && menu.findItem(activeFragment.getSearchMenuItemId()) != null) {
                    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

                    SearchView searchView = (SearchView) menu.findItem(activeFragment.getSearchMenuItemId()).getActionView();
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                    if (getActiveFragment().shouldShowSearchAutoComplete()) {
                        if (searchView.getSuggestionsAdapter() == null) {
                            searchView.setSuggestionsAdapter(new AutoCompleteSearchAdapter(MainGuideActivity.this, navIndexItems));
                        }
                    }

                    searchView.setOnQueryTextListener(new SearchQueryTextListener(searchView));
                }
            }

            activeFragment.onCreateOptionsMenu(menu);

            toreturn = super.onCreateOptionsMenu(menu);
        }
        return toreturn;
    }

    /**
     * The drawer toggle gets the event first; when it does not consume it, the home button acts as
     * back. Other items go to the active fragment and then to the default handling, whose result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            if (activeFragment != null) {
                activeFragment.onOptionsItemSelected(item);
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Routes a submitted query by the type of the active fragment. Library screens search the
     * library on the shelf chosen in the spinner, a related-content search stays in related
     * content, and every other screen searches the guide.
     */
    private class SearchQueryTextListener implements SearchView.OnQueryTextListener {
        final SearchView searchView;

        public SearchQueryTextListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Collapses the search field before the results load.
            searchView.setIconified(true);
            if (getActiveFragment() instanceof LibraryFragment || getActiveFragment() instanceof SearchLibraryFragment) {
                Spinner shelvesSpinner = (Spinner) findViewById(R.id.library_shelves_spinner);
                String selectedShelf = shelvesSpinner.getSelectedItem().toString();

                loadSearchLibraryFragmentForQuery(query, selectedShelf);
            } else if (getActiveFragment() instanceof SearchRelatedContentFragment) {
                loadSearchRelatedContentFragmentForQuery(query);
            } else {
                loadSearchGuideFragmentForQuery(query);
            }
            // Returning true tells SearchView the query is handled, so it does not launch its own
            // search intent.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false lets SearchView handle typing itself, including showing suggestions.
            return false;
        }
    }

    /**
     * Lets the active fragment adjust the menu with access to the drawer layout.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        GuideFragment guideFragment = getActiveFragment();
        if (guideFragment != null) {
            guideFragment.onPrepareOptionsMenu(menu, drawerLayout);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The public form selects position 0, the cover row.
     */
    public void displayView(NavDrawerItem navItem) {
        displayView(navItem, 0);
    }

    /**
     * Related content rows open a dialog and leave the current fragment as it is. Other rows map
     * to a fragment; a HEADER row maps to null, so clicking it does nothing. The row at index is
     * checked at once and again in a posted Runnable that runs after the current UI work, which
     * scrolls to it and keeps it checked.
     */
    private void displayView(NavDrawerItem navItem, int index) {
        if (navItem != null && navItem.getItemType() != null && navItem.getItemType() == NavDrawerItem.ItemType.RELATED_CONTENT) {
            // related content item
            new RelatedContentDialogHelper((RelatedContent) navItem.getModel(), this).show();
        } else {
            Fragment fragment = getFragmentForItem(navItem);
            if (fragment != null) {
                loadFragment(fragment);
                final int position = index;
                pagesListView.setItemChecked(position, true);
                pagesListView.clearFocus();
                this.pagesListView.post(new Runnable() {
                    @Override
                    public void run() {
                        pagesListView.setSelection(position);
                        pagesListView.setItemChecked(position, true);
                    }
                });
            }
        }
    }

    /**
     * Brings the screen in line with activeFragment after a load or back press. It closes the
     * drawer; for a fragment without a drawer it hides the drawer, locks it closed and turns off
     * the indicator. It then sets the title and hides the keyboard. The fragment's own
     * afterLoadFragment runs last.
     */
    public void afterLoadFragment() {
        drawerLayout.closeDrawer(drawerContainer);
        if (activeFragment != null) {
            findViewById(R.id.list_slidermenu_container).setVisibility(activeFragment.shouldShowNavDrawer() ? View.VISIBLE : View.GONE);
            drawerLayout.setDrawerLockMode(activeFragment.shouldShowNavDrawer() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getDrawerToggle().setDrawerIndicatorEnabled(activeFragment.shouldShowNavDrawer());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar actionBar = getActionBar();
                actionBar.setIcon(activeFragment.shouldShowNavDrawer() ? R.drawable.ic_drawer : R.drawable.blank);
                // Without a drawer the home button shows the up arrow, which onOptionsItemSelected
                // turns into back.
                actionBar.setDisplayHomeAsUpEnabled(!activeFragment.shouldShowNavDrawer());
            }
            setTitle(activeFragment.getTitle());

            // hack the keyboard to be hidden
            try {
                // Hiding the keyboard needs a focused view for its window token; with no focus
                // nothing is done.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {

            }
        }

        // Delayed rebuild, through the null-Runnable post, so the menu matches the fragment once
        // the committed transaction has run.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    invalidateOptionsMenu();
            }
        }.postDelayed(null, 500);

        activeFragment.afterLoadFragment();
    }

    /**
     * activeFragment is set before the transaction, so afterLoadFragment and the menu code see the
     * new fragment. Video pages turn on the wait dialog. commit only schedules the transaction, so
     * afterLoadFragment runs before the fragment's view exists.
     */
    public void loadFragment(Fragment fragment) {
        activeFragment = (GuideFragment) fragment;
        if (fragment instanceof VideoPlayerFragment) {
            working(true);
        }
        // Every load is added to the back stack that onBackPressed walks.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).replace(R.id.frame_container, fragment).addToBackStack(FRAGMENT_HISTORY_TAG).commit();
        MainGuideActivity.this.afterLoadFragment();
    }


    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Maps a row type to a new fragment. Null, cover and unknown types give the home fragment;
     * pages and bookmarks give the video player built from the row; related content gives its
     * detail fragment; a header gives null.
     */
    private Fragment getFragmentForItem(NavDrawerItem navItem) {
        AbstractGuideFragment fragment = null;
        if (navItem == null) {
            fragment = new HomeFragment();
        } else {
            switch (navItem.getItemType()) {
                case COVER_HEADER:
                    fragment = new HomeFragment();
                    break;
                case HEADER:
                    fragment = null;
                    break;
                case PAGE:
                    fragment = new VideoPlayerFragment(navItem);
                    break;
                case VIDEO_BOOKMARK:
                    fragment = new VideoPlayerFragment(navItem);
                    break;
                case RELATED_CONTENT:
                    RelatedContent relatedContent = (RelatedContent) navItem.getModel();
                    fragment = new RelatedContentFragment(relatedContent);
                    break;
                default:
                    fragment = new HomeFragment();
                    break;
            }
        }
        return fragment;
    }


    public GuideFragment getActiveFragment() {
        return activeFragment;
    }

    /**
     * Shows or hides the shared wait dialog. hide keeps the dialog so it can be shown again,
     * unlike dismiss. Errors are printed and ignored.
     */
    public void working(boolean working) {
        if (working) {
            try {
                progress.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (!working) {
            try {
                progress.hide();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the text for onDrawerClosed and writes it to the action bar on Honeycomb and later,
     * without calling the inherited setTitle.
     */
    @Override public void setTitle(CharSequence title) {
        this.title = title;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setTitle(this.title);
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has
        // occurred.
        drawerToggle.syncState();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the home tutorial cover if it is in the layout, tells the active fragment, and saves
     * the seen flag.
     */
    public void dismissHomeTutorial(View view) {
        try {
            findViewById(R.id.home_tutorial_cover).setVisibility(View.GONE);
        } catch (Exception e) {

        }
        getActiveFragment().onTutorialDismissed();
        PreferencesManagerFactory
                .getSharedInstance()
                .put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, this);
    }

    /**
     * Same steps as dismissHomeTutorial for the video tutorial cover and its flag.
     */
    public void dismissVideoTutorial(View view) {
        try {
            findViewById(R.id.video_tutorial_cover).setVisibility(View.GONE);
        } catch (Exception e) {

        }
        getActiveFragment().onTutorialDismissed();
        PreferencesManagerFactory
                .getSharedInstance()
                .put(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, true, this);
    }


    /**
     * Clears the three seen flags and the saved resume position. With a saved page of 0,
     * displayStartOrResumeBlock shows the get-started block.
     */
    public void onClickResetTutorials(MenuItem item) {
        PreferencesManagerFactory
                .getSharedInstance()
                .put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, false, this)
                .put(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, false, this)
                .put(RetrievePref.HAS_SEEN_SEARCH_TUTORIAL, false, this);

        // And reset last viewed awareness
        KnowledgeApp.getInstance(this)
                .putLastPageViewedForCurrentGuide(0)
                .putLastTimeViewedForCurrentGuide(0);
    }


    /**
     * In library mode the shortcut is for the current guide, looked up in the library; if the
     * guide is not there, nothing happens. Outside library mode the helper's one-argument form is
     * used.
     */
    public void onClickAddToHomeScreen(MenuItem item) {
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        if (knowledgeApp.isActAsLibrary()) {
            if (knowledgeApp.isActAsLibrary()) {
                if (knowledgeApp.getLibrary() != null && knowledgeApp.getLibrary().findGuideById(knowledgeApp.getGuideId()) != null) {
                    final Guide guide = knowledgeApp.getLibrary().findGuideById(knowledgeApp.getGuideId());



                    // A cover bitmap from UrlImageViewHelper's cache is used at once; otherwise
                    // the cover is fetched and the shortcut is made in the load callback.
                    String coverUrl = guide.getCoverUrl();
                    Bitmap cachedBitmap = UrlImageViewHelper.getCachedBitmap(coverUrl);
                    if (cachedBitmap != null) {
                        try {
                            ShortcutHelper.addToHome(this, guide.getTitle(), cachedBitmap, guide.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        working(false);
                        Toast.makeText(this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();

                    } else {

                        UrlImageViewHelper.loadUrlDrawable(this, coverUrl, new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), loadedBitmap, guide.getId());
                                Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                                working(false);
                            }
                        });

                    }


                }
            }
        } else {
            ShortcutHelper.addToHome(this);
        }

    }


    /**
     * Shows the helper's message and asks it for the welcome email.
     */
    public void onClickViewOnDesktop(MenuItem item) {
        final MainGuideActivity activity = this;
        class SendWelcomeMessage extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                new ViewOnDesktopHelper(activity).displayMessage().requestWelcomeEmail();
                return null;
            }
        }

        new SendWelcomeMessage().doInBackground();
    }

    public void onClickShareKnowledge(MenuItem item) {
        ShareHelper.share(this);
    }

    /**
     * The menu-item and view forms both end in ShareHelper.find.
     */
    public void onClickFindKnowledge(MenuItem menuItem) {
        onClickFindKnowledge();
    }

    public void onClickFindKnowledge(View view) {
        onClickFindKnowledge();
    }

    public void onClickFindKnowledge() {
        ShareHelper.find(this);
    }

    /**
     * The last non-null fragment of the fragment manager's list is the one on screen; popping the
     * back stack brings back the one before it, which becomes active. If there is no earlier
     * fragment, the activity finishes.
     */
    @Override public void onBackPressed() {
        // The drawer highlight is cleared on the UI thread before the stack changes.
        try {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    clearActiveNavDrawerPage();
                }
            });

            // Collects the manager's non-null fragments in order; the last one is the fragment
            // being left.
            Deque<Fragment> frags = new ArrayDeque<Fragment>();

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag != null) {
                    frags.add(frag);
                }
            }

            // Example: with [Home, Search, Video] on the back stack, Video is the source and Search
            // becomes active. With only [Home], the activity finishes.
            Fragment sourceFrag = frags.pollLast();
            // One back-stack entry or fewer means there is nothing earlier to go back to.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
            } else {
                // Pops the back stack and takes the fragment now in frame_container as the active
                // one. It then removes the fragment being left and reapplies the drawer, title and
                // menu state.
                super.onBackPressed();
                activeFragment = (GuideFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
                getSupportFragmentManager().beginTransaction().remove(sourceFrag).commit();
                afterLoadFragment();
            }
        } finally {
            // The menu is rebuilt at once and again after 500 ms, once the pop has run.
            invalidateOptionsMenu();
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    invalidateOptionsMenu();
                }
            }.postDelayed(null, 500);


        }

    }


    public List<NavDrawerItem> getNavDestinationItems() {
        return navDestinationItems;
    }

    /**
     * Passed to AuthenticationService in myOnCreate. In library mode, a launch from a home screen
     * shortcut loads that guide, and a shortcut id of 0 or less loads nothing. Library mode
     * without the extra shows the library, and single-guide mode loads the guide.
     */
    private class AfterAuthenticatedCallable implements Callable {

        @Override public Object call() throws Exception {
            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(MainGuideActivity.this);
            boolean actAsLibrary = knowledgeApp.isActAsLibrary();

            // Get the Intent that started this activity and extract the guide id from a home screen shortcut
            Intent intent = getIntent();
            if (actAsLibrary && intent != null && intent.hasExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID)) {
                int targetGuideId = intent.getIntExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 0);
                if (targetGuideId > 0) {
                    knowledgeApp.setGuide(targetGuideId, "", "");
                    loadGuide();
                }
            } else if (actAsLibrary) {
                loadLibrary();
            } else {
                loadGuide();
            }

            return null;
        }
    }

    /**
     * Opens the first PAGE row and highlights it; if there are no page rows, nothing happens.
     */
    public void onGetStartedClick(View view) {
        ItemIndexModel<NavDrawerItem> firstPage = getFirstPage();
        if (firstPage != null) {
            displayView(firstPage.getItem(), firstPage.getIndex());
            setActiveNavDrawerPage(firstPage.getItem(), firstPage.getIndex());
        }
    }

    /**
     * A saved page id of 0 means there is nothing to resume, so it starts from the first page.
     * Otherwise the saved page becomes a bookmark row at the saved seconds, placed at that page's
     * list index: page 12 left at 95 seconds opens a bookmark for page 12 at 95. A saved id that
     * is no longer in the list opens nothing.
     */
    public void onResumeClick(View view) {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        int lastViewedPageId = knowledgeApp.getLastPageViewedForCurrentGuide();
        int lastViewedSeconds = knowledgeApp.getLastTimeViewedForCurrentGuide();

        if (lastViewedPageId == 0) {
            onGetStartedClick(view);
        } else if (lastViewedPageId != 0) {
            ItemIndexModel<NavDrawerItem> page = getNavItemById(lastViewedPageId, NavDrawerItem.ItemType.PAGE);
            if (page != null) {
                NavDrawerItem navDrawerItem = page.getItem();
                NavDrawerItem newNavDrawerItem = NavDrawerItem.bookmark(navDrawerItem.getTitle(), navDrawerItem.getId(), lastViewedSeconds);
                displayView(newNavDrawerItem, page.getIndex());
                setActiveNavDrawerPage(newNavDrawerItem, page.getIndex());
            }
        }
    }

    /**
     * Linear scan; the index is the row's position in the pages drawer. Returns null when the
     * guide has no PAGE rows.
     */
    public ItemIndexModel getFirstPage() {
        for (int i = 0; i < navDestinationItems.size(); i++) {
            NavDrawerItem item = navDestinationItems.get(i);
            if (item.getItemType() == NavDrawerItem.ItemType.PAGE) {
                return new ItemIndexModel(item, i);
            }
        }
        return null;
    }

    /**
     * Matches both id and type because bookmark rows also carry a page id; the first match wins.
     */
    public ItemIndexModel getNavItemById(int id, NavDrawerItem.ItemType type) {
        for (int i = 0; i < navDestinationItems.size(); i++) {
            NavDrawerItem item = navDestinationItems.get(i);
            if (item.getId() == id && item.getItemType() == type) {
                return new ItemIndexModel(item, i);
            }
        }
        return null;
    }

    /**
     * Shows the "resume" block for the last viewed page, or the "get started" block
     * with the first page when there is nothing to resume.
     */
    public void displayStartOrResumeBlock() {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        int lastViewedPageId = knowledgeApp.getLastPageViewedForCurrentGuide();
        int lastViewedSeconds = knowledgeApp.getLastTimeViewedForCurrentGuide();

        if (lastViewedPageId > 0) {
            ItemIndexModel<NavDrawerItem> page = getNavItemById(lastViewedPageId, NavDrawerItem.ItemType.PAGE);
            // A saved page missing from the list is stale: the resume block is hidden and the
            // saved values are cleared. Setting lastViewedPageId to 0 makes the get-started branch
            // below run.
            if (page == null) {
                findViewById(R.id.cover_resume).setVisibility(View.GONE);
                lastViewedPageId = 0;
                knowledgeApp.putLastPageViewedForCurrentGuide(0).putLastTimeViewedForCurrentGuide(0);
            } else {
                TextView resumePageTextView = (TextView) findViewById(R.id.cover_resume_page);
                TextView resumeTimeTextView = (TextView) findViewById(R.id.cover_resume_bookmark_time);
                String pageTitleString = page.getItem().getTitle();
                resumePageTextView.setText(pageTitleString);
                resumePageTextView.setVisibility(View.VISIBLE);
                // The bookmark text is filled in after a short delay; see
                // addBookmarkTextToResumeTime.
                addBookmarkTextToResumeTime(resumeTimeTextView, lastViewedPageId, lastViewedSeconds, pageTitleString);
                resumeTimeTextView.setVisibility(View.VISIBLE);

                findViewById(R.id.cover_resume).setVisibility(View.VISIBLE);
                findViewById(R.id.cover_get_started).setVisibility(View.GONE);
            }
        }

        // Get-started shows "with" plus the first page's title; with no pages, the text view keeps
        // its layout text.
        if (lastViewedPageId == 0) {
            ItemIndexModel<NavDrawerItem> firstPage = getFirstPage();
            String firstPageTextString = "";
            if (firstPage != null) {
                TextView firstPageTextView = (TextView) findViewById(R.id.cover_get_started_text);
                firstPageTextString = firstPage.getItem().getTitle();
                firstPageTextView.setText("with " + firstPageTextString);
            }

            findViewById(R.id.cover_get_started).setVisibility(View.VISIBLE);
            findViewById(R.id.cover_resume).setVisibility(View.GONE);
        }
    }

    /**
     * Shows which bookmark the saved time falls in, 100 ms later through the null-Runnable post.
     * Rows with the saved page id are taken in reverse list order, and the first whose seconds do
     * not exceed the saved seconds wins. With rows at 30 and 90 seconds and 60 seconds viewed, the
     * 30-second row is chosen.
     */
    private void addBookmarkTextToResumeTime(final TextView resumeTimeTextView, final int lastViewedPageId, final int lastViewedSeconds, final String pageTitleString) {
        // shows the title of the last bookmark reached on the page, after a short delay
        Handler useBookmarkForResumeHandler = new Handler() {
            @Override public void handleMessage(Message msg) {

                // Seconds are turned into milliseconds for getTime.
                String timeAsText = getTime(lastViewedSeconds * 1000);

                String lastBookmarkTitle = "";
                List<NavDrawerItem> sameIdItems = new ArrayList<NavDrawerItem>();
                for (NavDrawerItem item : navDestinationItems) {
                    if (item.getId() == lastViewedPageId) {
                        sameIdItems.add(item);
                    }
                }

                Collections.reverse(sameIdItems);
                try {
                    for (NavDrawerItem item : sameIdItems) {
                        if (item.getSeconds() <= lastViewedSeconds) {
                            lastBookmarkTitle = item.getTitle();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // ignore
                }

                // When the chosen title equals the page title, ignoring case, the time line is
                // hidden; if no row matched, the title stays empty.
                if (lastBookmarkTitle.equalsIgnoreCase(pageTitleString)) {
                    resumeTimeTextView.setVisibility(View.GONE);
                } else {
                    // Titles over 28 characters become their first 26 plus "...", 29 characters in
                    // all. A saved time of 0 shows the title alone; otherwise 95 seconds shows as
                    // "Intro (01:35)".
                    if (lastBookmarkTitle.length() > 28) {
                        lastBookmarkTitle = lastBookmarkTitle.substring(0, 26) + "...";
                    }
                    if (lastViewedSeconds == 0) {
                        resumeTimeTextView.setText(lastBookmarkTitle);
                    } else {
                        resumeTimeTextView.setText(String.format("%s (%s)", lastBookmarkTitle, timeAsText));
                    }

                    super.handleMessage(msg);
                }
            }
        };

        useBookmarkForResumeHandler.postDelayed(null, 100);
    }

    /**
     * Formats milliseconds as mm:ss, or HH:mm:ss when there are hours.
     */
    public String getTime(int milliseconds) {

        // 3725000 ms gives 5 s, 2 min and 1 h, so "01:02:05"; 65000 ms gives "01:05". Hours wrap
        // at 24, so 25 hours shows as 01.
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = (milliseconds / (1000 * 60 * 60)) % 24;

        StringBuilder fMinutes = new StringBuilder(String.valueOf(minutes));
        StringBuilder fSeconds = new StringBuilder(String.valueOf(seconds));
        StringBuilder fHours = new StringBuilder(String.valueOf(hours));

        // Single digits get a leading zero.
        if (fSeconds.length() == 1)
            fSeconds = fSeconds.insert(0, "0");
        if (fMinutes.length() == 1)
            fMinutes = fMinutes.insert(0, "0");
        if (fHours.length() == 1)
            fHours = fHours.insert(0, "0");

        return hours <= 0 ? fMinutes + ":"
                + fSeconds : fHours + ":" + fMinutes + ":" + fSeconds;
    }


    /**
     * Handles clicks on drawer pages. The home tutorial cover is hidden if present, then the row's
     * NavDrawerItem, read from the row view's tag, is opened and highlighted at the clicked
     * position. Rows without such a tag are only logged.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                findViewById(R.id.home_tutorial_cover).setVisibility(View.GONE);
            } catch (Exception ex) {

            }

            if (view.getTag() != null && view.getTag() instanceof NavDrawerItem) {
                NavDrawerItem navDrawerItem = (NavDrawerItem) view.getTag();
                displayView(navDrawerItem, position);
                setActiveNavDrawerPage(navDrawerItem, position);

            } else {
                Log.w("MainActivity", "Unknown item was clicked.");
            }
        }

    }

    /**
     * The drawer tab buttons call this with their own view id.
     */
    public void onClickLoadDrawerContents(View view) {
        int id = view.getId();
        onClickLoadDrawerContents(id);
    }

    /**
     * Switches the drawer between the pages list and the index list and marks the chosen tab. The
     * index is fetched the first time its tab opens while it is empty, and its list fills once the
     * fetch callback sets the adapter. Any other id changes nothing.
     */
    public void onClickLoadDrawerContents(int id) {
        View pagesButton = findViewById(R.id.drawer_button_for_pages);
        View indexButton = findViewById(R.id.drawer_button_for_index);

        Drawable selectedDrawable = getResources().getDrawable(R.drawable.drawer_layout_button_selected);
        Drawable unselectedDrawable = getResources().getDrawable(R.drawable.drawer_layout_button_deselected);

        switch (id) {
            case R.id.drawer_button_for_pages:
                pagesButton.setBackground(selectedDrawable);
                indexButton.setBackground(unselectedDrawable);

                pagesListView.setVisibility(View.VISIBLE);
                indexListView.setVisibility(View.GONE);
                break;
            case R.id.drawer_button_for_index:
                if (navIndexItems.isEmpty()) {
                    initIndexData();
                }

                pagesButton.setBackground(unselectedDrawable);
                indexButton.setBackground(selectedDrawable);

                pagesListView.setVisibility(View.GONE);
                indexListView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * An index click searches the guide for the tapped word. The row's title text is read, the
     * drawer returns to the pages tab and closes, then the search fragment loads; any failure is
     * ignored.
     */
    private class OnIndexItemClickListener implements ListView.OnItemClickListener {


        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onViewClicked(view);
        }


        private void onViewClicked(View view) {
            try {
                String query = ((TextView) view.findViewById(R.id.title)).getText().toString();
                MainGuideActivity.this.onClickLoadDrawerContents(R.id.drawer_button_for_pages);
                MainGuideActivity.this.drawerLayout.closeDrawer(MainGuideActivity.this.drawerContainer);
                MainGuideActivity.this.loadSearchGuideFragmentForQuery(query);
            } catch (Exception ex) {
                // ignore
            }
        }


    }

    /**
     * Parses the second argument as a number and truncates it toward zero, so "2.7" gives 2. Null,
     * "0" and unparsable text give 0, and the result is passed on as the int seconds of loadPage.
     */
    public void loadPage(int pageId, String minutesFromString) {
        double minutesTotal = 0;
        if (minutesFromString == null) {
            minutesFromString = "0";
        }
        if (minutesFromString.equalsIgnoreCase("0")) {
            minutesTotal = 0;
        } else {
            try {
                minutesTotal = Double.parseDouble(minutesFromString);
            } catch (Exception ex) {
            }
        }

        loadPage(pageId, (int) minutesTotal);
    }

    /**
     * A page listed in the drawer opens as a bookmark at the given seconds, at its own list index.
     * Otherwise an untitled row opens at index 0, as a plain page when seconds is 0 and as a
     * bookmark otherwise.
     */
    public void loadPage(int pageId, int seconds) {
        ItemIndexModel<NavDrawerItem> navItemById = getNavItemById(pageId, NavDrawerItem.ItemType.PAGE);

        if (navItemById != null) {
            NavDrawerItem item = navItemById.getItem();
            NavDrawerItem page = NavDrawerItem.bookmark(item.getTitle(), item.getId(), seconds);
            displayView(page, navItemById.getIndex());
        } else {
            // page is not in the nav drawer list
            displayView(seconds == 0 ? NavDrawerItem.page("", pageId) : NavDrawerItem.bookmark("", pageId, seconds), 0);
        }
    }

    public void loadPage(int pageId) {
        loadPage(pageId, "0");
    }


    /**
     * Replaces the content with a guide search for the query and records it as active after
     * committing. Unlike loadFragment, this does not call afterLoadFragment.
     */
    public void loadSearchGuideFragmentForQuery(String query) {
        drawerLayout.closeDrawer(drawerContainer);

        Fragment searchFragment = new SearchGuideFragment(query);

        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.frame_container, searchFragment)
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        activeFragment = (GuideFragment) searchFragment;
    }

    public void loadSearchRelatedContentFragmentForQuery(String query) {
        drawerLayout.closeDrawer(drawerContainer);
        Fragment searchRelatedContentFragment = new SearchRelatedContentFragment(query);

        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.frame_container, searchRelatedContentFragment)
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        activeFragment = (GuideFragment) searchRelatedContentFragment;
    }

    /**
     * Without a shelf, the search covers every shelf through KnowledgeApp.ALL_KNOWLEDGE.
     */
    public void loadSearchLibraryFragmentForQuery(String query) {
        loadSearchLibraryFragmentForQuery(query, KnowledgeApp.ALL_KNOWLEDGE);
    }

    /**
     * Query and shelf are stored in KnowledgeApp before the fragment is made; the fragment's
     * constructor takes neither.
     */
    public void loadSearchLibraryFragmentForQuery(String query, String shelf) {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        knowledgeApp.withLibrarySearch(query, shelf);
        drawerLayout.closeDrawer(drawerContainer);

        Fragment searchFragment = new SearchLibraryFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.frame_container, searchFragment)
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();
        activeFragment = (GuideFragment) searchFragment;

    }

    /**
     * Puts the tapped word into the active fragment's search view and submits it, collapses the
     * view, and loads the guide search for that word. The active fragment's search view must be
     * present in the layout.
     */
    public void onAutoSuggestedWordClick(View view) {
        CharSequence text = ((TextView) view).getText();
        SearchView searchView = (SearchView) findViewById(getActiveFragment().getSearchMenuItemId());
        searchView.setQuery(text, true);
        searchView.setIconified(true);
        loadSearchGuideFragmentForQuery(text.toString());
        System.out.println(view);
    }


    /**
     * Loads the current guide. It empties the index so it is fetched again, requests the pages,
     * requests related content when the resource allows it, and fetches the index two seconds
     * later.
     */
    public void loadGuide() {
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(MainGuideActivity.this);
        navIndexItems = new ArrayList<NavDrawerItem>();

        final GetPagesRequest getPagesRequest = new GetPagesRequest(this);
        getPagesRequest.withSuccessCallback(new Handler() {
            @Override public void handleMessage(Message message) {
                JSONArray json;
                try {
                    Bundle data = message.getData();
                    String string = data.getSerializable("json").toString();
                    json = new JSONArray(string);
                    String title;
                    JSONObject jsonobject;
                    JSONArray bookmarksArray;
                    JSONObject arr;
                    int pageId;
                    // A new list replaces the old one, including the header added in myOnCreate.
                    // The cover row goes first, so position 0 is the cover.
                    navDestinationItems = new ArrayList<NavDrawerItem>();
                    homePageNavDrawerItem = NavDrawerItem.coverHeader(knowledgeApp.getCurrentGuideTitle(), R.drawable.knowledge_book_icon);

                    navDestinationItems.add(homePageNavDrawerItem);

                    double seconds;
                    // Each page row is followed by its bookmark rows, as in [cover, P1, B1, P2];
                    // setActiveNavDrawerPage relies on this order to find a bookmark's page.
                    for (int i = 0; i < json.length(); i++) {
                        jsonobject = json.getJSONObject(i);
                        title = jsonobject.getString("title");
                        pageId = jsonobject.getInt("pageId");
                        navDestinationItems.add(NavDrawerItem.page(title, pageId));

                        if (jsonobject.has("bookmarks")) {
                            bookmarksArray = jsonobject.getJSONArray("bookmarks");
                            for (int j = 0; j < bookmarksArray.length(); j++) {
                                arr = bookmarksArray.getJSONObject(j);
                                title = arr.getString("label");
                                pageId = arr.getInt("pageId");
                                seconds = arr.getDouble("seconds");

                                navDestinationItems.add(NavDrawerItem.bookmark(title, pageId, seconds));
                            }
                        }
                    }

                    // The adapter is built over the new list; displayView(null, 0) then opens the
                    // home fragment on the cover row.
                    navDestinationsAdapter = new NavDrawerListAdapter(getApplicationContext(), navDestinationItems, NavDrawerListAdapter.SectionIndexMethod.NONE);
                    pagesListView.setAdapter(navDestinationsAdapter);

                    displayView(null, 0);
                    // home page
                    setActiveNavDrawerPage(null, 0);

                } catch (JSONException ex) {
                    // Parse errors go to the request's failure callback.
                    getPagesRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(ex).getMessage());
                }
            }
        });
        GuideService.getInstance(this).getPages(getPagesRequest);


        // include related content in the guide pages?
        if (Boolean.parseBoolean(this.getString(R.string.guide_include_related_content))) {
            // for the guide *page listing*
            final GetAllRelatedContentRequest getAllRelatedContentRequest = new GetAllRelatedContentRequest(this)
                    .withExtended(false)
                    .withSuccessCallback(new Handler() {
                        @Override public void handleMessage(Message message) {
                            JSONArray json;
                            try {
                                Bundle data = message.getData();
                                String string = data.getSerializable("json").toString();
                                json = new JSONArray(string);
                                // don't show the related content header if there is no related content
                                if (json.length() > 0) {
                                    navDestinationItems.add(NavDrawerItem.header("Related Knowledge", R.drawable.knowledge_book_icon));
                                }

                                for (int i = 0; i < json.length(); i++) {
                                    // Each element is a JSON string parsed into RelatedContent;
                                    // its guide id becomes the row id.
                                    RelatedContent relatedContent = RelatedContent.fromJson(json.getString(i), MainGuideActivity.this);
                                    NavDrawerItem navDrawerItem = NavDrawerItem.relatedContent(relatedContent.getTitle(), relatedContent.getGuideId(), R.drawable.related_orange, relatedContent);
                                    navDestinationItems.add(navDrawerItem);
                                }
                                navDestinationsAdapter.notifyDataSetChanged();
                            } catch (JSONException ex) {
                                // ignore
                            }
                        }
                    });
            GuideService.getInstance(this).getAllRelatedContent(getAllRelatedContentRequest);
        }

        // load the index after two seconds
        new Handler() {
            // initIndexData does nothing if the words are already there.
            @Override public void handleMessage(Message msg) {
                initIndexData();
            }
        }.postDelayed(null, 2 * 1000);
    }


    /**
     * Highlights the given row; since 0 is passed, its position is found by searching the list.
     */
    public void setActiveNavDrawerPage(NavDrawerItem navDrawerItem) {
        setActiveNavDrawerPage(navDrawerItem, 0);
    }

    /**
     * Highlights the row at that position.
     */
    public void setActiveNavDrawerPage(int position) {
        setActiveNavDrawerPage(null, position);
    }

    /**
     * Unselects every row, both through the adapter's items and through navDestinationItems, then
     * forces the list to redraw so the highlight goes away.
     */
    public void clearActiveNavDrawerPage() {
        if (pagesListView != null && pagesListView.getAdapter() != null) {
            for (int i = 0; i < pagesListView.getAdapter().getCount(); i++) {
                ((NavDrawerItem) pagesListView.getAdapter().getItem(i)).withSelected(false);
            }
        }

        if (navDestinationItems != null) {
            for (NavDrawerItem navDestinationItem : navDestinationItems) {
                navDestinationItem.withSelected(false);
            }
        }

        if (pagesListView != null) {
            pagesListView.invalidate();
            pagesListView.invalidateViews();
            pagesListView.refreshDrawableState();
        }
    }

    /**
     * When position is 0 or less, the row is looked up by equals in navDestinationItems; if
     * nothing matches, position stays as given. The selection is applied on the UI thread: all
     * rows are cleared, then the owning page of a bookmark, or else the row at position, is marked
     * and scrolled to 40 pixels from the top over 10 ms.
     */
    public void setActiveNavDrawerPage(NavDrawerItem _navDrawerItem, int position) {
        final NavDrawerItem navDrawerItem = _navDrawerItem;
        if (_navDrawerItem == null) {
            NavDrawerItem item = navDestinationItems.get(position);
        }

        if (position <= 0) {
            for (int i = 0; i < navDestinationItems.size(); i++) {
                if (navDestinationItems.get(i).equals(navDrawerItem)) {
                    position = i;
                    break;
                }
            }
        }

        final int actualPosition = position;
        int _actualPositionOfPage = -1;

        // A bookmark row belongs to the last PAGE row at or before its position, and that page gets
        // the highlight. For [cover, P1, B1, B2, P2], B2 at position 3 highlights P1 at position 1,
        // and a resume bookmark given P2's position 4 highlights P2.
        if (navDrawerItem != null && navDrawerItem.getItemType() == NavDrawerItem.ItemType.VIDEO_BOOKMARK) {
            // a bookmark belongs to the last page listed at or before it, so find that page in the master list
            for (int i = 0; i < navDestinationItems.size(); i++) {
                if (i <= position && (navDestinationItems.get(i).getItemType() ==
                        NavDrawerItem.ItemType.PAGE)) {
                    _actualPositionOfPage = i;
                }
            }
        }

        final int actualPositionOfPage = _actualPositionOfPage;

        runOnUiThread(new Runnable() {
            public void run() {
                clearActiveNavDrawerPage();
                if (actualPositionOfPage > -1) {
                    navDestinationItems.get(actualPositionOfPage).withSelected(true);
                    pagesListView.smoothScrollToPositionFromTop(actualPositionOfPage, 40, 10);
                } else {
                    navDestinationItems.get(actualPosition).withSelected(true);
                    pagesListView.smoothScrollToPositionFromTop(actualPosition, 40, 10);
                }

                pagesListView.invalidate();
                pagesListView.invalidateViews();
                pagesListView.refreshDrawableState();
            }
        });
    }

    /**
     * Switches KnowledgeApp to the last viewed guide, shows the wait dialog and loads that guide's
     * pages.
     */
    public void onClickResumeLastGuide(View view) {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        int lastViewedGuideId = knowledgeApp.getLastGuideViewed();
        knowledgeApp.setGuide(lastViewedGuideId, "", "");
        working(true);
        loadGuide();
    }

    /**
     * Renames the cover row in place and redraws the list without rebuilding the adapter.
     */
    public void updateHomePageNavItem(String titleString) {
        if (homePageNavDrawerItem != null) {
            homePageNavDrawerItem.setTitle(titleString);
        }

        if (pagesListView != null) {
            pagesListView.invalidate();
            pagesListView.invalidateViews();
            pagesListView.refreshDrawableState();
        }
    }

    /**
     * Does nothing outside library mode.
     */
    public void onClickReturnToLibrary(MenuItem item) {
        if (KnowledgeApp.getInstance(this).isActAsLibrary()) {
            loadLibrary();
        }
    }

    /**
     * Fetches the extended record of one related guide, then loads its detail fragment from the
     * success callback.
     */
    public void loadRelatedContentFragment(int relatedGuideId) {
        GetSpecificRelatedContentRequest getSpecificRelatedContentRequest = new GetSpecificRelatedContentRequest(this)
                .withSpecificGuideId(relatedGuideId)
                .withExtended(true)
                .withSuccessCallback(new Handler() {
                    @Override public void handleMessage(Message message) {
                        Bundle data = message.getData();
                        String string = data.getSerializable("json").toString();
                        RelatedContent relatedContent = RelatedContent.fromJson(string, MainGuideActivity.this);
                        MainGuideActivity.this.loadFragment(new RelatedContentFragment(relatedContent));
                    }
                });
        GuideService.getInstance(this).getSpecificRelatedContent(getSpecificRelatedContentRequest);
    }

    public void loadRelatedContentFragment(RelatedContent relatedContent) {
        RelatedContentFragment relatedContentFragment = new RelatedContentFragment(relatedContent);
        loadFragment(relatedContentFragment);

    }

    public void loadLibrary() {
        LibraryFragment libraryFragment = new LibraryFragment(this);
        loadFragment(libraryFragment);
    }

    public void onClickExit(MenuItem item) {
        ApplicationHelper.quit();
    }

    /**
     * Pausing calls ApplicationHelper.quit, the same call as the exit menu item.
     */
    @Override protected void onPause() {
        super.onPause();
        ApplicationHelper.quit();
    }

    /**
     * Opens the drawer from the left edge.
     */
    public void showNavDrawer(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Shows the wait dialog, then builds the about dialog 300 ms later through the null-Runnable
     * post.
     */
    public void showAboutThisApp(View view) {
        working(true);
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new AboutDialogHelper(MainGuideActivity.this).show();
            }
        }.postDelayed(null, 300);

    }

    /**
     * Reads the Guide stored in the tag of the parent LinearLayout and shows its popup menu.
     *
     * @param view
     */
    public void onClickLibraryGridItemPopupMenu(View view) {

        // guide stays null when the parent's tag is not a Guide; a parent that is not a
        // LinearLayout ends the method without a menu.
        Guide guide = null;
        try {
            LinearLayout linearLayout = (LinearLayout) view.getParent();
            Object tag = linearLayout.getTag();
            if (tag instanceof Guide) {
                guide = (Guide) tag;
            }
        } catch (Exception ex) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenuListener(guide));

        popupMenu.inflate(R.menu.library_grid_item_popup);

        popupMenu.show();
    }

    /**
     * Handles the grid item popup. The add-to-home item makes a shortcut from the cached cover, or
     * from the cover once it is loaded, with the wait dialog shown meanwhile. Every item is
     * reported as handled.
     */
    private class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {
        final Guide guide;

        PopupMenuListener(Guide guide) {
            this.guide = guide;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == R.id.action_add_guide_to_home_screen) {
                working(true);

                String coverUrl = guide.getCoverUrl();

                Bitmap cachedBitmap = UrlImageViewHelper.getCachedBitmap(coverUrl);
                if (cachedBitmap != null) {
                    try {
                        ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), cachedBitmap, guide.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    working(false);
                    Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    UrlImageViewHelper.loadUrlDrawable(MainGuideActivity.this, coverUrl, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), loadedBitmap, guide.getId());
                            Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                            working(false);
                        }
                    });
                }
            }

            return true;
        }
    }

    /**
     * Shows the wait dialog, then builds the related content list dialog 300 ms later.
     */
    public void showRelatedContentListDialog(View view) {
        working(true);
        new Handler() {
            @Override public void handleMessage(Message msg) {
                new RelatedContentListDialogHelper(MainGuideActivity.this).show();
            }
        }.postDelayed(null, 300);
    }

    public void onClickEmptyLibrary(View view) {
        onClickFindKnowledge();
    }

    /**
     * Store search covers all shelves and records the query in KnowledgeApp first.
     */
    public void loadSearchStoreFragmentForQuery(String query) {
        KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(this);
        knowledgeApp.withLibrarySearch(query, KnowledgeApp.ALL_KNOWLEDGE);
        drawerLayout.closeDrawer(drawerContainer);

        Fragment searchFragment = new SearchStoreFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.frame_container, searchFragment)
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();
        activeFragment = (GuideFragment) searchFragment;
    }

    /**
     * Saves the opposite of the item's checked state as the autoplay setting; the check mark
     * itself is not changed here.
     */
    public void onClickToggleAutoplay(MenuItem menuItem) {
        PreferencesManagerFactory
                .getSharedInstance()
                .put(RetrievePref.AUTOPLAY_NEXT_PAGE, !menuItem.isChecked(), this);
    }

    /**
     * Runs the last library query again as a store search.
     */
    public void onClickWidenLibrarySearchToStore(View view) {
        String query = KnowledgeApp.getInstance(this).getLibraryQuery();
        loadSearchStoreFragmentForQuery(query);
    }
}
