/*
 * Tests importing numbers from a text file in the QQ receive folder under external storage.
 * openPopup grants storage reading, opens MainActivity, waits for the folder list and opens the
 * floating import popup. qq() taps the QQ option and keeps the launch intent. NumberActivity's
 * result is then fed back to MainActivity by hand, the numbers are confirmed into a folder, and
 * the folder is read back through api().
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.activity.NumberActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Importing numbers from a QQ file through the folders page's import popup. */
public class NumberActivityTest extends AppTest {
    private MainActivity main;
    /**
     * Content of the latest popup window, captured after the floating button is clicked. Both the
     * number list and the confirm button are reached through it.
     */
    private View popup;
    /**
     * The intent that launched NumberActivity. receiveResult needs it to match the result to its
     * request.
     */
    private Intent started;

    /**
     * rows is the folder count the list must reach before the popup opens. The test that adds a
     * folder waits for 3, the other for 2.
     */
    private void openPopup(int rows) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView folders = main.findViewById(R.id.recyclerView);
        waitFor(() -> folders.getAdapter().getItemCount() == rows);
        main.findViewById(R.id.floating).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private NumberActivity qq() {
        popup.findViewById(R.id.qqIn).performClick();
        // peek, not get, so that next() can still consume the same started intent. This option
        // must pass type 1.
        started = shadowOf(main).peekNextStartedActivity();
        assertEquals(1, started.getIntExtra("type", 0));
        return next(main, NumberActivity.class);
    }

    private static File qqFile(String name) throws Exception {
        // The folder NumberActivity lists files from. It is created if absent so a file can be
        // written into it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv");
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Checks that the first listed file is the expected one, then clicks position 0 without a
     * view.
     */
    private static void tap(NumberActivity number, String file) {
        ListView files = number.findViewById(R.id.listView);
        assertEquals(file, files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
    }

    @Test
    public void importsQqFileIntoChosenFolder() throws Exception {
        // Two name-and-number pairs separated by a comma. Only the two numbers are expected back,
        // in file order.
        Files.writeString(qqFile("客户.txt").toPath(), "张三 13812345678, 李四 13987654321");
        // The added folder brings the folder list to three rows, hence openPopup(3).
        int folder = addFolder("意向", 1);
        openPopup(3);
        NumberActivity number = qq();
        tap(number, "客户.txt");
        assertTrue(number.isFinishing());
        // NumberActivity closes with result code 200 once a file containing numbers is picked.
        assertEquals(200, shadowOf(number).getResultCode());
        // The result is delivered to MainActivity by hand and matched to the stored request
        // intent, which fills the popup's number list.
        shadowOf(main).receiveResult(started, 200, shadowOf(number).getResultIntent());
        ListView nums = popup.findViewById(R.id.listNum);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < nums.getAdapter().getCount(); i++)
            shown.add((String) nums.getAdapter().getItem(i));
        assertEquals(List.of("13812345678", "13987654321"), shown);
        popup.findViewById(R.id.confirm).performClick();
        List<String> saved = new ArrayList<>();
        // Confirm saves asynchronously, so the folder's clients are re-read until two are stored.
        // The list is cleared on each pass so retries do not pile up.
        waitFor(() -> {
            saved.clear();
            for (JsonElement c : api("client", "action", "get", "phone_type_id", "" + folder).getAsJsonArray("data"))
                saved.add(c.getAsJsonObject().get("phone").getAsString());
            return saved.size() == 2;
        });
        // The stored order must match the shown order.
        assertEquals(shown, saved);
    }

    @Test
    public void missingFolderOrFileWithoutNumbers() throws Exception {
        // No file has been written in this test, so NumberActivity shows its empty view.
        openPopup(2);
        NumberActivity number = qq();
        assertEquals(View.VISIBLE, number.findViewById(R.id.empty).getVisibility());
        Files.writeString(qqFile("备注.txt").toPath(), "明天再打 123456");
        // A second qq() opens a fresh NumberActivity, which sees the newly written file.
        number = qq();
        assertEquals(View.GONE, number.findViewById(R.id.empty).getVisibility());
        tap(number, "备注.txt");
        // The file is listed, but its only digit run, 123456, yields no numbers. Picking it keeps
        // the activity open and shows the no-numbers toast.
        assertFalse(number.isFinishing());
        assertEquals("文件中没有号码", ShadowToast.getTextOfLatestToast());
    }
}
