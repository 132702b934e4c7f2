/*
 * Entry screen for ordering a lab test, with three tap targets: the prescription card opens
 * PathologyUploadPres, while the search field and the browse row both open
 * PathologyLabTestListActivity. None of the intents carries extras, and this screen reads no
 * result back. The white up arrow in the action bar finishes the activity.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class PathologyOrderModeActivity extends AppCompatActivity {
    private CardView uploadPresMode;
    private EditText searchTest;
    private RelativeLayout browseTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patho_order_mode_presc);

        getSupportActionBar().setTitle(getResources().getString(R.string.order_test));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow drawable is tinted white before it is set as the up indicator.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        uploadPresMode = (CardView) findViewById(R.id.pathoOrderModeUpPres);
        searchTest = (EditText) findViewById(R.id.pathoOrderModeSearchTest);
        browseTest = (RelativeLayout) findViewById(R.id.pathoOrderModeBrowseTest);

        uploadPresMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PathologyOrderModeActivity.this,PathologyUploadPres.class);
                startActivity(intent);
            }
        });

        // The search field acts as a button: a tap opens the test list screen, and no typed text
        // is read or passed along.
        searchTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PathologyOrderModeActivity.this,PathologyLabTestListActivity.class);
                startActivity(intent);
            }
        });

        browseTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PathologyOrderModeActivity.this,PathologyLabTestListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only the up arrow is handled here, by finishing; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
