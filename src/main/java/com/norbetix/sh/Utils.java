package com.norbetix.sh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norbetix.sh.activity.LoginActivity;
import com.norbetix.sh.model.LoginInfo;
import com.norbetix.sh.model.PhoneType;
import com.norbetix.sh.model.ResultBean;
import com.norbetix.sh.network.OkHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

public class Utils {
    private static long lastClick;

    /**
     * The signed-in user, kept as JSON in SharedPreferences; null when nobody is signed in.
     */
    public static LoginInfo.DataBean getUser(Context context) {
        String json = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user", null);
        return json == null ? null : new Gson().fromJson(json, LoginInfo.DataBean.class);
    }

    /**
     * Saves the signed-in user, or forgets it when user is null.
     */
    public static void setUser(Context context, LoginInfo.DataBean user) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("user", user == null ? null : new Gson().toJson(user)).apply();
    }

    public static void goToLogin(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        setUser(activity, null);
        activity.startActivity(new Intent(activity, LoginActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Shows a reply as the screens do: "s" (the IO-failure marker) as a network failure, status 1
     * by going to sign-in, any other status by its message. Returns whether the server accepted it
     * (status 0).
     */
    public static boolean judgeResult(Activity activity, String s) {
        if ("s".equals(s)) {
            Toast.makeText(activity, "网络连接失败", Toast.LENGTH_SHORT).show();
            return false;
        }
        ResultBean result = new Gson().fromJson(s, ResultBean.class);
        if (result.getStatus() == 1) {
            goToLogin(activity, result.getMessage());
        } else {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return result.getStatus() == 0;
    }

    public static ProgressDialog createLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.dialog);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Reports a call of the client in the background: "0" when it starts, its seconds when it ends.
     */
    public static void editPhone(final Context context, final int clientId, final String seconds) {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    new OkHttp().callLog(context, clientId, seconds).close();
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * True when called again within 500 ms of the previous call.
     */
    public static boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        boolean quick = now - lastClick < 500;
        lastClick = now;
        return quick;
    }

    /**
     * The folders in display order, highest sort first.
     */
    public static List<PhoneType.DataBean> sortList(List<PhoneType.DataBean> list) {
        List<PhoneType.DataBean> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<PhoneType.DataBean>() {
            @Override
            public int compare(PhoneType.DataBean a, PhoneType.DataBean b) {
                return Integer.compare(b.getSort(), a.getSort());
            }
        });
        return sorted;
    }
}
