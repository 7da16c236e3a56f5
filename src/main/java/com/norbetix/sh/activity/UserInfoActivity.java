/*
 * Shows the stored user's id and phone number, read from preferences through Utils.getUser.
 */
package com.norbetix.sh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.model.LoginInfo;

public class UserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getUser returns null when nobody is signed in, and the lines below use user without a
        // check, so this screen must open only while a user is stored.
        LoginInfo.DataBean user = Utils.getUser(this);
        TextView userId = findViewById(R.id.userId);
        TextView phone = findViewById(R.id.phone);
        // Concatenating with the empty string passes text; an int alone would be taken by setText
        // as a string resource id.
        userId.setText("" + user.getUser_id());
        phone.setText(user.getIdentify());
    }
}
