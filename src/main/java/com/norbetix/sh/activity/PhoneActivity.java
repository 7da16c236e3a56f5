/*
 * Shows the client phone numbers of one folder loaded from a server and dials them on a chosen SIM
 * slot, either one row at a time on tap or as an automatic run that waits a few seconds between
 * calls. Each request built here follows one path: an RxJava Observable runs the project's OkHttp
 * helper on an IO thread and emits the body, or the marker "s" on IOException, and a consumer
 * handles it on the main thread. List rows and their UI flags live in two index-aligned lists that
 * getPhone replaces together. An automatic run starts in click, dials through callPhone, and
 * continues only when the call-state listener sees IDLE while the static isCall flag is true,
 * scheduling the next row on a Timer. The screen also manages SMS templates and sending, client
 * types, folder rename and delete, and importing numbers.
 */
package com.norbetix.sh.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.adapter.ClientPhoneAdapter;
import com.norbetix.sh.adapter.MsAdapter;
import com.norbetix.sh.adapter.NumNameAdapter;
import com.norbetix.sh.adapter.PhoneAdapter;
import com.norbetix.sh.mView.GuestView;
import com.norbetix.sh.mView.PhoneView;
import com.norbetix.sh.model.Client;
import com.norbetix.sh.model.ClientType;
import com.norbetix.sh.model.MsExample;
import com.norbetix.sh.model.RecBean;
import com.norbetix.sh.model.ResultBean;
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
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

/**
 * Serves as the callback target for its row and popup adapters through the three interfaces.
 * PhoneAdapter, ClientPhoneAdapter and MsAdapter all receive this activity, so they can trigger
 * dialing, detail toggles, SMS popups and type lookups by calling back here.
 */
public class PhoneActivity extends AppCompatActivity implements PhoneAdapter.Callback, PhoneView, GuestView {
    /**
     * Registered in initData for call-state changes and unregistered in onDestroy. Its listener is
     * what moves the automatic dialing run from one row to the next.
     */
    private TelephonyManager mTelephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Client rows as last loaded by getPhone. Every index here lines up with the same index in
     * listFlag, and both lists are refilled together on each successful load.
     */
    private List<Client.DataBean> list = new ArrayList<>();
    /**
     * Per-row UI flags (checked, checkbox shown, detail open), kept apart from the server data.
     * getPhone builds exactly one fresh entry for each row of list.
     */
    private List<RecBean> listFlag = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in the field initializer with list, listFlag and this. initView attaches it to the
     * recycler and registers this activity as its callback again.
     */
    private PhoneAdapter mAdapter = new PhoneAdapter(list, listFlag, this);
    private RecyclerView mRecycler;
    private PopupWindow popupWindow;
    /**
     * Id of the folder whose numbers are shown, taken from the intent extra type. The value "-1"
     * switches getPhone to the already-phoned query and keeps the menu closed. The same id is sent
     * when renaming, deleting or importing into the folder.
     */
    private String phoneType = "0";
    /**
     * Countdown dialog shown between automatic calls. Its dismiss listener in initView stops the
     * run.
     */
    private ProgressDialog progressDialog;
    /**
     * Loading dialog for folder rename and number import, created on the main thread inside those
     * requests.
     */
    private ProgressDialog loadingDialog;

    /**
     * Pause between automatic calls, in seconds. The seek bar sets it to its progress plus 3.
     */
    private int seconds = 3;
    /**
     * Row index of the current or next call in the sequential run. The call-state listener
     * increments it after each call, and the tag1 branch of click wraps it to 0 once it reaches
     * list.size().
     */
    private int callPosition = 0;
    /**
     * True while the automatic run should continue. Because it is static, every instance of this
     * activity reads and writes the same flag, and the flag outlives any one instance.
     */
    private static boolean isCall = false;

    /**
     * Lists the client types from listClient inside the popup that showPhoneStateEdit opens.
     */
    private ClientPhoneAdapter mClientAdapter;

    /**
     * Holds whichever AlertDialog showClientType, showDialog, showDelete or showNewPhone created
     * last. editPhoneType and deletePhone dismiss it when their request returns.
     */
    private AlertDialog dialog;

    private int cardType = 1;//默认sim卡1
    /**
     * When true, callPhone switches cardType between 1 and 2 after every call. When false, every
     * call uses the fixed cardType.
     */
    private boolean cardFlag = false;

    /**
     * Client types loaded by getClientType. listIds holds their ids as strings at the same
     * indexes.
     */
    private List<ClientType.DataBean> listClient = new ArrayList<>();

    /**
     * String ids parallel to listClient, so getState can turn a type id into a list index with
     * indexOf.
     */
    private List<String> listIds = new ArrayList<>();

    /**
     * Bar holding btn_close and btn_delete, shown while rows can be checked for deletion.
     */
    private LinearLayout toolbar;

    /**
     * Anchor view under which the card-type and auto-dial popups drop down.
     */
    private View popupFlag;

    private TextView btn_close, btn_delete;

    /**
     * Client type chosen for the open detail row. changeDetail seeds it from the row, the type
     * popup overwrites it, and adapters read it through getClientId.
     */
    private int clientId;

    /**
     * Seconds left on the countdown shown in progressDialog. secondCount resets it to seconds, and
     * its timer thread counts it down.
     */
    private int secondC = 0;

    /**
     * Timer that fires the next automatic call. A new one is made for each step of the run, and
     * the stop buttons and onDestroy cancel it.
     */
    private Timer timer;

    private MsAdapter msAdapter;

    /**
     * popupMsEdit is shared by the add and edit template popups, so only the one opened last can
     * be dismissed through it. popupMs is the template picker opened by showMs.
     */
    private PopupWindow popupMsEdit, popupMs;

    /**
     * SMS templates as returned by the server, displayed by msAdapter.
     */
    private List<MsExample.DataBean> listMs = new ArrayList<>();

    /**
     * Start time in milliseconds of the most recent call. callPhone sets it just before starting
     * the dialer, and the listener subtracts it on IDLE to get the duration.
     */
    private long time = new Date().getTime();

    /**
     * Numbers waiting to be imported into this folder. showNewPhone or onActivityResult fill it,
     * and insertPhones sends it as one comma-joined string.
     */
    private List<String> listNum = new ArrayList<>();

    private NumNameAdapter numAdapter;

    /**
     * First and last fully visible rows, updated only when scrolling comes to rest. changeDetail
     * uses firstItemPosition to choose where to jump before smooth scrolling.
     */
    private int firstItemPosition = 0;
    private int lastVisibleItem = 0;
    /**
     * Row of the most recently started call, used to report its duration on IDLE; -1 once reported.
     */
    private int lastPhoned = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        // phoneType must be set before initData, because getPhone reads it to choose its query.
        phoneType = getIntent().getStringExtra("type");

        // initView runs first, so the views and dialogs that the later responses touch already
        // exist.
        initView();

        initData();

        // numAdapter is created here, after initData. Only popups, imports and activity results
        // read it, and all of these come later.
        initInsertPhones();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only phoneType and the title change. list keeps the rows of the previous folder until
        // getPhone runs again, for example on pull to refresh.
        phoneType = intent.getStringExtra("type");

        TextView name = findViewById(R.id.name);
        name.setText(intent.getStringExtra("name"));
    }

    /**
     * Finds the views and sets up the countdown dialog, the row list, the menu button, scroll
     * tracking and pull to refresh.
     */
    public void initView() {
        swipeRefreshLayout = findViewById(R.id.swipe);
        progressDialog = new ProgressDialog(this, R.style.dialog);
        // Tapping the screen dismisses the countdown dialog, which stops the auto-dial chain.
        // editPhoneType and insertPhones show their own loadingDialog, so the countdown keeps this
        // listener.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isCall = false;
            }
        });
        toolbar = findViewById(R.id.toolbar);
        popupFlag = findViewById(R.id.popupFlag);

        btn_close = findViewById(R.id.btn_close);
        btn_delete = findViewById(R.id.btn_delete);

        TextView name = findViewById(R.id.name);
        name.setText(getIntent().getStringExtra("name"));

        mRecycler = findViewById(R.id.recyclerView);
        // The scroll listener below casts the layout manager to LinearLayoutManager, so whatever
        // manager is set here must be one.
        TopLayoutManager layoutManager = new TopLayoutManager(this);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setAdapter(mAdapter);
        mAdapter.setmCallback(this);
        final ImageView t = findViewById(R.id.myMenu);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the "-1" view the menu does not open, so rename, folder delete and row
                // selection are unavailable there.
                if (!phoneType.equals("-1")) {
                    showMenu(t);
                }
            }
        });

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Positions are read only once scrolling stops, so during a fling the stored
                // values are those of the last resting point.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only completely visible positions count. When no row is fully visible, the
                    // manager returns RecyclerView.NO_POSITION, which is -1.
                    firstItemPosition = manager.findFirstCompletelyVisibleItemPosition();
                    lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPhone();
                getClientType();
            }
        });
    }

    public void initInsertPhones() {
        // numAdapter wraps listNum so the import popup shows the pending numbers.
        numAdapter = new NumNameAdapter(this, listNum);
        final ImageView actionButton = findViewById(R.id.floating);
        final RelativeLayout t = findViewById(R.id.top);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button opens the import popup below the top bar.
                showImport(t);
            }
        });
    }

    public void initData() {
        // Both requests run in the background, and their results reach the main thread later.
        getPhone();
        getClientType();
        // Created after getClientType has started. That request's response is handled on the main
        // thread after onCreate returns, so this adapter exists by the time it is notified.
        mClientAdapter = new ClientPhoneAdapter(this, listClient, this, new ArrayList<>());


        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneStateListener = new MyPhoneStateListener();
        // onDestroy passes LISTEN_NONE with the same listener to stop updates. Android reports the
        // current state right after registering, usually IDLE, and lastPhoned starting at -1 keeps
        // that first report from sending a duration.
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Dispatches clicks by view id. Every branch except backLast and btn_delete also calls
     * setDeleteViewGone, which hides the row checkboxes.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.backLast:
                finish();
                break;
            case R.id.tag://自动拨号
                // The selected state marks the icon. Only the stop button in the auto-dial popup
                // clears it again.
                v.setSelected(true);
                showAutoPopu();
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                break;
            case R.id.tag2://卡类型
                v.setSelected(true);
                showCallType();
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                break;
            case R.id.tag1://顺序拨打
                v.setSelected(true);
                // A run that already reached the end starts over at row 0. For example, with 10
                // rows and callPosition 10, dialing resumes from row 0.
                if (callPosition >= list.size()) {
                    callPosition = 0;
                }
                // isCall is set only after the first call has been started. The run continues only
                // when the listener sees IDLE after that call, and by then the flag is true.
                requestPermission(callPosition, false);
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                isCall = true;
                break;
            case R.id.btn_close:
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                break;
            case R.id.btn_delete:
                toolbar.setVisibility(View.GONE);
                // listFlag and list share indexes, so the checked flag at i refers to the client
                // at list.get(i).
                for (int i = 0; i < listFlag.size(); i++) {
                    if (listFlag.get(i).isChecked()) {
                        // Sends one delete request per checked row. Each response reloads the list
                        // because flag is true, so three checked rows cause three reloads.
                        deletePhone(list.get(i).getId() + "", true);
                    }
                }
                break;
            case R.id.stopBtn:
                // Stops the run and cancels the next scheduled call.
                isCall = false;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                break;
        }
    }

    /**
     * Shows four SIM choices: fixed slot 1, fixed slot 2, and alternating starting on slot 1 or on
     * slot 2. The icon and accent colour mark the current choice, and each option sets cardType
     * and cardFlag before closing the popup.
     */
    public void showCallType() {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.popup_call_type, null, false);
        final ImageView img1 = popRootView.findViewById(R.id.img1);
        final ImageView img2 = popRootView.findViewById(R.id.img2);
        final ImageView img3 = popRootView.findViewById(R.id.img3);
        final ImageView img4 = popRootView.findViewById(R.id.img4);
        final TextView card1 = popRootView.findViewById(R.id.card1);
        final TextView card2 = popRootView.findViewById(R.id.card2);
        final TextView card3 = popRootView.findViewById(R.id.card3);
        final TextView card4 = popRootView.findViewById(R.id.card4);
        // Alternating mode always highlights the third option: cardType flips after every call,
        // so the card an alternating run started on is not kept.
        if (cardFlag) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.GONE);
            card1.setTextColor(getResources().getColor(R.color.textColorBlack));
            card2.setTextColor(getResources().getColor(R.color.textColorBlack));
            card3.setTextColor(getResources().getColor(R.color.accent));
            card4.setTextColor(getResources().getColor(R.color.textColorBlack));
        } else {
            if (cardType == 1) {
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                card1.setTextColor(getResources().getColor(R.color.accent));
                card2.setTextColor(getResources().getColor(R.color.textColorBlack));
                card3.setTextColor(getResources().getColor(R.color.textColorBlack));
                card4.setTextColor(getResources().getColor(R.color.textColorBlack));
            } else {
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                card1.setTextColor(getResources().getColor(R.color.textColorBlack));
                card2.setTextColor(getResources().getColor(R.color.accent));
                card3.setTextColor(getResources().getColor(R.color.textColorBlack));
                card4.setTextColor(getResources().getColor(R.color.textColorBlack));
            }
        }
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                card1.setTextColor(getResources().getColor(R.color.accent));
                card2.setTextColor(getResources().getColor(R.color.textColorBlack));
                card3.setTextColor(getResources().getColor(R.color.textColorBlack));
                card4.setTextColor(getResources().getColor(R.color.textColorBlack));
                // Fixed slot 1: every call uses slot 1 until another option is chosen.
                cardType = 1;
                cardFlag = false;
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                popupWindow.dismiss();
            }
        });
        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                card1.setTextColor(getResources().getColor(R.color.textColorBlack));
                card2.setTextColor(getResources().getColor(R.color.accent));
                card3.setTextColor(getResources().getColor(R.color.textColorBlack));
                card4.setTextColor(getResources().getColor(R.color.textColorBlack));
                // Fixed slot 2: every call uses slot 2 until another option is chosen.
                cardType = 2;
                cardFlag = false;
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                popupWindow.dismiss();
            }
        });
        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.VISIBLE);
                img4.setVisibility(View.GONE);
                card1.setTextColor(getResources().getColor(R.color.textColorBlack));
                card2.setTextColor(getResources().getColor(R.color.textColorBlack));
                card3.setTextColor(getResources().getColor(R.color.accent));
                card4.setTextColor(getResources().getColor(R.color.textColorBlack));
                // cardFlag set means alternate slots. The first call uses slot 1, then callPhone
                // flips it after each call.
                cardType = 1;
                cardFlag = true;
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                popupWindow.dismiss();
            }
        });
        card4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.VISIBLE);
                card1.setTextColor(getResources().getColor(R.color.textColorBlack));
                card2.setTextColor(getResources().getColor(R.color.textColorBlack));
                card3.setTextColor(getResources().getColor(R.color.textColorBlack));
                card4.setTextColor(getResources().getColor(R.color.accent));
                // Alternating, starting on slot 2. callPhone switches to slot 1 after the first
                // call.
                cardType = 2;
                cardFlag = true;
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                popupWindow.dismiss();
            }
        });

        // WRAP_CONTENT sizing with a ColorDrawable background, outside touch and focus lets a tap
        // outside the popup or the back key close it. popOutShadow dims the activity while the
        // popup is open.
        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popOutShadow(popupWindow);
        popupWindow.showAsDropDown(popupFlag);
    }

    /**
     * Shows the auto-dial settings: a seek bar for the pause between calls, and a stop button that
     * ends the run.
     */
    public void showAutoPopu() {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.popup_auto_call, null, false);

        final TextView textView = popRootView.findViewById(R.id.timeTag);
        SeekBar seekBar = popRootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 3 seconds and progress 7 gives 10. The listener reads the value
                // when it schedules the next call.
                seconds = progress + 3;
                textView.setText("拨打间隔时间（" + seconds + "秒）");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button button = popRootView.findViewById(R.id.stopBtn);

        // This explicit listener handles the button's clicks. It clears all three tag icons as
        // well as stopping the run and its timer.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCall = false;
                ImageView tag = findViewById(R.id.tag);
                ImageView tag1 = findViewById(R.id.tag1);
                ImageView tag2 = findViewById(R.id.tag2);
                tag.setSelected(false);
                tag1.setSelected(false);
                tag2.setSelected(false);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                toolbar.setVisibility(View.GONE);
                setDeleteViewGone();
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popOutShadow(popupWindow);
        popupWindow.showAsDropDown(popupFlag);
    }

    @Override
    public void sendMs(String ms, String phone) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 1);
        } else {
            // The empty check comes after the permission branch, so an empty message still
            // triggers the permission request when the permission is missing.
            if (TextUtils.isEmpty(ms) || TextUtils.isEmpty(phone)) {
                Toast.makeText(this, "手机号或内容不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            SmsManager manager = SmsManager.getDefault();
            // divideMessage splits text longer than one SMS into parts, and each part goes out as
            // its own sendTextMessage call.
            ArrayList<String> strings = manager.divideMessage(ms);
            for (int i = 0; i < strings.size(); i++) {
                manager.sendTextMessage(phone, null, strings.get(i), null, null);
            }
            // No sent or delivery intents are passed, so this toast only means the parts were
            // handed to SmsManager.
            Toast.makeText(this, "短信发送成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the rows of this folder, or every already-phoned client when phoneType is "-1", and
     * refills list and listFlag on success. The network call runs on an IO thread, and parsing
     * happens on the main thread.
     */
    private void getPhone() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response;
                    if (phoneType.equals("-1")) {//查询已拨打
                        response = o.getClient(PhoneActivity.this, "get", "phoned", "true", "1", "");
                    } else {
                        response = o.getClient(PhoneActivity.this, "get", "phone_type_id", phoneType, "1", "");
                    }
                    // The body is read into a string on the IO thread. An IOException emits the
                    // marker "s" instead.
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
                        try {
                            Gson gson = new Gson();
                            // The marker "s" is not a JSON object, so parsing it throws, and the
                            // catch below only stops the refresh spinner.
                            Client result = gson.fromJson(s, Client.class);
                            // Status 0 is success. Status 1 sends the user to login with the
                            // server's message, and any other status shows that message in a
                            // toast.
                            if (result.getStatus() == 0) {
                                list.clear();
                                list.addAll(result.getData());

                                // Each reload gives every row fresh flags, so checkboxes, checks
                                // and open details are all reset.
                                listFlag.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    RecBean bean = new RecBean();
                                    bean.setChecked(false);
                                    bean.setCheckedVisible(false);
                                    bean.setDetail(false);
                                    listFlag.add(bean);
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if (result.getStatus() == 1) {
                                Utils.goToLogin(PhoneActivity.this, result.getMessage());
                            } else {
                                Toast.makeText(PhoneActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            // The spinner is cleared on every parsed outcome, including the login
                            // and error cases.
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Reloads the SMS templates into listMs. msAdapter must already exist, and showMs creates it
     * before calling this.
     */
    private void getSmsExample() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(PhoneActivity.this, "get", "", "");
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
                        // A network failure leaves the current templates as they are.
                        if ("s".equals(s))
                            return;
                        listMs.clear();
                        MsExample msExample = new Gson().fromJson(s, MsExample.class);
                        listMs.addAll(msExample.getData());
                        msAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Adds or edits one template. action is "add" or "edit", as passed by showAddMs and editMs,
     * and a new template carries id 0.
     */
    private void editSmsExample(final String action, final MsExample.DataBean bean) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getSmsExample(PhoneActivity.this, action, "" + bean.getId(), "" + bean.getMessage());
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
                        // The result is not inspected. Templates reload and the edit popup closes
                        // whether or not the server accepted the change.
                        getSmsExample();
                        popupMsEdit.dismiss();
                    }
                });
    }

    @Override
    public void showPhoneStateEdit(final Button v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.dialog_client_type_phone, null, false);
        popRootView.findViewById(R.id.newClient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the add dialog opens. A new type appears in the list
                // once getClientType reloads after the add succeeds.
                popupWindow.dismiss();
                showClientType();
            }
        });
        ListView listView = popRootView.findViewById(R.id.listView);
        listView.setAdapter(mClientAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen type id is kept in clientId for getClientId until another detail
                // opens; the button only shows the name.
                v.setText(listClient.get(position).getName());
                clientId = listClient.get(position).getId();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popOutShadow(popupWindow);
        // The x offset of -100 moves the popup left of the button, and the y offset of 10 puts it
        // slightly below.
        popupWindow.showAsDropDown(v, -100, 10);
    }

    @Override
    public void setCall() {
        // Ends the automatic run. A timer that is already scheduled still fires, but it skips
        // dialing because it checks isCall first.
        isCall = false;
    }

    @Override
    public String getState(int type) {
        // Looks up the type id among listIds. For listClient ids [4, 7], getState(7) finds index 1
        // and returns the second type's name. An unknown id, or types not yet loaded, gives an
        // empty string.
        int ind = listIds.indexOf(type + "");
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
    public void editPhone(final Client.DataBean bean) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.editClient(PhoneActivity.this, bean);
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
                        getPhone();
                    }
                });
    }

    @Override
    public void changeDetail(int position, int type) {
        listFlag.get(position).setDetail(!listFlag.get(position).isDetail());
        // An opened detail starts from its own client's type, so saving it without a pick keeps it.
        if (listFlag.get(position).isDetail())
            clientId = list.get(position).getClient_type_id();
        // The size check keeps the row lookup in callPhone within list.
        if (type == 1 && list.size() > position) {
            time = new Date().getTime() - time;
            // A manual call from the detail ends the run, so the IDLE after it schedules nothing.
            isCall = false;
            callPhone(position);
        }
        for (int i = 0; i < listFlag.size(); i++) {
            if (i != position) {
                listFlag.get(i).setDetail(false);
            }
        }
        // Jumps first, then smooth scrolls. With firstItemPosition 5 it jumps to row 4 and then
        // glides to position.
        if (firstItemPosition != 0) {
            mRecycler.scrollToPosition(firstItemPosition - 1);
        } else {
            mRecycler.scrollToPosition(0);
        }

        mRecycler.smoothScrollToPosition(position);
        // Redraws every row so that all detail toggles show.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v, int position) {
        switch (v.getId()) {
            case R.id.online_report_drag:
                changeDetail(position, 0);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.view_parent_1:
                // Row 0's flag stands for all rows, because showMenu, setDeleteViewGone and
                // getPhone set checkbox visibility on every row together. With checkboxes hidden a
                // tap dials the row; with them shown the tap toggles the row's check.
                if (!listFlag.get(0).isCheckedVisible()) {
                    callPhone(position);
                } else {
                    listFlag.get(position).setChecked(!listFlag.get(position).isChecked());
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            isCall = false;
        } else {
            finish();
        }
    }

    @Override
    public void callPhone(final int position) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            // time is reset just before the dialer starts, so the duration computed on IDLE
            // includes ringing.
            time = new Date().getTime();
            // The phoned mark is set locally right away. requestPermission skips marked rows on
            // the next sequential start.
            list.get(position).setPhoned(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            lastPhoned = position;
            // The row is first reported with "0" through Utils.editPhone. The listener later
            // reports the same client again with the measured seconds.
            Utils.editPhone(this, list.get(position).getId(), "0");
            // ACTION_CALL places the call without a confirmation screen, which is why CALL_PHONE
            // is checked above.
            Intent callIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + list.get(position).getPhone()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cardType == 1) {
                        Toast.makeText(PhoneActivity.this, "预设拨打卡一", Toast.LENGTH_SHORT).show();
                    } else if (cardType == 2) {
                        Toast.makeText(PhoneActivity.this, "预设拨打卡二", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The same slot number, 1 or 2, is stored under every key in dualSimTypes. Whether the
            // slot takes effect depends on which key, if any, the dialer reads.
            for (int i = 0; i < dualSimTypes.length; i++) {
                callIntent.putExtra(dualSimTypes[i], cardType);
            }
            startActivity(callIntent);
            // In alternating mode the slot flips after every call. Starting on 2, the calls go 2,
            // 1, 2, 1; starting on 1, they go 1, 2, 1, 2.
            if (cardFlag) {
                if (cardType == 1) {
                    cardType = 2;
                } else {
                    cardType = 1;
                }
            }
        }
    }

    /**
     * Starts sequential dialling at row i, skipping rows already phoned. It recurses forward and
     * stores the first unphoned index in callPosition. If every row from i on is phoned, nothing
     * is dialled. The row index i must be below list.size().
     */
    public void requestPermission(int i, boolean flag) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else if (i < list.size()) {
            if (!list.get(i).isPhoned()) {
                callPhone(i);
            } else {
                // Example: called with i 2 while rows 2 and 3 are phoned, it recurses to 3 and
                // then 4, leaves callPosition at 4 and dials row 4. Each skipped row adds one
                // stack frame.
                if (i + 1 < list.size()) {
                    callPosition = i + 1;
                    requestPermission(i + 1, false);
                }
            }
        }
    }

    @Override
    public void deleteClient(String id) {
        deleteClientType(id);
    }

    @Override
    public void editClient(int i) {

    }

    /**
     * Deletes a client type on the server and reloads the types on status 0, using the same status
     * handling as getPhone. A network failure is dropped silently.
     */
    private void deleteClientType(final String id) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(PhoneActivity.this, "delete", id, "", "");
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
                        Gson gson = new Gson();
                        ClientType result = gson.fromJson(s, ClientType.class);
                        if (result.getStatus() == 0) {
                            getClientType();
                        } else if (result.getStatus() == 1) {
                            Utils.goToLogin(PhoneActivity.this, result.getMessage());
                        } else {
                            Toast.makeText(PhoneActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Creates a client type named s, passed as the fourth argument of getClientType. Inside
     * accept, s is the response body and shadows the name.
     */
    private void addClientType(final String s) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(PhoneActivity.this, "add", "", s, "");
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
                        Gson gson = new Gson();
                        ClientType result = gson.fromJson(s, ClientType.class);
                        if (result.getStatus() == 0) {
                            getClientType();
                        } else if (result.getStatus() == 1) {
                            Utils.goToLogin(PhoneActivity.this, result.getMessage());
                        } else {
                            Toast.makeText(PhoneActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Dialog for naming a new client type. Confirm sends a non-empty name. Either way the dialog
     * then closes, so an empty name shows a hint and discards the dialog.
     */
    private void showClientType() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_newdir, null, false);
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
                    Toast.makeText(PhoneActivity.this, "请输入客户类型", Toast.LENGTH_SHORT).show();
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

    /**
     * Loads all client types, refilling listClient and rebuilding listIds at the same indexes so
     * getState stays in step. A network failure leaves both lists as they were.
     */
    private void getClientType() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getClientType(PhoneActivity.this, "get", "", "", "");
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
                        if (!"s".equals(s)) {
                            Gson gson = new Gson();
                            ClientType result = gson.fromJson(s, ClientType.class);
                            if (result.getStatus() == 0) {
                                listClient.clear();
                                listClient.addAll(result.getData());
                                mClientAdapter.notifyDataSetChanged();
                                // listIds is rebuilt after listClient has been refilled, so the
                                // two lists have the same length once this block ends.
                                listIds.clear();
                                for (ClientType.DataBean bean : listClient) {
                                    listIds.add(bean.getId() + "");
                                }
                            } else if (result.getStatus() == 1) {
                                Utils.goToLogin(PhoneActivity.this, result.getMessage());
                            } else {
                                Toast.makeText(PhoneActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Asks for confirmation before deleting the template with this id. The local dialog, not the
     * dialog field, is handed to deleteSms to close.
     */
    private void showDeleteMs(final String id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_delete_ms, null, false);
        dialogBuilder.setView(v);
        final AlertDialog deleteDialog = dialogBuilder.create();
        final ImageView delImg = v.findViewById(R.id.confirm);
        ImageView cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSms(id, deleteDialog);
            }
        });

        deleteDialog.show();
    }

    /**
     * Deletes a template, then in every case closes the confirmation, reports the judged result
     * and reloads the templates.
     */
    private void deleteSms(final String id, final AlertDialog dialog) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.deleteSms(PhoneActivity.this, id);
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
                        dialog.dismiss();
                        Utils.judgeResult(PhoneActivity.this, s);
                        getSmsExample();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The result is set before super.onDestroy. The pending auto-dial timer is cancelled and
        // call states are no longer heard, so no call fires or is reported after the screen is
        // gone.
        setResult(RESULT_CANCELED);
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void showMs(final View v, final int i) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_popu, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
        ListView listView = popRootView.findViewById(R.id.listView);
        // msAdapter is assigned before getSmsExample runs, because that request's result notifies
        // it.
        listView.setAdapter(msAdapter = new MsAdapter(this, listMs, this));
        getSmsExample();
        TextView add = popRootView.findViewById(R.id.add);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is looked up in list at the moment send is tapped. The field is
                // cleared even when sendMs sent nothing.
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
                // Tapping a template copies its text into the field, replacing anything typed
                // there.
                edit.setText(listMs.get(position).getMessage());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add popup drops down below the text field.
                showAddMs(edit);
            }
        });
        popupMs = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMs.setBackgroundDrawable(new ColorDrawable());
        popupMs.setOutsideTouchable(true);
        popupMs.setFocusable(true);
        popOutShadow(popupMs);
        popupMs.showAsDropDown(v, -100, 0);
    }

    @Override
    public void deleteMs(int i) {
        // Converts the template's list index into its server id before asking for confirmation.
        showDeleteMs(listMs.get(i).getId() + "");
    }


    /**
     * Popup for a new template, anchored below v. Sending creates it with id 0, and the popup
     * closes when the request returns.
     */
    public void showAddMs(final View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_add, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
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
        popupMsEdit = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMsEdit.setBackgroundDrawable(new ColorDrawable());
        popupMsEdit.setOutsideTouchable(true);
        popupMsEdit.setFocusable(true);
        popOutShadow(popupMsEdit);
        popupMsEdit.showAsDropDown(v);
    }


    @Override
    public void editMs(final int i, View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.ms_edit, null, false);
        final EditText edit = popRootView.findViewById(R.id.edit);
        ImageView cancel = popRootView.findViewById(R.id.cancel);
        edit.setText(listMs.get(i).getMessage());
        ImageView send = popRootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsExample.DataBean ms = new MsExample.DataBean();
                // The id is read from listMs when saving, and listMs is reloaded after each
                // change.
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
        popupMsEdit = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMsEdit.setBackgroundDrawable(new ColorDrawable());
        popupMsEdit.setOutsideTouchable(true);
        popupMsEdit.setFocusable(true);
        popOutShadow(popupMsEdit);
        popupMsEdit.showAsDropDown(v);
    }

    /**
     * Folder menu with rename, delete and a checkbox toggle. It opens only when phoneType is not
     * "-1".
     */
    public void showMenu(final View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.popup_phone, null, false);
        RelativeLayout newDirView = popRootView.findViewById(R.id.newDir);
        newDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
                popupWindow.dismiss();
            }
        });
        RelativeLayout deleteView = popRootView.findViewById(R.id.delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelete();
                popupWindow.dismiss();
            }
        });
        RelativeLayout sortView = popRootView.findViewById(R.id.sort);
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the delete toolbar and flips the checkbox visibility of each row.
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < listFlag.size(); i++) {
                    listFlag.get(i).setCheckedVisible(!listFlag.get(i).isCheckedVisible());
                }
                mAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popOutShadow(popupWindow);
        popupWindow.showAsDropDown(v);
    }

    /**
     * Rename dialog for this folder. The title changes at once, before the server answers, and
     * editPhoneType closes the dialog when its request returns. An empty name keeps the dialog
     * open with a hint.
     */
    private void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_editdir, null, false);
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
                    TextView textView = findViewById(R.id.name);
                    textView.setText(content);
                    editPhoneType(content);
                } else {
                    Toast.makeText(PhoneActivity.this, "请输入文件夹名字", Toast.LENGTH_SHORT).show();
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

    /**
     * Confirms deletion of the whole folder phoneType. On success deletePhoneType finishes the
     * activity; otherwise the dialog stays open.
     */
    private void showDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_delete, null, false);
        dialogBuilder.setView(v);
        dialog = dialogBuilder.create();
        ImageView newBtn = v.findViewById(R.id.confirm);
        ImageView cancelBtn = v.findViewById(R.id.cancel);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhoneType(phoneType);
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


    @Override
    public void setListEdit(List<Boolean> list) {

    }

    @Override
    public void showDeletePhone(int i) {
        listFlag.get(i).setChecked(!listFlag.get(i).isChecked());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public String getSearchContent() {
        return null;
    }

    @Override
    public void showMeInputWindow(EditText e) {
        InputMethodManager imm = (InputMethodManager) e
                .getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, 0);
    }

    /**
     * Renames the current folder on the server and shows a loading dialog while the request runs.
     */
    private void editPhoneType(final String name) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    // Posted from the IO thread before the request starts, so it runs on the main
                    // thread ahead of the result handler below. loadingDialog is therefore set
                    // when accept dismisses it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog = Utils.createLoadingDialog(PhoneActivity.this, "文件夹命名中，请稍等");
                            loadingDialog.show();
                        }
                    });
                    Response response = o.getPhoneType(PhoneActivity.this, "edit", phoneType, name, "");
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
                        loadingDialog.dismiss();
                        // Both dialogs close whatever the outcome, and Utils.judgeResult then
                        // reports the result.
                        dialog.dismiss();
                        Utils.judgeResult(PhoneActivity.this, s);
                    }
                });
    }

    /**
     * Deletes the folder with this id. On status 0 the activity finishes; a network failure is
     * ignored.
     */
    private void deletePhoneType(final String id) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.getPhoneType(PhoneActivity.this, "delete", id, "", "");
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
                        Gson gson = new Gson();
                        ResultBean result = gson.fromJson(s, ResultBean.class);
                        if (result.getStatus() == 0) {
                            finish();
                        } else if (result.getStatus() == 1) {
                            Utils.goToLogin(PhoneActivity.this, result.getMessage());
                        } else {
                            Toast.makeText(PhoneActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Deletes one client by id, closes the dialog field if one was made, and reloads the list when
     * flag is true. btn_delete passes true for each checked row.
     */
    public void deletePhone(final String id, final boolean flag) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    Response response = o.deleteClient(PhoneActivity.this, id);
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
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (flag) {
                            getPhone();
                        }
                        Utils.judgeResult(PhoneActivity.this, s);
                    }
                });
    }

    /**
     * Reacts to call-state changes. On IDLE it reports the duration of the call this screen
     * started. Then, while isCall holds, it schedules the next row after seconds and shows a
     * countdown dialog. OFFHOOK and RINGING are ignored.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://空闲
                    if (list != null && !list.isEmpty() && lastPhoned >= 0) {
                        // Whole seconds since callPhone set time. For example, 65,400 ms becomes
                        // "65".
                        String s = (int) ((new Date().getTime() - time) / 1000) + "";
                        // lastPhoned is the row index callPhone stored, so the duration goes to
                        // the client that was actually dialled, not to callPosition.
                        Utils.editPhone(PhoneActivity.this, list.get(lastPhoned).getId(), s);
                        // Reported once, so the end of a call this screen did not dial adds nothing.
                        lastPhoned = -1;
                    }
                    if (isCall) {
                        // The countdown timer t is handed to the call task, so both timers are
                        // cancelled together when that task fires.
                        final Timer t = secondCount();
                        // The run moves to the next row without skipping phoned ones: after row 4
                        // it dials row 5 whether or not row 5 is already marked. Once callPosition
                        // reaches list.size(), nothing more is scheduled.
                        callPosition++;
                        if (callPosition < list.size()) {
                            timer = new Timer();

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    time = new Date().getTime() - time;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The cancels are posted to the main thread, while the
                                            // dial below goes on running on the Timer thread.
                                            t.cancel();
                                            timer.cancel();
                                        }
                                    });
                                    if (isCall) {
                                        // Uses callPosition as it is when the task fires, not a
                                        // copy taken when it was scheduled.
                                        callPhone(callPosition);
                                    }
                                }
                            };
                            // Title and message are set again for each step. show is skipped if
                            // the dialog is still up from the previous step.
                            progressDialog.setTitle("请稍等");
                            progressDialog.setMessage(seconds + "秒后拨打下一个，点击屏幕取消");
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            if (isCall) {
                                // seconds is read at this point, so a value of 5 gives a 5000 ms
                                // delay. Moving the seek bar only affects later steps.
                                timer.schedule(timerTask, seconds * 1000);
                            }
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    break;

                case TelephonyManager.CALL_STATE_RINGING://响铃
                    break;
            }
        }
    }

    /**
     * Sends every pending number in listNum to the server in one request for folder phoneType,
     * with a loading dialog shown meanwhile.
     */
    private void insertPhones() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog = Utils.createLoadingDialog(PhoneActivity.this, "插入号码中，请稍后");
                            loadingDialog.show();
                        }
                    });
                    String nums = "";
                    // Joins the numbers with commas, so ["123", "456"] becomes "123,456". listNum
                    // is read on the IO thread.
                    for (String s : listNum) {
                        if (nums.isEmpty()) {
                            nums = s;
                        } else {
                            nums += "," + s;
                        }
                    }
                    Response response = o.insertClient(PhoneActivity.this, phoneType, nums);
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
                        loadingDialog.dismiss();
                        // Numbers the server accepted leave the popup's list.
                        if (Utils.judgeResult(PhoneActivity.this, s)) {
                            listNum.clear();
                            numAdapter.notifyDataSetChanged();
                        }
                        // The rows reload whether or not the insert succeeded.
                        getPhone();
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200) {
            ArrayList<String> listNum = data.getStringArrayListExtra("nums");
            // The nums extra replaces the pending list outright rather than adding to it.
            this.listNum.clear();
            this.listNum.addAll(listNum);
            numAdapter.notifyDataSetChanged();
            // The rows are also reloaded on this result.
            getPhone();
        }
    }

    /**
     * Hides every row's checkbox and redraws the list. Checked states are left as they are.
     */
    public void setDeleteViewGone() {
        for (int i = 0; i < listFlag.size(); i++) {
            listFlag.get(i).setCheckedVisible(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs a countdown in seconds alongside the call timer, updating progressDialog once a second.
     * It returns the Timer so the caller can cancel it.
     */
    public Timer secondCount() {
        secondC = seconds;
        final Timer t = new Timer();
        TimerTask tas = new TimerTask() {
            @Override
            public void run() {
                // With seconds 3, the message shows 2 after 1 s and 1 after 2 s. At 3 s the count
                // reaches 0 and the timer cancels itself without updating the text.
                secondC--;
                if (secondC == 0) {
                    t.cancel();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(secondC + "秒后拨打，点击屏幕取消");
                        }
                    });
                }
            }
        };
        // The first tick comes after 1000 ms, then one every 1000 ms.
        t.schedule(tas, 1000, 1000);
        return t;
    }

    /**
     * Import popup listing the pending numbers, with buttons to type a number, pull numbers from
     * NumberActivity, cancel or confirm.
     */
    private void showImport(View v) {
        View popRootView = LayoutInflater.from(this).inflate(R.layout.popup_import_new_phone, null, false);
        TextView newPhone = popRootView.findViewById(R.id.newPhone);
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
                Intent intent = new Intent(PhoneActivity.this, NumberActivity.class);
                // NumberActivity is started with type 1 here and type 2 below, both with request
                // code 1. The numbers come back in onActivityResult.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);
            }
        });

        ImageView wxIn = popRootView.findViewById(R.id.wxIn);
        wxIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhoneActivity.this, NumberActivity.class);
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
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing while listNum is empty, and the popup stays open.
                if (!listNum.isEmpty()) {
                    insertPhones();
                    popupWindow.dismiss();
                }
            }
        });

        ListView listView = popRootView.findViewById(R.id.listNum);
        listView.setAdapter(numAdapter);

        popupWindow = new PopupWindow(popRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popOutShadow(popupWindow);

        // v is the top layout itself, and View.findViewById matches the view it is called on, so r
        // is v. The popup drops 50 px below it.
        RelativeLayout r = v.findViewById(R.id.top);
        popupWindow.showAsDropDown(r, 0, 50);

    }

    /**
     * Dims the whole activity window to 70% opacity while the given popup is open, and restores
     * full opacity when it is dismissed. It sets the popup's dismiss listener, replacing any
     * listener set earlier.
     */
    private void popOutShadow(PopupWindow popupWindow) {
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Dialog for typing one number to add to listNum. A non-empty entry is appended and the dialog
     * closes; an empty one shows a hint and the dialog stays open.
     */
    private void showNewPhone() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_new_phone, null, false);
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
                    // Duplicates are not filtered, so a number typed twice appears twice in the
                    // joined string insertPhones sends.
                    listNum.add(content);
                    numAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    Toast.makeText(PhoneActivity.this, "请输入号码", Toast.LENGTH_SHORT).show();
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

    /**
     * Intent extra keys that callPhone fills with the chosen slot number, 1 or 2. Every key gets
     * the same value.
     */
    public static final String[] dualSimTypes = {
            "subscription",
            "Subscription",
            "com.android.phone.extra.slot",
            "phone",
            "com.android.phone.DialingMode",
            "simId",
            "simnum",
            "phone_type",
            "simSlot"
    };
}
