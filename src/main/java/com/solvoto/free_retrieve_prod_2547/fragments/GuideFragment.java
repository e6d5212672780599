/*
 * Contract that a guide fragment offers its host: its title, menu and search ids, menu handling,
 * search and drawer visibility, and hooks after loading and after the tutorial is dismissed.
 */
package com.solvoto.free_retrieve_prod_2547.fragments;

import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

public interface GuideFragment {
    String getTitle();
    int getMenuId();
    int getSearchMenuItemId();
    boolean onOptionsItemSelected(MenuItem item);
    void onCreateOptionsMenu(Menu menu);
    void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout);
    boolean shouldShowSearchAutoComplete();
    boolean shouldShowNavDrawer();
    void afterLoadFragment();
    void onTutorialDismissed();
}
