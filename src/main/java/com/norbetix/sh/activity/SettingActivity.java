/*
 * Settings screen with a back button, which only closes it, and a log-out button.
 */
package com.norbetix.sh.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetix.sh.R;
import com.norbetix.sh.Utils;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goToLogin toasts, clears the stored user and starts sign-in in a cleared task,
                // so Back cannot return to the signed-in screens.
                Utils.goToLogin(SettingActivity.this, "已退出登录");
            }
        });
    }
}
