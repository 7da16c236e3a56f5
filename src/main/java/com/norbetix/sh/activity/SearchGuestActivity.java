/*
 * Android screen that searches clients by text and lists them, expands one row at a time, dials a
 * client, sends SMS, and manages client types and SMS templates on the server. Each server call
 * follows one pattern: an RxJava Observable runs the OkHttp request on Schedulers.io and emits the
 * body text, or "s" when an IOException occurs, and the Consumer parses it on the main thread.
 * Reply status 0 means success and 1 hands the message to Utils.goToLogin; any other status is
 * shown as a toast. Several lists are kept in step by index and read by the adapters and callbacks
 * below. initView must run before initData, because initData sets a callback on the adapter that
 * initView creates.
 */
package com.norbetix.sh.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.adapter.ClientPhoneAdapter;
import com.norbetix.sh.adapter.GuestAdapter;
import com.norbetix.sh.adapter.MsAdapter;
import com.norbetix.sh.adapter.SearchAdapter;
import com.norbetix.sh.mView.GuestView;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.ClientType;
import com.norbetix.sh.model.MsExample;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.network.OkHttp;
import com.norbetix.sh.others.TopLayoutManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

public class SearchGuestActivity extends AppCompatActivity implements PhoneView {
    /**
     * Clients from the last search. Kept the same length as listFlag, because both are indexed by
     * the same row position in changeDetail, callPhone and showMs.
     */
    private List<Client.DataBean> list = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SearchAdapter mAdapter;
    private ClientPhoneAdapter mClientPhoneAdapter;
    /**
     * Per-row UI state for list. getPhone rebuilds it with one RecBean per client after each
     * search.
     */
    private List<RecBean> listFlag = new ArrayList<>();
    /**
     * Starts as the activity's creation time in milliseconds. changeDetail replaces it with the
     * elapsed time, and callPhone resets it to the current time.
     */
    private long time = new Date().getTime();
    /**
     * First fully visible row, recorded only when scrolling stops. changeDetail uses it as a
     * scroll anchor.
     */
    private int firstItemPosition = 0;
    /**
     * Client types from the server. listIds and listEdit hold one entry per element at the same
     * index.
     */
    private List<ClientType.DataBean> listClient = new ArrayList<>();
    private List<Boolean> listEdit = new ArrayList<>();
    /**
     * Set to a client's own type when its detail opens, and by a pick in the type popup.
     * getClientId returns the last value set.
     */
    private int clientId = 0;
    private List<MsExample.DataBean> listMs = new ArrayList<>();
    private MsAdapter msAdapter;
    /**
     * Type ids as strings, parallel to listClient. getState looks a state up here and reads the
     * name from listClient at the same index.
     */
    private List<String> listIds = new ArrayList<>();
    /**
     * Dialog for a new client type. It is reassigned each time showClientType runs.
     */
    private AlertDialog dialog;

    /**
     * Last text searched. editPhone re-runs it to refresh the rows, and getSearchContent exposes
     * it.
     */
    private String searchContent = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initView creates mAdapter, and initData then attaches its click callback
        // and loads client types.
        setContentView(R.layout.activity_search_guest);
        initView();
        initData();
    }

    /**
     * Builds the list, its adapters and the search bar handlers. Results only change through
     * getPhone or the menu reset.
     */
    public void initView() {
        mRecyclerView = findViewById(R.id.listView);
        mRecyclerView.setLayoutManager(new TopLayoutManager(this));
        mAdapter = new SearchAdapter(list, listFlag, this);
        // The GuestView passed here has empty methods, so edit, delete and list-edit callbacks
        // from this adapter have no effect on this screen. The adapter shares listClient and
        // listEdit, so it shows whatever getClientType loaded last.
        mClientPhoneAdapter = new ClientPhoneAdapter(this, listClient,
                new GuestView() {
                    @Override
                    public void editClient(int i) {

                    }

                    @Override
                    public void setListEdit(List<Boolean> list) {

                    }

                    @Override
                    public void deleteClient(String id) {

                    }
                }, listEdit);
        mRecyclerView.setAdapter(mAdapter);
        final EditText editText = findViewById(R.id.searchEdit);
        // Records the top row only when scrolling stops (SCROLL_STATE_IDLE), so changeDetail sees
        // the position where the user settled rather than one from mid-fling.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // This cast assumes the layout manager set above is a LinearLayoutManager.
                // Otherwise it throws ClassCastException.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                }
            }
        });
        // Only the keyboard's search action is consumed (returns true). Any other action returns
        // false and keeps its default behaviour.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏键盘
                    ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    SearchGuestActivity.this.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    //搜索
                    searchContent = editText.getText().toString();
                    getPhone(searchContent);
                    return true;
                }
                return false;
            }
        });
        ImageView delEdit = findViewById(R.id.delEdit);
        // Clears only the typed text. The current results and searchContent stay as they are.
        delEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        TextView myMenu = findViewById(R.id.myMenu);
        // Resets the screen: clears the text, both parallel row lists, and the adapter view.
        // searchContent keeps its old value.
        myMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                list.clear();
                listFlag.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Attaches the row click callback, then starts loading client types, which getState and the
     * type popup need.
     */
    public void initData() {
        mAdapter.setmCallback(new GuestAdapter.Callback() {
            @Override
            public void onClick(View v, int position) {
                switch (v.getId()) {
                    // Both ids toggle the row's detail with hasPhone 0, so a tap here never dials.
                    case R.id.view_parent_1:
                        //打开底部布局
                        changeDetail(position, 0);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case R.id.online_report_drag:
                        changeDetail(position, 0);
                        mAdapter.notifyDataSetChanged();
                        break;


                }
            }
        });
        getClientType();
    }

    /**
     * Runs the same search as the keyboard's search action, but leaves the keyboard open.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.search:
                EditText editText = findViewById(R.id.searchEdit);
                searchContent = editText.getText().toString();
                getPhone(searchContent);
                break;
        }
    }

    @Override
    public void showDeletePhone(int i) {

    }

    @Override
    public void showMeInputWindow(EditText editText) {

    }

    //获取电话号码

    private void getPhone(final String s) {
        // Searches clients for s and replaces the list on success. The progress dialog is
        // dismissed on every path, including an "s" emission and a parse exception.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.dialog);
        progressDialog.setMessage("搜索中");
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    // subscribe runs on the IO thread, so showing the dialog has to be posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                    // The raw body text is passed on. Parsing happens later on the main thread,
                    // where the lists and adapter may be touched.
                    Response response = o.searchClient(SearchGuestActivity.this, s);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    // "s" marks a network failure. The consumer then skips parsing and leaves the
                    // previous results in place.
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        try {
                            Gson gson = new Gson();
                            // For "s" nothing is parsed, so the old list stays on screen and only
                            // the dialog is dismissed.
                            if (!s.equals("s")) {
                                Client result = gson.fromJson(s, Client.class);
                                if (result.getStatus() == 0) {
                                    list.clear();
                                    list.addAll(result.getData());
                                    listFlag.clear();
                                    // Rebuild listFlag to the new size: for example, 3 clients
                                    // give 3 RecBeans, unchecked with the check box hidden and
                                    // detail closed. This keeps position lookups in changeDetail
                                    // valid.
                                    for (int i = 0; i < list.size(); i++) {
                                        RecBean recBean = new RecBean();
                                        recBean.setChecked(false);
                                        recBean.setCheckedVisible(false);
                                        listFlag.add(recBean);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else if (result.getStatus() == 1) {
                                    Utils.goToLogin(SearchGuestActivity.this, result.getMessage());
                                } else {
                                    Toast.makeText(SearchGuestActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Runs after every handled status. The catch below also dismisses the
                            // dialog, so a malformed body can't leave it showing.
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            progressDialog.dismiss();

                        }
                    }
                });
    }

    @Override
    public void deleteClient(String id) {

    }

    //修改电话
    @Override
    public void editPhone(final Client.DataBean bean) {
        // Sends the edited client to the server, hands the reply to Utils.judgeResult, and re-runs
        // the last search. The rows then reload from the server instead of being patched in place,
        // and this happens even when the reply was "s".
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.editClient(SearchGuestActivity.this, bean);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Utils.judgeResult(SearchGuestActivity.this, s);
                        getPhone(searchContent);
                    }
                });
    }

    //打开底部布局
    @Override
    public void changeDetail(int position, int hasPhone) {
        // Toggles the tapped row. Clicking an open row closes it, and clicking a closed row opens
        // it.
        listFlag.get(position).setDetail(!listFlag.get(position).isDetail());
        // Only when the row is now open is clientId set to that client's type.
        if (listFlag.get(position).isDetail())
            clientId = list.get(position).getClient_type_id();
        // Dials only when asked (hasPhone 1) and the position exists in list. Calls from initData
        // pass 0.
        if (hasPhone == 1 && list.size() > position) {
            time = (new Date().getTime() - time);
            callPhone(position);
        }
        // Closes every other row, so at most one row shows its detail at a time.
        for (int i = 0; i < listFlag.size(); i++) {
            if (i != position) {
                listFlag.get(i).setDetail(false);
            }
        }
        // Jumps to the row above the recorded top row, then smooth-scrolls to the tapped one. For
        // example, with firstItemPosition 5 and position 8, it jumps to 4 and then scrolls to 8.
        // When the recorded top is 0, the jump goes to 0.
        if (firstItemPosition != 0) {
            mRecyclerView.scrollToPosition(firstItemPosition - 1);
        } else {
            mRecyclerView.scrollToPosition(0);
        }
        mRecyclerView.smoothScrollToPosition(position);
        mAdapter.notifyDataSetChanged();
    }

    //拨打电话

    @Override
    public void callPhone(int position) {
        // Resets time to now, so it measures from the moment of this call.
        time = (new Date().getTime());
        // Calls Utils.editPhone with the client's id and "0" before the dial intent starts.
        Utils.editPhone(this, list.get(position).getId(), "0");
        // ACTION_CALL dials at once instead of opening the dialer, so the CALL_PHONE permission
        // must be granted for startActivity to succeed.
        Intent callIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + list.get(position).getPhone()));
        // Puts the value 0 under every key in PhoneActivity.dualSimTypes on the intent.
        for (int i = 0; i < PhoneActivity.dualSimTypes.length; i++) {
            callIntent.putExtra(PhoneActivity.dualSimTypes[i], 0);
        }
        startActivity(callIntent);
    }

    /**
     * Client-type popup. It is kept in a field because the list click listener created before it
     * must dismiss it.
     */
    private PopupWindow popupWindow;

    /**
     * Shows the client types under button v. Picking one writes its name onto v and stores its id
     * in clientId. The adapter reads listClient, so the types must have loaded through
     * getClientType first.
     */
    @Override
    public void showPhoneStateEdit(final Button v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.dialog_client_type_phone, null, false);
        TextView newDirView = popRootView.findViewById(R.id.newClient);
        // The "new" entry closes this popup before opening the dialog, so the two don't stack.
        newDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showClientType();
            }
        });
        ListView listView = popRootView.findViewById(R.id.listView);
        listView.setAdapter(mClientPhoneAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes listClient directly, because the ListView uses
                // mClientPhoneAdapter, which wraps that same list.
                v.setText(listClient.get(position).getName());
                clientId = listClient.get(position).getId();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Focusable and outside-touchable, with a background drawable set, so a touch outside
        // closes the popup. showAsDropDown shifts it 80 px up over the button.
        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(v, 0, -80);
    }

    /**
     * Asks for a new type name. Confirm with text calls addClientType, and confirm with empty text
     * only shows a toast. The dialog closes either way.
     */
    private void showClientType() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_new_client, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();
        final EditText editText = v.findViewById(R.id.newEdit);
        ImageView newBtn = v.findViewById(R.id.confirm);
        ImageView cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    addClientType(content);
                } else {
                    Toast.makeText(SearchGuestActivity.this, "请输入客户类型", Toast.LENGTH_SHORT).show();
                }
                // Dismisses even after a failed validation, so the user must reopen the dialog to
                // try again.
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    //获取client type
    private void getClientType() {
        // Loads all client types with action "get" and empty other arguments. On status 0 it
        // rebuilds listClient, listIds and listEdit together so their indices match. Any exception
        // in the consumer, such as an unparsable body, is caught and leaves all three lists
        // unchanged.
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(SearchGuestActivity.this, "get", "", "", "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Gson gson = new Gson();
                        try {
                            ClientType result = gson.fromJson(s, ClientType.class);
                            if (result.getStatus() == 0) {
                                listClient.clear();
                                listClient.addAll(result.getData());
                                listIds.clear();
                                listEdit.clear();
                                // One id string and one false edit flag per type. For example,
                                // types with ids 3 and 7 give listIds ["3","7"] and listEdit
                                // [false,false].
                                for (ClientType.DataBean bean : listClient) {
                                    listIds.add(bean.getId() + "");
                                    listEdit.add(false);
                                }
                            } else if (result.getStatus() == 1) {
                                Utils.goToLogin(SearchGuestActivity.this, result.getMessage());
                            } else {
                                Toast.makeText(SearchGuestActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    //添加 clientType

    private void addClientType(final String s) {
        // Adds a type named s with action "add". On status 0 it reloads the full list through
        // getClientType instead of inserting locally, so listIds and listEdit stay aligned.
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(SearchGuestActivity.this, "add", "", s, "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // A network failure returns with no message. Unlike getClientType, this
                        // consumer has no try/catch around parsing.
                        if ("s".equals(s))
                            return;
                        Gson gson = new Gson();
                        ClientType result = gson.fromJson(s, ClientType.class);
                        if (result.getStatus() == 0) {
                            getClientType();
                        } else if (result.getStatus() == 1) {
                            Utils.goToLogin(SearchGuestActivity.this, result.getMessage());
                        } else {
                            Toast.makeText(SearchGuestActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                });
    }


    @Override
    public void setCall() {

    }

    @Override
    public String getSearchContent() {
        return searchContent;
    }

    /**
     * Maps a type id to its name through the parallel lists. For example, listIds ["3","7"] and
     * cState 7 give index 1, so the result is listClient[1]'s name.
     */
    @Override
    public String getState(int cState) {
        // An unknown state returns "".
        int ind = listIds.indexOf(cState + "");
        String s = "";
        if (ind >= 0) {
            s = listClient.get(ind).getName();
        }
        return s;
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    /**
     * Sends s to phone as SMS, but only once the SEND_SMS permission is granted and both values
     * are non-empty.
     */
    @Override
    public void sendMs(String s, String phone) {
        // Without permission, this call only asks for it (request code 1) and sends nothing. The
        // user has to press send again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 1);
        } else if (TextUtils.isEmpty(s) || TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "手机号或内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            SmsManager manager = SmsManager.getDefault();
            // divideMessage splits text longer than one SMS into parts, and
            // sendMultipartTextMessage sends them as one message. The null intents mean no sent or
            // delivery result is reported.
            manager.sendMultipartTextMessage(phone, null, manager.divideMessage(s), null, null);
            // Shown right after the parts are handed to SmsManager, not after any confirmation of
            // delivery.
            Toast.makeText(this, "短信发送成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Template picker popup from showMs. Its cancel button dismisses it through this field.
     */
    private PopupWindow popupMs;

    /**
     * Opens an editor for template i, anchored under v, in the shared popupMsEdit. Send posts an
     * "edit" with the template's id and the edited text. editSmsExample closes the popup when the
     * reply arrives.
     */
    @Override
    public void editMs(final int i, View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_edit, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        // Pre-fills the editor with the template's current text.
        edit.setText(listMs.get(i).getMessage());
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh bean carries only id and message, so the request sends just those two
                // fields.
                MsExample.DataBean ms = new MsExample.DataBean();
                ms.setId(listMs.get(i).getId());
                ms.setMessage(edit.getText().toString());
                editSmsExample("edit", ms);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMsEdit.dismiss();
            }
        });
        // Reuses the popupMsEdit field that showAddMs also uses. editSmsExample dismisses
        // whichever popup was stored there last.
        popupMsEdit = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMsEdit.setBackgroundDrawable(new ColorDrawable());
        popupMsEdit.setOutsideTouchable(true);
        popupMsEdit.setFocusable(true);
        popupMsEdit.showAsDropDown(v);
    }

    //获取smsExam
    private void getSmsExample() {
        // Loads all SMS templates into listMs and refreshes msAdapter. It has no status check, and
        // returns early on "s", which keeps the old templates.
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(SearchGuestActivity.this, "get", "", "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if ("s".equals(s))
                            return;
                        listMs.clear();
                        // listMs is cleared before parsing. If the body can't be parsed, the
                        // exception leaves the list empty.
                        MsExample msExample = new Gson().fromJson(s, MsExample.class);
                        listMs.addAll(msExample.getData());
                        // msAdapter is set in showMs, so this refresh relies on showMs having run
                        // at least once.
                        msAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Opens the SMS composer for client row i, anchored under v and shifted 30 px right. It lists
     * templates, appends a tapped template's text to the message, sends to that client's phone,
     * and can open showAddMs.
     */
    @Override
    public void showMs(View v, final int i) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_popu, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
        ListView listView = popRootView.findViewById(R.id.listView);
        // The adapter is created and assigned before getSmsExample runs, because that call's reply
        // refreshes msAdapter.
        msAdapter = new MsAdapter(this, listMs, this);
        listView.setAdapter(msAdapter);
        getSmsExample();
        TextView add = popRootView.findViewById(R.id.add);
        ImageView cancel = popRootView.findViewById(R.id.cancel);

        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends to the phone of list[i], captured when the popup opened. A new search
                // while the popup is open changes which client this index points to. The box is
                // cleared whether or not sendMs sent anything.
                sendMs(edit.getText().toString(), list.get(i).getPhone());
                edit.setText("");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMs.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Appends instead of replacing, so picking two templates joins their texts in
                // order.
                edit.setText(edit.getText().toString() + listMs.get(position).getMessage());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add popup is anchored under the message box.
                showAddMs(edit);
            }
        });
        popupMs = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMs.setBackgroundDrawable(new ColorDrawable());
        popupMs.setOutsideTouchable(true);
        popupMs.setFocusable(true);
        popupMs.showAsDropDown(v, 30, 0);
    }

    /**
     * Shared by the template edit popup (editMs) and add popup (showAddMs). Only the most recent
     * one is held here.
     */
    private PopupWindow popupMsEdit;

    /**
     * Opens a popup under v to enter a new template. Send posts it with action "add", and
     * editSmsExample closes the popup after the reply.
     */
    public void showAddMs(View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_add, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsExample.DataBean ms = new MsExample.DataBean();
                // New templates are sent with id 0, as in PhoneActivity.
                ms.setId(0);
                // The text is taken as typed. No empty check is made here, unlike showClientType.
                ms.setMessage(edit.getText().toString());
                editSmsExample("add", ms);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMsEdit.dismiss();
            }
        });
        popupMsEdit = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMsEdit.setBackgroundDrawable(new ColorDrawable());
        popupMsEdit.setOutsideTouchable(true);
        popupMsEdit.setFocusable(true);
        popupMsEdit.showAsDropDown(v);
    }

    //添加或修改短信模板

    private void editSmsExample(final String action, final MsExample.DataBean bean) {
        // Posts a template with the given action ("add" or "edit"). The id and message are turned
        // into strings by concatenation. The reply body is ignored: templates reload and
        // popupMsEdit closes after any response, including "s".
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(SearchGuestActivity.this, action
                            , bean.getId() + "", bean.getMessage() + "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        getSmsExample();
                        popupMsEdit.dismiss();
                    }
                });
    }

    @Override
    public void deleteMs(int i) {
        // The id is read now, when the dialog opens, so the template deleted is the one at index i
        // at this moment.
        final String id = listMs.get(i).getId() + "";
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_delete_ms, null, false);
        // Confirm sends the delete. Cancel only closes the dialog.
        final AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.MyDialog).setView(v).create();
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete request for the captured id, run on the IO thread like the other calls.
                // "s" marks an IOException.
                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        try {
                            e.onNext(new OkHttp().deleteSms(SearchGuestActivity.this, id).body().string());
                        } catch (IOException e1) {
                            e.onNext("s");
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // Closes the dialog, passes the reply to Utils.judgeResult, then
                                // reloads the template list so the deleted entry disappears.
                                deleteDialog.dismiss();
                                Utils.judgeResult(SearchGuestActivity.this, s);
                                getSmsExample();
                            }
                        });
            }
        });
        deleteDialog.show();
    }
}
