/*
 * Builds the patient home tab: a menu list with an auto-advancing carousel above it. getMenu
 * fetches the server menu and matches each item against the local dashlist JSON by id. It saves
 * the matched names in the database on first load and rebuilds the list from them when there is no
 * network. getCarouselPageNum chains two requests, doctors then slider images, to compute
 * CAROUSEL_NUM_PAGES. The inner pager adapter reads that count and chooses each page from docArr,
 * isMultiDoc and imageSliderUrl. A Timer advances the pager from count every three seconds;
 * onPause stops it and onResume starts a new one.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Fragment, getActivity() and getContext() return null once it is detached; the first timer
 * task and both error listeners check for that before touching views.
 */
public class HomeTabActivity extends Fragment {

    /**
     * Page count returned by getCount and used as the timer's wrap limit. It starts at 0, is set
     * by the doctors response, grows with the image response and is forced to 1 by any carousel
     * request error.
     */
    private int CAROUSEL_NUM_PAGES = 0;
    private AppConfigClass appConfigClass;
    private AppDatabaseManager appDatabaseManager;
    private List<AppUserManager> appUserManagers;
    private List<AppDocServiceManager> menuData;
    private AppDocServiceManager docServiceManager;
    /**
     * Rows for HomeListAdapter, each a map with keys CatName, CatIcon, CatAction, CatActionIcon
     * and CatActivityName; both menu paths append to it.
     */
    private ArrayList<HashMap<String, String>> menuItemList;

    private SharedPreferences sharedPreferences;

    private Timer timer;
    /**
     * Next pager position for the timer, shared by both timer tasks and not reset in onResume, so
     * rotation continues from where it stopped.
     */
    int count = 0;
    private ListView list;
    private TextView emptyText;
    private HomeListAdapter homeListAdapter;
    private PagerAdapter carouselPagerAdapter;
    private ViewPager carouselViewPager;
    private ProgressBar progressBar;
    /**
     * Set true only when the doctors response lists more than one doctor, and never set back.
     */
    private boolean isMultiDoc = false;

    /**
     * Null until the doctors response parses; the image stage only runs after it is set, so that
     * stage can read its length.
     */
    private JSONArray docArr;
    /**
     * Slider image URLs in response order, filled only when the image stage ends with a nonzero
     * page count.
     */
    private ArrayList<String> imageSliderUrl;

    private String currentLang;
    private Locale myLocale;

    /**
     * Language that setLocale compares against; it starts as en and changes only through
     * setLocale.
     */
    private String currentLanguage = "en";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_home_tab, container, false);
        // list, progressBar and emptyText must be found before getMenu, which uses them; offline,
        // getMenu fills the list synchronously during this call.
        list = (ListView) view.findViewById(R.id.homeTabList);
        progressBar = (ProgressBar) view.findViewById(R.id.homeTabListLoader);
        emptyText = (TextView) view.findViewById(R.id.homeTabEmptyText);
        appConfigClass = new AppConfigClass();
        menuItemList = new ArrayList<HashMap<String, String>>();
        appDatabaseManager = new AppDatabaseManager(getActivity());
        imageSliderUrl = new ArrayList<String>();
        sharedPreferences = getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        getMenu();
        // Both requests are queued, and their responses arrive on the main thread after this
        // method returns, by which time carouselViewPager below is assigned.
        getCarouselPageNum(appConfigClass.checkDoc, 0);
        carouselViewPager = (ViewPager) view.findViewById(R.id.homeCarousel);
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        carouselViewPager.setOffscreenPageLimit(3);
        timer = new Timer();
        // First tick after 500 ms, then every 3000 ms. The TimerTask runs on the Timer's own
        // thread, so the pager call is posted to the UI thread; the null check skips ticks once
        // the fragment is detached.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // count runs up to CAROUSEL_NUM_PAGES inclusive. With 3 pages the ticks
                        // request items 0, 1, 2 and 3. The else branch then requests 0 and leaves
                        // count at 0, so the next tick requests 0 again.
                        if (count <= CAROUSEL_NUM_PAGES) {
                            carouselViewPager.setCurrentItem(count);
                            count++;
                        } else {
                            count = 0;
                            carouselViewPager.setCurrentItem(count);
                        }
                    }
                });
            }
        }, 500, 3000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, which is why onResume builds a new one.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreateView, whose timer is still running.
        timer.cancel();
        timer = new Timer();
        // Same schedule as the task in onCreateView, 500 ms delay and 3000 ms period, continuing
        // from the current count.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (count <= CAROUSEL_NUM_PAGES) {
                            carouselViewPager.setCurrentItem(count);
                            count++;
                        } else {
                            count = 0;
                            carouselViewPager.setCurrentItem(count);
                        }
                    }
                });
            }
        }, 500, 3000);
    }

    /**
     * Online, the list is built asynchronously from the menu response; offline, it is rebuilt at
     * once from the names stored by an earlier online load. Rows are appended to menuItemList
     * without clearing it, so any call after the first adds to the rows already there.
     */
    public void getMenu() {
        if (isOnline()) {
            // Hides earlier error text before a new request starts.
            emptyText.setVisibility(View.GONE);
            LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
            // The application object must be a LanguagePreGlobalValue or the cast throws; its
            // language code becomes the lang parameter.
            final String menuRequestURL = appConfigClass.getMenuData + "?type=patient&lang=" + languagePreGlobalValue.getLangPreCode() ;
            Log.d("url_Lang:", "url_Lang:" + menuRequestURL);
            // A new request queue is created on each call.
            RequestQueue rq = Volley.newRequestQueue(getActivity());
            // Stays visible until a response arrives, or an error arrives while the fragment is
            // still attached.
            progressBar.setVisibility(View.VISIBLE);
            JsonObjectRequest getMenuData = new JsonObjectRequest(Request.Method.GET, menuRequestURL , null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.setVisibility(View.GONE);
                            try {
                                // For each server item, every local dashlist entry whose id equals
                                // interface_menu.id is matched. The list therefore follows the
                                // server's order, and a server item that matches no local entry is
                                // dropped.
                                JSONArray menuItemArr = response.getJSONArray("menuItem");
                                JSONArray menuItemStrArr = new JSONObject(appConfigClass.menuItemJSON).getJSONArray("dashlist");
                                String menuItemStr = "";
                                for (int i = 0; i < menuItemArr.length(); i++) {
                                    JSONObject obj = menuItemArr.getJSONObject(i);
                                    JSONObject interfaceMenu = obj.optJSONObject("interface_menu");
                                    for (int a = 0; a < menuItemStrArr.length(); a++) {

                                        JSONObject finalObject = menuItemStrArr.getJSONObject(a);
                                        // A server item without interface_menu makes interfaceMenu null.
                                        // That exception, like any other in this block, stops the
                                        // whole list build and no adapter is set.
                                        if(finalObject.getInt("id") == interfaceMenu.getInt("id")){
                                            Log.d("Menu ITem",finalObject.getString("name"));
                                            // The label comes from the server's menu text, while
                                            // icon, action and activity name come from the matched
                                            // local entry.
                                            if(!finalObject.getString("name").equals("Library")){
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                // Each word gets its first character upper-cased and
                                                // a space after it, so "my doctors" becomes "My
                                                // Doctors " with a trailing space. Two spaces in a
                                                // row give an empty word, whose charAt(0) throws
                                                // and, through the catch below, stops the whole
                                                // build.
                                                String[] words=interfaceMenu.getString("menu").split("\\ ");//splits the string on spaces
                                                StringBuilder sb = new StringBuilder(interfaceMenu.getString("menu").length());
                                                for(int n=0;n<words.length;n++) //capitalizes the first letter of each word
                                                {
                                                    sb.append(Character.toUpperCase(words[n].charAt(0)));
                                                    sb.append(words[n].substring(1));
                                                    sb.append(" ");
                                                }

                                                map.put("CatName", sb.toString());
                                                map.put("CatIcon", finalObject.getString("icon"));
                                                map.put("CatAction", finalObject.getString("actionButtonName"));
                                                map.put("CatActionIcon", finalObject.getString("actionIcon"));
                                                map.put("CatActivityName", finalObject.getString("activityName"));
                                                menuItemList.add(map);
                                                // Names are joined with a trailing colon, for
                                                // example "Home:Library:"; this string is what the
                                                // offline path later reads.
                                                menuItemStr = menuItemStr + finalObject.getString("name") + ":";
                                            }else if(finalObject.getString("name").equals("Library")){
                                                // Library is stored but not listed
                                                menuItemStr = menuItemStr + finalObject.getString("name") + ":";
                                            }
                                        }
                                    }
                                }

                                // The names are saved only when no row exists for appOrigin, so
                                // later online loads leave the first stored string unchanged.
                                menuData = appDatabaseManager.getMenuItem(appConfigClass.appOrigin);

                                if (menuData.size() == 0) {
                                    //add menu in DB
                                    docServiceManager = new AppDocServiceManager(appConfigClass.appOrigin, menuItemStr);
                                    appDatabaseManager.addMenu(docServiceManager);
                                }

                                // Reached only when the whole parse succeeded; after any exception
                                // no new adapter is set.
                                homeListAdapter = new HomeListAdapter(getActivity(), menuItemList);
                                list.setAdapter(homeListAdapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Menu Error.Response", error.toString());
                    // The tab may have been left while the request was pending.
                    if (getActivity() == null) return;
                    progressBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.somthing_went_wrong));
                    // Every listed error type toasts the same message. An error of any other type
                    // adds no toast.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                    } else if (error instanceof AuthFailureError) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                    } else if (error instanceof ServerError) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                    } else if (error instanceof NetworkError) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                    } else if (error instanceof ParseError) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.slow_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("App-Origin", appConfigClass.appOrigin);
                    appUserManagers = appDatabaseManager.getUserData();
                    if (appUserManagers.size() > 0) {
                        try {
                            headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                        } catch (Exception e) {

                        }
                    }
                    return headers;
                }
            };

            rq.add(getMenuData);
        } else {
            try {
                // With no stored row, get(0) throws and the catch below shows the check-connection
                // toast and the error text.
                menuData = appDatabaseManager.getMenuItem(appConfigClass.appOrigin);
                String menuStr = menuData.get(0).getMenuItem();
                JSONArray menuItemArr = new JSONObject(appConfigClass.menuItemJSON).getJSONArray("dashlist");
                // String.split drops trailing empty strings, so "Home:Library:" gives the two
                // names Home and Library.
                String menuItemList_array[] = menuStr.split(":");
                for (int i = 0; i < menuItemList_array.length; i++) {

                    for (int a = 0; a < menuItemArr.length(); a++) {
                        JSONObject obj = menuItemArr.getJSONObject(a);
                        // Names match case-insensitively and the label is the local name, not the
                        // server text. No name is skipped here, so a stored Library name is listed
                        // too.
                        if (obj.getString("name").equalsIgnoreCase(menuItemList_array[i])) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("CatName", obj.getString("name"));
                            map.put("CatIcon", obj.getString("icon"));
                            map.put("CatAction", obj.getString("actionButtonName"));
                            map.put("CatActionIcon", obj.getString("actionIcon"));
                            map.put("CatActivityName", obj.getString("activityName"));
                            menuItemList.add(map);
                        }
                    }
                }
                homeListAdapter = new HomeListAdapter(getActivity(), menuItemList);
                list.setAdapter(homeListAdapter);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getResources().getString(R.string.somthing_went_wrong));
            }
        }
    }

    /**
     * type 0 requests the doctor list from url and, on success, calls itself with type 1 for the
     * slider images. The image stage therefore only follows a parsed doctor list. Offline, nothing
     * is requested, no adapter is set and CAROUSEL_NUM_PAGES keeps its value.
     */
    private void getCarouselPageNum(final String url, final int type) {
        if (isOnline()) {
            RequestQueue rq = Volley.newRequestQueue(getActivity());
            JsonObjectRequest carouselRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Doc Detail Response", response.toString());
                            try {
                                if (type == 0) {
                                    JSONObject responseObject = response.optJSONObject("response");
                                    docArr = responseObject.getJSONArray("doctors");
                                    Log.d("docArrLength:", String.valueOf(docArr.length()));
                                    // More than one doctor gives no doctor page and a base count
                                    // of 0; the doctor count is saved under isDocList with a
                                    // synchronous commit.
                                    if (docArr.length() > 1) {
                                        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                                        languagePreGlobalValue.getContactPref();
                                        CAROUSEL_NUM_PAGES = 0;
                                        isMultiDoc = true;
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putInt(appConfigClass.isDocList, docArr.length());
                                        editor.commit();
                                    } else {
                                        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                                        int contact_pref = languagePreGlobalValue.getContactPref();
                                        Log.d("contact_pre:", "contact_pre:" + contact_pref);
                                        // Base count is one page for a single doctor plus
                                        // contact_pref. Example: one doctor with contact_pref 1
                                        // gives 2; no doctor with contact_pref 0 gives 0.
                                        if (docArr.length() == 0) {
                                            CAROUSEL_NUM_PAGES = 0;
                                            if (contact_pref != 0) {
                                                CAROUSEL_NUM_PAGES = contact_pref;
                                            }
                                        } else {
                                            CAROUSEL_NUM_PAGES = 1;
                                            if (contact_pref != 0) {
                                                CAROUSEL_NUM_PAGES = contact_pref + 1;
                                            }
                                        }
                                    }
                                    getCarouselPageNum(appConfigClass.imageSlider, 1);
                                } else if (type == 1) {
                                    JSONArray responseArr = response.getJSONArray("response");
                                    // One page per image is added. Example: one doctor,
                                    // contact_pref 1 and 2 images give 2 + 2 = 4.
                                    CAROUSEL_NUM_PAGES = CAROUSEL_NUM_PAGES + responseArr.length();
                                    Log.d("NUm Of Pages", "" + CAROUSEL_NUM_PAGES);
                                    if (CAROUSEL_NUM_PAGES == 0) {
                                        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                                        int contact_pref = languagePreGlobalValue.getContactPref();
                                        Log.d("contact_pre:", "contact_pre:" + contact_pref);
                                        // With no pages at all, contact_pref 1 still gives one
                                        // page; any other value hides the carousel and lets the
                                        // list take the full height.
                                        if (contact_pref == 1) {
                                            CAROUSEL_NUM_PAGES = 1;
                                        } else {
                                            carouselViewPager.setVisibility(View.GONE);
                                            ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
                                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                            list.setLayoutParams(layoutParams);
                                        }
                                    } else {
                                        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                                        int contact_pref = languagePreGlobalValue.getContactPref();
                                        Log.d("contact_pre:", "contact_pre:" + contact_pref);
                                        // For several doctors contact_pref is added only here,
                                        // once images exist. Example: 3 doctors, 2 images and
                                        // contact_pref 1 give 0 + 2 + 1 = 3.
                                        if (docArr.length() > 1) {
                                            if (contact_pref != 0) {
                                                CAROUSEL_NUM_PAGES = CAROUSEL_NUM_PAGES + contact_pref;
                                            }
                                        }
                                        for (int i = 0; i < responseArr.length(); i++) {
                                            JSONObject obj = responseArr.getJSONObject(i);
                                            imageSliderUrl.add(obj.getString("image_url"));
                                        }
                                    }
                                    // The adapter is set only after the count is final. Its pages
                                    // are children of this fragment, hence the child fragment
                                    // manager.
                                    carouselPagerAdapter = new HomeCarouselPagerAdapter(getChildFragmentManager());
                                    carouselViewPager.setAdapter(carouselPagerAdapter);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Doc Error.Response", error.toString());
                    if (getActivity() == null) return;
                    // An error in either stage replaces any partial count with a single page, so
                    // the carousel still gets an adapter.
                    CAROUSEL_NUM_PAGES = 1;
                    carouselPagerAdapter = new HomeCarouselPagerAdapter(getChildFragmentManager());
                    carouselViewPager.setAdapter(carouselPagerAdapter);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("App-Origin", appConfigClass.appOrigin);
                    return headers;
                }
            };
            rq.add(carouselRequest);
        }
    }

    /**
     * Also returns true while a connection is still being set up, and false when there is no
     * active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Pages are chosen from docArr, isMultiDoc, imageSliderUrl and contact_pref as they stand when
     * the pager asks for a page.
     */
    private class HomeCarouselPagerAdapter extends FragmentStatePagerAdapter {
        public HomeCarouselPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each case returns a page when its condition holds and otherwise falls through to the
         * next case. Example: position 0 with no images and contact_pref 0 tries cases 1 and 2,
         * then returns the default page. From position 2 on, each position shows the next image,
         * counted after the one doctor's page, and then the call page.
         */
        @Override
        public Fragment getItem(int i) {
            // Positions 2 and above all take case 2.
            switch (Math.min(i, 2)) {
                case 0:
                    // The condition holds for anything but exactly one doctor. With exactly one
                    // doctor, position 0 is that doctor's page and the images shift one place
                    // later.
                    if (isMultiDoc || docArr == null || docArr.length() != 1) {
                        Log.d("01E", "01E");
                        LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                        if (imageSliderUrl.size() >= 1) {
                            return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(0));
                        } else if (languagePreGlobalValue.getContactPref() == 1) {
                            return PhoneCallCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                        }
                    } else {
                        Log.d("01", "01");
                        return DocAboutCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                    }
                    // falls through
                case 1:
                    LanguagePreGlobalValue languagePreGlobalValue = (LanguagePreGlobalValue) getContext().getApplicationContext();
                    Log.d("Image Slider", "" + imageSliderUrl.size());
                    if (isMultiDoc || docArr == null || docArr.length() != 1) {
                        if (imageSliderUrl.size() > 1) {
                            return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(1));
                        } else if (languagePreGlobalValue.getContactPref() == 1) {
                            return PhoneCallCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                        }
                    } else if (imageSliderUrl.size() >= 1) {
                        return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(0));
                    } else if (languagePreGlobalValue.getContactPref() == 1) {
                        return PhoneCallCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                    }
                    // falls through
                case 2:
                    LanguagePreGlobalValue languagePreGlobalValue1 = (LanguagePreGlobalValue) getContext().getApplicationContext();
                    // Example with one doctor, 2 images, contact_pref 1 and 4 pages: position 0 is
                    // the doctor, 1 is image 0, 2 gives image index 1, and 3 gives index 2, which
                    // is past the list, so it shows the call page.
                    int image = (isMultiDoc || docArr == null || docArr.length() != 1) ? i : i - 1;
                    if (imageSliderUrl.size() > image) {
                        return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(image));
                    } else if (languagePreGlobalValue1.getContactPref() == 1) {
                        return PhoneCallCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                    }
                    // When no image is left and contact_pref is not 1, the break leads to the
                    // default page below.
                    break;
            }
            Log.d("DEF", "DEF");
            return HomeCarouselPageFragment.newInstance("ThirdFragment, Default");
        }

        @Override
        public int getCount() {
            // Returns the live field, so the adapter and the timer's wrap limit read the same
            // value.
            return CAROUSEL_NUM_PAGES;
        }
    }

    /**
     * Changes the configuration of this fragment's resources in place, with a locale built from
     * the language code alone and no country.
     */
    public void setLocale(String lang) {

        // Only a language different from currentLanguage changes the resource configuration, and
        // it then becomes currentLanguage. Views that are already inflated keep their old strings.
        if (!lang.equals(currentLanguage)) {
            currentLanguage = lang;
            myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        } else {
            // The message is a fixed English string, not a string resource.
            Toast.makeText(getActivity(), "Language already selected!", Toast.LENGTH_SHORT).show();
        }
    }


}
