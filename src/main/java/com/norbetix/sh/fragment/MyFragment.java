/*
 * Builds the profile screen, which shows the stored user's id and identify value and opens the
 * user info, data, settings and VIP screens on tap. onCreateView inflates the layout, wires the
 * views in initView, then calls initData, which does nothing.
 */
package com.norbetix.sh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.activity.DataActivity;
import com.norbetix.sh.activity.SettingActivity;
import com.norbetix.sh.activity.UserInfoActivity;
import com.norbetix.sh.activity.VipActivity;
import com.norbetix.sh.model.LoginInfo;

public class MyFragment extends Fragment {

    /**
     * Factory that attaches an empty argument Bundle.
     */
    public static MyFragment newInstance() {

        Bundle args = new Bundle();

        MyFragment fragment = new MyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_me, container, false);
        initView(v);
        initData();
        return v;
    }

    public void initView(View v) {
        TextView name = v.findViewById(R.id.name);
        RelativeLayout setting = v.findViewById(R.id.setting);
        TextView phone = v.findViewById(R.id.phone);
        RelativeLayout data = v.findViewById(R.id.data);
        RelativeLayout vip = v.findViewById(R.id.vip);
        LinearLayout userLin = v.findViewById(R.id.userLin);
        userLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 40 marks a result coming back from the user info screen.
                startActivityForResult(new Intent(getContext(), UserInfoActivity.class), 40);
            }
        });
        // The user is read from Utils each time the view is created, so the labels show the stored
        // values as of that moment.
        LoginInfo.DataBean user = Utils.getUser(getContext());
        name.setText("" + user.getUser_id());
        phone.setText(user.getIdentify());
        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request code, so no result comes back.
                startActivity(new Intent(getContext(), DataActivity.class));
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings and VIP both use request code 1, so a result handler cannot tell them
                // apart by code.
                startActivityForResult(new Intent(getContext(), SettingActivity.class), 1);
            }
        });
        vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getContext(), VipActivity.class), 1);
            }
        });
    }

    public void initData() {

    }
}
