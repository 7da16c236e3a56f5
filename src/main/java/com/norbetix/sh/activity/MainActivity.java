package com.norbetix.sh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.fragment.GuestFragment;
import com.norbetix.sh.fragment.HomeFragment;
import com.norbetix.sh.fragment.MyFragment;

/**
 * The launcher: sign-in when nobody is signed in, else the folders, clients and "me" pages
 * switched by the bottom bar.
 */
public class MainActivity extends AppCompatActivity {
    private final Fragment[] pages = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.getUser(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        show(0);
    }

    public void click(View v) {
        show(v.getId() == R.id.tabHome ? 0 : v.getId() == R.id.tabGuest ? 1 : 2);
    }

    private void show(int index) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment f : pages) {
            if (f != null)
                t.hide(f);
        }
        if (pages[index] == null) {
            pages[index] = index == 0 ? HomeFragment.newInstance() : index == 1 ? GuestFragment.newInstance() : MyFragment.newInstance();
            t.add(R.id.container, pages[index]);
        } else {
            t.show(pages[index]);
        }
        t.commitNow();
    }

    /**
     * NumberActivity, opened from HomeFragment's import popup, answers 200 with the numbers. Any
     * other return, such as the folder screen's, reloads the folders, which it may have renamed,
     * deleted or dialled from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 200 && pages[0] != null)
            ((HomeFragment) pages[0]).setList(data.getStringArrayListExtra("nums"), "");
        else if (pages[0] != null)
            ((HomeFragment) pages[0]).getPhoneType("", false);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
