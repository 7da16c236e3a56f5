/*
 * Declares the callbacks a phone screen implements: it supplies search text, per-position state
 * strings and the current client id, and it carries out calls, client edits and deletes, detail
 * changes, input and confirmation windows, and sending, editing, deleting or showing messages.
 */
package com.norbetix.sh.mView;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norbetix.sh.model.Client;

public interface PhoneView {
    String getSearchContent();
    void setCall();
    void editPhone(Client.DataBean dataBean);
    void deleteClient(String id);
    void changeDetail(int id, int position);
    void callPhone(int position);
    String getState(int position);
    void showMeInputWindow(EditText et);
    void sendMs(String time, String content);
    void deleteMs(int position);
    void editMs(int position, View v);
    void showMs(View v, int position);
    void showDeletePhone(int position);
    int getClientId();
    void showPhoneStateEdit(Button p);
}
