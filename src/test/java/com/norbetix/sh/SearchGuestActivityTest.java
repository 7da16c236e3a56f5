/*
 * Robolectric tests that drive the guest search screen end to end against the API that api() talks
 * to. Each test seeds clients, templates or types through api(), opens the screen through the main
 * activity, runs a search and then works on the RecyclerView rows. Checks are made both on the
 * views and by reading the saved data back with api(). The helpers share the search, rv and edit
 * fields, so open() must run before find(), blue() or any row access.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.activity.SearchGuestActivity;
import com.norbetix.sh.fragment.GuestFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

public class SearchGuestActivityTest extends AppTest {
    private SearchGuestActivity search;
    private RecyclerView rv;
    private EditText edit;

    /**
     * Adds one client through the API; empty strings are passed for the fields a test does not
     * need.
     */
    private void client(String phone, String prefix, String name, String suffix, String notes) throws Exception {
        api("client", "action", "add", "phone", phone, "prefix", prefix, "name", name, "suffix", suffix, "notes", notes);
    }

    /**
     * Reads back the first client that an empty-text search returns. The tests that use it add the
     * client they check first.
     */
    private JsonObject saved() throws Exception {
        return api("client", "action", "search", "text", "").getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** Opens the search screen from the clients page's search button. */
    private void open() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tabGuest).performClick();
        // Only the GuestFragment's search button is clicked. Other fragments held by the manager
        // are skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GuestFragment)
                f.requireView().findViewById(R.id.search).performClick();
        }
        search = next(main, SearchGuestActivity.class);
        rv = search.findViewById(R.id.listView);
        edit = search.findViewById(R.id.searchEdit);
    }

    /**
     * Types the text, presses the search button and waits until the list holds exactly rows items.
     * A search whose count never reaches rows keeps waiting.
     */
    private void find(String text, int rows) throws Exception {
        edit.setText(text);
        search.findViewById(R.id.search).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == rows);
    }

    /** The text of row i's view id, with the parts drawn in #0089FF in brackets. */
    private String blue(int i, int id) {
        Spanned s = (Spanned) ((TextView) row(rv, i).findViewById(id)).getText();
        StringBuilder b = new StringBuilder();
        boolean on = false;
        for (int c = 0; c < s.length(); c++) {
            // Zero means no span covers this character. When spans overlap, the last covering span
            // read wins.
            int color = 0;
            for (ForegroundColorSpan span : s.getSpans(c, c + 1, ForegroundColorSpan.class)) {
                // getSpans(c, c + 1) can also return spans that only touch the range, so the exact
                // start and end are checked again.
                if (s.getSpanStart(span) <= c && s.getSpanEnd(span) > c)
                    color = span.getForegroundColor();
            }
            // A bracket is written only when the blue state changes. For example, with "1391234"
            // plain and "5678" blue, "[" goes before the 5, giving "1391234[5678]".
            if ((color == 0xFF0089FF) != on)
                b.append((on = !on) ? "[" : "]");
            b.append(s.charAt(c));
        }
        // Closes a bracket left open when the blue run reaches the end of the text.
        return b.append(on ? "]" : "").toString();
    }

    @Test
    public void searchFindsByAnyFieldHighlightsTheMatch_andClears() throws Exception {
        client("13800000001", "", "星星", "", "");
        client("13800000002", "星", "王", "", "");
        client("13800000003", "", "李", "星", "");
        client("13800000004", "", "赵", "", "星期一回电");
        client("13912345678", "", "钱", "", "");
        open();
        // The edit is given focus before the editor action, so the search is started through the
        // keyboard's search key rather than the button.
        shadowOf(search).setCurrentFocus(edit);
        edit.setText("星");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("-[星星]-", blue(0, R.id.littleName));
        assertEquals("[星]-王-", blue(1, R.id.littleName));
        assertEquals("-李-[星]", blue(2, R.id.littleName));
        // The fourth client matches only through its notes, which appear unhighlighted in the time
        // view.
        assertEquals("星期一回电", text(row(rv, 3), R.id.time));
        find("5678", 1);
        assertEquals("*电话号码：1391234[5678]", blue(0, R.id.littlephone));
        // The count is asserted at once, without waiting: myMenu empties the list straight away.
        search.findViewById(R.id.myMenu).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        edit.setText("钱");
        search.findViewById(R.id.delEdit).performClick();
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void resultDetailSavesTheEditedFields_andCallsAndReportsTheClient() throws Exception {
        api("client_type", "action", "add", "name", "老板", "sort", "2");
        api("client_type", "action", "add", "name", "采购", "sort", "1");
        JsonArray types = api("client_type", "action", "get").getAsJsonArray("data");
        // The id of the first type returned is kept so the test can check that saving the name and
        // notes leaves the client's type unchanged.
        String boss = types.get(0).getAsJsonObject().get("id").getAsString();
        api("client", "action", "add", "phone", "13800000001", "name", "张三", "client_type_id", boss);
        api("client", "action", "add", "phone", "13800000002", "name", "张四",
                "client_type_id", types.get(1).getAsJsonObject().get("id").getAsString());
        open();
        find("张", 2);
        row(rv, 0).findViewById(R.id.view_parent_1).performClick();
        // The row is fetched again after the click, so r refers to the row with its detail area
        // open.
        View r = row(rv, 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.detailLin).getVisibility());
        r.findViewById(R.id.name).performClick();
        ((EditText) r.findViewById(R.id.nameEdit)).setText("张总");
        ((EditText) r.findViewById(R.id.content)).setText("已报价");
        r.findViewById(R.id.confirm).performClick();
        // The save reaches the API only after the confirm click returns, so the test waits until
        // the new name can be read back.
        waitFor(() -> saved().get("name").getAsString().equals("张总"));
        assertEquals("已报价", saved().get("notes").getAsString());
        assertEquals(boss, saved().get("client_type_id").getAsString());
        row(rv, 0).findViewById(R.id.call).performClick();
        Intent call = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());
        // After the dial intent, the client is expected to be marked phoned on the server.
        waitFor(() -> saved().get("phoned").getAsBoolean());
    }

    @Test
    public void resultSendsTheSms_andDeletesATemplate() throws Exception {
        // Granted before any send, so the SMS is not stopped by the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        client("13800000001", "", "张三", "", "");
        open();
        find("张", 1);
        row(rv, 0).findViewById(R.id.view_parent_1).performClick();
        row(rv, 0).findViewById(R.id.sendMs).performClick();
        smsService();
        View p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView templates = p.findViewById(R.id.listView);
        // Each template is added through a second popup and the looper is idled, so each add
        // finishes before the next one starts.
        for (String message : new String[]{"您好", "再见"}) {
            p.findViewById(R.id.add).performClick();
            View add = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((EditText) add.findViewById(R.id.edit)).setText(message);
            add.findViewById(R.id.send).performClick();
            idle();
        }
        waitFor(() -> templates.getAdapter().getCount() == 2);
        // Picks the template at position 0. The sent text shows that this is the first template
        // added.
        templates.performItemClick(null, 0, 0);
        p.findViewById(R.id.send).performClick();
        // Read as a multipart message, so the parts are joined before comparing.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13800000001", sms.getDestinationAddress());
        assertEquals("您好", String.join("", sms.getParts()));
        // The view for position 1 is built straight from the adapter, and its delete button opens
        // a confirm dialog.
        templates.getAdapter().getView(1, null, templates).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> templates.getAdapter().getCount() == 1);
        assertFalse(api("sms_template", "action", "get").toString().contains("再见"));
    }

    @Test
    public void anUnreachableServerLeavesTheResultAsItWas() throws Exception {
        client("13800000001", "", "张三", "", "");
        open();
        find("张", 1);
        row(rv, 0).findViewById(R.id.view_parent_1).performClick();
        // While the server is down, a new-type dialog and an SMS popup are driven. The one result
        // row must survive both failures.
        stopServer();
        try {
            row(rv, 0).findViewById(R.id.state).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.newClient).performClick();
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newEdit)).setText("甲");
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
            row(rv, 0).findViewById(R.id.sendMs).performClick();
            idle();
            assertEquals(1, rv.getAdapter().getItemCount());
        } finally {
            // Runs in finally so the API is brought back even when an assertion fails.
            server();
        }
    }
}
