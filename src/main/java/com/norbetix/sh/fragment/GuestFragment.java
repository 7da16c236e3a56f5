/*
 * Shows the user's client phone entries grouped into one tab per client type. The user can page
 * through them, add, edit and delete entries and types, reorder types, place calls and send SMS
 * built from saved message templates. Loading starts in onCreateView: initView builds the views
 * and listeners, then initData registers the row callback and calls getClientType, whose reply
 * rebuilds the tabs and type lists and loads rows for the selected type through getPhone. Each
 * server call runs in an RxJava Observable on the io scheduler and is handled on the main thread;
 * an IOException becomes the string "s", which several handlers skip. Rows live in listPhone with
 * per-row UI state in listFlag at the same index, and the types are copied into list, listClient,
 * listIds and listEdit, which are kept index-aligned. In handlers that parse the reply, status 0
 * means success, 1 sends the user to login, and any other status shows the server's message.
 */
package com.norbetix.sh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.activity.PhoneActivity;
import com.norbetix.sh.activity.SearchGuestActivity;
import com.norbetix.sh.adapter.ClientAdapter;
import com.norbetix.sh.adapter.ClientPhoneAdapter;
import com.norbetix.sh.adapter.GuestAdapter;
import com.norbetix.sh.adapter.MsAdapter;
import com.norbetix.sh.mView.GuestView;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.ClientType;
import com.norbetix.sh.model.MsExample;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.model.ResultBean;
import com.norbetix.sh.model.Upload_sort;
import com.norbetix.sh.network.OkHttp;
import com.norbetix.sh.others.OnlineReportListCallback;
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

/**
 * Passes itself to GuestAdapter, ClientAdapter, ClientPhoneAdapter and MsAdapter as their
 * callback, so the GuestView and PhoneView methods below are the hooks those adapters are given.
 */
public class GuestFragment extends Fragment implements GuestView, PhoneView {
    /**
     * Built once in initView over mAdapter and attached to mRecyclerView only while edit mode is
     * on. setRecyclerViewDraggable uses it, so it must exist before that method is first called.
     */
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView mRecyclerView;
    /**
     * popupWindow is reassigned by the add popup, the overflow menu and the add-phone form, so
     * each dismiss() on it closes whichever of those opened last. popupMsEdit is shared in the
     * same way by editMs and showAddMs, and editSmsExample dismisses it.
     */
    private PopupWindow popupWindow, popupMsEdit;
    /**
     * The template picker opened by showMs; its cancel button dismisses it.
     */
    private PopupWindow popupMs;

    private GuestAdapter mAdapter;
    private ClientAdapter mClientAdapter;
    private ClientPhoneAdapter mClientPhoneAdapter;
    private LinearLayout mToolbar;
    /**
     * UI state for each row (checked, check box visible, detail open), matched to listPhone by
     * index. getPhone adds one entry per new row, so the two lists stay the same length.
     */
    private List<RecBean> listFlag = new ArrayList<>();
    /**
     * One open/closed flag per client type, matched to listClient by index. getClientType resets
     * it to all false, and editClient leaves at most one flag true.
     */
    private List<Boolean> listEdit = new ArrayList<>();
    /**
     * Multi-select delete mode. While true, row taps toggle a row's check instead of opening its
     * detail, and rows can be dragged.
     */
    private boolean isEditable;
    /**
     * The types behind the tabs, in tab order, so a tab's position indexes into this list.
     */
    private List<ClientType.DataBean> list = new ArrayList<>();
    /**
     * The same types as list, kept in a separate list for the type adapters, getState and the type
     * picker.
     */
    private List<ClientType.DataBean> listClient = new ArrayList<>();
    /**
     * Rows of the selected type, accumulated page by page until a reload clears them.
     */
    private List<Client.DataBean> listPhone = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Id of the selected tab's type. It stays 0 until a tab is selected, and while it is 0
     * getPhone and deletePhone send nothing.
     */
    private int phoneType = 0;
    /**
     * String form of each listClient id in the same order, so indexOf on it gives the matching
     * listClient index.
     */
    private List<String> listIds = new ArrayList<>();
    /**
     * Holds the last dialog made by showClientType or showDeletePhone. The type popup's save
     * button dismisses it when it is not null.
     */
    private AlertDialog dialog;
    /**
     * The type id that a save files the client under: the selected tab's type when the add form
     * opens, a client's own type when its detail opens, or the type picked in either.
     */
    private int clientId = 0;
    //比较时间
    private long time = new Date().getTime();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Message templates shown by showMs; getSmsExample replaces its contents.
     */
    private List<MsExample.DataBean> listMs = new ArrayList<>();
    /**
     * Page number sent with every getPhone request. The scroll listener raises it and a reload
     * (getPhone(true)) starts again at 1.
     */
    private int index = 1;
    /**
     * Created by showMs on each opening. getSmsExample calls notifyDataSetChanged on it, so it
     * must be assigned first, which showMs does before calling getSmsExample.
     */
    private MsAdapter msAdapter;
    /**
     * First fully visible row, recorded whenever scrolling stops; changeDetail jumps near it
     * before smooth-scrolling to a tapped row.
     */
    private int firstItemPosition = 0;
    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static GuestFragment newInstance() {
        Bundle args = new Bundle();
        GuestFragment fragment = new GuestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData sets the callback on mAdapter, which
        // initView creates, and the getClientType reply uses tabLayout and swipeRefreshLayout.
        View v = inflater.inflate(R.layout.fragment_guest, container, false);
        initView(v);
        initData();
        return v;
    }

    public void initView(View v) {
        swipeRefreshLayout = v.findViewById(R.id.swipe);
        ImageView search = v.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchGuestActivity.class);
                startActivity(intent);
            }
        });
        tabLayout = v.findViewById(R.id.tabLayout);
        mRecyclerView = v.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new TopLayoutManager(getContext()));
        mAdapter = new GuestAdapter(listPhone, listFlag, this);
        mRecyclerView.setAdapter(mAdapter);
        // The listener casts the layout manager to LinearLayoutManager, so TopLayoutManager must
        // be one.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Positions are read only once scrolling has stopped, so a fling triggers at most
                // one page load when it ends.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    firstItemPosition = manager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = manager.getItemCount();
                    // Loads the next page when the last row is fully visible and more than 20 rows
                    // are loaded. With 30 rows, last visible 29 equals 30 - 1, so index goes from
                    // 1 to 2 and page 2 is appended. With 20 or fewer rows no further page is
                    // requested.
                    if (lastVisibleItem == (totalItemCount - 1) && listPhone.size() > 20) {
                        index++;
                        getPhone(false);
                    }
                }
            }

        });
        mToolbar = v.findViewById(R.id.toolbar);
        // Both type adapters share listClient and listEdit, so changes to those lists show in
        // both.
        mClientAdapter = new ClientAdapter(listClient, this, listEdit);
        mClientPhoneAdapter = new ClientPhoneAdapter(getContext(), listClient, this, listEdit);

        ImageView add = v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type-management popup is inflated again on each tap of the add icon.
                View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_client_type, null, false);
                TextView newDirView = popRootView.findViewById(R.id.newClient);
                Button save = popRootView.findViewById(R.id.save);
                newDirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        showClientType();
                    }
                });
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving first sends the whole order in one sortClientType request, then
                        // one editClientType request per type. Sort values count down from the
                        // list size, so with 3 types rows 0, 1 and 2 get "3", "2" and "1". Ids and
                        // names come from mClientAdapter.getListR() at the same index. Only the
                        // request for the last row passes true, so only its success reloads the
                        // types.
                        sortClientType();

                        if (!listClient.isEmpty()) {
                            for (int i = 0; i < listClient.size(); i++) {
                                if (i == listClient.size() - 1) {
                                    editClientType("" + mClientAdapter.getListR().get(i).getId(), mClientAdapter.getListR().get(i).getName(), "" + (listClient.size() - i), true);
                                } else {
                                    editClientType("" + mClientAdapter.getListR().get(i).getId(), mClientAdapter.getListR().get(i).getName(), "" + (listClient.size() - i), false);

                                }

                            }
                        }

                        // dialog is null until showClientType or showDeletePhone has run once.
                        if (dialog != null)
                            dialog.dismiss();

                    }
                });
                //recyclerView
                RecyclerView listView = popRootView.findViewById(R.id.listView);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                // Lets the rows in the popup's type list be dragged through
                // OnlineReportListCallback over mClientAdapter; the click callback set below does
                // nothing.
                OnlineReportListCallback callback = new OnlineReportListCallback(mClientAdapter);
                ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                listView.setAdapter(mClientAdapter);
                mClientAdapter.setmCallback(new ClientAdapter.Callback() {
                    @Override
                    public void onClick(View v, int position) {
                    }
                });
                touchHelper.attachToRecyclerView(listView);

                // Focusable, so the popup takes touches and key input; popOutShadow dims the
                // activity window until the popup is dismissed.
                popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popOutShadow(popupWindow);
                popupWindow.showAsDropDown(add);

            }
        });

        TextView menu = v.findViewById(R.id.myMenu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overflow menu offers a new type or entry into delete mode.
                View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.popup_guest, null, false);
                RelativeLayout newDirView = popRootView.findViewById(R.id.newDir);
                newDirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        showClientType();
                    }
                });

                RelativeLayout deleteView = popRootView.findViewById(R.id.delete);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles delete mode: every row's check box is shown or hidden to match,
                        // dragging is enabled or disabled to match, the toolbar with delete and
                        // close is shown, and the menu popup closes.
                        setIsEditable(!isEditable);
                        for (int i = 0; i < listFlag.size(); i++) {
                            listFlag.get(i).setCheckedVisible(isEditable);
                        }
                        setRecyclerViewDraggable(isEditable);
                        mAdapter.notifyDataSetChanged();
                        mToolbar.setVisibility(View.VISIBLE);
                        popupWindow.dismiss();
                    }
                });

                popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setOutsideTouchable(true);
                popOutShadow(popupWindow);
                popupWindow.showAsDropDown(menu);

            }
        });

        //传到GuestAdapter中并增加拖动事件
        setIsEditable(false);
        // The helper is built after isEditable is set to false, and
        // setRecyclerViewDraggable(false) keeps it detached until delete mode begins.
        OnlineReportListCallback callback = new OnlineReportListCallback(mAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        setRecyclerViewDraggable(isEditable);

        TextView button = v.findViewById(R.id.btn_close);
        TextView deleteBtn = v.findViewById(R.id.btn_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one deletePhone request for each checked row, taking ids from listPhone at
                // the same index as listFlag. The list is reloaded right away, and each delete
                // that succeeds reloads it again when its reply arrives.
                for (int i = 0; i < listPhone.size(); i++) {
                    if (listFlag.get(i).isChecked()) {
                        listFlag.get(i).setCheckedVisible(false);
                        listFlag.get(i).setChecked(false);
                        deletePhone("" + listPhone.get(i).getId());
                    }
                }
                setRecyclerViewDraggable(false);
                mAdapter.notifyDataSetChanged();
                mToolbar.setVisibility(View.GONE);
                popupWindow.dismiss();
                getPhone(true);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves delete mode without deleting: all checks are cleared and hidden, dragging
                // is turned off and the toolbar is hidden.
                setIsEditable(false);
                for (int i = 0; i < listFlag.size(); i++) {
                    listFlag.get(i).setCheckedVisible(false);
                    listFlag.get(i).setChecked(false);
                }
                setRecyclerViewDraggable(false);
                mAdapter.notifyDataSetChanged();
                mToolbar.setVisibility(View.GONE);
                popupWindow.dismiss();
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's type becomes both the type to load and the type a new entry
                // is filed under; then page 1 of that type is loaded.
                phoneType = list.get(tab.getPosition()).getId();
                clientId = list.get(tab.getPosition()).getId();
                getPhone(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ImageView floating = v.findViewById(R.id.floating);
        floating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-entry form.
                showAddPhone();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the types; the reply rebuilds the tabs and rows and stops the
                // refresh indicator.
                getClientType();
            }
        });
    }

    /**
     * Posts a new entry and reloads page 1 once any reply arrives, including the "s" failure,
     * because the reply is not examined.
     */
    public void addPhone(Client.DataBean bean) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // subscribe runs on the io scheduler and accept on the main thread; an IOException
                // is turned into "s" so the subscriber still gets a value.
                OkHttp o = new OkHttp();
                try {
                    Response response = o.addClient(getContext(), bean);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                getPhone(true);
            }
        });
    }

    /**
     * Sends the new type order as a JSON array of id and sort pairs built from listClient. With
     * types [A, B], A gets sort 2 and B gets sort 1, so the top row has the highest value.
     */
    private void sortClientType() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {

                    List<Upload_sort.DataBean> listSort = new ArrayList<>();
                    for (int i = 0; i < listClient.size(); i++) {
                        Upload_sort.DataBean b = new Upload_sort.DataBean();
                        b.setId(listClient.get(i).getId());
                        b.setSort(listClient.size() - i);
                        listSort.add(b);
                    }
                    Response response = o.sortClientType(getContext(), new Gson().toJson(listSort));
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // The reply is handed to Utils.judgeResult with no reload here; the save button's
                // editClientType requests reload the types.
                Utils.judgeResult(getActivity(), s);
            }
        });
    }

    @Override
    public void editPhone(Client.DataBean bean) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.editClient(getContext(), bean);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (!"s".equals(s)) {
                    Gson gson = new Gson();
                    ResultBean resultBean = gson.fromJson(s, ResultBean.class);
                    if (resultBean.getStatus() == 0) {
                        getPhone(true);
                    } else if (resultBean.getStatus() == 1) {
                        Utils.goToLogin(getActivity(), resultBean.getMessage());
                    } else {
                        Toast.makeText(getContext(), resultBean.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    @Override
    public void changeDetail(int position, int type) {
        listFlag.get(position).setDetail(!listFlag.get(position).isDetail());
        if (listFlag.get(position).isDetail())
            clientId = listPhone.get(position).getClient_type_id();
        // type 1 also places a call to that row; the size check keeps callPhone from reading past
        // the end of listPhone.
        if (type == 1) {
            if(listPhone.size() > position) {
                time = new Date().getTime() - time;

                callPhone(position);
            }
        }

        // Collapses every other row, so at most one detail is open.
        for (int i = 0; i < listFlag.size(); i++) {
            if (i != position) {
                listFlag.get(i).setDetail(false);
            }
        }
        // Jumps to the row above the remembered first visible row (or to the top), then
        // smooth-scrolls to the tapped row. With firstItemPosition 5 it jumps to 4 and then
        // scrolls to position.
        if(firstItemPosition != 0){
            mRecyclerView.scrollToPosition(firstItemPosition - 1);
        }else {
            mRecyclerView.scrollToPosition(0);
        }
        mRecyclerView.smoothScrollToPosition(position);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void callPhone(int position) {
        time = new Date().getTime();
        Utils.editPhone(getContext(), listPhone.get(position).getId(), "0");

        Intent callIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + listPhone.get(position).getPhone()));
        // Puts the value 0 under every key listed in PhoneActivity.dualSimTypes.
        for (int i = 0; i < PhoneActivity.dualSimTypes.length; i++) {
            callIntent.putExtra(PhoneActivity.dualSimTypes[i], 0);
        }
        startActivity(callIntent);

    }

    /**
     * The bean is made once per popup. Only a non-empty phone is required; the other fields may be
     * empty. The type sent is clientId: the selected tab's type, which the state button names,
     * unless showPhoneStateEdit picks another.
     */
    public void showAddPhone() {
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.popup_new_call, null, false);
        EditText phone = popRootView.findViewById(R.id.phone);
        EditText frontEdit = popRootView.findViewById(R.id.frontEdit);
        EditText nameEdit = popRootView.findViewById(R.id.nameEdit);
        EditText backEdit = popRootView.findViewById(R.id.backEdit);
        EditText content = popRootView.findViewById(R.id.content);
        Button state = popRootView.findViewById(R.id.state);


        ImageView finishCall = popRootView.findViewById(R.id.finishCall);
        ImageView nextCall = popRootView.findViewById(R.id.nextCall);
        Client.DataBean bean = new Client.DataBean();
        // Preselects the current tab's type only when types are loaded; otherwise clientId keeps
        // whatever value it last had.
        if (!listClient.isEmpty()) {
            clientId = phoneType;
            state.setText(getState(phoneType));
        }
        finishCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        nextCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number shows a toast and keeps the form open; otherwise the fields are
                // copied into the bean, it is posted and the form closes.
                if (!TextUtils.isEmpty(phone.getText().toString())) {
                    bean.setPrefix(frontEdit.getText().toString());
                    bean.setName(nameEdit.getText().toString());
                    bean.setSuffix(backEdit.getText().toString());
                    bean.setNotes(content.getText().toString());
                    bean.setPhone(phone.getText().toString());
                    // clientId is read at click time, so a type picked through the state button
                    // after the form opened is the one sent.
                    bean.setClient_type_id(clientId);
                    addPhone(bean);
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(getContext(), "请输入号码", Toast.LENGTH_SHORT).show();
                }
            }
        });
        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneStateEdit((Button) v);
            }
        });

        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popOutShadow(popupWindow);
        // The form is anchored under the tab bar, offset 30 pixels right and 10 pixels down.
        popupWindow.showAsDropDown(tabLayout, 30, 10);
    }

    @Override
    public void showPhoneStateEdit(Button v) {
        // Opens a type picker under the given button and writes the chosen type's name onto it.
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_client_type_phone, null, false);
        // A local popup that shadows the field, so opening the picker leaves the form's
        // popupWindow in place.
        PopupWindow popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = popRootView.findViewById(R.id.listView);

        listView.setAdapter(mClientPhoneAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker's adapter is built over listClient, so the clicked position indexes
                // listClient directly.
                v.setText(listClient.get(position).getName());
                // The chosen type becomes clientId, which the open form or detail saves.
                clientId = listClient.get(position).getId();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Shown 80 pixels higher than a plain drop-down, so it overlaps the button.
        popupWindow.showAsDropDown(v, 0, -80);

    }

    @Override
    public void setCall() {

    }

    /**
     * Returns the type's name, or "" when type is not among listIds. indexOf uses the first match.
     */
    @Override
    public String getState(int type) {
        // With listIds ["4", "7"] and type 7, indexOf finds 1 and the name of listClient.get(1) is
        // returned.
        int ind = listIds.indexOf("" + type);
        if (ind >= 0) {
            return listClient.get(ind).getName();
        }
        return "";
    }

    @Override
    public int getClientId() {
        return clientId;
    }

    @Override
    public void sendMs(String ms, String phone) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 1);
        } else {
            // An empty message or number shows a toast and sends nothing.
            if (TextUtils.isEmpty(ms) || TextUtils.isEmpty(phone)) {
                Toast.makeText(getContext(), "手机号或内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            SmsManager manager = SmsManager.getDefault();
            // divideMessage splits the text into parts that each fit in one SMS.
            ArrayList<String> strings = manager.divideMessage(ms);
            // send the split parts once as a single multipart message
            manager.sendMultipartTextMessage(phone, null, strings, null, null);
            // No sent or delivery intents are passed, so the toast only means the message was
            // handed to SmsManager.
            Toast.makeText(getContext(), "短信发送成功", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void editMs(int i, View v) {
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.ms_edit, null, false);
        EditText edit = popRootView.findViewById(R.id.edit);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        edit.setText(listMs.get(i).getMessage());
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        popupMsEdit = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMsEdit.setBackgroundDrawable(new ColorDrawable());
        popupMsEdit.setOutsideTouchable(true);
        popupMsEdit.setFocusable(true);
        popupMsEdit.showAsDropDown(v);
    }

    @Override
    public void showMs(View v, int i) {
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.ms_popu, null, false);
        EditText edit = popRootView.findViewById(R.id.edit);
        ListView listView = popRootView.findViewById(R.id.listView);
        // A new MsAdapter is made over the shared listMs on each opening, and it must be assigned
        // before getSmsExample runs.
        listView.setAdapter(msAdapter = new MsAdapter(getContext(), listMs, this));
        getSmsExample();
        TextView add = popRootView.findViewById(R.id.add);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMs(edit.getText().toString(), listPhone.get(i).getPhone());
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
                edit.setText(edit.getText().toString() + listMs.get(position).getMessage());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMs(edit);
            }
        });
        popupMs = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMs.setBackgroundDrawable(new ColorDrawable());
        popupMs.setOutsideTouchable(true);
        popupMs.setFocusable(true);
        popupMs.showAsDropDown(v, 30, 0);
    }

    @Override
    public void deleteMs(int i) {

        showDeleteMs("" + listMs.get(i).getId());
    }

    private void showDeleteMs(String id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_ms, null, false);
        dialogBuilder.setView(v);
        AlertDialog deleteDialog = dialogBuilder.create();
        ImageView delImg = v.findViewById(R.id.confirm);
        ImageView cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        // Confirming deletes the template; the dialog is closed when the reply arrives.
        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSms(id, deleteDialog);
            }
        });
        deleteDialog.show();
    }

    /**
     * Closes the confirmation dialog, passes the reply to Utils.judgeResult and refetches the
     * templates, whatever the outcome.
     */
    private void deleteSms(String id, AlertDialog dialog) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.deleteSms(getContext(), id);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                dialog.dismiss();
                Utils.judgeResult(getActivity(), s);
                getSmsExample();
            }
        });
    }

    @Override
    public void showDeletePhone(int i) {

    }

    @Override
    public String getSearchContent() {
        return null;
    }

    @Override
    public void showMeInputWindow(EditText e) {
        // Asks the input method to show the keyboard for the given field.
        InputMethodManager imm = (InputMethodManager) e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, 0);
    }

    /**
     * Opens the editor for a new template. Id 0 and the "add" action mark it as new, and it shares
     * popupMsEdit with editMs.
     */
    public void showAddMs(View v) {
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.ms_add, null, false);
        EditText edit = popRootView.findViewById(R.id.edit);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsExample.DataBean ms = new MsExample.DataBean();
                ms.setId(0);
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

    /**
     * Sends an add or edit of a template; on any reply, including "s", it refetches the templates
     * and closes popupMsEdit.
     */
    private void editSmsExample(String action, MsExample.DataBean bean) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(getContext(), action, "" + bean.getId(), "" + bean.getMessage());
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                getSmsExample();
                popupMsEdit.dismiss();
            }
        });
    }

    /**
     * Fetches all templates with the "get" action and replaces listMs with them; an "s" reply
     * keeps the old list.
     */
    private void getSmsExample() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(getContext(), "get", "", "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (!"s".equals(s)) {
                    listMs.clear();
                    MsExample msExample = new Gson().fromJson(s, MsExample.class);
                    listMs.addAll(msExample.getData());
                    msAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Confirmation dialog for deleting a client type with the given id; confirming sends the
     * delete and closes the dialog.
     */
    public void showDeletePhone(String id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_client, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();
        Button newBtn = v.findViewById(R.id.confirm);
        Button cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteClientType(id);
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

    public void initData() {
        // In delete mode any tap toggles that row's check. Otherwise only taps on the drag handle
        // or the row body open or close the detail, with type 0 so no call is placed; other views
        // are ignored.
        mAdapter.setmCallback(new GuestAdapter.Callback() {
            @Override
            public void onClick(View v, int position) {

                if (isEditable) {
                    listFlag.get(position).setChecked(!listFlag.get(position).isChecked());
                    mAdapter.notifyDataSetChanged();
                } else {
                    switch (v.getId()) {
                        case R.id.online_report_drag:
                            changeDetail(position, 0);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case R.id.view_parent_1:
                            changeDetail(position, 0);
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        });

        // Starts the first load: types, then tabs, then rows.
        getClientType();

    }

    /**
     * Starts a direct call to the given number with the same intent as callPhone(int), but does
     * not reset time or call Utils.editPhone.
     */
    public void callPhone(String phoneNum) {
        Intent callIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + phoneNum));
        for (int i = 0; i < PhoneActivity.dualSimTypes.length; i++) {
            callIntent.putExtra(PhoneActivity.dualSimTypes[i], 0);
        }
        startActivity(callIntent);
    }


    /**
     * Dialog for naming a new client type. A non-empty name is posted; an empty one shows a toast.
     * The dialog closes either way.
     */
    private void showClientType() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_client, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();
        EditText editText = v.findViewById(R.id.newEdit);
        ImageView newBtn = v.findViewById(R.id.confirm);
        ImageView cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    addClientType(content);
                } else {
                    Toast.makeText(getContext(), "请输入客户类型", Toast.LENGTH_SHORT).show();
                }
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


    public boolean getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * Attaching to null detaches the helper from mRecyclerView, which turns dragging off.
     */
    private void setRecyclerViewDraggable(boolean draggable) {
        if (draggable)
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
        else
            itemTouchHelper.attachToRecyclerView(null);
    }


    /**
     * Loads all client types. On status 0 it refills list and the tabs, listClient, the type
     * adapter's list, listIds and listEdit. Any exception while handling the reply, such as a
     * reply that does not parse, only stops the refresh indicator.
     */
    private void getClientType() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(getContext(), "get", "", "", "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                Gson gson = new Gson();
                try {
                    ClientType result = gson.fromJson(s, ClientType.class);
                    if (result.getStatus() == 0) {
                        list.clear();
                        list.addAll(result.getData());
                        if (tabLayout != null) {
                            // Adding the first tab to an empty TabLayout selects it, which fires
                            // onTabSelected and already loads that type. The getPhone below then
                            // loads the selected type again. With no types, no tab is added and
                            // phoneType keeps its old value.
                            tabLayout.removeAllTabs();
                            for (int i = 0; i < list.size(); i++) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                tab.setText(list.get(i).getName());
                                tabLayout.addTab(tab, i);
                            }

                            getPhone(true);
                        }
                        // listClient, the adapter list, listIds and listEdit are refilled from the
                        // same data, so they share one order and length.
                        listClient.clear();
                        listClient.addAll(result.getData());
                        mClientAdapter.setListR(result.getData());
                        mClientAdapter.notifyDataSetChanged();

                        listEdit.clear();
                        listIds.clear();
                        for (ClientType.DataBean bean : listClient) {
                            listIds.add("" + bean.getId());
                            listEdit.add(false);
                        }
                    } else if (result.getStatus() == 1) {
                        Utils.goToLogin(getActivity(), result.getMessage());
                    } else {
                        Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e1) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Posts a new type name with the "add" action and reloads the types on success.
     */
    private void addClientType(String s) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(getContext(), "add", "", s, "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if ("s".equals(s))
                    return;
                Gson gson = new Gson();
                ClientType result = gson.fromJson(s, ClientType.class);
                if (result.getStatus() == 0) {
                    getClientType();
                } else if (result.getStatus() == 1) {
                    Utils.goToLogin(getActivity(), result.getMessage());
                } else {
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends one type's name and sort with the "edit" action. Only when flag is true does success
     * reload the types, so a batch of edits reloads at most once.
     */
    private void editClientType(String id, String s, String sort, boolean flag) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(getContext(), "edit", id, s, sort);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if ("s".equals(s))
                    return;
                Gson gson = new Gson();
                ClientType result = gson.fromJson(s, ClientType.class);
                if (result.getStatus() == 0) {
                    if (flag) {
                        getClientType();
                    }
                } else if (result.getStatus() == 1) {
                    Utils.goToLogin(getActivity(), result.getMessage());
                } else {
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the selected tab's type. flag true replaces the rows; false appends the next page.
     * Nothing is emitted while phoneType is 0, so the subscriber is never called.
     */
    private void getPhone(boolean flag) {
        // A reload resets paging to page 1 before the request; index is read later, inside
        // subscribe on the io thread.
        if (flag)
            index = 1;
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (phoneType == 0) {
                    return;
                }
                OkHttp o = new OkHttp();
                try {
                    // Asks for the entries whose client_type_id equals phoneType, on page index.
                    Response response = o.getClient(getContext(), "get", "client_type_id", "" + phoneType, "" + index, "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (!"s".equals(s)) {
                    Gson gson = new Gson();
                    Client result = gson.fromJson(s, Client.class);
                    if (result.getStatus() == 0) {
                        // A reload clears both lists first, so the new rows replace the old ones.
                        // For example, when page 2 brings 20 more rows, listPhone goes from 20 to
                        // 40 and the loop below adds 20 RecBeans.
                        if (flag) {
                            listPhone.clear();
                            listFlag.clear();
                        }
                        listPhone.addAll(result.getData());
                        // Adds a fresh unchecked, collapsed RecBean for each new row, so listFlag
                        // stays as long as listPhone.
                        for (int i = listFlag.size(); i < listPhone.size(); i++) {
                            RecBean bean = new RecBean();
                            bean.setChecked(false);
                            bean.setCheckedVisible(false);
                            bean.setDetail(false);
                            listFlag.add(bean);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else if (result.getStatus() == 1) {
                        Utils.goToLogin(getActivity(), result.getMessage());
                    } else {
                        Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Deletes one entry by id. Nothing is sent while phoneType is 0. On success it leaves delete
     * mode, hides the toolbar, dismisses popupWindow and reloads page 1.
     */
    private void deletePhone(String id) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (phoneType == 0) {
                    return;
                }
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClient(getContext(), "delete", "phone_type_id", "", "", id);
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if ("s".equals(s))
                    return;
                Gson gson = new Gson();
                ResultBean result = gson.fromJson(s, ResultBean.class);
                if (result.getStatus() == 0) {
                    Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    setIsEditable(false);
                    for (int i = 0; i < listFlag.size(); i++) {
                        listFlag.get(i).setCheckedVisible(false);
                    }
                    setRecyclerViewDraggable(false);
                    mAdapter.notifyDataSetChanged();
                    mToolbar.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    getPhone(true);
                } else if (result.getStatus() == 1) {
                    Utils.goToLogin(getActivity(), result.getMessage());
                } else {
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes one client type by id and reloads the types on success.
     */
    private void deleteClientType(String id) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(getContext(), "delete", id, "", "");
                    e.onNext(response.body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if ("s".equals(s))
                    return;
                Gson gson = new Gson();
                ClientType result = gson.fromJson(s, ClientType.class);
                if (result.getStatus() == 0) {
                    getClientType();
                } else if (result.getStatus() == 1) {
                    Utils.goToLogin(getActivity(), result.getMessage());
                } else {
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void deleteClient(String id) {
        showDeletePhone(id);
    }

    @Override
    public void editClient(int i) {
        for (int j = 0; j < listClient.size(); j++) {
            if (j == i) {
                listEdit.set(j, !listEdit.get(j));
            } else {
                listEdit.set(j, false);
            }
        }
        mClientAdapter.notifyDataSetChanged();
    }

    @Override
    public void setListEdit(List<Boolean> list) {
        listEdit.clear();
        listEdit.addAll(list);
    }

    private void popOutShadow(PopupWindow popupWindow) {
        // Dims the activity window to 70% opacity while the popup shows. The dismiss listener set
        // here restores full opacity and replaces any dismiss listener the popup already had.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }
}
