/*
 * Exercises the folders page that the main activity shows first. Folders, clients and call logs
 * are created through the API, then the rows on screen are compared with what the server returns
 * after each UI action. In every test the list shows the server's folders followed by two fixed
 * rows, so each expected count is the folder count plus two. Taps are spaced out to pass the
 * page's double-tap filter, and refresh is driven through the swipe layout's own listener.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.activity.PhoneActivity;
import com.norbetix.sh.adapter.RecyclerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The folders page (HomeFragment), as the main activity shows it first. */
public class HomeFragmentTest extends AppTest {
    private MainActivity main;
    private View page;
    private RecyclerView list;

    private void open(int rows) throws Exception {
        main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // At startup the first fragment is the folders page.
        page = main.getSupportFragmentManager().getFragments().get(0).getView();
        list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        // Lets any late binds finish after the count is reached.
        idle();
    }

    /**
     * Row names as shown, laid out one at a time.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(text(row(list, i), R.id.name));
        return names;
    }

    private List<String> serverNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement e : api("phone_type", "action", "get").getAsJsonArray("data"))
            names.add(e.getAsJsonObject().get("name").getAsString());
        return names;
    }

    private JsonElement folder(String name) throws Exception {
        for (JsonElement e : api("phone_type", "action", "get").getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name))
                return e;
        }
        // Fails the test when no folder has this name.
        throw new AssertionError(name);
    }

    private int id(String name) throws Exception {
        return folder(name).getAsJsonObject().get("id").getAsInt();
    }

    private int sort(String name) throws Exception {
        return folder(name).getAsJsonObject().get("sort").getAsInt();
    }

    private JsonArray clients(int folder) throws Exception {
        return api("client", "action", "get", "phone_type_id", "" + folder).getAsJsonArray("data");
    }

    private View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if the popup has already closed, so a stale one is never read.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    private void menu(int item) throws Exception {
        page.findViewById(R.id.myMenu).performClick();
        popup().findViewById(item).performClick();
        idle();
    }

    /** Taps a folder; a tap within 500 ms of the previous one is filtered out as a double tap. */
    private void tap(int position) throws Exception {
        // 600 ms is over the 500 ms window, so consecutive taps are never taken as a double tap.
        Thread.sleep(600);
        row(list, position).findViewById(R.id.main).performClick();
        idle();
    }

    /** Pulls to refresh and waits until the spinner stops. */
    private void refresh() throws Exception {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe);
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // mListener; setting refreshing first mirrors a real pull, and the page stopping the
        // spinner marks the reload as done.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsFoldersWithCountsRefreshesAndOpensOne() throws Exception {
        addFolder("低", 1);
        int high = addFolder("高", 2);
        // Two numbers go into the higher folder, and one of them gets a call log, so its counter
        // shows one uncalled number.
        api("client", "action", "insert", "phone_type_id", "" + high, "nums", "13800000001,13800000002");
        api("call_log", "action", "add", "client_id", clients(high).get(0).getAsJsonObject().get("id").getAsString(), "duration", "0");
        open(4);
        // Higher sort comes first, and the two fixed rows follow the folders.
        assertEquals(List.of("高", "低", "无分类", "已拨电话"), names());
        waitFor(() -> text(row(list, 0), R.id.countStatus).equals("未拨号码：1"));

        // Sort 3 puts the new folder on top after the refresh.
        addFolder("新", 3);
        refresh();
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("新", names().get(0));

        // Row 1 is now the sort-2 folder; its name and id go to PhoneActivity as extras.
        tap(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("高", intent.getStringExtra("name"));
        assertEquals("" + high, intent.getStringExtra("type"));
        PhoneActivity phone = start(PhoneActivity.class, intent);
        RecyclerView numbers = phone.findViewById(R.id.recyclerView);
        waitFor(() -> numbers.getAdapter().getItemCount() == 2);
        assertEquals("高", text(phone.findViewById(R.id.top), R.id.name));
        assertEquals("13800000002", text(row(numbers, 1), R.id.littlephone));
        api("phone_type", "action", "edit", "id", "" + high, "name", "更高");
        // Returning from PhoneActivity reloads the list, which picks up the rename made on the
        // server.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> names().get(1).equals("更高"));
    }

    @Test
    public void newFolderFromTheMenu() throws Exception {
        open(2);
        menu(R.id.newDir);
        // An empty name is refused with a toast and nothing is sent.
        dialog().findViewById(R.id.confirm).performClick();
        assertEquals("请输入文件夹名字", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("客户A");
        dialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Only the typed folder reaches the server; the fixed rows exist only on screen.
        assertEquals(List.of("客户A"), serverNames());
        assertEquals("客户A", names().get(0));
    }

    @Test
    public void deleteModeDeletesTheCheckedFolders() throws Exception {
        addFolder("甲", 3);
        addFolder("乙", 2);
        addFolder("丙", 1);
        open(5);
        menu(R.id.delete);
        // Positions 0 and 2 are the sort-3 and sort-1 folders.
        tap(0);
        tap(2);
        page.findViewById(R.id.btn_delete).performClick();
        ListView asked = dialog().findViewById(R.id.listView);
        // The confirm dialog lists both checked names, top row first.
        assertEquals(2, asked.getAdapter().getCount());
        assertEquals("甲", asked.getAdapter().getItem(0));
        dialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("乙"), serverNames());
        assertEquals(List.of("乙", "无分类", "已拨电话"), names());
    }

    @Test
    public void sortModeUploadsTheDraggedOrder() throws Exception {
        addFolder("一", 2);
        addFolder("二", 1);
        open(4);
        menu(R.id.sort);
        ((RecyclerAdapter) list.getAdapter()).onItemMove(0, 1);
        tap(0);
        assertEquals("二", shadowOf(main).getNextStartedActivity().getStringExtra("name"));
        // Uploads the dragged order, after which the moved folder has the higher sort.
        page.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> sort("二") > sort("一"));
        open(4);
        assertEquals(List.of("二", "一", "无分类", "已拨电话"), names());
    }

    @Test
    public void importTypedNumbersIntoAFolderOrANewOne() throws Exception {
        int folder = addFolder("目标", 1);
        open(3);
        page.findViewById(R.id.floating).performClick();
        View importPopup = popup();
        for (String n : new String[]{"13900000001", "13900000002"}) {
            importPopup.findViewById(R.id.newPhone).performClick();
            ((EditText) dialog().findViewById(R.id.newEdit)).setText(n);
            dialog().findViewById(R.id.confirm).performClick();
        }
        assertEquals(2, ((ListView) importPopup.findViewById(R.id.listNum)).getAdapter().getCount());
        // With one folder on the server, it is the preselected target.
        assertEquals("目标", text(importPopup, R.id.newDirName));
        importPopup.findViewById(R.id.confirm).performClick();
        waitFor(() -> clients(folder).size() == 2);

        page.findViewById(R.id.floating).performClick();
        View again = popup();
        // The typed numbers are cleared before the popup is shown again.
        waitFor(() -> ((ListView) again.findViewById(R.id.listNum)).getAdapter().getCount() == 0);
        again.findViewById(R.id.newPhone).performClick();
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("13900000003");
        dialog().findViewById(R.id.confirm).performClick();
        Spinner spinner = again.findViewById(R.id.spinner);
        assertEquals("+新建文件夹", spinner.getAdapter().getItem(0));
        // Spinner entry 0 opens the name dialog for a new folder, which confirm creates before the
        // number is imported into it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("新建");
        dialog().findViewById(R.id.confirm).performClick();
        assertEquals("新建", text(again, R.id.newDirName));
        again.findViewById(R.id.confirm).performClick();
        waitFor(() -> serverNames().contains("新建"));
        waitFor(() -> clients(id("新建")).size() == 1);

        page.findViewById(R.id.floating).performClick();
        View third = popup();
        third.findViewById(R.id.newPhone).performClick();
        ((EditText) dialog().findViewById(R.id.newEdit)).setText("13900000004");
        dialog().findViewById(R.id.confirm).performClick();
        // The folder shown by default gets the third number, and no further folder is created.
        String shown = text(third, R.id.newDirName);
        third.findViewById(R.id.confirm).performClick();
        waitFor(() -> clients(id(shown)).size() == 2);
        assertEquals(2, serverNames().size());
    }

    @Test
    public void anUnreachableServerLeavesTheListAsItWas() throws Exception {
        addFolder("留", 1);
        open(3);
        stopServer();
        try {
            // The refresh fails to connect; the spinner must still stop and the rows stay as they
            // were.
            refresh();
            assertEquals(List.of("留", "无分类", "已拨电话"), names());
        } finally {
            server();
        }
    }
}
