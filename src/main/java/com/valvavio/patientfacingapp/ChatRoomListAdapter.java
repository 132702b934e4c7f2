/*
 * Adapts a list of string maps, one per chat entry, into rows that all use the chat_message_row
 * layout. In getView, the map's "Type" value picks which of five sub-layouts is shown, and the
 * same block fills its texts, aligns the bubble to the start or end, and tints its background.
 * Some ids are written into row TextViews so that the row's click listener can read them back
 * later. A tap then starts BookSlotActivity, ConfirmOrderActivity or MedicineOrderConfirmActivity,
 * or calls the AssistanceTabActivity passed in. The delay buttons call cancelAppt or getAiRequest
 * on that same activity. The host activity's class name also decides whether times and read ticks
 * appear.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each row rebinds every view it touches, because rows are recycled between entries of different
 * types.
 */
public class ChatRoomListAdapter extends BaseAdapter {

    /**
     * The host supplies the inflater and resources and starts the follow-up activities. Its simple
     * class name toggles the time views and the read ticks.
     */
    private Activity activity;
    /**
     * Callback target for getDocDetail, cancelAppt and getAiRequest, which are invoked from click
     * handlers created in getView.
     */
    private AssistanceTabActivity fragment;
    /**
     * Held by reference rather than copied, so getCount and getView see whatever the owner has put
     * in the list at call time.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so one inflater is shared by all instances and is replaced with the newest adapter's
     * inflater on each construction.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;

    /**
     * Stores the three references and obtains the inflater, which getView needs whenever it has no
     * view to recycle.
     */
    public ChatRoomListAdapter(Activity a, ArrayList<HashMap<String, String>> d,AssistanceTabActivity tabFragment) {
        activity = a;
        data=d;
        fragment = tabFragment;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * One row per map in the list; an empty list gives zero rows and getView is not asked for any.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position boxed as an Integer, not the map, so callers that need row data must
     * index the list themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * The id is simply the position, so an entry's id changes if entries before it are inserted or
     * removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row and fills it from the map at position; the blocks below run in sequence, each
     * guarded by a different Type string.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; otherwise it inflates a fresh one with no
        // parent attached.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.chat_message_row, null);

        TextView chatMessageSelfMsg = (TextView)vi.findViewById(R.id.chatMessageSelfMsg);
        TextView chatMessageSelfTime = (TextView)vi.findViewById(R.id.chatMessageSelfTime);
        ImageView chatMessageSelfReadStatus = (ImageView) vi.findViewById(R.id.chatMessageSelfReadStatus);

        // These views are final because the row click listener reads their texts back after
        // getView has returned.
        final TextView chatMessageApptType = (TextView)vi.findViewById(R.id.chatMessageApptType);
        final TextView chatMessageApptPrice = (TextView)vi.findViewById(R.id.chatMessageApptPrice);
        final TextView chatMessageApptSlot = (TextView)vi.findViewById(R.id.chatMessageApptSlot);
        final TextView chatMessageApptEndTime = (TextView) vi.findViewById(R.id.chatMessageApptEndTime);
        final TextView chatMessageApptTime = (TextView)vi.findViewById(R.id.chatMessageApptTime);
        final TextView chatMessageApptId = (TextView)vi.findViewById(R.id.chatMessageApptId);
        final TextView chatMessageApptMinPerUse = (TextView) vi.findViewById(R.id.chatMessageApptMinPerUse);
        ImageView chatMessageReadStatus = (ImageView) vi.findViewById(R.id.chatMessageReadStatus);
        final TextView chatMessageApptServiceId = (TextView) vi.findViewById(R.id.chatMessageApptServiceId);

        TextView chatMessageRecordPrimaryField = (TextView)vi.findViewById(R.id.chatMessageRecordPrimaryField);
        TextView chatMessageRecordPrimaryKey = (TextView)vi.findViewById(R.id.chatMessageRecordPrimaryKey);
        TextView chatMessageRecordSecondaryField = (TextView)vi.findViewById(R.id.chatMessageRecordSecondaryField);
        TextView chatMessageRecordSecondaryKey = (TextView)vi.findViewById(R.id.chatMessageRecordSecondaryKey);
        TextView chatMessageRecordTernaryField = (TextView)vi.findViewById(R.id.chatMessageRecordTernaryField);
        TextView chatMessageRecordTernaryKey = (TextView)vi.findViewById(R.id.chatMessageRecordTernaryKey);
        // The outer bubble whose alignment, margins and background tint each type block sets.
        final RelativeLayout chatMessageLayout =(RelativeLayout) vi.findViewById(R.id.chatMessageLayout);
        RelativeLayout chatMessageSelfLayout = (RelativeLayout) vi.findViewById(R.id.chatMessageSelfLayout);
        final RelativeLayout chatMessageBookApptLayout = (RelativeLayout) vi.findViewById(R.id.chatMessageBookApptLayout);
        RelativeLayout chatMessageRecordLayout = (RelativeLayout) vi.findViewById(R.id.chatMessageRecordLayout);
        RelativeLayout chatMessageOrderMedLayout = (RelativeLayout) vi.findViewById(R.id.chatMessageOrderMedLayout);
        RelativeLayout chatMessageDelayIntimateLayout = (RelativeLayout) vi.findViewById(R.id.chatMessageDelayIntimateLayout);

        final TextView orderMedPrimaryValue = (TextView) vi.findViewById(R.id.chatMessageOrderMedPrimaryValue);
        final TextView orderMedSecondaryValue = (TextView) vi.findViewById(R.id.chatMessageOrderMedSecondaryValue);
        final TextView orderMedTernaryValue = (TextView) vi.findViewById(R.id.chatMessageOrderMedTernaryValue);
        final TextView orderMedPrimaryFields = (TextView) vi.findViewById(R.id.chatMessageOrderMedPrimaryFields);
        final TextView orderMedSecondaryFields = (TextView) vi.findViewById(R.id.chatMessageOrderMedSecondaryFields);
        final TextView orderMedTernaryFields = (TextView) vi.findViewById(R.id.chatMessageOrderMedTernaryFields);
        final TextView orderMedTopText = (TextView) vi.findViewById(R.id.chatMessageOrderMedTopText);
        final TextView orderMedRecordId = (TextView) vi.findViewById(R.id.chatMessageOrderMedRecordId);
        final TextView orderMedAddressId = (TextView) vi.findViewById(R.id.chatMessageOrderMedAddressId);
        final TextView orderMedAddress = (TextView) vi.findViewById(R.id.chatMessageOrderMedAddress);
        final TextView orderMedContactPerson = (TextView) vi.findViewById(R.id.chatMessageOrderMedContactPerson);
        final TextView orderMedContactNo = (TextView) vi.findViewById(R.id.chatMessageOrderMedContactNo);
        final TextView orderMedRecordImg = (TextView) vi.findViewById(R.id.chatMessageOrderMedRecordImg);
        final TextView delayIntimateTopText = (TextView) vi.findViewById(R.id.chatMessageDelayIntimateTopText);
        // The two delay buttons get fresh listeners on every bind, so a recycled row never acts on
        // a previous entry's ids.
        final Button delayIntimateInform = (Button) vi.findViewById(R.id.chatMessageDelayIntimateInform);
        final Button  delayIntimateCancelAppt = (Button) vi.findViewById(R.id.chatMessageDelayIntimateCancelAppt);
        LinearLayout ll4 = (LinearLayout)vi.findViewById(R.id.ll4);
        LinearLayout ll7 = (LinearLayout) vi.findViewById(R.id.ll7);
        LinearLayout ll5 = (LinearLayout)vi.findViewById(R.id.ll5);
        LinearLayout ll6 = (LinearLayout) vi.findViewById(R.id.ll6);
        TextView chatMessageRecordPrimaryFields = (TextView)vi.findViewById(R.id.chatMessageRecordPrimaryFields);
        TextView chatMessageRecordSecondaryFields = (TextView)vi.findViewById(R.id.chatMessageRecordSecondaryFields);

        // Resets the state that only some types turn on, so a row recycled from a BookApt entry
        // does not show extra columns. For example, ll5 was made visible for subtype "2" and is
        // hidden again here before a ShowRecord entry binds.
        ll5.setVisibility(View.GONE);
        ll6.setVisibility(View.GONE);
        chatMessageRecordPrimaryFields.setVisibility(View.GONE);
        chatMessageRecordSecondaryFields.setVisibility(View.GONE);
        // Width is wrap_content with weight 0.33, so ll4 takes a third of the spare space in its
        // LinearLayout parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 0.33f;
        ll4.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll7.setLayoutParams(layoutParams1);
        // Setting all values in listview
        final HashMap<String, String> chatRoomList = data.get(position);

        // Compared against the simple class name, case-insensitively. Nothing in this file makes
        // these two views visible again, so in that host they stay hidden.
        if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
            chatMessageApptTime.setVisibility(View.GONE);
            chatMessageSelfTime.setVisibility(View.GONE);
        }

        // Every map needs a non-null "Type", since each block calls equalsIgnoreCase on it. A Type
        // that matches no block changes no sub-layout visibility, so the row shows whatever its
        // layout or its previous use left.
        if(chatRoomList.get("Type").equalsIgnoreCase("Self")){

            // Capitalises only the first character, for example "hello" becomes "Hello". An empty
            // ChatMessage makes substring(0,1) throw.
            chatMessageSelfMsg.setText(chatRoomList.get("ChatMessage").substring(0,1).toUpperCase() + chatRoomList.get("ChatMessage").substring(1));
            chatMessageSelfMsg.setTextColor(Color.WHITE);


            chatMessageSelfTime.setText(chatRoomList.get("ChatTime"));
            chatMessageSelfTime.setTextColor(Color.WHITE);

            // Places the time under the message text. The read-status rule added below may also
            // place it to the right of the tick.
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());
            // Ticks are only shown in a host named ChatViewActivity, and there ChatRead must be
            // present. The single grey tick is set first, so a recycled row that showed a double
            // tick is reset before "1" switches it back.
            if(activity.getClass().getSimpleName().equalsIgnoreCase("ChatViewActivity")){
                chatMessageSelfReadStatus.setVisibility(View.VISIBLE);
                layoutParam.addRule(RelativeLayout.RIGHT_OF, chatMessageSelfReadStatus.getId());
                final String readStatus = chatRoomList.get("ChatRead");
                chatMessageSelfReadStatus.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
                chatMessageSelfReadStatus.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_tick));
                if(readStatus.equalsIgnoreCase("1")){
                    chatMessageSelfReadStatus.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_double_tick));
                    chatMessageSelfReadStatus.setColorFilter(vi.getResources().getColor(R.color.colorSuccess), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
            chatMessageSelfTime.setLayoutParams(layoutParam);

            // Own messages hug the end edge with 80 px of start margin and 20 px of end margin.
            // The other types mirror this with start alignment and the margins swapped.
            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
            chatMessageLayoutParam.setMarginEnd(20);
            chatMessageLayoutParam.setMarginStart(80);
            chatMessageLayoutParam.topMargin = 10;
            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

            // The tint is reapplied on every bind, since a recycled row's background keeps the
            // filter from its previous type. MULTIPLY blends the colour with the drawable's own
            // pixels.
            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);


            // Exactly one of the five sub-layouts is left visible; the Self and Error types share
            // this one.
            chatMessageSelfLayout.setVisibility(View.VISIBLE);
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);

        }
        // Only subtype "2" fills the appointment fields. For other subtypes, only the five
        // visibilities set first change, and a tap does nothing.
        if(chatRoomList.get("Type").equalsIgnoreCase("BookApt")){
            chatMessageBookApptLayout.setVisibility(View.VISIBLE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
            if(chatRoomList.get("BookAptChatSubType").equalsIgnoreCase("2")){


                // Same first-letter capitalisation as the Self block; BookAptChatMessage must be
                // non-empty. The resulting text also steers the click handler, for example
                // "Instant Video" or "Chat".
                chatMessageApptType.setText(chatRoomList.get("BookAptChatMessage").substring(0,1).toUpperCase() + chatRoomList.get("BookAptChatMessage").substring(1));
                chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                chatMessageApptSlot.setVisibility(View.VISIBLE);
                chatMessageApptPrice.setVisibility(View.VISIBLE);
                // Id, service id and minutes-per-use are stored as view text only so the click
                // handler can send them as intent extras.
                chatMessageApptId.setText(chatRoomList.get("BookAptId"));
                chatMessageApptServiceId.setText(chatRoomList.get("BookAptServiceId"));
                chatMessageApptTime.setText(chatRoomList.get("BookApptTime"));
                chatMessageApptMinPerUse.setText(chatRoomList.get("BookAptMinPerUse"));
                // Undoes the reset made at the top of getView, showing both extra columns and
                // their labels for this subtype.
                ll5.setVisibility(View.VISIBLE);
                ll6.setVisibility(View.VISIBLE);
                chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
                chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);

                // Anchors the appointment time under the slot text.
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam.addRule(RelativeLayout.BELOW, chatMessageApptSlot.getId());
                chatMessageApptTime.setLayoutParams(layoutParam);

                // Incoming entries take the full width, aligned to the start edge with a 20 px
                // start margin and an 80 px end margin.
                RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
                chatMessageLayoutParam.setMarginStart(20);
                chatMessageLayoutParam.setMarginEnd(80);
                chatMessageLayoutParam.topMargin = 10;

                Drawable unwrappedDrawable = chatMessageLayout.getBackground();
                // A fixed colour parsed from a hex string, shared by every entry that is not the
                // user's own.
                unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
                chatMessageLayout.setBackground(unwrappedDrawable);

                chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

                chatMessageApptPrice.setText(chatRoomList.get("BookAptChatPrice"));
                chatMessageApptSlot.setText(chatRoomList.get("BookAptChatSlot"));
                chatMessageApptEndTime.setText(chatRoomList.get("BookAptChatEndSlot"));
                // The record label views are reused as column headings for this type.
                chatMessageRecordPrimaryFields.setText("Type");
                chatMessageRecordSecondaryFields.setText("Price");

                chatMessageBookApptLayout.setVisibility(View.VISIBLE);
                chatMessageRecordLayout.setVisibility(View.GONE);
                chatMessageOrderMedLayout.setVisibility(View.GONE);
                chatMessageSelfLayout.setVisibility(View.GONE);
                chatMessageDelayIntimateLayout.setVisibility(View.GONE);

            }
        }
        // Shows three label and value pairs taken straight from the map. ll5 and ll6 stay hidden
        // from the reset at the top, and null values simply clear the text.
        if(chatRoomList.get("Type").equalsIgnoreCase("ShowRecord")){
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.VISIBLE);

            chatMessageRecordPrimaryField.setText(chatRoomList.get("RecordPrimaryField"));
            chatMessageRecordPrimaryKey.setText(chatRoomList.get("RecordPrimary"));
            chatMessageRecordSecondaryField.setText(chatRoomList.get("RecordSecondaryField"));
            chatMessageRecordSecondaryKey.setText(chatRoomList.get("RecordSecondary"));
            chatMessageRecordTernaryField.setText(chatRoomList.get("RecordTernaryField"));
            chatMessageRecordTernaryKey.setText(chatRoomList.get("RecordTernary"));

            // Looked up only here, to anchor the appointment time beneath this LinearLayout.
            LinearLayout layout = (LinearLayout) vi.findViewById(R.id.ll1);

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.BELOW, layout.getId());
            chatMessageApptTime.setLayoutParams(layoutParam);

            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatMessageLayoutParam.setMarginStart(20);
            chatMessageLayoutParam.setMarginEnd(80);
            chatMessageLayoutParam.topMargin = 10;

            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);

            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.VISIBLE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }
        // Order rows need PrimaryVal, SecondaryVal, TernaryVal and OrderType. TernaryVal and
        // OrderType must not be null, because they are compared directly.
        if(chatRoomList.get("Type").equalsIgnoreCase("OrderMed")){


            orderMedPrimaryValue.setText(chatRoomList.get("PrimaryVal"));
            orderMedSecondaryValue.setText(chatRoomList.get("SecondaryVal"));
            // An empty TernaryVal displays as "NA"; a non-empty value is shown raw unless the
            // "Last" branch relabels it.
            if(chatRoomList.get("TernaryVal").equalsIgnoreCase("")){
            orderMedTernaryValue.setText("NA");
            }
            else
            orderMedTernaryValue.setText(chatRoomList.get("TernaryVal"));

            // These ids and contact details are kept in views only so the click handler can
            // forward them to MedicineOrderConfirmActivity.
            orderMedTopText.setText(chatRoomList.get("OrderTopText"));
            orderMedRecordId.setText(chatRoomList.get("OrderRecordId"));
            orderMedAddressId.setText(chatRoomList.get("OrderAddId"));
            orderMedAddress.setText(chatRoomList.get("OrderAdd"));
            orderMedContactPerson.setText(chatRoomList.get("OrderContactPerson"));
            orderMedContactNo.setText(chatRoomList.get("OrderContactNumber"));
            orderMedRecordImg.setText(chatRoomList.get("OrderRecordImg"));
            // "Last" (any case) marks a placed order: the columns become order number, date and
            // status. Any other OrderType uses the label resources in the else branch.
            if(chatRoomList.get("OrderType").equalsIgnoreCase("Last")){


                orderMedPrimaryFields.setText("Order No.");
                orderMedTernaryFields.setText("Status");

                try {
                    // Reparses SecondaryVal from "yyyy-MM-dd HH:mm:ss" into day/month/year, with
                    // the hour and minute on a second line. If parsing fails, the stack trace is
                    // printed and the raw value set above stays.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = inputFormat.parse(chatRoomList.get("SecondaryVal"));

                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy \nHH:mm");
                    String outputString = outputFormat.format(date);
                    orderMedSecondaryValue.setText(outputString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // For "Last" orders a non-empty TernaryVal must parse as an int, because parseInt
                // sits outside the try. Codes 0 to 11 map to status labels. Any other code keeps
                // the text set above: the raw value, or "NA" when it was empty.
                switch (chatRoomList.get("TernaryVal").isEmpty() ? -1 : Integer.parseInt(chatRoomList.get("TernaryVal"))){
                    case 0:
                        orderMedTernaryValue.setText("Request Placed");
                    break;
                    case 1:
                        orderMedTernaryValue.setText("Order Seen");
                    break;
                    case 2:
                        orderMedTernaryValue.setText("Order Accepted");
                    break;
                    case 3:
                        orderMedTernaryValue.setText("Order Decline");
                    break;
                    case 4:
                        orderMedTernaryValue.setText("Order Expired");
                    break;
                    case 5:
                        orderMedTernaryValue.setText("Out For Delivery");
                    break;
                    case 6:
                        orderMedTernaryValue.setText("Order Reschedule");
                    break;
                    case 7:
                        orderMedTernaryValue.setText("Order Cancelled");
                    break;
                    case 8:
                        orderMedTernaryValue.setText("Order Delivered");
                    break;
                    case 9:
                        orderMedTernaryValue.setText("Delivery Failed");
                    break;
                    case 10:

                        orderMedTernaryValue.setText("Delivery Refused");
                    break;
                    case 11:
                        orderMedTernaryValue.setText("Cancelled By You");
                    break;
                    default:
                        break;
                }
            }
            else{
                // Labels come from string resources for orders that are not "Last"; the three
                // values stay as set above.
                orderMedPrimaryFields.setText(R.string.assistant_order_date);
                orderMedTernaryFields.setText(R.string.assistant_order_doctor);
            }

            // Same start-aligned bubble with the fixed tint as the other incoming types.
            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatMessageLayoutParam.setMarginStart(20);
            chatMessageLayoutParam.setMarginEnd(80);
            chatMessageLayoutParam.topMargin = 10;

            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);

            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

            // Only the order sub-layout is left visible.
            chatMessageOrderMedLayout.setVisibility(View.VISIBLE);
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);

        }



        // Doctor entries reuse the appointment sub-layout: the name goes in the type view, the
        // doctor id in the id view and the specialty in the price view. The click handler then
        // reads the id and name back from these views.
        if(chatRoomList.get("Type").equalsIgnoreCase("BookAptDocList")){


            chatMessageApptType.setText(chatRoomList.get("BookAptDocName").substring(0,1).toUpperCase() + chatRoomList.get("BookAptDocName").substring(1));
            chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            // The slot is hidden here. BookApt subtype "2" sets it visible again, so recycled rows
            // still come out right for both types.
            chatMessageApptSlot.setVisibility(View.GONE);
            chatMessageApptPrice.setVisibility(View.VISIBLE);
            chatMessageApptId.setText(chatRoomList.get("BookAptDocId"));
            chatMessageApptPrice.setText(chatRoomList.get("BookAptDocSpec"));
            chatMessageRecordPrimaryFields.setText("Name");
            chatMessageRecordSecondaryFields.setText("Specialist");

            // Only the first extra column shows; its labels are "Name" and "Specialist".
            ll5.setVisibility(View.VISIBLE);
            ll6.setVisibility(View.GONE);
            chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
            chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatMessageLayoutParam.setMarginStart(20);
            chatMessageLayoutParam.setMarginEnd(80);
            chatMessageLayoutParam.topMargin = 10;

            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);

            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);


            chatMessageBookApptLayout.setVisibility(View.VISIBLE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);

        }


        // ChatMessage must be non-empty here too, because of the first-letter capitalisation.
        if(chatRoomList.get("Type").equalsIgnoreCase("DelayIntimate")){

            delayIntimateTopText.setText(chatRoomList.get("ChatMessage").substring(0,1).toUpperCase() + chatRoomList.get("ChatMessage").substring(1));
            Drawable unwrappedBG = delayIntimateCancelAppt.getBackground();
            // SRC_IN replaces the button background's colour with the danger colour while keeping
            // its shape.
            unwrappedBG.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN));
            delayIntimateCancelAppt.setBackground(unwrappedBG);
            // A ChatStatus of "1" hides both action buttons; any other value shows them.
            // ChatStatus must be present, since it is compared directly.
            if(chatRoomList.get("ChatStatus").equalsIgnoreCase("1")){
                delayIntimateInform.setVisibility(View.GONE);
                delayIntimateCancelAppt.setVisibility(View.GONE);
            }
            else{
                delayIntimateInform.setVisibility(View.VISIBLE);
                delayIntimateCancelAppt.setVisibility(View.VISIBLE);

            }


            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatMessageLayoutParam.setMarginStart(20);
            chatMessageLayoutParam.setMarginEnd(80);
            chatMessageLayoutParam.topMargin = 10;

            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);

            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

            // Copied into final locals so the click handlers capture this entry's values, not
            // whatever the row shows later.
            final String delayApptIds = chatRoomList.get("DelayApptIds");
            // DelayAmt and DelayUnit are pasted into the JSON text without quoting, so their raw
            // form decides the value types. The text is only parsed on tap, inside that handler's
            // try block, so a malformed result fails there and is just printed.
            final String intimateStr = "{\"result\":{\"parameters\":{\"Delay\":\"late\",\"appointment\":\"\",\"intimate\":\"inform\",\"appointments-type\":\"\",\"duration\":{\"amount\":"+ chatRoomList.get("DelayAmt")+",\"unit\":"+chatRoomList.get("DelayUnit")+"},\"type\":\"delay_intimation\"}}}";
            // Passes the DelayApptIds string to cancelAppt unchanged. Any exception it throws is
            // caught and printed, so the tap has no other visible effect.
            delayIntimateCancelAppt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        fragment.cancelAppt(delayApptIds);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Parses the prepared JSON on each tap and hands the object to getAiRequest.
            delayIntimateInform.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        final JSONObject aiMessage = new JSONObject(intimateStr);
                        fragment.getAiRequest(aiMessage);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.VISIBLE);
        }


        // Reuses the self sub-layout, but aligned to the start edge with the primary-colour text
        // and a black time. The read tick is hidden, so a recycled own-message row loses it.
        if(chatRoomList.get("Type").equalsIgnoreCase("Error")){

            chatMessageSelfMsg.setText(chatRoomList.get("ChatMessage").substring(0,1).toUpperCase() + chatRoomList.get("ChatMessage").substring(1));
            chatMessageSelfMsg.setTextColor(activity.getResources().getColor(R.color.colorPrimary));


            chatMessageSelfTime.setText(chatRoomList.get("ChatTime"));
            chatMessageSelfTime.setTextColor(Color.BLACK);

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());
            chatMessageSelfTime.setLayoutParams(layoutParam);
            chatMessageSelfReadStatus.setVisibility(View.GONE);

            RelativeLayout.LayoutParams chatMessageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chatMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatMessageLayoutParam.setMarginEnd(80);
            chatMessageLayoutParam.setMarginStart(20);
            chatMessageLayoutParam.topMargin = 10;

            Drawable unwrappedDrawable = chatMessageLayout.getBackground();
            unwrappedDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(unwrappedDrawable);

            chatMessageLayout.setLayoutParams(chatMessageLayoutParam);

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.VISIBLE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // Captured once per bind; the row click listener below is replaced on each call, so it
        // always matches the current entry.
        final String type = chatRoomList.get("Type");


        // Dispatches the row tap by type. Row data travels to the next screen as intent extras,
        // mostly read back from the row's TextViews.
        vi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Only booking entries with subtype "2" open a booking screen; other BookApt
                // subtypes fall through every branch and do nothing.
                if(type.equalsIgnoreCase("BookApt") && chatRoomList.get("BookAptChatSubType").equalsIgnoreCase("2")){
                    if(chatMessageApptType.getText().toString().equalsIgnoreCase("Instant Video")){

                        // The text from the minutes-per-use view is sent as the slot_saas_id
                        // extra, alongside a fixed service name.
                        Intent bookslot = new Intent(activity, BookSlotActivity.class);
                        bookslot.putExtra("slot_saas_id", chatMessageApptMinPerUse.getText().toString());
                        bookslot.putExtra("slot_service_price", chatMessageApptPrice.getText().toString());
                        bookslot.putExtra("slot_service_name", "Instant Video Consult");
                        bookslot.putExtra("slot_prod_id", chatMessageApptId.getText().toString());
                        activity.startActivity(bookslot);
                    }
                    else {
                        Intent confirmOrder = new Intent(activity, ConfirmOrderActivity.class);
                        // The slot texts are split on spaces, with index 0 expected as
                        // "dd-MM-yyyy" and index 1 as an "HH:mm" time, rewritten as "HH:mm".
                        String[] timeSlot = chatMessageApptSlot.getText().toString().split(" ");
                        String[] timeEndSlot = chatMessageApptEndTime.getText().toString().split(" ");
                        // Defaults: time_slot holds the raw slot text and date holds today's date
                        // as "MMM dd, yyyy". The try block overwrites both for types other than
                        // Chat.
                        confirmOrder.putExtra("time_slot", chatMessageApptSlot.getText().toString());
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                        Date date = new Date();
                        confirmOrder.putExtra("date", sdf.format(date));
                        try {
                            if(!chatMessageApptType.getText().toString().equalsIgnoreCase("Chat")){
                                // Each part is normalised through a parse and format round trip;
                                // for example, a time part "9:5" becomes "09:05". The dd-MM-yyyy
                                // part is rewritten in the same "MMM dd, yyyy" form as the default
                                // date.
                                Date date1 = new SimpleDateFormat("HH:mm").parse(timeSlot[1]);
                                timeSlot[1] = new SimpleDateFormat("HH:mm").format(date1);
                                Date date4 = new SimpleDateFormat("dd-MM-yyyy").parse(timeSlot[0]);
                                timeSlot[0] = new SimpleDateFormat("MMM dd, yyyy").format(date4);

                                Date date2 = new SimpleDateFormat("HH:mm").parse(timeEndSlot[1]);
                                timeEndSlot[1] = new SimpleDateFormat("HH:mm").format(date2);
                                Date date3 = new SimpleDateFormat("dd-MM-yyyy").parse(timeEndSlot[0]);
                                timeEndSlot[0] = new SimpleDateFormat("MMM dd, yyyy").format(date3);

                                // All three extras are put only after every parse has succeeded.
                                // If any parse throws, the defaults stay and end_time_slot is not
                                // sent.
                                confirmOrder.putExtra("time_slot", timeSlot[1]);
                                confirmOrder.putExtra("end_time_slot", timeEndSlot[1]);
                                confirmOrder.putExtra("date", timeSlot[0]);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // timeSlot[1] is read outside the try, so the slot text must contain at
                        // least one space, even for Chat.
                        Log.d("Slot Time", timeSlot[1]);
                        confirmOrder.putExtra("price", chatMessageApptPrice.getText().toString());
                        confirmOrder.putExtra("slot_service", chatMessageApptType.getText().toString());
                        // Video and Chat names get " Consult" appended, so "Video" is sent as
                        // "Video Consult". Any other service name is sent unchanged.
                        if(chatMessageApptType.getText().toString().equalsIgnoreCase("Video") || chatMessageApptType.getText().toString().equalsIgnoreCase("Chat")){
                            confirmOrder.putExtra("slot_service", chatMessageApptType.getText().toString() + " Consult");
                        }
                        confirmOrder.putExtra("slot_prod_id", chatMessageApptId.getText().toString());
                        confirmOrder.putExtra("slot_service_id", chatMessageApptServiceId.getText().toString());
                        activity.startActivity(confirmOrder);
                    }
                }
                else if(type.equalsIgnoreCase("ShowRecord")){
                    // records have no click action
                }
                else if(type.equalsIgnoreCase("OrderMed")){

                    // Every extra comes from the order views filled during binding. The image text
                    // is trimmed before sending.
                    Intent orderMedIntent = new Intent(activity, MedicineOrderConfirmActivity.class);
                    orderMedIntent.putExtra("RecordId", orderMedRecordId.getText().toString());
                    orderMedIntent.putExtra("AddressId", orderMedAddressId.getText().toString());
                    orderMedIntent.putExtra("Address", orderMedAddress.getText().toString());
                    orderMedIntent.putExtra("Name", orderMedContactPerson.getText().toString());
                    orderMedIntent.putExtra("Phone", orderMedContactNo.getText().toString());
                    orderMedIntent.putExtra("RecordImg", orderMedRecordImg.getText().toString().trim());
                    activity.startActivity(orderMedIntent);
                }

                else if(type.equalsIgnoreCase("BookAptDocList")){

                    // Sends the doctor id and the capitalised name shown in the row, both read
                    // back from the views set in the BookAptDocList block.
                    fragment.getDocDetail(chatMessageApptId.getText().toString(),chatMessageApptType.getText().toString());
                }

            }
        });
        // The same view object is returned whether it was recycled or newly inflated.
        return vi;
    }


}
