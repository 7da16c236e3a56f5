/*
 * Signs the user in with a phone number and a texted code. click handles both buttons: the
 * get-code button needs only the number, and any other view needs both fields. request sends
 * either call on an IO thread and handles the reply on the main thread. A successful login stores
 * the user through Utils.setUser and replaces this screen with MainActivity, which reads that
 * stored user when it starts.
 */
package com.norbetix.sh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.norbetix.sh.R;
import com.norbetix.sh.Utils;
import com.norbetix.sh.model.LoginInfo;
import com.norbetix.sh.network.OkHttp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * Sign-in with the phone number (identify) and the code that NetAddress.sms texts to it.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText identify, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        identify = findViewById(R.id.identify);
        code = findViewById(R.id.code);
    }

    /**
     * Both fields are read before the button is checked; when a code is requested, c is passed
     * along but sendCode never receives it.
     */
    public void click(View v) {
        final String phone = identify.getText().toString();
        final String c = code.getText().toString();
        // Any view other than the get-code button is treated as the sign-in button.
        if (v.getId() == R.id.getCode) {
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else {
                request(false, phone, c);
            }
        } else if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(c)) {
            Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
        } else {
            request(true, phone, c);
        }
    }

    private void request(final boolean login, final String phone, final String c) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                OkHttp o = new OkHttp();
                try {
                    // The login flag picks the call: login sends the number and the code, sendCode
                    // sends only the number. Either body is read here, on the IO thread.
                    e.onNext((login ? o.login(LoginActivity.this, phone, c) : o.sendCode(LoginActivity.this, phone)).body().string());
                } catch (IOException e1) {
                    // Any IOException becomes the "s" marker that judgeResult shows as a network
                    // failure.
                    e.onNext("s");
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // A code request, or any failed call, is shown through judgeResult. It
                        // toasts the server message on status 0 as well, so that message confirms
                        // a sent code.
                        if (!login || "s".equals(s)) {
                            Utils.judgeResult(LoginActivity.this, s);
                            return;
                        }
                        // A login reply is parsed as LoginInfo, so its data holds the user id, the
                        // number and the token.
                        LoginInfo result = new Gson().fromJson(s, LoginInfo.class);
                        // Status 0 stores the user before MainActivity starts, because
                        // MainActivity goes back to sign-in when no user is stored. Calling finish
                        // removes this screen from the back stack. Other statuses only toast here,
                        // without the status-1 redirect that judgeResult would make.
                        if (result.getStatus() == 0) {
                            Utils.setUser(LoginActivity.this, result.getData());
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
