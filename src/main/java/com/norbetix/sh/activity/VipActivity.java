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

public class VipActivity extends AppCompatActivity {
    private List<String> list = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    static class Products extends ResultBean {
        List<Item> data;

        static class Item {
            String name, price;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        getProduct();
    }

    private void getProduct() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    e.onNext(new OkHttp().getProduct(VipActivity.this).body().string());
                } catch (IOException e1) {
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        Products result = "s".equals(s) ? null : new Gson().fromJson(s, Products.class);
                        if (result != null && result.getStatus() == 0) {
                            list.clear();
                            for (Products.Item item : result.data) {
                                list.add(item.name + "  " + item.price + "元");
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Utils.judgeResult(VipActivity.this, s);
                        }
                    }
                });
    }
}
