/*
 * Adapts a list of pathology order models to RecyclerView rows and forwards taps to a click
 * listener. getItemViewType sorts each position into header, item or footer, onCreateViewHolder
 * inflates a layout for that type, and onBindViewHolder fills it in. Header and item rows share
 * one layout and holder and are bound alike, through one of two branches chosen by the order type:
 * type 1 shows tests, payment and reports, and type 0 builds tappable file labels in up to four
 * containers. Each tap calls the listener's onItemClick with the bound position, an action tag,
 * the order id, the order type and a file URL. The footer shows a load-more label, driven by a
 * static flag on PathologyOrderViewActivity and by the list size.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PathologyOrderViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * The caller's list is kept by reference, so the item count and every bind read its current
     * contents; after changing it, the caller must notify the adapter as RecyclerView requires.
     */
    private List<PathologyOrderViewModel> OrderViewList;
    /**
     * Replaced by the parent's context whenever an item or header holder is created; used for
     * strings, colours, drawables and for building the file TextViews.
     */
    private Context context;
    /**
     * Overwritten with the model at the bound position on each item or header bind, so afterwards
     * it holds the last model bound, not a particular row's.
     */
    PathologyOrderViewModel currentOrder;
    /**
     * Every click handler calls this directly, so it must be non-null before any row is tapped.
     */
    PathologyOrderViewItemClickListner listener;
    /**
     * The three view type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * any other value makes creation throw.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Holds whichever footer holder this adapter bound most recently, for code outside the adapter
     * to reach. Not static, so a closed screen's footer view is freed with its adapter.
     */
    public FooterViewHolder footerHolder;
    private final int COUNTDOWN_RUNNING_TIME = 500;

    /**
     * The raw list must hold only PathologyOrderViewModel entries, because binding reads each
     * element as that type through the typed field.
     */
    public PathologyOrderViewAdapter(Context context, List OrderList, PathologyOrderViewItemClickListner listener) {
        this.context = context;
        this.OrderViewList = OrderList;
        this.listener = listener;
    }

    /**
     * Header and item types inflate the same row layout and both get a ViewHolder, so a header row
     * is bound exactly like an item; only the footer type gets its own layout and holder.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pathology_view_item, parent, false);
            context = parent.getContext();
            holder = new ViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pathology_view_item, parent, false);
            context = parent.getContext();
            holder = new ViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_path_orderview_footer, parent, false);
            holder = new PathologyOrderViewAdapter.FooterViewHolder(v);

        } else {
            // Reached for any code other than the three constants, so creation fails at once
            // instead of returning a null holder to RecyclerView.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each holder, the footer included, carries its model as the view tag; the index is valid
        // because getItemCount is the list size.
        holder.itemView.setTag(OrderViewList.get(position));

        // ViewHolder covers both header and item positions; the footer goes to the second branch.
        if (holder instanceof PathologyOrderViewAdapter.ViewHolder) {
            final PathologyOrderViewAdapter.ViewHolder viewHolder = (PathologyOrderViewAdapter.ViewHolder) holder;
            currentOrder = OrderViewList.get(position);
            Log.d("Order Type" , "" + currentOrder.getOrderType());

            // Type 1 rows show test count, total, payment status and report count. The four file
            // containers are hidden because a recycled holder may still show labels from an
            // earlier type 0 bind.
            if (currentOrder.getOrderType() == 1) {

                viewHolder.urlLinearLayoutOne.setVisibility(View.GONE);
                viewHolder.urlLinearLayoutTwo.setVisibility(View.GONE);
                viewHolder.urlLinearLayoutThree.setVisibility(View.GONE);
                viewHolder.urlLinearLayoutFour.setVisibility(View.GONE);
                viewHolder.PaymentAmount.setVisibility(View.VISIBLE);
                viewHolder.paymentStatusText.setVisibility(View.VISIBLE);
                viewHolder.paymentText.setText(context.getString(R.string.common_payment));
                viewHolder.paymentIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_rupee));
                viewHolder.OrderDate.setText(context.getString(R.string.order_date) + currentOrder.getOrderDate());
                viewHolder.TestCount.setText(currentOrder.getTestCount() + context.getString(R.string.test_message));
                viewHolder.PaymentAmount.setText(context.getString(R.string.common_total) + currentOrder.getPaymentAmount());
                viewHolder.PaymentAmount.setTextColor(context.getResources().getColor(R.color.colorIconDefault));
                viewHolder.CollectionAddress.setText(currentOrder.getCollectionAddress());
                viewHolder.arrow.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

                // The report count is a string compared with "0" ignoring case, so it must be
                // non-null. Any other value, such as "2", shows the layout with "2" followed by
                // the available label.
                if (currentOrder.getReportCount().equalsIgnoreCase("0"))
                    viewHolder.reportCountLayout.setVisibility(View.GONE);
                else {
                    viewHolder.reportCountLayout.setVisibility(View.VISIBLE);
                    viewHolder.reportCountTextView.setText(currentOrder.getReportCount() + context.getString(R.string.common_available));
                }

                viewHolder.StatusDetails.setText(currentOrder.getOrderStatus());

                // When the colour string is null the step is skipped and the view keeps its
                // previous colour. Color.parseColor throws IllegalArgumentException for a string
                // it cannot parse.
                if (currentOrder.getColorCode() != null) {
                    viewHolder.StatusDetails.setTextColor(Color.parseColor(currentOrder.getColorCode()));
                }

                // Payment status 3 gives the paid label in green, and 2 gives the pending label
                // plus the remaining amount in red. Any other value also shows pending in red,
                // except when the order status equals "Cancelled" ignoring case, where the text is
                // blanked; getOrderStatus must be non-null on that path.
                if (currentOrder.getPaymentStatus() == 3) {
                    viewHolder.PaymentStatus.setText(context.getString(R.string.common_amount_paid));
                    viewHolder.PaymentStatus.setTextColor(Color.parseColor("#2ECC71"));
                } else if (currentOrder.getPaymentStatus() == 2) {
                    viewHolder.PaymentStatus.setText(context.getString(R.string.common_pending) + currentOrder.getRemainingPayment());
                    viewHolder.PaymentStatus.setTextColor(Color.parseColor("#ff4444"));
                } else {
                    if (currentOrder.getOrderStatus().equalsIgnoreCase("Cancelled")) {
                        viewHolder.PaymentStatus.setText("");
                    } else {
                        viewHolder.PaymentStatus.setText(context.getString(R.string.common_pending) + currentOrder.getRemainingPayment());
                        viewHolder.PaymentStatus.setTextColor(Color.parseColor("#ff4444"));
                    }
                }

                // A cancelState of 0 shows the cancel label. Any other value hides it with
                // INVISIBLE, which keeps its space in the layout so the neighbouring views do not
                // shift.
                if (currentOrder.getCancelState() == 0)
                    viewHolder.Cancel.setVisibility(View.VISIBLE);
                else
                    viewHolder.Cancel.setVisibility(View.INVISIBLE);

                // Each click handler captures the position from this bind and reads the model from
                // the list again at click time, so the listener gets whatever entry is then at
                // that index. Cancel sends "CANCEL" as the action and empty strings for the URL
                // and the last two arguments.
                viewHolder.Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position, "CANCEL", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), "", "", "");
                    }
                });

                // A tap on the total and a tap on the row body report the same thing: an empty
                // action with the order's single file URL.
                viewHolder.PaymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), OrderViewList.get(position).getFileUrl(), "", "");
                    }
                });

                viewHolder.orderListLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), OrderViewList.get(position).getFileUrl(), "", "");
                    }
                });

            } else if (currentOrder.getOrderType() == 0) {
               // Type 0 rows list uploaded files as labelled links. Container one is shown and
               // cleared only when there are files, and clearing drops the labels a recycled
               // holder added in an earlier bind; with zero files it is hidden instead.
               if (OrderViewList.get(position).getFileUrlArrList().size() != 0) {
                    viewHolder.urlLinearLayoutOne.setVisibility(View.VISIBLE);
                    viewHolder.urlLinearLayoutOne.removeAllViews();
                } else {
                    viewHolder.urlLinearLayoutOne.setVisibility(View.GONE);
                }

                // One text view per file, for indices 0 to 6, goes into the first container, each
                // with a label and underline. For example, index 0 gets the common_file string
                // followed by "1", and index 6 gets it followed by "7".
                final TextView fileTextViews[] = new TextView[currentOrder.getFileUrlArrList().size()];
                // The array is sized to the whole file list, not to seven, so slot i matches file
                // index i and the click handler can map a label back to its URL through that
                // index.
                for (int i = 0; i < currentOrder.getFileUrlArrList().size() && i <= 6; i++) {
                    final int index = i;
                    fileTextViews[index] = new TextView(context);

                    if( i <= 6) {
                        // Html.fromHtml parses the label as markup and toString drops the styling,
                        // so the view gets plain text, for example the file label followed by "3"
                        // for index 2.
                        fileTextViews[index].setText(Html.fromHtml(context.getString(R.string.common_file) + (i + 1)).toString());
                        fileTextViews[index].setPaintFlags(fileTextViews[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }

                    // The view id is set to the file index, so ids run 0 to 6 here and continue
                    // from 7 in the later containers.
                    fileTextViews[index].setId(index);
                    fileTextViews[index].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    fileTextViews[index].setTextColor(context.getResources().getColor(R.color.colorAccent));
                    // setPadding takes raw pixels, so the 20 on the left and 10 at the bottom are
                    // not scaled with screen density.
                    fileTextViews[index].setPadding(20, 0, 0, 10);
                    // The unit is COMPLEX_UNIT_PX, so the dimension, already resolved to
                    // pixels, is applied without further scaling.
                    fileTextViews[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_margin));
                    fileTextViews[index].setTypeface(null, Typeface.BOLD);
                    fileTextViews[index].setMaxLines(3);
                    viewHolder.urlLinearLayoutOne.addView(fileTextViews[index]);

                    fileTextViews[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On a tap, the handler scans the array for the tapped view by
                            // identity, and slots this container never filled stay null and never
                            // match. For example, with 10 files a tap on the third label matches i
                            // = 2 and sends the URL at index 2, while the captured position still
                            // names the row.
                            for (int i = 0; i < fileTextViews.length; i++) {
                                if (v == fileTextViews[i]) {
                                    String FileUrl = (OrderViewList.get(position).getFileUrlArrList().get(i)).toString();
                                    listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), FileUrl, "", "");
                                }
                            }
                        }
                    });
                }

                // Later containers follow blocks of seven. Container two appears at 8 or more
                // files and holds indices 7 to 13. Container three appears at 15 or more and
                // holds 14 to 20. Container four appears at 22 or more and labels 21 to 27. For
                // example, with 10 files, container two gets indices 7 to 9, labelled with 8, 9
                // and 10.
                if (currentOrder.getFileUrlArrList().size() > 7) {
                    // Cleared for the same reason as container one, since a recycled holder may
                    // already hold labels here.
                    viewHolder.urlLinearLayoutTwo.setVisibility(View.VISIBLE);
                    viewHolder.urlLinearLayoutTwo.removeAllViews();
                    // Sized to the full list so indices from 7 upward are valid slots; slots 0 to
                    // 6 stay null.
                    final TextView fileTextViewsTwo[] = new TextView[currentOrder.getFileUrlArrList().size()];
                    for (int i = 7; i < currentOrder.getFileUrlArrList().size() && i <= 13; i++) {
                        final int index = i;
                        fileTextViewsTwo[index] = new TextView(context);
                        if( i <= 13) {
                            fileTextViewsTwo[index].setText(Html.fromHtml(context.getString(R.string.common_file) + (i + 1)).toString());
                            fileTextViewsTwo[index].setPaintFlags(fileTextViewsTwo[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        fileTextViewsTwo[index].setId(index);
                        fileTextViewsTwo[index].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        fileTextViewsTwo[index].setTextColor(context.getResources().getColor(R.color.colorAccent));
                        fileTextViewsTwo[index].setPadding(20, 0, 0, 10);
                        fileTextViewsTwo[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_margin));
                        fileTextViewsTwo[index].setTypeface(null, Typeface.BOLD);
                        fileTextViewsTwo[index].setMaxLines(3);
                        viewHolder.urlLinearLayoutTwo.addView(fileTextViewsTwo[index]);

                        fileTextViewsTwo[index].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The scan starts at 7, the first slot this container fills. With
                                // 10 files, slots 7 to 9 hold labels, and a tap on the label
                                // ending in "9" matches i = 8.
                                for (int i = 7; i < fileTextViewsTwo.length; i++) {
                                    if (v == fileTextViewsTwo[i]) {
                                        String FileUrl = (OrderViewList.get(position).getFileUrlArrList().get(i)).toString();
                                        listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), FileUrl, "", "");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.urlLinearLayoutTwo.setVisibility(View.GONE);
                }

                // Container three repeats the same pattern for indices 14 to 20 and leaves the
                // array slots below 14 null.
                if (currentOrder.getFileUrlArrList().size() > 14) {
                    viewHolder.urlLinearLayoutThree.setVisibility(View.VISIBLE);
                    viewHolder.urlLinearLayoutThree.removeAllViews();
                    final TextView fileTextViewsThree[] = new TextView[currentOrder.getFileUrlArrList().size()];
                    for (int i = 14; i < currentOrder.getFileUrlArrList().size() && i <= 20; i++) {
                        final int index = i;
                        fileTextViewsThree[index] = new TextView(context);
                        if( i <= 20) {
                            fileTextViewsThree[index].setText(Html.fromHtml(context.getString(R.string.common_file) + (i + 1)).toString());
                            fileTextViewsThree[index].setPaintFlags(fileTextViewsThree[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        fileTextViewsThree[index].setId(index);
                        fileTextViewsThree[index].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        fileTextViewsThree[index].setTextColor(context.getResources().getColor(R.color.colorAccent));
                        fileTextViewsThree[index].setPadding(20, 0, 0, 10);
                        fileTextViewsThree[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_margin));
                        fileTextViewsThree[index].setTypeface(null, Typeface.BOLD);
                        fileTextViewsThree[index].setMaxLines(3);
                        viewHolder.urlLinearLayoutThree.addView(fileTextViewsThree[index]);

                        fileTextViewsThree[index].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts at 14, the first slot container three fills, so a tap on
                                // the label ending in "15" matches i = 14.
                                for (int i = 14; i < fileTextViewsThree.length; i++) {
                                    if (v == fileTextViewsThree[i]) {
                                        String FileUrl = (OrderViewList.get(position).getFileUrlArrList().get(i)).toString();
                                        listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), FileUrl, "", "");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.urlLinearLayoutThree.setVisibility(View.GONE);
                }

                // Container four starts at index 21 and fills its slots the same way, and its
                // click scan begins at 21.
                if (currentOrder.getFileUrlArrList().size() > 21) {
                    viewHolder.urlLinearLayoutFour.setVisibility(View.VISIBLE);
                    viewHolder.urlLinearLayoutFour.removeAllViews();
                    final TextView fileTextViewsFour[] = new TextView[currentOrder.getFileUrlArrList().size()];
                    for (int i = 21; i < currentOrder.getFileUrlArrList().size(); i++) {
                        final int index = i;
                        fileTextViewsFour[index] = new TextView(context);
                        if( i <= 27) {
                            fileTextViewsFour[index].setText(Html.fromHtml(context.getString(R.string.common_file) + (i + 1)).toString());
                            fileTextViewsFour[index].setPaintFlags(fileTextViewsFour[index].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }
                        fileTextViewsFour[index].setId(index);
                        fileTextViewsFour[index].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        fileTextViewsFour[index].setTextColor(context.getResources().getColor(R.color.colorAccent));
                        fileTextViewsFour[index].setPadding(20, 0, 0, 10);
                        fileTextViewsFour[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_margin));
                        fileTextViewsFour[index].setTypeface(null, Typeface.BOLD);
                        fileTextViewsFour[index].setMaxLines(3);
                        viewHolder.urlLinearLayoutFour.addView(fileTextViewsFour[index]);

                        fileTextViewsFour[index].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (int i = 21; i < fileTextViewsFour.length; i++) {
                                    if (v == fileTextViewsFour[i]) {
                                        String FileUrl = (OrderViewList.get(position).getFileUrlArrList().get(i)).toString();
                                        listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), FileUrl, "", "");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.urlLinearLayoutFour.setVisibility(View.GONE);
                }

                // These settings run after the file containers and replace the type 1 fields: the
                // payment amount and status are hidden, the payment heading and icon switch to the
                // file-attached text and the files icon, and the report count is hidden.
                viewHolder.OrderDate.setText(context.getString(R.string.order_date) + currentOrder.getOrderDate());
                viewHolder.TestCount.setText(context.getString(R.string.common_prescription_uploaded));
                viewHolder.CollectionAddress.setText(currentOrder.getCollectionAddress());
                viewHolder.PaymentAmount.setVisibility(View.GONE);
                // paymentStatusText and PaymentStatus were looked up by the same id, so this also
                // hides the payment status text.
                viewHolder.paymentStatusText.setVisibility(View.GONE);
                viewHolder.paymentText.setText(context.getString(R.string.common_file_attached));
                viewHolder.paymentIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_files));
                viewHolder.reportCountLayout.setVisibility(View.GONE);

                viewHolder.StatusDetails.setText(currentOrder.getOrderStatus());

                if (currentOrder.getColorCode() != null) {
                    viewHolder.StatusDetails.setTextColor(Color.parseColor(currentOrder.getColorCode()));
                }

                // Same cancel rule as type 1: INVISIBLE for any cancelState other than 0, so the
                // layout space stays reserved.
                if (currentOrder.getCancelState() == 0)
                    viewHolder.Cancel.setVisibility(View.VISIBLE);
                else
                    viewHolder.Cancel.setVisibility(View.INVISIBLE);

                viewHolder.Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position, "CANCEL", OrderViewList.get(position).getOrderId(), OrderViewList.get(position).getOrderType(), "", "", "");
                    }
                });

                // The empty handlers replace any that a type 1 bind set on this recycled holder,
                // so in type 0 rows a tap on the total or the row body does nothing.
                viewHolder.PaymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                viewHolder.orderListLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
            }

        } else if (holder instanceof PathologyOrderViewAdapter.FooterViewHolder) {

            final PathologyOrderViewAdapter.FooterViewHolder footerViewHolder = (PathologyOrderViewAdapter.FooterViewHolder) holder;
            // Stored in the field on every footer bind.
            footerHolder = footerViewHolder;

            // The label shows only when the activity's static isMoreData flag is true and the list
            // has at least 10 entries, the same threshold that makes a footer position exist at
            // all.
            if (PathologyOrderViewActivity.isMoreData && OrderViewList.size() >= 10)
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            else {
                footerViewHolder.footerText.setVisibility(View.GONE);
            }

            // A load-more tap sends order type -1 and "LOADMORE" as the seventh argument, along
            // with the order id of the list entry that sits in the footer slot.
            footerHolder.footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position, "", OrderViewList.get(position).getOrderId(), -1, "", "LOADMORE", "");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // No extra rows are added to the count, so the header and footer take positions that also
        // hold list entries: position 0's model is bound as a header, and with 10 or more entries
        // the last entry's slot becomes the footer.
        return OrderViewList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The header is tested first, so position 0 is always the header. For example, 12 entries
        // give a header at 0, items at 1 to 10 and a footer at 11, while 5 entries give a header
        // at 0, items at 1 to 4 and no footer.
        if (isPositionHeader(position))
            return TYPE_HEADER;

        if (isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        // Any position from size - 1 upward counts, which within the item count means only the
        // last one; with fewer than 10 entries there is never a footer.
        return (position >= OrderViewList.size() - 1) && OrderViewList.size() >= 10;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Keeps the row view itself as headerView and looks up no children.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View headerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerView = itemView;
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so binding only sets values and
     * visibility on the cached fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView OrderDate, TestCount, StatusDetails, PaymentStatus, PaymentAmount, CollectionAddress, Cancel, paymentText, paymentStatusText, reportCountTextView;
        public ImageView arrow, paymentIcon;
        public RelativeLayout orderListLayout;
        public LinearLayout urlLinearLayoutOne, urlLinearLayoutTwo, urlLinearLayoutThree, urlLinearLayoutFour;
        public RelativeLayout rl_status, reportCountLayout;
        public int orderType;

        public ViewHolder(View itemView) {
            super(itemView);
            OrderDate = (TextView) itemView.findViewById(R.id.Order_date);
            TestCount = (TextView) itemView.findViewById(R.id.Test_Name);
            PaymentAmount = (TextView) itemView.findViewById(R.id.payment_amount);
            // PaymentStatus and paymentStatusText below both resolve this id, so the two fields
            // point at one view.
            PaymentStatus = (TextView) itemView.findViewById(R.id.paymentStatus);
            rl_status = (RelativeLayout) itemView.findViewById(R.id.rl_status);
            StatusDetails = (TextView) itemView.findViewById(R.id.status);
            CollectionAddress = (TextView) itemView.findViewById(R.id.address_header);
            arrow = (ImageView) itemView.findViewById(R.id.pathoOrderViewArrow);
            Cancel = (TextView) itemView.findViewById(R.id.cancel);
            paymentIcon = (ImageView) itemView.findViewById(R.id.payment_icon);
            paymentText = (TextView) itemView.findViewById(R.id.payment_header);
            paymentStatusText = (TextView) itemView.findViewById(R.id.paymentStatus);
            orderListLayout = (RelativeLayout) itemView.findViewById(R.id.orderListLayout);
            reportCountLayout = (RelativeLayout) itemView.findViewById(R.id.reportCountLayout);
            reportCountTextView = (TextView) itemView.findViewById(R.id.reportCountTextView);
            urlLinearLayoutOne = (LinearLayout) itemView.findViewById(R.id.fileUrl);
            urlLinearLayoutTwo = (LinearLayout) itemView.findViewById(R.id.fileUrlTwo);
            urlLinearLayoutThree = (LinearLayout) itemView.findViewById(R.id.fileUrlThree);
            urlLinearLayoutFour = (LinearLayout) itemView.findViewById(R.id.fileUrlFour);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PathologyOrderViewModel currentOrder = (PathologyOrderViewModel) v.getTag();
                }
            });
        }


    }

    /**
     * Holds the footer's load-more label, which onBindViewHolder shows or hides and wires to the
     * listener, along with a bottom spacer view.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView footerText;
        public View bottomSpace;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = (TextView) itemView.findViewById(R.id.footer_text);
            bottomSpace = (View) itemView.findViewById(R.id.bottomSpace);
        }
    }

}
