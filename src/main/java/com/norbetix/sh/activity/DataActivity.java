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

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class DataActivity extends AppCompatActivity {
    private List<String> list = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    static class CallLogs extends ResultBean {
        List<Item> data;

        static class Item {
            String phone, time, duration;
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
        getCallLog();
    }

    private void getCallLog() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    e.onNext(new OkHttp().getCallLog(DataActivity.this).body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        CallLogs result = "s".equals(s) ? null : new Gson().fromJson(s, CallLogs.class);
                        if (result != null && result.getStatus() == 0) {
                            list.clear();
                            for (CallLogs.Item item : result.data) {
                                String time = item.time.replace("T", "  ").split("\\+")[0];
                                list.add(item.phone + "  " + time + "  " + item.duration + "秒");
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Utils.judgeResult(DataActivity.this, s);
                        }
                    }
                });
    }
}
