/*
 * Drives the app through Robolectric from the splash screen into the main activity and checks the
 * home tab. It checks the menu rows from the test server, the cached menu used offline, the image
 * carousel and the library tab. openMain must run first: it stores the activity in main, which
 * next() and pages() then read. Waits go through idleUntil, which polls a condition while the main
 * looper runs. Server data is changed before opening so the carousel layouts for one doctor can be
 * checked.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home dashboard, its carousel and the library tab. */
public class HomeTabTest extends AppTestBase {

    /**
     * Replaced on each openMain call, so later helpers always see the most recently opened
     * activity.
     */
    private MainActivity main;

    /** Starts the app from its splash, which stores the interface's settings, and opens the tabs. */
    private ListView openMain() {
        // Storage permission is granted so the splash can finish without stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper in 100 ms steps until the splash finishes, so any delayed
        // hand-off has time to fire.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        // The first started intent is the one that opens the main activity; the loop after it
        // discards any others.
        Intent start = shadowOf(splash).getNextStartedActivity();
        while (shadowOf(splash).getNextStartedActivity() != null) ;
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        return main.findViewById(R.id.homeTabList);
    }

    /**
     * Builds a new row view from the adapter, with no recycled view, so rows can be read and
     * clicked before the list is laid out.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Labels are trimmed so padding in the row text does not affect the comparison.
            names.add(((TextView) row(list, i).findViewById(R.id.homeListName)).getText().toString().trim());
        }
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsFollowTheServerMenuAndOpenTheirScreens() {
        ListView list = openMain();
        idleUntil(() -> list.getAdapter() != null);
        // With a network, the labels and their order are the server menu's, as listed here.
        assertEquals(Arrays.asList("My Appointments", "Health Records", "Our Doctors", "Order Lab Tests",
                "My Lab Orders", "Settings"), names(list));
        View records = row(list, 1);
        assertEquals(R.drawable.ic_files,
                shadowOf(((ImageView) records.findViewById(R.id.homeListIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Add Record", ((TextView) records.findViewById(R.id.homeListActionText)).getText().toString());
        // The appointments row shows no action button, unlike the records row above.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.homeListAction).getVisibility());

        // nobody signed in: the sign-in screen comes first and then opens the screen asked for
        row(list, 0).performClick();
        // Reads the first started intent, which is the sign-in screen. The screen asked for is
        // carried in its extras.
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The calling screen is passed by its simple class name, not the full one.
        assertEquals("AppointmentActivity", login.getStringExtra("CallingActivity"));
        Intent then = login.getParcelableExtra("NextIntent");
        assertEquals(AppointmentActivity.class.getName(), then.getComponent().getClassName());
        row(list, 2).performClick();
        assertEquals(DocListActivity.class.getName(), next().getComponent().getClassName());
        // The doctors row opens directly without sign-in, and the click starts no other screen.
        assertNull(next());

        signIn();
        records.findViewById(R.id.homeListAction).performClick();
        Intent add = next();
        assertEquals(RecordsActivity.class.getName(), add.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a value of 1 shows that the add flag was really set.
        assertEquals(1, add.getIntExtra("RecordAdd", 0));
        assertNull(next());
    }

    @Test
    public void offlineRowsComeFromTheCachedMenu() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved so it can be restored to fill the cache later in this
        // test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. With no cache yet, the tab shows
        // its error text.
        shadowOf(cm).setActiveNetworkInfo(null);
        openMain();
        TextView empty = main.findViewById(R.id.homeTabEmptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Something went wrong.", empty.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        // An online open fills the cache first. The offline open after it then reads the cached
        // labels, which differ from the online ones and add a Library row.
        ListView online = openMain();
        idleUntil(() -> online.getAdapter() != null);
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = openMain();
        assertEquals(Arrays.asList("Appointments", "Records", "Doctors", "Order Lab Tests", "Lab Orders",
                "Settings", "Library"), names(list));
        row(list, 6).performClick();
        // Row 6, Library, switches the pager to tab 2 rather than starting an activity.
        assertEquals(2, main.viewPager.getCurrentItem());
        assertNull(next());
    }

    @Test
    public void carouselShowsTheServerImagesAndTheCallUsPage() {
        openMain();
        ViewPager carousel = main.findViewById(R.id.homeCarousel);
        // The adapter can exist before its page fragments are attached, so the wait also covers
        // the page count.
        idleUntil(() -> carousel.getAdapter() != null && pages().size() == 3);
        assertEquals(3, carousel.getAdapter().getCount());
        List<String> images = new ArrayList<>();
        View callUs = null;
        for (Fragment page : pages()) {
            if (page instanceof HomeCarouselPageFragment) {
                images.add(page.getArguments().getString("imageUrl"));
            } else if (page instanceof PhoneCallCarouselPageFragment) {
                callUs = page.getView();
            }
        }
        // Sorting by natural order makes the check independent of the order the fragment manager
        // lists the pages in.
        images.sort(null);
        assertEquals(Arrays.asList(server.baseUrl() + "images/slide1.png", server.baseUrl() + "images/slide2.png"), images);
        callUs.performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());
    }

    /** The carousel's pages, as the home tab holds them. */
    private List<Fragment> pages() {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            // The carousel pages are children of the home tab fragment, not of the activity
            // itself.
            if (tab instanceof HomeTabActivity) return tab.getChildFragmentManager().getFragments();
        }
        // Returns an empty list while the tab is not yet attached, so the polling conditions keep
        // waiting.
        return new ArrayList<>();
    }

    @Test
    public void oneDoctorPutsItsPageFirstAndReadMoreOpensItsProfile() throws Exception {
        // Leaves one doctor and one slide. The three pages are then the doctor page, one image and
        // the call page.
        server.state.list("doctors").remove(1);
        server.state.list("slider").remove(1);
        openMain();
        ViewPager carousel = main.findViewById(R.id.homeCarousel);
        idleUntil(() -> carousel.getAdapter() != null && pages().size() == 3);
        idleUntil(() -> "Dr. Meera Rao".equals(
                ((TextView) carousel.findViewById(R.id.docAboutNameTv)).getText().toString()));
        assertEquals(3, carousel.getAdapter().getCount());
        carousel.findViewById(R.id.docAboutReadMoreTv).performClick();
        Intent profile = next();
        assertEquals(SettingsActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by doctor id; the doctor left on the server has id 101.
        assertEquals("101", profile.getStringExtra("DocId"));

        // The profile intent is replayed into a real SettingsActivity to check that it shows a
        // doctor's details and not the user settings.
        SettingsActivity about = Robolectric.buildActivity(SettingsActivity.class, profile).setup().get();
        TextView docName = about.findViewById(R.id.settingDocName);
        idleUntil(() -> docName.getText().length() > 0);
        assertEquals("Dr. Meera Rao", docName.getText().toString());
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.settingDocDetailLayout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.settingLogout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.settingSubmit).getVisibility());
        assertEquals("General Physician | Diabetology", text(about, R.id.settingDocSpecial));
        assertEquals("12 years of experience", text(about, R.id.settingDocExpTv));
        // Languages and qualifications are numbered from 1, and each line ends with a newline.
        assertEquals("1. English\n2. Hindi\n", text(about, R.id.settingDocLangTv));
        assertEquals("1. MBBS\n2. MD (Internal Medicine)\n", text(about, R.id.settingDocQualiTv));
    }

    @Test
    public void withOneDoctorEachImageFollowsItsPageAndTheCallPageComesLast() {
        server.state.list("doctors").remove(1);
        openMain();
        ViewPager carousel = main.findViewById(R.id.homeCarousel);
        idleUntil(() -> carousel.getAdapter() != null);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) carousel.getAdapter();
        // With one doctor and both slides, there are four pages: doctor, slide1, slide2 and call,
        // in that order.
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(0) instanceof DocAboutCarouselPageFragment);
        assertEquals(server.baseUrl() + "images/slide1.png", pages.getItem(1).getArguments().getString("imageUrl"));
        assertEquals(server.baseUrl() + "images/slide2.png", pages.getItem(2).getArguments().getString("imageUrl"));
        assertTrue(pages.getItem(3) instanceof PhoneCallCarouselPageFragment);
    }

    /**
     * Set by show and used by the timer test to drive the host through pause, stop and destroy.
     */
    private ActivityController<AppCompatActivity> host;

    /** Shows the fragment alone in a plain activity. */
    private <F extends Fragment> F show(F fragment) {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // commitNow attaches the fragment at once, so its view exists when show returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static long timerThreads() {
        // Counts live threads whose names start with "Timer-", the default naming of
        // java.util.Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void theTabRunsOneCarouselTimerAndIgnoresRequestsFailingAfterItIsLeft() throws Exception {
        long timers = timerThreads();
        // Port 0 picks a free loopback port. The socket accepts connections but never replies, so
        // the tab's requests hang until the socket closes.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            // Points the server address property at the silent socket before the tab is created.
            System.setProperty("patientapp.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            show(new HomeTabActivity());
            // Exactly one new timer thread must appear, so starting the tab does not create a
            // second carousel timer.
            idleUntil(() -> timerThreads() == timers + 1);
            // The tab is destroyed while its requests are still pending. Leaving the try block
            // then closes the socket, so those requests fail.
            host.pause().stop().destroy();
        }
        // the menu and carousel requests now fail while the tab is gone
        long end = System.currentTimeMillis() + 2000;
        // Runs the main looper for two seconds in 20 ms steps so the failure callbacks arrive
        // after the tab is gone. The test passes if none of them throws.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void choosingEnglishAfterAnotherLanguageRestoresIt() {
        HomeTabActivity home = show(new HomeTabActivity());
        // Switching to another language first means the call with "en" has to change the locale
        // back.
        home.setLocale("hi");
        home.setLocale("en");
        assertEquals("en", home.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void offlineWithNoCachedDoctorTheDoctorPageShowsNoName() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without a network or a cached doctor, the page has no doctor data, so the name view
        // stays empty.
        DocAboutCarouselPageFragment page = show(DocAboutCarouselPageFragment.newInstance("FirstFragment, Instance 1"));
        assertEquals("", ((TextView) page.getView().findViewById(R.id.docAboutNameTv)).getText().toString());
    }

    @Test
    public void libraryTabOpensTheHealthTools() {
        openMain();
        ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(2).select();
        idleUntil(() -> main.findViewById(R.id.libraryCalculatorRow) != null);
        main.findViewById(R.id.libraryCalculatorRow).performClick();
        assertEquals(HealthCalculatorActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.libraryTrackerRow).performClick();
        assertEquals(HealthMatrixActivity.class.getName(), next().getComponent().getClassName());
    }
}
