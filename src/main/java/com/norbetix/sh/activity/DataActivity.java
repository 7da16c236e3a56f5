/*
 * Shows a list of server rows as one text line each. onCreate ties the list field to an
 * ArrayAdapter and calls load, which runs request() on an IO thread and parses the reply on the
 * main thread. Subclasses replace only request and line, so they reuse the fetch, the parsing and
 * the error path; VipActivity does this for products. A network failure or a non-zero status
 * leaves the shown list as it was and is reported through Utils.judgeResult.
 */
package com.norbetix.sh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.model.ResultBean;
import com.norbetix.sh.network.OkHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class DataActivity extends AppCompatActivity {
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps the
     * same reference.
     */
    private List<String> list = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    /**
     * Reply shape shared by every subclass: status and message from ResultBean plus the rows in
     * data. Gson fills whichever Item fields the reply carries and leaves the others null.
     */
    static class Rows extends ResultBean {
        List<Item> data;

        static class Item {
            String phone, time, duration, name, price;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        load();
    }

    /** The user's call records, newest first. */
    protected Response request() throws IOException {
        return new OkHttp().getCallLog(this);
    }

    /**
     * The 'T' in the time becomes two spaces, and everything from the first '+' on is dropped
     * before the seconds are appended.
     */
    protected String line(Rows.Item item) {
        return item.phone + "  " + item.time.replace("T", "  ").split("\\+")[0] + "  " + item.duration + "秒";
    }

    private void load() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    // Runs on the IO thread, so both the call and the reading of the body stay off
                    // the main thread; one value is emitted per load.
                    e.onNext(request().body().string());
                } catch (IOException e1) {
                    // An IOException from connecting or from reading the body becomes the "s"
                    // marker, so the consumer reports it as a network failure.
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The marker is checked before parsing because "s" is not a JSON object
                        // that Gson could map onto Rows.
                        Rows result = "s".equals(s) ? null : new Gson().fromJson(s, Rows.class);
                        if (result != null && result.getStatus() == 0) {
                            list.clear();
                            for (Rows.Item item : result.data) {
                                list.add(line(item));
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // On failure the raw string goes to judgeResult, which toasts the
                            // network error, sends status 1 to sign-in, or toasts the server
                            // message.
                            Utils.judgeResult(DataActivity.this, s);
                        }
                    }
                });
    }
}
