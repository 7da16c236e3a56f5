/*
 * Lets the user pick a file from the QQ or WeChat receive folder on external storage and returns
 * the phone-like numbers found in it. onCreate chooses the folder from the "type" extra and sets
 * up the list. It then either lists the folder at once or first asks for read permission, listing
 * it in onRequestPermissionsResult once the permission is granted. Tapping a row reads that file
 * through readNums. A file with numbers ends the screen with result 200 and the "nums" extra,
 * which MainActivity passes to HomeFragment.
 */
package com.norbetix.sh.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norbetix.sh.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports numbers from a file received by QQ (type 1) or WeChat (type 2): returns result 200 with
 * every run of 7 to 15 digits of the tapped file as "nums".
 */
public class NumberActivity extends AppCompatActivity {
    /**
     * Both folders are relative to the external storage root. Type 1, or a missing extra, picks
     * the QQ folder; any other type picks the WeChat folder.
     */
    private static final String QQ_DIR = "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
    private static final String WX_DIR = "Android/data/com.tencent.mm/MicroMsg/Download";
    /**
     * Matches 7 to 15 digits with no digit directly on either side, so a longer run is skipped
     * rather than sliced. In "a12345678b" the match is 12345678, while a run of 16 digits yields
     * nothing.
     */
    private static final Pattern NUM = Pattern.compile("(?<!\\d)\\d{7,15}(?!\\d)");

    private File dir;
    /**
     * File names of the folder in sorted order; a tapped row's position indexes this list to find
     * the file that readNums opens.
     */
    private List<String> list = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number);
        dir = new File(Environment.getExternalStorageDirectory(), getIntent().getIntExtra("type", 1) == 1 ? QQ_DIR : WX_DIR);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> nums = readNums(new File(dir, list.get(position)));
                if (nums.isEmpty()) {
                    Toast.makeText(NumberActivity.this, "文件中没有号码", Toast.LENGTH_SHORT).show();
                } else {
                    setResult(200, new Intent().putStringArrayListExtra("nums", nums));
                    finish();
                }
            }
        });
        // Until the permission is granted the folder is not listed, and a denial never lists it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            listFiles();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android reports for a cancelled request, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listFiles();
        }
    }

    private void listFiles() {
        list.clear();
        // listFiles returns null when the folder is missing or unreadable, and that case is
        // handled like an empty folder.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only plain files are listed; subfolders are skipped.
                if (f.isFile()) {
                    list.add(f.getName());
                }
            }
        }
        // Sorting by name makes the order independent of what listFiles returns.
        Collections.sort(list);
        mAdapter.notifyDataSetChanged();
        // The empty hint is shown exactly when no file was found.
        findViewById(R.id.empty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private ArrayList<String> readNums(File file) {
        ArrayList<String> nums = new ArrayList<>();
        try {
            // The whole file is read into memory, and its long length is cast to int for the array
            // size.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            // The bytes are decoded as UTF-8 before matching. Each match is added in file order,
            // and duplicates are kept.
            Matcher m = NUM.matcher(new String(bytes, "UTF-8"));
            while (m.find()) {
                nums.add(m.group());
            }
        } catch (IOException e) {
            // An unreadable file counts as one without numbers.
        }
        return nums;
    }
}
