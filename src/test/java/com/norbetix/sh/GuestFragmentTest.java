/*
 * Drives the clients page of the main activity against the local API server. Helpers create client
 * types and clients straight through the API, open the page from the bottom bar, then read both
 * the rows on screen and the server's data, so each UI action is checked at both ends. The tests
 * cover tabs per type, calling and texting, paging then saving, new types and clients, delete mode
 * after drags, the type popup, and an unreachable server.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.adapter.ClientAdapter;
import com.norbetix.sh.adapter.GuestAdapter;
import com.norbetix.sh.fragment.GuestFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class GuestFragmentTest extends AppTest {
    /**
     * These four are set by open, so every test calls open before reading rows or tabs.
     */
    private MainActivity main;
    private View guest;
    private RecyclerView rv;
    private TabLayout tabs;

    private int type(String name, int sort) throws Exception {
        api("client_type", "action", "add", "name", name, "sort", "" + sort);
        // Finds the new id through the position of the name in the server's list; with a duplicate
        // name it returns the first match.
        return Integer.parseInt(types("id").get(types("name").indexOf(name)));
    }

    private void client(String phone, int type) throws Exception {
        api("client", "action", "add", "phone", phone, "client_type_id", "" + type);
    }

    private JsonArray clients(int type) throws Exception {
        return api("client", "action", "get", "client_type_id", "" + type).getAsJsonArray("data");
    }

    /**
     * One key's values across all types, in the server's order.
     */
    private List<String> types(String key) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement e : api("client_type", "action", "get").getAsJsonArray("data"))
            names.add(e.getAsJsonObject().get(key).getAsString());
        return names;
    }

    /** Opens the clients page from the bottom bar and waits for its tabs. */
    private void open(int tabCount) throws Exception {
        main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tabGuest).performClick();
        // Picks the visible GuestFragment among the attached ones; if none matches, guest is left
        // unset and the next line fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GuestFragment && f.isVisible())
                guest = f.requireView();
        }
        rv = guest.findViewById(R.id.recyclerView);
        tabs = guest.findViewById(R.id.tabLayout);
        // Tabs appear only after the type list comes back on an io thread, so the count is polled
        // rather than read once.
        waitFor(() -> tabs.getTabCount() == tabCount);
    }

    private int rows() {
        return rv.getAdapter().getItemCount();
    }

    /**
     * The most recent popup app-wide, so each call must come right after the click that opens the
     * wanted popup.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Fills the newest alert dialog's name field and confirms it.
     */
    private static void newType(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.newEdit)).setText(name);
        d.findViewById(R.id.confirm).performClick();
    }

    /** Opens row i's detail and returns it. */
    private View detail(int i) {
        // The row is looked up again after the click, because the click can rebind it, before
        // checking that its detail panel opened.
        row(rv, i).findViewById(R.id.view_parent_1).performClick();
        assertEquals(View.VISIBLE, row(rv, i).findViewById(R.id.detailLin).getVisibility());
        return row(rv, i);
    }

    @Test
    public void tabsListEachTypesClients_callDialsAndReportsTheClient_smsIsSent() throws Exception {
        // a has sort 2 and b has sort 1, and a becomes tab 0, so the higher sort is shown first.
        int a = type("老客户", 2), b = type("新客户", 1);
        client("13800000001", a);
        client("13800000002", b);
        client("13800000003", b);
        open(2);
        assertEquals("老客户", tabs.getTabAt(0).getText().toString());
        assertEquals("新客户", tabs.getTabAt(1).getText().toString());
        // Tab 0 lists only a's one client.
        waitFor(() -> rows() == 1);
        assertEquals("13800000001", text(row(rv, 0), R.id.littlephone));
        detail(0);
        tabs.getTabAt(1).select();
        waitFor(() -> rows() == 2);
        // Switching tabs does not carry the row expanded on the other tab over to the new list.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.detailLin).getVisibility());
        assertEquals("13800000003", text(row(rv, 1), R.id.littlephone));
        // Calling starts ACTION_CALL with a tel: URI and reports the call, so the server marks
        // that client as phoned.
        detail(0).findViewById(R.id.call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        waitFor(() -> clients(b).get(0).getAsJsonObject().get("phoned").getAsBoolean());

        // The SMS service stub and the SEND_SMS permission are needed before the send below.
        smsService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Added before the popup opens, so the template list loads exactly one entry.
        api("sms_template", "action", "add", "message", "您好");
        row(rv, 0).findViewById(R.id.sendMs).performClick();
        View sms = popup();
        ListView templates = sms.findViewById(R.id.listView);
        waitFor(() -> templates.getAdapter().getCount() == 1);
        templates.performItemClick(null, 0, 0);
        sms.findViewById(R.id.send).performClick();
        // The text is sent as multipart, so its parts are joined before comparing.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13800000002", sent.getDestinationAddress());
        assertEquals("您好", String.join("", sent.getParts()));
    }

    @Test
    public void saveAfterPagingStoresTheFieldsAndReloadsFromTheFirstPage() throws Exception {
        int a = type("老客户", 1);
        // 60 clients; i = 0 gives "138000" + 10000 = 13800010000, which sorts first.
        for (int i = 0; i < 60; i++)
            client("138000" + (10000 + i), a);
        open(1);
        // The first page holds 50 rows; scrolling to row 49 loads the remaining 10, giving 60.
        waitFor(() -> rows() == 50);
        idle();
        rv.smoothScrollToPosition(49);
        waitFor(() -> rows() == 60);
        View r = detail(0);
        r.findViewById(R.id.name).performClick();
        ((EditText) r.findViewById(R.id.nameEdit)).setText("王总");
        ((EditText) r.findViewById(R.id.content)).setText("下周回访");
        r.findViewById(R.id.confirm).performClick();
        // Saving reloads from the first page, so the count drops back to 50 with the edited client
        // still at row 0.
        waitFor(() -> rows() == 50);
        assertEquals("13800010000", text(row(rv, 0), R.id.littlephone));
        assertEquals("王总", text(row(rv, 0), R.id.littleName));
        assertEquals("下周回访", clients(a).get(0).getAsJsonObject().get("notes").getAsString());
    }

    @Test
    public void newTypeFromTypePopup_pickedByStateButton_isSavedAndNamesTheRow() throws Exception {
        int a = type("老客户", 1);
        client("13800000001", a);
        open(1);
        waitFor(() -> rows() == 1);
        guest.findViewById(R.id.add).performClick();
        // The new type becomes the second tab.
        popup().findViewById(R.id.newClient).performClick();
        newType("意向");
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("意向", tabs.getTabAt(1).getText().toString());
        View r = detail(0);
        r.findViewById(R.id.state).performClick();
        ((ListView) popup().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        assertEquals("意向", text(r, R.id.state));
        r.findViewById(R.id.confirm).performClick();
        // The new type's id, read as the second in the server's order.
        int c = Integer.parseInt(types("id").get(1));
        waitFor(() -> clients(c).size() == 1);
        assertEquals(0, clients(a).size());
        tabs.getTabAt(1).select();
        waitFor(() -> rows() == 1);
        assertEquals("意向", text(row(rv, 0), R.id.state));
    }

    @Test
    public void floatingAddsAClientOfTheChosenType_emptyNumberIsRefused() throws Exception {
        int a = type("老客户", 2);
        int b = type("新客户", 1);
        client("13800000001", a);
        open(2);
        // Selecting tab 1 makes b the preselected type of the add popup.
        tabs.getTabAt(1).select();
        guest.findViewById(R.id.floating).performClick();
        View p = popup();
        assertEquals("新客户", text(p, R.id.state));
        // With no number, the popup refuses with a toast and sends nothing.
        p.findViewById(R.id.nextCall).performClick();
        assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.phone)).setText("13800000009");
        ((EditText) p.findViewById(R.id.nameEdit)).setText("赵六");
        p.findViewById(R.id.nextCall).performClick();
        waitFor(() -> rows() == 1);
        assertEquals("赵六", clients(b).get(0).getAsJsonObject().get("name").getAsString());

        guest.findViewById(R.id.floating).performClick();
        View other = popup();
        // The state list picks a for the second client while the visible tab stays on b.
        other.findViewById(R.id.state).performClick();
        ((ListView) popup().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("老客户", text(other, R.id.state));
        ((EditText) other.findViewById(R.id.phone)).setText("13800000002");
        other.findViewById(R.id.nextCall).performClick();
        waitFor(() -> clients(a).size() == 2);
        idle();
        idle();
        // After the server holds both of a's clients, the b list still shows only its own one
        // client.
        assertEquals(1, rows());
        assertEquals("13800000009", text(row(rv, 0), R.id.littlephone));
    }

    @Test
    public void editModeDeletesTheCheckedClientEvenAfterADrag() throws Exception {
        int a = type("老客户", 1);
        client("13800000001", a);
        client("13800000002", a);
        client("13800000003", a);
        open(1);
        waitFor(() -> rows() == 3);
        guest.findViewById(R.id.myMenu).performClick();
        // Delete mode shows a checkbox on every row.
        popup().findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.online_report_checkbox).getVisibility());
        row(rv, 0).findViewById(R.id.view_parent_1).performClick();
        ((GuestAdapter) rv.getAdapter()).onItemMove(0, 2);
        guest.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> rows() == 2 && clients(a).size() == 2);
        assertFalse(clients(a).toString().contains("13800000001"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

        guest.findViewById(R.id.myMenu).performClick();
        popup().findViewById(R.id.delete).performClick();
        idle();
        ((GuestAdapter) rv.getAdapter()).onItemMove(0, 1);
        row(rv, 0).findViewById(R.id.view_parent_1).performClick();
        guest.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> rows() == 1 && clients(a).size() == 1);
        assertEquals("13800000002", clients(a).get(0).getAsJsonObject().get("phone").getAsString());
    }

    @Test
    public void typePopupAddsRenamesReordersAndDeletesTypes() throws Exception {
        type("甲", 2);
        // Starting order is by sort: the sort-2 type first, then the sort-1 one.
        type("乙", 1);
        open(2);
        guest.findViewById(R.id.myMenu).performClick();
        popup().findViewById(R.id.newDir).performClick();
        newType("丙");
        waitFor(() -> tabs.getTabCount() == 3);
        guest.findViewById(R.id.add).performClick();
        View p = popup();
        RecyclerView list = p.findViewById(R.id.listView);
        ((ClientAdapter) list.getAdapter()).onItemMove(0, 1);
        row(list, 2).findViewById(R.id.edit).performClick();
        ((EditText) row(list, 2).findViewById(R.id.nameEdit)).setText("丁");
        p.findViewById(R.id.save).performClick();
        waitFor(() -> types("name").toString().equals("[乙, 甲, 丁]"));
        // Deleting row 0 after the confirm dialog leaves two types and two tabs.
        row(list, 0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> types("name").toString().equals("[甲, 丁]") && tabs.getTabCount() == 2);
    }

    @Test
    public void anUnreachableServerLeavesTypesAndClientsAsTheyWere() throws Exception {
        client("13800000001", type("甲", 1));
        open(1);
        waitFor(() -> rows() == 1);
        // Every action below then fails to connect; the list must keep its row and tab, and the
        // @After check also fails if any IOException reached RxJava's error handler unhandled.
        stopServer();
        try {
            guest.findViewById(R.id.myMenu).performClick();
            popup().findViewById(R.id.newDir).performClick();
            newType("乙");
            guest.findViewById(R.id.add).performClick();
            View p = popup();
            RecyclerView list = p.findViewById(R.id.listView);
            p.findViewById(R.id.save).performClick();
            row(list, 0).findViewById(R.id.delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
            guest.findViewById(R.id.myMenu).performClick();
            popup().findViewById(R.id.delete).performClick();
            row(rv, 0).findViewById(R.id.view_parent_1).performClick();
            guest.findViewById(R.id.btn_delete).performClick();
            idle();
            assertEquals(1, rows());
            assertEquals(1, tabs.getTabCount());
        } finally {
            // Restarted whatever happens, so later tests find the server again.
            server();
        }
    }
}
