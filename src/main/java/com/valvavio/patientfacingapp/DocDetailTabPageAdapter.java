/*
 * Supplies the doctor detail pager's pages: position 0 is a new service tab, position 1 a new
 * About tab, and the tab count comes from the caller.
 */
package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class DocDetailTabPageAdapter extends FragmentStatePagerAdapter {
    // Count number of tabs
    int mNumOfTabs;

    public DocDetailTabPageAdapter(FragmentManager fm, int NumofTabs) {
        super(fm);
        this.mNumOfTabs = NumofTabs;
    }
    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                // FragmentStatePagerAdapter calls getItem only when a page must be created, so
                // each call builds a fresh fragment.
                DocDetailServiceTabActivity service = new DocDetailServiceTabActivity();
                return service;
            case 1 :DocDetailAboutTabActivity about = new DocDetailAboutTabActivity();
                return about;
        }
        // Positions beyond 1 return null, so the tab count passed in must not exceed two.
        return null;
    }
    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
