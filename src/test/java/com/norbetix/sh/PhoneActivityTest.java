/*
 * Tests PhoneActivity, the screen that lists clients, against the test server. seed() creates a
 * folder and inserts clients, storing the folder id in a field that later clients() and open()
 * calls use. open() builds the activity with name, sort and type extras and waits until the list
 * holds the expected number of rows. Results are read back through api(), started intents, the
 * latest popup, dialog and toast, and the SMS manager. Setting the telephony call state to idle
 * stands for a call ending.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.norbetix.sh.activity.NumberActivity;
import com.norbetix.sh.activity.PhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class PhoneActivityTest extends AppTest {
    /**
     * Id of the latest folder made by seed() or addFolder(). clients() and the open() calls read
     * it.
     */
    private int folder;
    /**
     * Controller of the latest open(), so a test can pause, stop and destroy that screen before
     * opening another.
     */
    private ActivityController<PhoneActivity> screen;

    /**
     * The folder name takes the count as a suffix, so three numbers give 客户3. The numbers go to
     * the server joined with commas.
     */
    private JsonArray seed(String... nums) throws Exception {
        folder = addFolder("客户" + nums.length, 1);
        return api("client", "action", "insert", "phone_type_id", "" + folder, "nums", String.join(",", nums))
                .getAsJsonArray("data");
    }

    private static String id(JsonArray clients, int i) {
        return clients.get(i).getAsJsonObject().get("id").getAsString();
    }

    private JsonArray clients() throws Exception {
        return api("client", "action", "get", "phone_type_id", "" + folder).getAsJsonArray("data");
    }

    /**
     * type is a folder id as text, or -1. The first test shows that -1 lists clients with call
     * logs across folders.
     */
    private PhoneActivity open(String type, int rows) throws Exception {
        screen = Robolectric.buildActivity(PhoneActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhoneActivity.class)
                .putExtra("name", "客户").putExtra("sort", "1").putExtra("type", type)).setup();
        PhoneActivity a = screen.get();
        waitFor(() -> list(a).getAdapter().getItemCount() == rows);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /**
     * Joins each row's number with single spaces, giving "13800000001 13800000002" for two rows.
     */
    private static String phones(Activity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list(a).getAdapter().getItemCount(); i++)
            b.append(i == 0 ? "" : " ").append(text(row(list(a), i), R.id.littlephone));
        return b.toString();
    }

    /**
     * Fails unless the click reached a listener. Returns the view so its state can be checked
     * next.
     */
    private static View tap(View root, int id) {
        View v = root.findViewById(id);
        assertTrue(v.performClick());
        return v;
    }

    /**
     * Always the most recent popup, so after a nested popup opens, this returns the inner one.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** The number of the call the activity started, and the SIM slot it carries under every key. */
    private static String dialled(Activity a, int slot) {
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Each key in dualSimTypes must carry the same slot. A missing extra reads as 0 and fails.
        for (String key : PhoneActivity.dualSimTypes)
            assertEquals(key, slot, call.getIntExtra(key, 0));
        // Returns the call's data URI without its scheme, which is the dialled number.
        return call.getData().getSchemeSpecificPart();
    }

    @Test
    public void listsFolderAndCalledClientsAndDialsTappedRow() throws Exception {
        // A client in another folder that already has a call log. It must stay out of this
        // folder's list but appear under -1.
        JsonArray other = seed("13700000001");
        api("call_log", "action", "add", "client_id", id(other, 0), "duration", "5");
        seed("13800000001", "13800000002");
        PhoneActivity a = open("" + folder, 2);
        assertEquals("13800000001 13800000002", phones(a));

        row(list(a), 1).performClick();
        // Without CALL_PHONE, the first tap requests the permission instead of calling.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        grant(Manifest.permission.CALL_PHONE);
        row(list(a), 1).performClick();
        // Slot 1 is expected when no SIM choice has been made.
        assertEquals("13800000002", dialled(a, 1));
        waitFor(() -> api("client", "action", "get", "phoned", "true").toString().contains("13800000002"));
        // The screen is destroyed before the call ends. Even with over a second elapsed, this
        // number's log must still read 0 seconds, so the destroyed screen must not report a
        // duration.
        screen.pause().stop().destroy();
        Thread.sleep(1100);
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(api("call_log", "action", "get").toString().matches(".*\"phone\":\"13800000002\"[^}]*\"duration\":0}.*"));

        // Under -1, the earlier called client and the one just dialled are listed together.
        assertEquals("13700000001 13800000002", phones(open("-1", 2)));
    }

    @Test
    public void detailSavesNamesNotesAndANewTypeAndNextDialsFollowingRow() throws Exception {
        seed("13800000001", "13800000002", "13800000003");
        PhoneActivity a = open("" + folder, 3);
        // online_report_drag opens a row's detail panel. It is tapped again after saving to reopen
        // the panel on the refreshed row.
        tap(row(list(a), 0), R.id.online_report_drag);
        View r = row(list(a), 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.detailLin).getVisibility());
        tap(r, R.id.name);
        assertEquals(View.VISIBLE, r.findViewById(R.id.nameEdit).getVisibility());
        ((EditText) r.findViewById(R.id.frontEdit)).setText("王");
        ((EditText) r.findViewById(R.id.nameEdit)).setText("小明");
        ((EditText) r.findViewById(R.id.backEdit)).setText("先生");
        ((EditText) r.findViewById(R.id.content)).setText("下周再打");
        tap(r, R.id.state);
        // newClient in the state popup opens a dialog that adds a client type. The wait confirms
        // the server holds exactly one type afterwards.
        tap(popup(), R.id.newClient);
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("有意向");
        tap(dialog().getWindow().getDecorView(), R.id.confirm);
        waitFor(() -> api("client_type", "action", "get").getAsJsonArray("data").size() == 1);
        String type = api("client_type", "action", "get").getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        // Reopening the state popup lists the new type, and picking it shows it on the row before
        // saving.
        tap(r, R.id.state);
        ListView types = popup().findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 1);
        types.performItemClick(null, 0, 0);
        assertEquals("有意向", text(r, R.id.state));
        tap(r, R.id.confirm);
        // The saved fields appear in the client JSON in this order, with client_type_id set to the
        // new type's id.
        waitFor(() -> clients().get(0).toString().matches(
                ".*\"prefix\":\"王\",\"name\":\"小明\",\"suffix\":\"先生\",\"notes\":\"下周再打\",\"client_type_id\":" + type + ",.*"));
        // After refresh the row reads as index, prefix, name, suffix and phone, joined by " | ".
        waitFor(() -> texts(row(list(a), 0)).startsWith("1. | 王 | 小明 | 先生 | 13800000001"));
        tap(row(list(a), 0), R.id.online_report_drag);
        assertEquals("有意向", text(row(list(a), 0), R.id.state));
        assertEquals("下周再打", text(row(list(a), 0), R.id.content));

        grant(Manifest.permission.CALL_PHONE);
        // nextCall on row 0 dials row 1's number. On the last row it shows a toast and starts
        // nothing.
        tap(row(list(a), 0), R.id.nextCall);
        assertEquals("13800000002", dialled(a, 1));
        tap(row(list(a), 2), R.id.online_report_drag);
        tap(row(list(a), 2), R.id.nextCall);
        assertEquals("已经是最后一个号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        tap(row(list(a), 1), R.id.online_report_drag);
        ((EditText) row(list(a), 1).findViewById(R.id.content)).setText("周五回电");
        tap(row(list(a), 1), R.id.confirm);
        // Saving notes on a row whose type was never chosen leaves client_type_id at 0.
        waitFor(() -> clients().get(1).getAsJsonObject().get("notes").getAsString().equals("周五回电"));
        assertEquals(0, clients().get(1).getAsJsonObject().get("client_type_id").getAsInt());
    }

    @Test
    public void sequentialDiallingReportsSecondsDialsNextAfterIntervalUntilStopped() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        folder = addFolder("空", 1);
        // For an empty folder, tag1 starts no call.
        PhoneActivity empty = open("" + folder, 0);
        empty.findViewById(R.id.tag1).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());
        screen.pause().stop().destroy();
        // The first client already has a call log, so sequential dialling is expected to begin
        // with the second, 13800000002.
        JsonArray c = seed("13800000001", "13800000002", "13800000003", "13800000004");
        api("call_log", "action", "add", "client_id", id(c, 0), "duration", "5");
        PhoneActivity a = open("" + folder, 4);
        a.findViewById(R.id.tag).performClick();
        SeekBar seekBar = popup().findViewById(R.id.seekBar);
        // The interval shown is progress plus 3 seconds: 4 shows 7 seconds and 0 shows 3, which is
        // the setting left in place.
        seekBar.setProgress(4);
        assertEquals("拨打间隔时间（7秒）", text(popup(), R.id.timeTag));
        seekBar.setProgress(0);
        assertEquals("拨打间隔时间（3秒）", text(popup(), R.id.timeTag));

        a.findViewById(R.id.tag1).performClick();
        assertEquals("13800000002", dialled(a, 1));
        // The sleep makes the call last over a second, so its reported duration must be at least
        // 1.
        Thread.sleep(1100);
        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        long started = System.currentTimeMillis();
        // Going idle ends the call. A countdown dialog announces 3 seconds, and the next client
        // must be dialled no sooner than about 2.5 seconds after the idle.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ProgressDialog countdown = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        assertTrue(shadowOf(countdown).getMessage().toString().startsWith("3秒后拨打"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - started > 2500);
        assertEquals("13800000003", dialled(a, 1));
        waitFor(() -> api("call_log", "action", "get").toString()
                .matches(".*\"client_id\":" + id(c, 1) + ",[^}]*\"duration\":[1-9].*"));

        idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Stop is pressed after the second dialled call ends. After 3.5 seconds, longer than the
        // 3-second interval, no further call may have started.
        a.findViewById(R.id.stopBtn).performClick();
        Thread.sleep(3500);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A later call that this screen did not dial ends: the last client's duration stays.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // More than 3.5 seconds separate the third client's dial from the idle just above. A
        // duration counted from that idle would therefore reach 3 or more, which the pattern
        // rejects.
        Thread.sleep(500);
        assertFalse(api("call_log", "action", "get").toString()
                .matches(".*\"client_id\":" + id(c, 2) + ",[^}]*\"duration\":([3-9]|\\d\\d).*"));
    }

    @Test
    public void simChoiceSetsSlotAndAlternates() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        seed("13800000001", "13800000002");
        PhoneActivity a = open("" + folder, 2);
        a.findViewById(R.id.tag2).performClick();
        // card2 dials on slot 2.
        tap(popup(), R.id.card2);
        row(list(a), 0).performClick();
        assertEquals("13800000001", dialled(a, 2));

        a.findViewById(R.id.tag2).performClick();
        // With card3 the two calls go to slots 1 then 2; with card4 they go to 2 then 1.
        tap(popup(), R.id.card3);
        row(list(a), 0).performClick();
        dialled(a, 1);
        row(list(a), 1).performClick();
        dialled(a, 2);

        a.findViewById(R.id.tag2).performClick();
        tap(popup(), R.id.card4);
        row(list(a), 0).performClick();
        dialled(a, 2);
        row(list(a), 1).performClick();
        dialled(a, 1);
    }

    @Test
    public void menuRenamesDeletesCheckedRowsAndFolder() throws Exception {
        JsonArray c = seed("13800000001", "13800000002", "13800000003");
        PhoneActivity a = open("" + folder, 3);
        a.findViewById(R.id.myMenu).performClick();
        // newDir renames this folder, and the header must show the new name once the server has
        // it.
        tap(popup(), R.id.newDir);
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("新客户");
        dialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> api("phone_type", "action", "get").toString().contains("\"name\":\"新客户\""));
        assertEquals("新客户", text(a.findViewById(R.id.top), R.id.name));

        a.findViewById(R.id.myMenu).performClick();
        // sort enters selection mode. The toolbar appears, checkboxes become visible, and tapping
        // a row checks it instead of dialling, so rows 0 and 2 are checked. Deleting them leaves
        // only client 1.
        tap(popup(), R.id.sort);
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, tap(row(list(a), 0), R.id.online_report_checkbox).getVisibility());
        row(list(a), 2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> clients().size() == 1 && list(a).getAdapter().getItemCount() == 1);
        assertEquals(id(c, 1), id(clients(), 0));

        a.findViewById(R.id.myMenu).performClick();
        // Deleting the folder, once confirmed, finishes the screen and leaves no folders on the
        // server.
        tap(popup(), R.id.delete);
        dialog().findViewById(R.id.confirm).performClick();
        waitFor(a::isFinishing);
        assertEquals(0, api("phone_type", "action", "get").getAsJsonArray("data").size());
    }

    @Test
    public void importPopupTakesNumberActivityAnswerAndTypedNumber() throws Exception {
        seed("13800000001");
        PhoneActivity a = open("" + folder, 1);
        a.findViewById(R.id.floating).performClick();
        View p = popup();
        ListView nums = p.findViewById(R.id.listNum);
        // qqIn launches NumberActivity. The nums list in a result with code 200 fills the popup's
        // number list.
        tap(p, R.id.qqIn);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, 200, new Intent()
                .putStringArrayListExtra("nums", new ArrayList<>(Arrays.asList("13700000001", "13700000002"))));
        assertEquals(2, nums.getAdapter().getCount());
        assertEquals("13700000002", nums.getAdapter().getItem(1));

        // A typed number is added after the imported ones, at index 2.
        tap(p, R.id.newPhone);
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("13900000009");
        dialog().findViewById(R.id.confirm).performClick();
        assertEquals("13900000009", nums.getAdapter().getItem(2));
        // Confirm saves the three numbers into the folder, giving four rows, and empties the
        // popup's list.
        tap(p, R.id.confirm);
        waitFor(() -> list(a).getAdapter().getItemCount() == 4);
        assertEquals(0, nums.getAdapter().getCount());
        String held = clients().toString();
        assertTrue(held, held.contains("13700000001") && held.contains("13700000002") && held.contains("13900000009"));

        // Auto-dial after an import: dismissing its countdown still cancels the next call.
        grant(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.tag1).performClick();
        dialled(a, 1);
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowDialog.getLatestDialog().dismiss();
        // idle() runs before and after the 3.5-second wait so that any pending countdown has run
        // out before the check.
        idle();
        Thread.sleep(3500);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void smsPopupManagesTemplatesAndSends() throws Exception {
        grant(Manifest.permission.SEND_SMS);
        // Two templates exist before the screen opens, and the SMS popup must list both.
        api("sms_template", "action", "add", "message", "模板一");
        api("sms_template", "action", "add", "message", "模板二");
        seed("13800000001");
        PhoneActivity a = open("" + folder, 1);
        tap(row(list(a), 0), R.id.online_report_drag);
        tap(row(list(a), 0), R.id.sendMs);
        View ms = popup();
        ListView templates = ms.findViewById(R.id.listView);
        EditText text = ms.findViewById(R.id.edit);
        waitFor(() -> templates.getAdapter().getCount() == 2);

        // add opens a second popup whose edit field and send button create a template. popup() now
        // returns that inner popup, while ms still holds the SMS popup.
        tap(ms, R.id.add);
        ((EditText) popup().findViewById(R.id.edit)).setText("模板三");
        tap(popup(), R.id.send);
        waitFor(() -> templates.getAdapter().getCount() == 3);

        // Row views are built straight from the adapter to reach each row's edit and delete
        // buttons. edit preloads the template's text.
        tap(templates.getAdapter().getView(0, null, templates), R.id.edit);
        assertEquals("模板一", text(popup(), R.id.edit));
        ((EditText) popup().findViewById(R.id.edit)).setText("模板1");
        tap(popup(), R.id.send);
        // Deletes the second template after confirming. The requests finish asynchronously, so the
        // wait checks the edit, the deletion and the list size together.
        tap(templates.getAdapter().getView(1, null, templates), R.id.delete);
        dialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> api("sms_template", "action", "get").toString().matches(".*模板1.*模板三.*")
                && !api("sms_template", "action", "get").toString().contains("模板二") && templates.getAdapter().getCount() == 2);

        smsService();
        // Picking a template copies its text into the message field.
        templates.performItemClick(null, 1, 1);
        assertEquals("模板三", text.getText().toString());
        tap(ms, R.id.send);
        assertEquals("13800000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("模板三", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // A second send right after the first is refused with the empty-input toast.
        tap(ms, R.id.send);
        assertEquals("手机号或内容不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerLeavesTheScreenAsItWas() throws Exception {
        // One existing type gives the state popup a row to delete.
        api("client_type", "action", "add", "name", "甲", "sort", "1");
        seed("13800000001");
        PhoneActivity a = open("" + folder, 1);
        tap(row(list(a), 0), R.id.online_report_drag);
        tap(row(list(a), 0), R.id.state);
        ListView types = popup().findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 1);
        // With the server stopped, each action below must fail without changing the screen.
        // Deleting the folder in particular must not finish the activity.
        stopServer();
        try {
            tap(types.getAdapter().getView(0, null, types), R.id.delete);
            tap(popup(), R.id.newClient);
            ((EditText) dialog().findViewById(R.id.newEdit)).setText("乙");
            tap(dialog().getWindow().getDecorView(), R.id.confirm);
            tap(row(list(a), 0), R.id.sendMs);
            a.findViewById(R.id.myMenu).performClick();
            tap(popup(), R.id.delete);
            dialog().findViewById(R.id.confirm).performClick();
            idle();
            assertFalse(a.isFinishing());
        } finally {
            // Restarts the server in finally, so it is running again even when an assertion fails.
            server();
        }
    }
}
