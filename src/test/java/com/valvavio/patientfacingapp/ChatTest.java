/*
 * Drives the patient's chat with a doctor through Robolectric. It covers opening past and booked
 * chats, sending and receiving text over an OpenTok session, sharing and adding health records
 * from the chat, and the record picker's rows. Most tests sign in and book a chat through the
 * confirm-order screen with bookChat, then act on ChatViewActivity. A second Session built by
 * doctor() plays the other side and collects what it hears. Results are checked on screen through
 * the message list's adapter and in the test server's state under the booked chat id. Every chat
 * and doctor session a test opens is kept in the two lists so leaveChats can end them.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.Connection;
import com.opentok.android.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import stubserver.RecordApi;

/** The chat with a doctor. */
public class ChatTest extends AppTestBase {

    /** Chats and doctor sessions a test opened: left at its end, as their sessions outlive it. */
    private final List<ChatViewActivity> chats = new ArrayList<>();
    private final List<Session> doctors = new ArrayList<>();

    /**
     * Runs after every test. Backing out of each chat that is not yet finishing makes the screen
     * leave its session, and each doctor session is disconnected, so neither side carries into the
     * next test.
     */
    @After
    public void leaveChats() {
        for (ChatViewActivity chat : chats) if (!chat.isFinishing()) chat.onBackPressed();
        for (Session doctor : doctors) doctor.disconnect();
    }

    /**
     * A past chat opened by id 7001 loads five stored messages. The patient's own sit on the right
     * and the doctor's on the left, the title shows the doctor's name, and with the Past type the
     * input bar is hidden.
     */
    @Test
    public void openPastChatShowsHistorySidesAndNoInputBar() throws Exception {
        signIn();
        ChatViewActivity chat = open("7001", "Chat", "101", "Past");
        // Waits until the history request has filled all five rows; reading earlier would see an
        // empty list.
        idleUntil(() -> list(chat).getCount() == 5);

        assertEquals("Dr. Meera Rao", chat.getSupportActionBar().getTitle());
        assertEquals(View.GONE, chat.findViewById(R.id.chatViewBottomLayout).getVisibility());
        assertEquals("Good morning doctor, my fasting sugar was 142 today.", text(chat, 0));
        assertTrue(onRight(chat, 0));
        assertEquals("Good morning. Is that higher than last week?", text(chat, 1));
        assertFalse(onRight(chat, 1));
        // The time label uses the dd MMM yy HH:mm form.
        assertEquals("10 Nov 26 09:12", ((TextView) row(chat, 1).findViewById(R.id.chatMessageSelfTime)).getText());
        assertEquals("Thank you, I will.", text(chat, 4));
        assertTrue(onRight(chat, 4));
    }

    @Test
    public void sendShowsStoresAndSignalsTheMessage() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        List<String> heard = new ArrayList<>();
        doctor(chat, heard);
        EditText box = chat.findViewById(R.id.chatViewMsgBox);

        // Pressing send with an empty box sends nothing, so the list stays empty.
        chat.findViewById(R.id.chatViewSendMsg).performClick();
        assertEquals(0, list(chat).getCount());

        box.setText("my sugar is 130 today");
        chat.findViewById(R.id.chatViewSendMsg).performClick();
        assertEquals(1, list(chat).getCount());
        // The row shows the text with its first letter capitalised, while the server and the
        // doctor get it exactly as typed, as the later assertions check.
        assertEquals("My sugar is 130 today", text(chat, 0));
        assertTrue(onRight(chat, 0));
        String time = ((TextView) row(chat, 0).findViewById(R.id.chatMessageSelfTime)).getText().toString();
        // Only the date part is fixed: today's date in dd MMM yy, followed by any two-digit hour
        // and minute, so the check holds whenever the test runs. The time string is the failure
        // message.
        assertTrue(time, time.matches(new SimpleDateFormat("dd MMM yy").format(new Date()) + " \\d\\d:\\d\\d"));
        // The box is emptied once the message is sent.
        assertEquals("", box.getText().toString());

        // AppConfigClass.chatId is set by the booking, so the chat's record is looked up only
        // after bookChat.
        JSONObject stored = server.state.find("chats", Integer.parseInt(AppConfigClass.chatId));
        // Storing and signalling finish after the click returns, so the test waits until the
        // server holds one message and the doctor has heard one.
        idleUntil(() -> stored.optJSONArray("messages").length() == 1 && heard.size() == 1);
        JSONObject message = stored.getJSONArray("messages").getJSONObject(0);
        assertEquals(PATIENT_ID, message.getInt("sender_id"));
        assertEquals("my sugar is 130 today", message.getString("message"));
        assertEquals("[my sugar is 130 today]", heard.toString());
        // The patient's own signal comes back to the screen but adds no second row.
        assertEquals(1, list(chat).getCount());

        // A second message goes through the same request queue: no new network threads.
        long threads = volleyThreads();
        // The second message must still reach the server, so the queue that kept the same thread
        // count is shown to work.
        box.setText("and 128 after lunch");
        chat.findViewById(R.id.chatViewSendMsg).performClick();
        idleUntil(() -> stored.optJSONArray("messages").length() == 2);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aMessageTheServerRefusesIsReported() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        List<String> heard = new ArrayList<>();
        doctor(chat, heard);
        // The doctor closes the chat while the patient is typing.
        server.state.find("chats", Integer.parseInt(AppConfigClass.chatId)).put("status", "past");
        ((EditText) chat.findViewById(R.id.chatViewMsgBox)).setText("are you there?");
        chat.findViewById(R.id.chatViewSendMsg).performClick();
        String notSent = app().getString(R.string.chat_message_not_sent);
        // Waits until the latest toast carries the chat_message_not_sent string.
        idleUntil(() -> notSent.equals(ShadowToast.getTextOfLatestToast()));
        // The message the server didn't store is neither listed as sent nor heard live.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(chat).getCount());
        assertEquals(0, heard.size());
    }

    @Test
    public void aRotatedChatLeavesTheOldScreensSession() throws Exception {
        signIn();
        ChatViewActivity booked = bookChat();
        // Closes the screen bookChat opened, so only the controller's screens can hear the
        // doctor's signals below.
        booked.onBackPressed();
        // Reuses the booked intent, so the new screen opens the same chat.
        ActivityController<ChatViewActivity> screen = Robolectric.buildActivity(ChatViewActivity.class, booked.getIntent()).setup();
        ChatViewActivity old = screen.get();
        idleUntil(() -> "Dr. Meera Rao".equals(old.getSupportActionBar().getTitle()));
        // The doctor joins while the old screen is in the session; the returned session is used to
        // signal after the rotation.
        Session doctor = doctor(old, new ArrayList<>());
        // recreate destroys the old instance and builds a new one, as a configuration change does;
        // the old object stays reachable through old.
        screen.recreate();
        ChatViewActivity rotated = screen.get();
        // The rotated screen is the one still open at the end, so it is added for leaveChats.
        chats.add(rotated);
        idleUntil(() -> "Dr. Meera Rao".equals(rotated.getSupportActionBar().getTitle()));
        doctor.sendSignal("TextChat", "how are you feeling?");
        idleUntil(() -> list(rotated).getCount() == 1);
        // The screen that was left no longer hears the chat.
        assertEquals(0, list(old).getAdapter().getCount());
    }

    @Test
    public void doctorsSignalAppearsOnTheLeft() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        Session doctor = doctor(chat, new ArrayList<>());

        doctor.sendSignal("TextChat", "please share your last glucose readings");
        idleUntil(() -> list(chat).getCount() == 1);
        assertEquals("Please share your last glucose readings", text(chat, 0));
        assertFalse(onRight(chat, 0));

        // Leaving hands the caller the chat and its last message, and leaves the session.
        chat.onBackPressed();
        // The result intent set on leaving carries last_message and chat_id.
        Intent result = shadowOf(chat).getResultIntent();
        assertEquals("please share your last glucose readings", result.getStringExtra("last_message"));
        assertEquals(AppConfigClass.chatId, result.getStringExtra("chat_id"));
        // A signal sent after leaving must not add a row; the count stays at one after the main
        // looper runs.
        doctor.sendSignal("TextChat", "are you there?");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(chat).getCount());
    }

    /**
     * Native graphics and a fixed phone screen are set so text is really measured, and each
     * badge's line count reflects actual wrapping.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    public void shareRecordsFromTheChat() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        // Opens the record options, then the share option, which starts ChatFunctionActivity for a
        // result. The picker is built from the captured intent.
        chat.findViewById(R.id.chatViewRecordAction).performClick();
        chat.findViewById(R.id.chatViewShareOptionLayout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ChatFunctionActivity select = Robolectric.buildActivity(ChatFunctionActivity.class, pick.intent).setup().get();
        ListView records = select.findViewById(R.id.chatFunRecordList);
        // Waits until every category row is laid out as a child, because getLineCount needs a
        // laid-out TextView.
        idleUntil(() -> records.getAdapter() != null && records.getCount() > 0 && records.getChildCount() == records.getCount());
        // Each category's count shows whole in its badge, on one line, with one digit or two.
        List<String> counts = new ArrayList<>();
        for (int i = 0; i < records.getChildCount(); i++) {
            TextView count = records.getChildAt(i).findViewById(R.id.recordNumOfCountTv);
            counts.add(count.getText() + " in " + count.getLineCount() + " line");
        }
        assertEquals("[12 in 1 line, 2 in 1 line, 1 in 1 line]", counts.toString());

        tap(records, "Blood Glucose", R.id.recordCategoryTv);
        // type changes from 0 (categories) to 1 (records) when a category is opened; the glucose
        // category holds two records.
        idleUntil(() -> select.type == 1 && records.getAdapter() != null && records.getCount() == 2);
        // Row 1 is built fresh from the adapter. Its key label keeps a trailing space, which is
        // why the shared line later reads Glucose: and the value with two spaces between.
        View row = records.getAdapter().getView(1, null, records);
        assertEquals("Glucose: ", ((TextView) row.findViewById(R.id.recordViewPrimaryKeyTv)).getText().toString());
        ((CheckBox) row.findViewById(R.id.recordViewSelectedCb)).performClick();
        select.findViewById(R.id.chatFunShare).performClick();
        // Share sends the selection to the server and finishes the picker, so the server state is
        // read only after that.
        idleUntil(select::isFinishing);

        // The share is stored on the chat with the record id and the chat's doctor id.
        JSONArray shared = server.state.find("chats", Integer.parseInt(AppConfigClass.chatId)).getJSONArray("shared_records");
        assertEquals(1, shared.length());
        assertEquals(1013, shared.getJSONObject(0).getInt("record_id"));
        assertEquals(101, shared.getJSONObject(0).getInt("doctor_id"));
        // Robolectric does not pass the picker's result back by itself, so the test hands the
        // picker's result intent to the chat as RESULT_OK.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The chat adds a message of the shared values on the patient's side and closes the option
        // panel.
        assertEquals("Shared Data:\nGlucose:  112\n", text(chat, 0));
        assertTrue(onRight(chat, 0));
        assertEquals(View.GONE, chat.findViewById(R.id.chatViewOptionLayout).getVisibility());
    }

    @Test
    public void addRecordFromTheChatLinksItAndViewRecordsOpensRecords() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        chat.findViewById(R.id.chatViewRecordAction).performClick();
        chat.findViewById(R.id.chatViewAddOptionLayout).performClick();
        Intent add = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecordsActivity.class.getName(), add.getComponent().getClassName());
        RecordsActivity recordsScreen = Robolectric.buildActivity(RecordsActivity.class, add).setup().get();
        // The category sheet is a fragment shown after setup, found by its tag once the main
        // looper has run.
        idleUntil(() -> recordsScreen.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment") != null);
        RecordCategoryBottomSheet sheet = (RecordCategoryBottomSheet)
                recordsScreen.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment");
        ListView categories = sheet.getView().findViewById(R.id.recordCategorySheetList);
        // Finds the Weight row's position and clicks it through the list so the sheet's item
        // listener runs.
        int weight = position(categories, "Weight", R.id.recordCategoryRowName);
        categories.performItemClick(null, weight, weight);
        Intent create = shadowOf(recordsScreen).getNextStartedActivity();
        RecordCreateActivity form = Robolectric.buildActivity(RecordCreateActivity.class, create).setup().get();
        // The form creates its field views at run time with plain integer ids. The value typed
        // into id 1 is stored under metadata key 1, as checked below.
        idleUntil(() -> form.findViewById(1) != null);
        ((EditText) form.findViewById(1)).setText("66");
        form.findViewById(R.id.recordCreateSubmit).performClick();

        JSONObject stored = server.state.find("chats", Integer.parseInt(AppConfigClass.chatId));
        // Waits until the chat on the server lists one shared record, then follows its record_id
        // into the records table.
        idleUntil(() -> stored.optJSONArray("shared_records").length() == 1);
        JSONObject record = server.state.find("records", stored.getJSONArray("shared_records").getJSONObject(0).getInt("record_id"));
        assertEquals("66", record.getJSONObject("metadata").getString("1"));
        assertEquals(101, stored.getJSONArray("shared_records").getJSONObject(0).getInt("doctor_id"));

        chat.findViewById(R.id.chatViewViewFab).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecordsActivity.class.getName(), view.getComponent().getClassName());
        // getExtras is null, so the view button puts no extra on the intent.
        assertEquals(null, view.getExtras());
    }

    @Test
    public void historyThatFailsShowsTheErrorText() {
        signIn();
        ChatViewActivity chat = open("9999", "Chat", "101", "Active");
        idleUntil(() -> chat.findViewById(R.id.chatViewEmptyText).getVisibility() == View.VISIBLE);
        assertEquals(0, list(chat).getCount());
    }

    @Test
    public void recordRowsLabelTheAttachmentAndCloseStepsBack() throws Exception {
        signIn();
        ChatFunctionActivity select = Robolectric.buildActivity(ChatFunctionActivity.class).setup().get();
        ListView records = select.findViewById(R.id.chatFunRecordList);
        // The prescription's attachment is its third field; then, on a second look, its second.
        String[] prefs = {"{primary:'218',secondary:'220',tertiary:'attachment'}", "{primary:'218',secondary:'attachment',tertiary:'220'}"};
        idleUntil(() -> records.getAdapter() != null && records.getCount() == 3);
        long threads = volleyThreads();
        for (String pref : prefs) {
            // Changes the category's view preference on the server before each visit, so each
            // reload reads the new order.
            RecordApi.category(server.state, "21").put("patient_view_pref", new JSONObject(pref));
            // Waits until the picker is back at category level with all three categories.
            idleUntil(() -> select.type == 0 && records.getAdapter() != null && records.getCount() == 3);
            tap(records, "Prescription", R.id.recordCategoryTv);
            // Until the records come, the list holds no category rows it no longer has.
            assertEquals(0, records.getCount());
            idleUntil(() -> select.type == 1 && records.getAdapter() != null && records.getCount() == 1);
            View row = records.getAdapter().getView(0, null, records);
            // The preference string is the failure message, so a mismatch shows which order
            // failed.
            assertEquals(pref, "Attachment: View Attachment", label(row, R.id.recordViewSecondaryKeyTv, R.id.recordViewSecondaryTv));
            assertEquals(pref, "Date: 02-11-2026", label(row, R.id.recordViewTernaryKeyTv, R.id.recordViewTernaryTv));
            // The close button steps back to the categories.
            shadowOf(select).clickMenuItem(android.R.id.home);
            assertFalse(select.isFinishing());
        }
        idleUntil(() -> select.type == 0 && records.getAdapter() != null && records.getCount() == 3);
        // Both round trips reuse the request queue, so the thread count is unchanged.
        assertEquals(threads, volleyThreads());
        shadowOf(select).clickMenuItem(android.R.id.home);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }

    @Test
    public void aRecycledRecordRowShowsItsOwnBoxLabelsAndStyle() {
        signIn();
        ChatFunctionActivity select = Robolectric.buildActivity(ChatFunctionActivity.class).setup().get();
        ListView records = select.findViewById(R.id.chatFunRecordList);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(record("1", "0", "Scan", null, null));
        rows.add(record("2", "1", "X-ray", "yes", "01-11-2026"));
        rows.add(record("3", "1", "Lipids", "no", "02-11-2026"));
        // Puts the picker at record level, the level at which these rows are shown.
        select.type = 1;
        ChatFunctionListAdapter adapter = new ChatFunctionListAdapter(select, rows);
        // A row that can't be picked and lacks the two labels, drawn again for one that has them.
        View row = adapter.getView(1, adapter.getView(0, null, records), records);
        assertEquals(View.VISIBLE, row.findViewById(R.id.recordViewSelectedCb).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.recordViewSecondaryKeyTv).getVisibility());
        assertEquals("Date: 01-11-2026", label(row, R.id.recordViewTernaryKeyTv, R.id.recordViewTernaryTv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.recordViewTernaryKeyTv).getVisibility());
        // "View Attachment" is styled; "No Attachment" drawn on the same view is not.
        TextView attachment = adapter.getView(2, row, records).findViewById(R.id.recordViewSecondaryTv);
        assertEquals("No Attachment", attachment.getText().toString());
        // The no-attachment text takes the default icon colour, so a style left over from a View
        // Attachment row would fail here.
        assertEquals(select.getResources().getColor(R.color.colorIconDefault), attachment.getCurrentTextColor());
    }

    /** A record row as ChatFunctionActivity builds it; a null attachment leaves out both labels. */
    private static HashMap<String, String> record(String id, String type, String name, String attachment, String date) {
        HashMap<String, String> row = new HashMap<>();
        row.put("RecordViewID", id);
        row.put("RecordType", type);
        row.put("RecordViewPrimaryKey", "Name");
        row.put("RecordViewPrimary", name);
        // With a null attachment the date is ignored too, so the row carries only its id, type and
        // primary pair.
        if (attachment != null) {
            row.put("RecordViewSecondaryKey", "Attachment");
            row.put("RecordViewSecondary", attachment);
            row.put("RecordViewTernaryKey", "Date");
            row.put("RecordViewTernary", date);
        }
        return row;
    }

    @Test
    public void anUntickedRecordIsLeftOutOfTheShare() throws Exception {
        signIn();
        ChatViewActivity chat = bookChat();
        chat.findViewById(R.id.chatViewRecordAction).performClick();
        chat.findViewById(R.id.chatViewShareOptionLayout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ChatFunctionActivity select = Robolectric.buildActivity(ChatFunctionActivity.class, pick.intent).setup().get();
        ListView records = select.findViewById(R.id.chatFunRecordList);
        idleUntil(() -> records.getAdapter() != null && records.getCount() > 0);
        tap(records, "Weight", R.id.recordCategoryTv);
        idleUntil(() -> select.type == 1 && records.getAdapter() != null && records.getCount() == 10);
        // The first row's checkbox is kept so the same view is clicked twice, which toggles it
        // back off.
        CheckBox first = records.getAdapter().getView(0, null, records).findViewById(R.id.recordViewSelectedCb);
        first.performClick();
        ((CheckBox) records.getAdapter().getView(1, null, records).findViewById(R.id.recordViewSelectedCb)).performClick();
        first.performClick();
        select.findViewById(R.id.chatFunShare).performClick();
        idleUntil(select::isFinishing);

        JSONArray shared = server.state.find("chats", Integer.parseInt(AppConfigClass.chatId)).getJSONArray("shared_records");
        assertEquals(1, shared.length());
        assertEquals(1011, shared.getJSONObject(0).getInt("record_id"));
        // share_data is a JSON array of text lines, one per shared record.
        assertEquals("[\"Weight:  67.6\"]", shadowOf(select).getResultIntent().getStringExtra("share_data"));
    }

    /** Opens ChatViewActivity with the extras the chat booking gives it. */
    private ChatViewActivity open(String id, String name, String docId, String type) {
        Intent intent = new Intent(app(), ChatViewActivity.class);
        intent.putExtra("ChatId", id);
        intent.putExtra("ChatName", name);
        intent.putExtra("ChatDocId", docId);
        intent.putExtra("ChatType", type);
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
        // Each opened chat is recorded so leaveChats backs out of it after the test.
        chats.add(chat);
        return chat;
    }

    /** Books Dr. Meera Rao's chat consult on the confirm screen and opens the chat it starts. */
    private ChatViewActivity bookChat() {
        // The slot extras name the chat service and its product and service ids, which the confirm
        // screen books with.
        Intent intent = new Intent(app(), ConfirmOrderActivity.class);
        intent.putExtra("slot_service", app().getString(R.string.chat_slot_name));
        intent.putExtra("time_slot", "Chat with the doctor for 24 hours");
        intent.putExtra("date", "");
        intent.putExtra("price", "Rs. 200");
        intent.putExtra("slot_prod_id", "12");
        intent.putExtra("slot_service_id", "112");
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
        confirm.findViewById(R.id.confirmOrderBtn).performClick();
        // A one-element array holds the intent because the lambda can only write through an
        // effectively final holder.
        Intent[] next = new Intent[1];
        // Waits until the confirm click has started the next screen, the chat the booking opens.
        idleUntil(() -> (next[0] = shadowOf(confirm).getNextStartedActivity()) != null);
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, next[0]).setup().get();
        chats.add(chat);
        // The title changes to the doctor's name once the chat's details have loaded; tests wait
        // for this before acting.
        idleUntil(() -> "Dr. Meera Rao".equals(chat.getSupportActionBar().getTitle()));
        return chat;
    }

    /** The doctor's side: joins the chat's session and keeps the texts others signal. */
    private Session doctor(ChatViewActivity chat, List<String> heard) {
        // The session id is chat- followed by the booked chat id, so the doctor joins the same
        // session as the screen.
        Session doctor = new Session.Builder(chat, "any", "chat-" + AppConfigClass.chatId).build();
        doctor.setSignalListener((Session s, String type, String data, Connection from) -> {
            // Skips signals from its own connection, so the doctor's own sendSignal never lands in
            // heard; only TextChat signals from others are kept.
            if (from != s.getConnection() && type.equals("TextChat")) heard.add(data);
        });
        doctor.connect("doctor-token");
        // The session is recorded so leaveChats disconnects it.
        doctors.add(doctor);
        return doctor;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the list row whose text view shows the label. */
    private static void tap(ListView list, String label, int textId) {
        // getView with a null convertView builds a new row, so the click goes to that row's own
        // listener, not to a row on screen.
        list.getAdapter().getView(position(list, label, textId), null, list).performClick();
    }

    private static int position(ListView list, String label, int textId) {
        // Builds each row afresh and compares the given text view exactly; when no row matches it
        // throws AssertionError, so a missing label fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(textId)).getText().toString())) return i;
        }
        throw new AssertionError("no row " + label);
    }

    /** A record row's "label: value" line as shown. */
    private static String label(View row, int keyId, int valueId) {
        // The empty string makes the + a string concatenation; two CharSequence operands alone
        // would not compile.
        return ((TextView) row.findViewById(keyId)).getText() + "" + ((TextView) row.findViewById(valueId)).getText();
    }

    private static ListView list(ChatViewActivity chat) {
        return chat.findViewById(R.id.chatViewMsgList);
    }

    private static View row(ChatViewActivity chat, int i) {
        ListView list = list(chat);
        // Builds the row for position i fresh from the adapter, so rows off screen can be read
        // too.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(ChatViewActivity chat, int i) {
        // Message text on both sides uses the chatMessageSelfMsg view.
        return ((TextView) row(chat, i).findViewById(R.id.chatMessageSelfMsg)).getText().toString();
    }

    /** Whether a message bubble sits on the right, as the patient's own ones do. */
    private static boolean onRight(ChatViewActivity chat, int i) {
        View bubble = row(chat, i).findViewById(R.id.chatMessageLayout);
        // Laid out left to right, the end side resolves to the right.
        return ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }
}
