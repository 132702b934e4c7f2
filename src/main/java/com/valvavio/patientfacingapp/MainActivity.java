package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * The app's home: three tabs, Home, Assistance and Library, in a ViewPager fed by TabPageAdapter.
 * At start it restores the signed-in patient from the first local user row, so a patient stays
 * signed in after a restart.
 */
public class MainActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    /**
     * HomeListAdapter switches to the Library tab (position 2) through this pager.
     */
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppConfigClass appConfigClass = new AppConfigClass();
        SharedPreferences sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        // The clinic's name, stored by the splash and by a language change.
        getSupportActionBar().setTitle(sharedPreferences.getString("AppName", getResources().getString(R.string.app_name)));

        // Only the first user row is used, as everywhere else in the app.
        List<AppUserManager> appUserManagers = new AppDatabaseManager(this).getUserData();
        if (appUserManagers.size() > 0) {
            AppConfigClass.loginToken = appUserManagers.get(0).getToken();
            AppConfigClass.patientId = appUserManagers.get(0).getUserId();
        }

        tabLayout = (TabLayout) findViewById(R.id.mainTabLayout);
        viewPager = (ViewPager) findViewById(R.id.mainViewPager);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_home)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_assistance)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_library)));

        TabPageAdapter tabPageAdapter = new TabPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(tabPageAdapter);
        // Swipes move the tab indicator and tab taps move the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
