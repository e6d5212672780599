/*
 * Base fragment that gives defaults for the GuideFragment hooks. It uses the primary menu and its
 * search item, hides the navigation drawer, sets an empty title, turns off search autocomplete,
 * and leaves the other hooks empty.
 */
package com.solvoto.free_retrieve_prod_2547.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;

public abstract class AbstractGuideFragment extends Fragment implements GuideFragment {

    /**
     * The cast fails with a ClassCastException if the host is not a MainGuideActivity, and the
     * method returns null while the fragment is detached.
     */
    public MainGuideActivity getMainActivity() {
        return (MainGuideActivity) getActivity();
    }

    @Override
    public int getMenuId() {
        return R.menu.primary;
    }

    @Override
    public int getSearchMenuItemId() {
        return R.id.action_search;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu, DrawerLayout drawerLayout){}

    @Override
    public void onTutorialDismissed() {}

    @Override
    public void onCreateOptionsMenu(Menu menu){}

    @Override
    public boolean shouldShowNavDrawer() {
        return false;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean shouldShowSearchAutoComplete() {
        return false;
    }

    @Override
    public void afterLoadFragment() {}
}
