/*
 * Displays a single carousel image whose URL comes from the fragment arguments. `newInstance`
 * stores the URL under "imageUrl". `onCreateView` reads it back, fetches it through the shared
 * image loader, and shows an alert icon as both placeholder and error image.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class HomeCarouselPageFragment extends Fragment {

    private NetworkImageView offerImg;
    public ImageLoader imageLoader;
    private AppConfigClass appConfigClass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.home_carousel, container, false);
        offerImg = (NetworkImageView)rootView.findViewById(R.id.offerImages);
        appConfigClass = new AppConfigClass();
        // Arguments are null when the fragment is built without `newInstance`; the view is then
        // returned with no image loaded.
        Bundle args = getArguments();
        if (args != null) {
            Log.d("Carousel ", args.getString("imageUrl"));
            // The loader comes from the `AppImageRequest` singleton for this context.
            imageLoader = AppImageRequest.getInstance(getContext()).getImageLoader();
            imageLoader.get(args.getString("imageUrl"), ImageLoader.getImageListener(offerImg,
                    android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_alert));
            // The same URL and loader are also bound to the `NetworkImageView`.
            offerImg.setImageUrl(args.getString("imageUrl"), imageLoader);
        }
        return rootView;
    }

    /**
     * Factory method; putting the URL in the arguments bundle lets the fragment be recreated with
     * the same image.
     */
    public static HomeCarouselPageFragment newInstance(String url) {
        HomeCarouselPageFragment homeCarouselPageFragment = new HomeCarouselPageFragment();
        Bundle args = new Bundle();
        args.putString("imageUrl", url);
        homeCarouselPageFragment.setArguments(args);
        return  homeCarouselPageFragment;
    }
}
