/*
 * Lists the user's phone-number folders fetched from a server, with two local entries added, and
 * lets the user open a folder, delete or reorder folders, create one, and add numbers to a folder.
 * Every server call follows one pattern: an RxJava Observable runs an OkHttp request on the io
 * scheduler, emits the response body or the marker "s" on IOException, and handles the result on
 * the main thread. getPhoneType rebuilds list, listOrigin, listFlag and listFName together, and
 * they must stay index-aligned; RecyclerAdapter reads list and listFlag directly. A popup menu
 * switches on delete mode or drag-sort mode, and the toolbar's two buttons end either mode. The
 * import popup collects numbers into listNum and picks a target folder through a spinner whose
 * item 0 means a new folder.
 */
package com.norbetix.sh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.activity.NumberActivity;
import com.norbetix.sh.activity.PhoneActivity;
import com.norbetix.sh.activity.SearchGuestActivity;
import com.norbetix.sh.adapter.DeleteDirAdapter;
import com.norbetix.sh.adapter.NumNameAdapter;
import com.norbetix.sh.adapter.RecyclerAdapter;
import com.norbetix.sh.mView.HomeView;
import com.norbetix.sh.model.CountStatus;
import com.norbetix.sh.model.PhoneType;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.model.ResultBean;
import com.norbetix.sh.model.Upload_sort;
import com.norbetix.sh.network.OkHttp;
import com.norbetix.sh.others.OnlineReportListCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class HomeFragment extends Fragment implements HomeView {

    private RecyclerView mRecyclerView;
    /**
     * Shown only while delete or sort mode is active; both toolbar buttons hide it again.
     */
    private LinearLayout mToolbar;

    private RecyclerAdapter mAdapter;  //用于是否可删除的adapter

    /**
     * True only in delete mode. Row taps then toggle that row's check instead of opening the
     * folder.
     */
    private boolean isEditable;
    private boolean isSort;

    private TextView deleteBtn;
    /**
     * Holds whichever popup was shown last, either the menu or the import popup. Each show
     * replaces it, so later dismiss calls act on that last one.
     */
    private PopupWindow popupWindow;
    /**
     * Built once over OnlineReportListCallback and attached to the RecyclerView only while sort
     * mode is on.
     */
    private ItemTouchHelper itemTouchHelper;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shared by every dialog in this class. Each show method overwrites it, and network callbacks
     * dismiss whatever it currently holds.
     */
    private AlertDialog dialog;
    private ArrayAdapter<String> sAdapter;
    private NumNameAdapter numAdapter;
    /**
     * Per-row UI state (checked, checkbox visible, sort handle), matched to list by index.
     */
    private List<RecBean> listFlag = new ArrayList<>();
    /**
     * Folders in display order. Dragging reorders this list in place, because the adapter holds
     * this same object. It is never replaced, only cleared and refilled.
     */
    private List<PhoneType.DataBean> list = new ArrayList<>();
    /**
     * Order of the last successful load. The close button copies it back into list to undo a drag.
     */
    private List<PhoneType.DataBean> listOrigin = new ArrayList<>();

    private ProgressDialog progressDialog;

    private List<String> listNum = new ArrayList<>();   //用于弹窗中的列表
    /**
     * Spinner labels. Index 0 is the "+新建文件夹" header, so label k names list.get(k-1).
     */
    private List<String> listFName = new ArrayList<>();

    /**
     * Creates the fragment with an empty argument Bundle; no arguments are read back.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Spinner position chosen in the import popup: 0 means create a new folder, k > 0 means
     * list.get(k-1). It starts at 1, the first real folder.
     */
    private int spinnerSelectI = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // initView must run first, because initData installs a callback on mAdapter, which
        // initView creates.
        initView(v);
        initData();

        return v;
    }

    public void initView(View v) {

        ImageView search = v.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchGuestActivity.class);
                startActivity(intent);
            }
        });

        mRecyclerView = v.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives list and listFlag by reference, so every later clear or add shows
        // up after notifyDataSetChanged.
        mAdapter = new RecyclerAdapter(list, listFlag, this);
        mRecyclerView.setAdapter(mAdapter);


        mToolbar = v.findViewById(R.id.toolbar);

        TextView menu = v.findViewById(R.id.myMenu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu layout is inflated again on each tap, so each popup gets its own fresh
                // listeners.
                View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.popup_item, null, false);
                RelativeLayout newDirView = popRootView.findViewById(R.id.newDir);
                newDirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        showDialog();
                    }
                });
                RelativeLayout deleteView = popRootView.findViewById(R.id.delete);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enters delete mode: the label reads "删除", checkboxes become visible, and
                        // dragging is detached so the two modes cannot mix.
                        deleteBtn.setText("删除");
                        setIsEditable(true);
                        for (int i = 0; i < listFlag.size(); i++) {
                            listFlag.get(i).setCheckedVisible(isEditable);
                            listFlag.get(i).setSort(false);
                        }
                        setRecyclerViewDraggable(false);
                        mAdapter.notifyDataSetChanged();
                        mToolbar.setVisibility(View.VISIBLE);
                        popupWindow.dismiss();
                    }
                });
                RelativeLayout sortView = popRootView.findViewById(R.id.sort);
                sortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enters sort mode: the same toolbar button now reads "确定" and confirms
                        // the dragged order, and the ItemTouchHelper is attached.
                        deleteBtn.setText("确定");
                        setIsEditable(false);
                        for (int i = 0; i < listFlag.size(); i++) {
                            listFlag.get(i).setCheckedVisible(false);
                            listFlag.get(i).setSort(true);
                        }
                        setRecyclerViewDraggable(true);
                        mAdapter.notifyDataSetChanged();

                        mToolbar.setVisibility(View.VISIBLE);
                        popupWindow.dismiss();
                    }
                });

                // A background drawable plus outside-touchable lets a tap outside close the popup.
                // popOutShadow dims the window until it closes.
                popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setOutsideTouchable(true);
                popOutShadow(popupWindow);
                popupWindow.showAsDropDown(menu, 0, 10);
            }
        });

        // Starts outside both modes, with the touch helper detached.
        setIsEditable(false);
        OnlineReportListCallback callback = new OnlineReportListCallback(mAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        setRecyclerViewDraggable(false);

        TextView button = v.findViewById(R.id.btn_close);
        deleteBtn = v.findViewById(R.id.btn_delete);
        // One button serves both modes. It collects the checked rows (rows can only be checked in
        // delete mode), resets all row flags, and then always uploads the current order through
        // getPhoneTypeSort, which reloads the list.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> l = new ArrayList<>();  //确认id
                List<String> listName = new ArrayList<>(); //用来展示弹窗中要删除的文件夹的名字
                setIsEditable(false);
                // Loops over list.size() while indexing listFlag with the same i, so it relies on
                // both lists having equal length, as getPhoneType builds them.
                for (int i = 0; i < list.size(); i++) {
                    listFlag.get(i).setCheckedVisible(false);
                    if (listFlag.get(i).isChecked()) {
                        listFlag.get(i).setChecked(false);
                        // Ids are sent as strings, for example id 7 becomes "7". l and listName
                        // stay matched by index for showDelete.
                        l.add(list.get(i).getId() + "");
                        listName.add(list.get(i).getName() + "");
                    }
                    listFlag.get(i).setSort(false);
                }
                if (!listName.isEmpty())
                    showDelete(listName, l);   //弹出一个窗口确认是否要删除指定的文件夹

                setRecyclerViewDraggable(false);
                mAdapter.notifyDataSetChanged();
                mToolbar.setVisibility(View.GONE);
                popupWindow.dismiss();
                // In sort mode this saves the dragged order. In delete mode it sends the unchanged
                // order and refreshes the list.
                getPhoneTypeSort();
            }
        });
        // Leaves either mode without saving: it clears all checks and flags and hides the toolbar.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsEditable(false);
                for (int i = 0; i < listFlag.size(); i++) {
                    listFlag.get(i).setChecked(false);
                    listFlag.get(i).setCheckedVisible(false);
                    listFlag.get(i).setSort(false);
                }
                setRecyclerViewDraggable(false);
                mAdapter.notifyDataSetChanged();

                mToolbar.setVisibility(View.GONE);
                popupWindow.dismiss();
                //如果拖拽了  list变了 这边要改回去
                list.clear();
                // Only list is restored. A drag moved listFlag too, but every flag was just reset
                // to the same values, so its order no longer matters.
                list.addAll(listOrigin);
            }
        });

        ImageView actionButton = v.findViewById(R.id.floating);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vb) {
                // Passes the fragment's root view v, not the tapped view vb, because showImport
                // looks up its anchor R.id.top in it.
                showImport(v);
            }
        });

        swipeRefreshLayout = v.findViewById(R.id.swipe);
        // A pull-to-refresh reloads the folders. getPhoneType's callback turns off the spinner on
        // every path it handles.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPhoneType("", false);
            }
        });
    }

    public void initData() {

        // Both adapters wrap their lists by reference, so the lists are changed in place and
        // followed by notifyDataSetChanged.
        sAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, listFName);
        numAdapter = new NumNameAdapter(getContext(), listNum);

        mAdapter.setmCallback(new RecyclerAdapter.Callback() {
            @Override
            public void onClick(View v, int position) {
                // Only taps on the row's R.id.main view count, and Utils.isDoubleClick filters out
                // rapid repeat taps.
                if (v.getId() == R.id.main) {
                    if (!Utils.isDoubleClick()) {
                        if (isEditable) {
                            listFlag.get(position).setChecked(!listFlag.get(position).isChecked());
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // Opens the folder, passing its name, sort value and id as strings,
                            // with request code 1. The local entries pass id "0" or "-1".
                            Intent intent = new Intent(getContext(), PhoneActivity.class);
                            intent.putExtra("name", list.get(position).getName());
                            intent.putExtra("sort", list.get(position).getSort() + "");
                            intent.putExtra("type", list.get(position).getId() + "");
                            startActivityForResult(intent, 1);
                        }
                    }
                }
            }
        });

        // First load when the view is created.
        getPhoneType("", false);
    }

    /**
     * Dialog for creating a folder from the menu. The confirm handler does not close it.
     * addPhoneType closes it once the server answers, so it stays open while the request runs.
     */
    private void showDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_newdir, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();

        EditText editText = v.findViewById(R.id.newEdit);
        ImageView newBtn = v.findViewById(R.id.confirm);
        ImageView cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // An empty name only shows a toast, and the dialog stays open.
                if (!TextUtils.isEmpty(content)) {
                    addPhoneType(content);
                } else {
                    Toast.makeText(getContext(), "请输入文件夹名字", Toast.LENGTH_SHORT).show();
                }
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
     * Replaces the contents of listNum in place so numAdapter keeps showing the same list object.
     */
    public void setList(ArrayList<String> listNumS, String name) {
        listNum.clear();
        listNum.addAll(listNumS);
        numAdapter.notifyDataSetChanged();
    }

    /**
     * Passing null to attachToRecyclerView detaches the helper, which turns dragging off.
     */
    private void setRecyclerViewDraggable(boolean draggable) {
        if (draggable) {
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Loads the folder list with the "get" action. When flag is true, after the rebuild it inserts
     * listNum into every folder whose name equals name; addPhoneTypeAndInsertPhone uses this to
     * reach a folder it has just created.
     */
    public void getPhoneType(String name, boolean flag) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    response = o.getPhoneType(getContext(), "get", "", "", "");
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    // The "s" marker means the request failed. accept then skips parsing, but
                    // still stops the refresh spinner.
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                try {
                    Gson gson = new Gson();
                    if (!s.equals("s")) {
                        PhoneType result = gson.fromJson(s, PhoneType.class);
                        // Status 0 is success, 1 sends the user to login with the server message,
                        // and any other status shows the message as a toast.
                        if (result.getStatus() == 0) {
                            // All four lists are cleared before any is refilled, so their indexes
                            // line up again after the loop.
                            list.clear();
                            listOrigin.clear();
                            listFlag.clear();
                            listFName.clear();
                            list.addAll(Utils.sortList(result.getData()));
                            listOrigin.addAll(Utils.sortList(result.getData()));

                            // Two local entries are appended after the server folders: "无分类" with
                            // id 0 and "已拨电话" with id -1, both with sort 0.
                            PhoneType.DataBean uncategorized = new PhoneType.DataBean();
                            uncategorized.setSort(0);
                            uncategorized.setName("无分类");
                            uncategorized.setId(0);

                            PhoneType.DataBean phoned = new PhoneType.DataBean();
                            phoned.setSort(0);
                            phoned.setName("已拨电话");
                            phoned.setId(-1);

                            // The same two objects go into both list and listOrigin, so a count
                            // written to one also shows in the other.
                            list.add(uncategorized);
                            list.add(phoned);
                            listOrigin.add(uncategorized);
                            listOrigin.add(phoned);

                            for (int i = 0; i < list.size(); i++) {
                                // Each count is reset to 0 until its getCountStatus reply arrives,
                                // and stays 0 if that request fails.
                                list.get(i).setCount(0);

                                RecBean bean = new RecBean();
                                bean.setChecked(false);
                                bean.setCheckedVisible(false);
                                listFlag.add(bean);

                                listFName.add(list.get(i).getName());

                                // Each count request runs asynchronously. Its reply is written
                                // into the entry that sat at list.get(i) when it was asked, even
                                // after a reload or a drag.
                                getCountStatus(list.get(i).getId() + "", i);
                            }
                            // The header is inserted after the loop. For example, list [A, B, 无分类,
                            // 已拨电话] gives listFName [+新建文件夹, A, B, 无分类, 已拨电话].
                            listFName.add(0, "+新建文件夹");
                            mAdapter.notifyDataSetChanged();
                            sAdapter.notifyDataSetChanged();

                            if (flag) {
                                for (PhoneType.DataBean bean : list) {
                                    // Folders are matched by name, not id. If two folders share
                                    // the name, insertPhones runs once for each.
                                    if (name.equals(bean.getName())) {
                                        insertPhones("" + bean.getId());
                                    }
                                }
                            }

                        } else if (result.getStatus() == 1) {
                            Utils.goToLogin(getActivity(), result.getMessage());
                        } else {
                            Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Stops the refresh spinner after both the "s" marker and any handled status.
                    // The catch below does the same when parsing throws.
                    swipeRefreshLayout.setRefreshing(false);

                } catch (Exception e) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Creates a folder named name and then reloads with flag true, so the pending numbers are
     * inserted into the new folder once it appears in the list.
     */
    private void addPhoneTypeAndInsertPhone(String name) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    // Sends the current row count as the sort value. For example, 3 server folders
                    // plus the 2 local entries send "5".
                    response = o.getPhoneType(getContext(), "add", "", name, list.size() + "");
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // On a failed request it returns without closing the dialog or showing anything.
                if (s.equals("s"))
                    return;
                Gson gson = new Gson();
                ResultBean result = gson.fromJson(s, ResultBean.class);
                if (dialog != null)
                    dialog.dismiss();
                if (result.getStatus() == 0) {
                    getPhoneType(name, true);
                } else if (result.getStatus() == 1) {
                    Utils.goToLogin(getActivity(), result.getMessage());
                } else {
                    Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends every number in listNum to the folder with the given id as one comma-separated string.
     */
    private void insertPhones(String id) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    // subscribe runs on an io thread, so the loading dialog is created and shown
                    // through runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = Utils.createLoadingDialog(getContext(), "插入号码中，请稍后");
                            progressDialog.show();
                        }
                    });

                    // Joins with commas and no trailing separator. For example, ["a","b","c"]
                    // becomes "a,b,c", and an empty listNum sends "".
                    String nums = "";
                    for (String s : listNum) {
                        if (nums.isEmpty())
                            nums = s;
                        else
                            nums += "," + s;
                    }
                    response = o.insertClient(getContext(), id, nums);
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // progressDialog is the field. It is dismissed here on the main thread after the
                // insert request has answered. Numbers the server accepted leave the popup's list.
                progressDialog.dismiss();
                if (Utils.judgeResult(getActivity(), s)) {
                    listNum.clear();
                    numAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Uploads the order of list as JSON id/sort pairs, then reloads the list whatever the reply
     * says. The two local entries (ids 0 and -1) are included too.
     */
    private void getPhoneTypeSort() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    List<Upload_sort.DataBean> listSort = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Upload_sort.DataBean b = new Upload_sort.DataBean();
                        b.setId(list.get(i).getId());
                        // Sort values count down from the top. With 3 rows, rows 0, 1 and 2 get 3,
                        // 2 and 1, so the first row has the highest value.
                        b.setSort(list.size() - i);
                        listSort.add(b);
                    }
                    Gson gson = new Gson();
                    response = o.getPhoneTypeSort(getContext(), gson.toJson(listSort));
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                getPhoneType("", false);
            }
        });
    }

    /**
     * Creates a folder from the menu dialog with the "add" action. Like
     * addPhoneTypeAndInsertPhone, it sends list.size() as the sort value.
     */
    private void addPhoneType(final String s) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = Utils.createLoadingDialog(getContext(), "新建文件夹中，请稍后");
                            progressDialog.show();
                        }
                    });
                    response = o.getPhoneType(getContext(), "add", "", s, list.size() + "");
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // The loading dialog is closed before the reply is checked, so it also closes on
                // the "s" failure marker.
                progressDialog.dismiss();
                Gson gson = new Gson();
                // On "s" the create dialog stays open, so the user can try again.
                if (!s.equals("s")) {
                    ResultBean result = gson.fromJson(s, ResultBean.class);
                    if (dialog != null)
                        dialog.dismiss();
                    if (result.getStatus() == 0) {

                        getPhoneType("", false);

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
     * Deletes one folder by id with the "delete" action. Only a call with flag true then uploads
     * the order, which reloads the list.
     */
    private void deletePhoneType(String id, boolean flag) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    response = o.getPhoneType(getContext(), "delete", id, "", "");
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (flag)
                    getPhoneTypeSort();
                if (dialog != null)
                    dialog.dismiss();
                // Each delete reports its own result through Utils.judgeResult, including the "s"
                // marker string.
                Utils.judgeResult(getActivity(), s);
            }
        });
    }

    /**
     * Fetches the not-dialed count for one folder id and writes it into that folder's bean. An "s"
     * failure is ignored silently.
     */
    private void getCountStatus(String id, final int position) {
        final PhoneType.DataBean bean = list.get(position);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                Response response = null;

                try {
                    response = o.countStatus(getContext(), id);
                    e.onNext(response.body().string());
                } catch (IOException err) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (!"s".equals(s)) {
                    Gson gson = new Gson();
                    CountStatus countStatus = gson.fromJson(s, CountStatus.class);
                    if (countStatus.getStatus() == 0) {
                        bean.setCount(countStatus.getData().getNot_dialed());
                        mAdapter.notifyDataSetChanged();
                    } else if (countStatus.getStatus() == 1) {
                        // A status of 1 here also redirects to login. With one count request per
                        // row, several redirects can start from one load.
                        Utils.goToLogin(getActivity(), countStatus.getMessage());
                    } else {
                        Toast.makeText(getContext(), countStatus.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Name prompt used when spinner item 0 is chosen. It only sets the label text. The folder is
     * created later, when the import popup's confirm calls addPhoneTypeAndInsertPhone with that
     * text.
     */
    private void showDialogOnlyName(TextView newDirName, Spinner spinner) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_newdir, null, false);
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
                    newDirName.setText(content);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "请输入文件夹名字", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel moves the spinner back to index 1, the first real folder, so it no longer
                // rests on the "new folder" item.
                if (listFName.size() > 1)  //不为空的话，默认选择第一个显示
                    spinner.setSelection(1, false);
            }
        });

        dialog.show();

    }

    /**
     * Confirms deletion of the folders in list (names), with their ids matched by index in listId.
     */
    private void showDelete(List<String> list, List<String> listId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_dir, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();

        ListView listView = v.findViewById(R.id.listView);
        DeleteDirAdapter delAdapter = new DeleteDirAdapter(getContext(), list);
        listView.setAdapter(delAdapter);

        ImageView newBtn = v.findViewById(R.id.confirm);
        ImageView cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = Utils.createLoadingDialog(getContext(), "删除中，请耐心等待");
                progressDialog.show();
                // All delete requests start at once. Only the last id passes flag true, so the
                // order upload starts when that one replies, not necessarily after all the others.
                for (int i = 0; i < listId.size(); i++) {
                    if (i != listId.size() - 1)
                        deletePhoneType(listId.get(i), false);
                    else
                        deletePhoneType(listId.get(i), true);
                }
                progressDialog.dismiss();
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

    /**
     * HomeView callback; nothing happens here.
     */
    @Override
    public void itemClick(int i) {
    }

    /**
     * Import popup. Numbers come from manual entry or from NumberActivity, gather in listNum, and
     * confirm sends them to the folder chosen in the spinner.
     */
    private void showImport(View v) {
        View popRootView = LayoutInflater.from(getContext()).inflate(R.layout.popup_import_new, null, false);
        TextView newPhone = popRootView.findViewById(R.id.newPhone);
        // Manual entry adds one number to listNum through showNewPhone.
        newPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPhone();
            }
        });
        ImageView qqIn = popRootView.findViewById(R.id.qqIn);
        qqIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens NumberActivity with type 1 and request code 1. wxIn does the same with
                // type 2.
                Intent intent = new Intent(getContext(), NumberActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);
            }
        });
        ImageView wxIn = popRootView.findViewById(R.id.wxIn);
        wxIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NumberActivity.class);
                intent.putExtra("type", 2);
                startActivityForResult(intent, 1);
            }
        });
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ImageView confirm = popRootView.findViewById(R.id.confirm);
        Spinner spinner = popRootView.findViewById(R.id.spinner);
        spinner.setAdapter(sAdapter);
        TextView newDirName = popRootView.findViewById(R.id.newDirName);
        // Tapping the folder label opens the spinner's dropdown.
        newDirName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no numbers collected, confirm does nothing and the popup stays open.
                if (!listNum.isEmpty()) {   //不为空
                    if (spinnerSelectI == 0) {   //新建文件夹
                        String name = newDirName.getText().toString();
                        // Position 0 creates a folder named after the label text, which
                        // showDialogOnlyName filled in.
                        addPhoneTypeAndInsertPhone(name);
                    } else {
                        if (!listNum.isEmpty()) {
                            // Subtracting 1 maps spinner position to list index: position 1 is
                            // list.get(0).
                            insertPhones("" + list.get(spinnerSelectI - 1).getId());
                        }
                    }
                    popupWindow.dismiss();
                }
            }
        });
        ListView listView = popRootView.findViewById(R.id.listNum);
        listView.setAdapter(numAdapter);
        // Index 1 is the first real folder. After one successful load, listFName holds at least
        // the header plus the two local entries. The preselection is made before the listener is
        // registered, so it does not open the name dialog, and it sets spinnerSelectI itself.
        if (listFName.size() > 1) {   //不为空的话，默认选择第一个显示
            spinner.setSelection(1, false);
            spinnerSelectI = 1;
            newDirName.setText(listFName.get(1));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the name dialog. Any other position copies that folder's name
                // into the label.
                if (!listFName.isEmpty()) {
                    spinnerSelectI = position;
                    if (position != 0) {
                        newDirName.setText(listFName.get(position));
                    } else {
                        showDialogOnlyName(newDirName, spinner);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The new popup replaces the popupWindow field, so the toolbar handlers dismiss this popup
        // if it was shown last.
        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popOutShadow(popupWindow);
        RelativeLayout r = v.findViewById(R.id.top);
        // Anchored below the fragment's R.id.top layout with a -10 vertical offset, so it overlaps
        // the anchor slightly.
        popupWindow.showAsDropDown(r, 0, -10);
        // Refreshes the spinner labels in case listFName changed since the adapter last drew them.
        sAdapter.notifyDataSetChanged();
    }

    /**
     * Dims the whole activity window to alpha 0.7 while the popup is open, and restores 1.0
     * through a dismiss listener. Setting that listener replaces any earlier one on the same
     * popup.
     */
    private void popOutShadow(PopupWindow popupWindow) {
        final WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Dialog for typing one phone number. The only check is that it is not empty. The number is
     * appended to listNum, and the dialog closes only on success.
     */
    private void showNewPhone() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_phone, null, false);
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
                    listNum.add(content);
                    numAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "请输入号码", Toast.LENGTH_SHORT).show();
                }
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

}
