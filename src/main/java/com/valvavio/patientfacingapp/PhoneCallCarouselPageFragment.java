package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The "call us" carousel page, shown when the interface's contact preference is 1. A tap opens
 * the dialer with the clinic's number.
 */
public class PhoneCallCarouselPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.phone_call_carousel, container, false);
        TextView number = (TextView) rootView.findViewById(R.id.phoneCallNumberTv);
        number.setText(getResources().getString(R.string.clinic_phone_number));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.clinic_phone_number)));
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * The text is stored under "msg" in the fragment arguments, as for the doctor page.
     */
    public static PhoneCallCarouselPageFragment newInstance(String text) {
        PhoneCallCarouselPageFragment phoneCallCarouselPageFragment = new PhoneCallCarouselPageFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        phoneCallCarouselPageFragment.setArguments(b);
        return phoneCallCarouselPageFragment;
    }
}
