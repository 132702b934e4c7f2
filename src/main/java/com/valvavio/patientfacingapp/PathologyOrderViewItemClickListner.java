package com.valvavio.patientfacingapp;

import android.view.View;

/**
 * Taps in PathologyOrderViewAdapter. action is "CANCEL" for a cancel tap and "" otherwise;
 * orderType is 1 for a test order, 0 for an uploaded prescription and -1 for the footer; fileUrl
 * is the tapped file of a prescription row ("" or the order's file otherwise); loadMore is
 * "LOADMORE" for the footer's tap and "" otherwise. The last argument is always "".
 */
public interface PathologyOrderViewItemClickListner {
    void onItemClick(View v, int position, String action, int orderId, int orderType, String fileUrl, String loadMore, String extra);
}
