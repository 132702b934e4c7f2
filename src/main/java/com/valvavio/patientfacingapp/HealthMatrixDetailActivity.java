/*
 * Shows a horizontal, snapping bar graph of values and puts the value of the bar that comes to
 * rest in the centre into the header text view. The list field is handed to
 * `HealthMatrixGraphAdapter` by reference before it has any items. `dummyData` then fills that
 * same list and notifies the adapter. A custom `LinearSnapHelper` limits each fling to one item. A
 * scroll listener tints the centred row in the accent colour when scrolling settles and resets it
 * to white when a drag begins.
 */
package com.valvavio.patientfacingapp;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HealthMatrixDetailActivity extends AppCompatActivity {

    private RecyclerView graphView;
    private TextView matrixVal;
    /**
     * Backing list shared with the adapter; items must be added to this same instance and followed
     * by a notify call, or the graph and the header value go out of step.
     */
    private List<HealthMatrixDetailModel> healthMatrixDetailModels;
    private HealthMatrixGraphAdapter healthMatrixGraphAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_matrix_detail);

        // `setStatusBarColor` exists only from API 21; the flag is what lets the window paint the
        // status bar background at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorDarkGrey));
        }

        matrixVal = (TextView) findViewById(R.id.matrixValue);
        graphView = (RecyclerView) findViewById(R.id.healthMatrixGraph);

        healthMatrixDetailModels = new ArrayList<>();
        healthMatrixGraphAdapter = new HealthMatrixGraphAdapter(healthMatrixDetailModels, HealthMatrixDetailActivity.this);
        // Horizontal and not reversed, so positions grow left to right; the snap helper's velocity
        // sign relies on this.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        graphView.setLayoutManager(linearLayoutManager);
        graphView.setItemAnimator(new DefaultItemAnimator());
        graphView.setAdapter(healthMatrixGraphAdapter);

        // Snaps at most one item per fling, in the direction of the fling
        final LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                // The view nearest the centre is the current item; with no attached children there
                // is nothing to snap to.
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return RecyclerView.NO_POSITION;
                }
                int position = layoutManager.getPosition(centerView);
                // A negative velocity moves back one item, and zero or positive moves forward one.
                // For example, centred at 5 with velocityX -1200, the target is 4. On this
                // horizontal-only manager, the vertical block never runs.
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps the target into the adapter range. With 28 items, a backward fling at 0
                // gives -1, which clamps to 0, and a forward fling at 27 gives 28, which clamps to
                // 27.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(graphView);
        graphView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the snap has finished, the centred row is highlighted and its value shown
                // above the graph.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(linearLayoutManager);
                    TextView textView = centerView.findViewById(R.id.graphValue);
                    textView.setTextColor(getResources().getColor(R.color.colorAccent));
                    TextView dateTv = centerView.findViewById(R.id.graphDate);
                    dateTv.setTextColor(getResources().getColor(R.color.colorAccent));
                    View view = centerView.findViewById(R.id.graphBar);
                    view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    // The layout position indexes the same list the adapter binds from, so the
                    // header shows the value of the highlighted bar.
                    int pos = linearLayoutManager.getPosition(centerView);
                    matrixVal.setText(""+healthMatrixDetailModels.get(pos).getValue());
                }
                // At the start of a drag, the row that was centred is returned to white before it
                // moves away.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    View centerView = snapHelper.findSnapView(linearLayoutManager);
                    TextView textView = centerView.findViewById(R.id.graphValue);
                    textView.setTextColor(getResources().getColor(R.color.colorWhite));
                    TextView dateTv = centerView.findViewById(R.id.graphDate);
                    dateTv.setTextColor(getResources().getColor(R.color.colorWhite));
                    View view = centerView.findViewById(R.id.graphBar);
                    view.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                }
            }
        });
        // Data is added only after the adapter, snap helper and listener are in place.
        dummyData();
    }

    /**
     * Builds 28 entries: four zeros, twenty random values from 0 to 49, and four more zeros. The
     * adapter hides the labels of zero-height rows, so the two ends of the strip show no bars or
     * text.
     */
    private void dummyData(){
        HealthMatrixDetailModel matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        for (int i=0;i<20;i++){
            HealthMatrixDetailModel healthMatrixDetailModel = new HealthMatrixDetailModel();
            Random rand = new Random();
            // `nextInt(50)` returns 0 to 49, which keeps every bar within the adapter's 300 px
            // scale.
            healthMatrixDetailModel.setValue(rand.nextInt(50));
            healthMatrixDetailModels.add(healthMatrixDetailModel);
        }
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        matrixDetailModel = new HealthMatrixDetailModel();
        matrixDetailModel.setValue(0);
        healthMatrixDetailModels.add(matrixDetailModel);
        // The adapter was attached while the list was empty, so it must be told the contents
        // changed.
        healthMatrixGraphAdapter.notifyDataSetChanged();
    }
}
