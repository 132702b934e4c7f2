/*
 * Supplies the fragments of a tab pager: positions 0, 1 and 2 map to the home, assistance and
 * library tabs. The tab count comes from the caller and getItem returns null for any other
 * position.
 */
package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPageAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    /**
     * NumOfTabs should not exceed 3.
     */
    public TabPageAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    //get TabActivity that are associated with TabLayout
    @Override
    public Fragment getItem(int position) {

        // A new fragment is built for each call; the state adapter saves and restores it.
        switch (position) {
            case 0:
                HomeTabActivity homeTabActivity = new HomeTabActivity();
                return homeTabActivity;

            case 1:
                AssistanceTabActivity assistantTabActivity = new AssistanceTabActivity();
                return assistantTabActivity;

            case 2:
                LibraryTabActivity libraryTabActivity = new LibraryTabActivity();
                return libraryTabActivity;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
