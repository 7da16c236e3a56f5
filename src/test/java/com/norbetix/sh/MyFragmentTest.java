/*
 * Tests the me tab for the user signed in by the base class. me() opens MainActivity, switches to
 * the tab and returns the visible MyFragment's view, keeping the activity in a field so next() can
 * find what each row click starts. Call logs are seeded through api() before the data screen
 * opens, and products are read back through it to compare with the VIP screen.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.norbetix.sh.activity.DataActivity;
import com.norbetix.sh.activity.LoginActivity;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.activity.SettingActivity;
import com.norbetix.sh.activity.UserInfoActivity;
import com.norbetix.sh.activity.VipActivity;
import com.norbetix.sh.fragment.MyFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "me" page (MyFragment) and the screens its rows open. */
public class MyFragmentTest extends AppTest {
    /**
     * Set by me(). Tests need it afterwards to pick up the activities that row clicks start.
     */
    private MainActivity main;

    private View me() {
        main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tabMe).performClick();
        // Other fragments are attached as well, so only a MyFragment that is visible counts.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment && f.isVisible())
                return f.getView();
        }
        // Reached when the tab click leaves no visible MyFragment.
        throw new AssertionError("no me page");
    }

    /**
     * Joins each adapter item's toString with " | " so one string can be searched for several
     * values. An empty adapter gives an empty string.
     */
    private static String items(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(list.getAdapter().getItem(i)).append(" | ");
        return b.toString();
    }

    @Test
    public void showsUserAndOpensUserInfo() throws Exception {
        View page = me();
        // The name field is expected to show the user id, and the phone field the identify.
        assertEquals("" + Utils.getUser(main).getUser_id(), text(page, R.id.name));
        assertEquals(identify, text(page, R.id.phone));
        page.findViewById(R.id.userLin).performClick();
        UserInfoActivity info = next(main, UserInfoActivity.class);
        assertEquals(identify, text(info.getWindow().getDecorView(), R.id.phone));
    }

    @Test
    public void dataListsReportedCalls() throws Exception {
        // Creates one client in folder 0 with a single number, then two call logs for it: one of 0
        // seconds and one of 42.
        JsonElement c = api("client", "action", "insert", "phone_type_id", "0", "nums", "13812345678").getAsJsonArray("data").get(0);
        String id = c.getAsJsonObject().get("id").getAsString();
        api("call_log", "action", "add", "client_id", id, "duration", "0");
        api("call_log", "action", "add", "client_id", id, "duration", "42");
        me().findViewById(R.id.data).performClick();
        ListView list = next(main, DataActivity.class).findViewById(R.id.listView);
        // The list fills asynchronously. The joined text must begin with the number followed by
        // two spaces, and some row must show the 42-second log.
        waitFor(() -> list.getAdapter().getCount() > 0);
        String row = items(list);
        assertTrue(row, row.startsWith("13812345678  ") && row.contains("  42秒"));
    }

    @Test
    public void vipListsProducts() throws Exception {
        me().findViewById(R.id.vip).performClick();
        ListView list = next(main, VipActivity.class).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        String shown = items(list);
        // Each product the server returns must appear somewhere in the shown list. Order is not
        // checked.
        for (JsonElement p : api("product", "action", "get").getAsJsonArray("data"))
            assertTrue(shown, shown.contains(p.getAsJsonObject().get("name").getAsString()));
    }

    @Test
    public void logoutAsksToSignInAgain() throws Exception {
        me().findViewById(R.id.setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.logout).performClick();
        // The logout toast is checked immediately. SettingActivity must then have started
        // LoginActivity and be finishing.
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        next(setting, LoginActivity.class);
        assertTrue(setting.isFinishing());
        // A fresh MainActivity must redirect to LoginActivity as well, so the logout is not
        // limited to the settings screen.
        next(start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)), LoginActivity.class);
    }
}
