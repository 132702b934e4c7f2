/*
 * Builds the three calculation types in onCreate and shows them in a vertical RecyclerView through
 * HealthCalculatorListAdapter, which is given this activity so ticks update selectedCalculation.
 * The Proceed button reads that shared list and either passes it to the input screen or asks the
 * patient to tick something first. The back arrow is tinted white and closes the screen.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the calculations (1 BMI, 2 BMR, 3 minimum calories) with a checkbox each, then opens
 * HealthCalculatorInputActivity with the ticked types under "SelectMethod". Started with no extras.
 */
public class HealthCalculatorActivity extends AppCompatActivity {

    private RecyclerView calculationList;
    private Button proceed;
    /**
     * One model per type in the order 1, 2, 3, so list positions 0 to 2 hold types 1 to 3.
     */
    private List<HealthCalculatorModel> healthCalculatorModels;
    private HealthCalculatorListAdapter healthCalculatorListAdapter;
    /**
     * Types ticked in the list, in tick order. HealthCalculatorListAdapter adds and removes them.
     */
    public ArrayList<Integer> selectedCalculation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_calculator);

        calculationList = (RecyclerView) findViewById(R.id.healthCalList);
        proceed = (Button) findViewById(R.id.healthCalProceed);

        selectedCalculation = new ArrayList<>();
        healthCalculatorModels = new ArrayList<>();
        // Each model gets only its calType; age keeps its default 0, as the age picker is not used
        // here.
        for (int i = 1; i <= 3; i++) {
            HealthCalculatorModel healthCalculatorModel = new HealthCalculatorModel();
            healthCalculatorModel.setCalType(i);
            healthCalculatorModels.add(healthCalculatorModel);
        }
        // This activity is passed so the adapter can add to and remove from its
        // selectedCalculation.
        healthCalculatorListAdapter = new HealthCalculatorListAdapter(healthCalculatorModels, HealthCalculatorActivity.this);

        getSupportActionBar().setTitle(getResources().getString(R.string.health_cal));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SRC_IN keeps the arrow's shape but replaces its colour with white before it becomes the
        // up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Vertical and not reversed, so type 1 sits at the top.
        calculationList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        calculationList.setItemAnimator(new DefaultItemAnimator());
        calculationList.setAdapter(healthCalculatorListAdapter);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing ticked is refused here, so the input screen always gets a list.
                if (selectedCalculation.size() == 0) {
                    Toast.makeText(HealthCalculatorActivity.this, getResources().getString(R.string.health_select_calculation_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(HealthCalculatorActivity.this, HealthCalculatorInputActivity.class);
                    // Sent as an integer list under "SelectMethod", keeping the tick order.
                    intent.putIntegerArrayListExtra("SelectMethod", selectedCalculation);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Only the up arrow is handled here; other items fall through to the default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
