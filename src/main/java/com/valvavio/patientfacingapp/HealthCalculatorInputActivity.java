/*
 * Collects gender, weight, height and, when calculation type 2 was chosen, an age, then starts
 * HealthCalculatorOutputActivity with them. onCreate binds the views, reads the chosen calculation
 * types from the "SelectMethod" extra and wires the handlers. The plus and minus buttons rewrite
 * the weight and height fields, the gender tiles set the gender string through genderSelected, and
 * a snapping horizontal list sets ageVal when scrolling stops. The fields weightVal, heightVal,
 * ageVal and gender are shared between these handlers and the calculate button, which checks them
 * in order and forwards the values as intent extras. ageData fills the age list last, after the
 * adapter is attached.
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
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class HealthCalculatorInputActivity extends AppCompatActivity {

    private RecyclerView healthCalAgeList;
    /**
     * Backing list of age entries shared with the age adapter; ageData fills it, and the scroll
     * listener indexes it by the snapped position to read the chosen age.
     */
    private List<HealthCalculatorModel> healthCalculatorModelList;
    private HealthCalculatorAgeAdapter healthCalculatorAgeAdapter;
    private ImageButton addWeight, addHeight, minusWeight, minusHeight;
    private ImageView triIcon, maleIcon, femaleIcon, transIcon;
    private TextView maleText, femaleText, transText;
    private EditText weight, height;
    private Button calculate;
    private RelativeLayout ageLayout, maleGen, femaleGen, tranGen;

    /**
     * Working values for the stepper buttons: each click re-reads the field text rather than
     * trusting these, so typed edits are picked up.
     */
    int weightVal = 0;
    int heightVal = 0;
    /**
     * Age under the snapped list item; it stays 0 until the list first comes to rest on a real
     * age, and the calculate check treats 0 as no age chosen while the age picker is shown.
     */
    int ageVal = 0;
    /**
     * Calculation type codes chosen on the launching screen; they are passed on unchanged to the
     * output screen.
     */
    private ArrayList<Integer> selectedMethod;
    /**
     * Empty until a gender tile is tapped; calculate refuses to go on while it is empty.
     */
    private String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_calculator_input);

        maleIcon = (ImageView) findViewById(R.id.healthCalMaleIcon);
        femaleIcon = (ImageView) findViewById(R.id.healthCalFemaleIcon);
        transIcon = (ImageView) findViewById(R.id.healthCalTransIcon);
        maleText = (TextView) findViewById(R.id.healthCalMaleText);
        femaleText = (TextView) findViewById(R.id.healthCalFemaleText);
        transText = (TextView) findViewById(R.id.healthCalTransText);

        maleGen = (RelativeLayout) findViewById(R.id.healthCalMale);
        femaleGen = (RelativeLayout) findViewById(R.id.healthCalFemale);
        tranGen = (RelativeLayout) findViewById(R.id.healthCalTrans);

        addWeight = (ImageButton) findViewById(R.id.healthCalPlusW);
        addHeight = (ImageButton) findViewById(R.id.healthCalPlusH);
        minusWeight = (ImageButton) findViewById(R.id.healthCalMinusW);
        minusHeight = (ImageButton) findViewById(R.id.healthCalMinusH);

        triIcon = (ImageView) findViewById(R.id.healthCalInputMarker);

        weight = (EditText) findViewById(R.id.healthCalWeight);
        height = (EditText) findViewById(R.id.healthCalHeight);

        calculate = (Button) findViewById(R.id.healthCalCalculate);

        healthCalAgeList = (RecyclerView) findViewById(R.id.healthCalAgeList);
        ageLayout = (RelativeLayout) findViewById(R.id.healthCalAgeLayout);

        healthCalculatorModelList = new ArrayList<>();
        selectedMethod = new ArrayList<>();

        // The adapter holds this same list object, so entries added later by ageData appear once
        // notifyDataSetChanged is called.
        healthCalculatorAgeAdapter = new HealthCalculatorAgeAdapter(healthCalculatorModelList, this);

        getSupportActionBar().setTitle(getResources().getString(R.string.health_input_header));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        triIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        minusWeight.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        minusHeight.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        addWeight.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        addHeight.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        // Places the cursor after any preset text in the weight field.
        weight.setSelection(weight.getText().length());
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        healthCalAgeList.setLayoutManager(linearLayoutManager);
        healthCalAgeList.setItemAnimator(new DefaultItemAnimator());
        healthCalAgeList.setAdapter(healthCalculatorAgeAdapter);

        // Replaces the empty list created above with the types sent by the launching screen, for
        // example [1, 2].
        selectedMethod = getIntent().getIntegerArrayListExtra("SelectMethod");
        Log.d("Selected Method", selectedMethod.toString());

        // The age picker is only needed for calculation type 2
        ageLayout.setVisibility(View.GONE);
        // Because the calculate check reads this visibility, leaving the layout hidden also lifts
        // the age requirement.
        if (selectedMethod.contains(2)) {
            ageLayout.setVisibility(View.VISIBLE);
        }

        // Replaces the default fling behaviour so that one fling moves exactly one item from the
        // centred one, whatever its speed.
        final LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return RecyclerView.NO_POSITION;
                }

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                // A negative velocity steps back and any other value, zero included, steps
                // forward; for example, centred position 5 with velocityX -800 targets 4.
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                // With the horizontal layout manager used here this branch does not run; if both
                // axes scrolled, it would override the horizontal result.
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps into the list's bounds: at the last entry (position 121 of 122) a forward
                // fling gives 122, which becomes 121.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };

        snapHelper.attachToRecyclerView(healthCalAgeList);

        healthCalAgeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once scrolling stops, this enlarges and darkens the centred age and stores its
                // value; the dragging branch shrinks it back, so only the resting item is
                // highlighted. Position 0 or 1 yields age 0 and position 2 yields age 1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(linearLayoutManager);
                    TextView ageText = (TextView) centerView.findViewById(R.id.healthCalAge);
                    ageText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    ageText.setTextSize(30);
                    int pos = linearLayoutManager.getPosition(centerView);
                    Log.e("Snapped Item Position:", "" + healthCalculatorModelList.get(pos).getAge());
                    ageVal = healthCalculatorModelList.get(pos).getAge();
                }

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View centerView = snapHelper.findSnapView(linearLayoutManager);
                    TextView ageText = (TextView) centerView.findViewById(R.id.healthCalAge);
                    ageText.setTextColor(getResources().getColor(R.color.colorCardBack));
                    ageText.setTextSize(20);
                }
            }
        });

        addWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text counts as 0, so the first plus click on an empty field writes 1.
                if (weight.getText().toString().equals("")) {
                    weightVal = 0;
                } else {
                    weightVal = Integer.parseInt(weight.getText().toString());
                }
                weightVal++;
                weight.setText(Integer.toString(weightVal));
            }
        });

        minusWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (weight.getText().toString().equals("")) {
                    weightVal = 0;
                } else {
                    weightVal = Integer.parseInt(weight.getText().toString());
                }
                weightVal--;
                // Stops at zero: with text "0" the value drops to -1, the field is left as it is
                // and the value is reset to 0.
                if (weightVal >= 0) {
                    weight.setText(Integer.toString(weightVal));
                } else {
                    weightVal = 0;
                }
            }
        });

        addHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same stepping as for weight: empty text counts as 0 and each click adds one.
                if (height.getText().toString().equals("")) {
                    heightVal = 0;
                } else {
                    heightVal = Integer.parseInt(height.getText().toString());
                }
                heightVal++;
                height.setText(Integer.toString(heightVal));
            }
        });

        minusHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (height.getText().toString().equals("")) {
                    heightVal = 0;
                } else {
                    heightVal = Integer.parseInt(height.getText().toString());
                }
                heightVal--;
                // Same floor at zero as the weight minus button.
                if (heightVal >= 0) {
                    height.setText(Integer.toString(heightVal));
                } else {
                    heightVal = 0;
                }
            }
        });

        // Each tile passes its own code to genderSelected, which sets the gender string and the
        // highlight.
        maleGen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderSelected(1);
            }
        });

        femaleGen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderSelected(2);
            }
        });

        tranGen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderSelected(3);
            }
        });

        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order and only the first failure is shown: gender, weight,
                // height, then age when the age picker is visible. A weight or height left empty
                // or exactly "0" is rejected.
                if (gender.equals("")) {
                    Toast.makeText(HealthCalculatorInputActivity.this, getResources().getString(R.string.select_gender_msg), Toast.LENGTH_SHORT).show();
                } else if (weight.getText().toString().equals("") || weight.getText().toString().equals("0")) {
                    Toast.makeText(HealthCalculatorInputActivity.this, getResources().getString(R.string.enter_weight_msg), Toast.LENGTH_SHORT).show();
                } else if (height.getText().toString().equals("") || height.getText().toString().equals("0")) {
                    Toast.makeText(HealthCalculatorInputActivity.this, getResources().getString(R.string.enter_height_msg), Toast.LENGTH_SHORT).show();
                } else if (ageVal == 0 && (ageLayout.getVisibility() == View.VISIBLE)) {
                    Toast.makeText(HealthCalculatorInputActivity.this, getResources().getString(R.string.select_age_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // Everything is sent as strings except the type list, which goes under
                    // "selectedMethod", a different key from the "SelectMethod" extra read in
                    // onCreate.
                    Intent healthCalOutput = new Intent(HealthCalculatorInputActivity.this, HealthCalculatorOutputActivity.class);
                    healthCalOutput.putExtra("weight", weight.getText().toString());
                    healthCalOutput.putExtra("height", height.getText().toString());
                    healthCalOutput.putExtra("age", "" + ageVal);
                    healthCalOutput.putExtra("gender", "" + gender);
                    healthCalOutput.putIntegerArrayListExtra("selectedMethod", selectedMethod);
                    startActivity(healthCalOutput);
                }
            }
        });

        // Runs after the adapter and listeners are attached, and tells the adapter about the new
        // entries through notifyDataSetChanged.
        ageData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds 122 entries: two with age 0 (the same model object added twice) followed by ages 1 to
     * 120, so a snap onto either leading entry leaves ageVal at 0.
     */
    private void ageData() {
        HealthCalculatorModel healthCalculatorModel = new HealthCalculatorModel();
        healthCalculatorModel.setAge(0);
        healthCalculatorModelList.add(healthCalculatorModel);

        healthCalculatorModel.setAge(0);
        healthCalculatorModelList.add(healthCalculatorModel);

        for (int i = 1; i <= 120; i++) {
            HealthCalculatorModel healthCalculatorModelAge = new HealthCalculatorModel();
            healthCalculatorModelAge.setAge(i);
            healthCalculatorModelList.add(healthCalculatorModelAge);
        }
        healthCalculatorAgeAdapter.notifyDataSetChanged();
    }

    /**
     * Codes 1, 2 and 3 select Male, Female and Transgender. The chosen tile gets the primary
     * background with a white label and icon, and the other two go back to a white background with
     * card-back text and icon. Any other code changes nothing.
     */
    private void genderSelected(int genderVal) {
        switch (genderVal) {
            case 1:
                gender = "Male";
                maleGen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                femaleGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                tranGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));

                maleText.setTextColor(getResources().getColor(R.color.colorWhite));
                femaleText.setTextColor(getResources().getColor(R.color.colorCardBack));
                transText.setTextColor(getResources().getColor(R.color.colorCardBack));


                maleIcon.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                femaleIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                transIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                break;
            case 2:
                gender = "Female";
                femaleGen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                maleGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                tranGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));

                femaleText.setTextColor(getResources().getColor(R.color.colorWhite));
                maleText.setTextColor(getResources().getColor(R.color.colorCardBack));
                transText.setTextColor(getResources().getColor(R.color.colorCardBack));

                femaleIcon.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                maleIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                transIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                break;
            case 3:
                gender = "Transgender";
                tranGen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                maleGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                femaleGen.setBackgroundColor(getResources().getColor(R.color.colorWhite));

                transText.setTextColor(getResources().getColor(R.color.colorWhite));
                maleText.setTextColor(getResources().getColor(R.color.colorCardBack));
                femaleText.setTextColor(getResources().getColor(R.color.colorCardBack));

                transIcon.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                femaleIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                maleIcon.setColorFilter(getResources().getColor(R.color.colorCardBack), PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}
