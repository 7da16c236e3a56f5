package com.norbetix.sh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetix.sh.model.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs the app against the API stand-in (stubs/api_server.py), started once per JVM; each test
 * signs in as a new user, so its data starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final OkHttpClient http = new OkHttpClient();
    protected String token;
    protected String identify;
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    /** The stand-in's address; starts it (again, on the same port) when it is not running. */
    static synchronized String server() throws Exception {
        String pid = System.getProperty("sh.api.pid");
        if (pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false))
            return System.getProperty("sh.api");
        String url = System.getProperty("sh.api", "http://127.0.0.1:0/");
        File log = File.createTempFile("api", ".log");
        Process p = new ProcessBuilder("python3", "-u", "stubs/api_server.py", url.replaceAll(".*:(\\d+)/$", "$1"))
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 10_000;
        Matcher m;
        do {
            Thread.sleep(20);
            m = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/").matcher(Files.readString(log.toPath()));
        } while (!m.find() && System.currentTimeMillis() < deadline);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("sh.api.log", log.getPath());
        System.setProperty("sh.api.pid", "" + p.pid());
        System.setProperty("sh.api", m.group());
        return m.group();
    }

    /** Stops the stand-in, as if the server could not be reached; the next server() starts it again. */
    protected static void stopServer() throws Exception {
        ProcessHandle.of(Long.parseLong(System.getProperty("sh.api.pid"))).ifPresent(h -> {
            h.destroy();
            h.onExit().join();
        });
    }

    /** The last sign-in code that the stand-in printed for this number. */
    protected static String codeFor(String identify) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(new File(System.getProperty("sh.api.log")).toPath())) {
            if (line.startsWith("code " + identify + " "))
                code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    @Before
    public void signIn() throws Exception {
        RxJavaPlugins.setErrorHandler(crashes::add);
        server();
        identify = "139" + (System.nanoTime() % 100000000L + 100000000L);
        api("captcha_sms", "identify", identify);
        for (int i = 0; i < 100 && codeFor(identify) == null; i++)
            Thread.sleep(20);
        JsonObject reply = api("user", "action", "login", "identify", identify, "code", codeFor(identify));
        LoginInfo info = new com.google.gson.Gson().fromJson(reply, LoginInfo.class);
        token = info.getData().getToken();
        Utils.setUser(RuntimeEnvironment.getApplication(), info.getData());
    }

    /** A reply that no subscriber could take; on a device it ends the app. */
    @After
    public void noCrash() throws Exception {
        idle();
        assertTrue("crashed: " + crashes, crashes.isEmpty());
    }

    /** One call to the stand-in as the signed-in user, as the app makes it. */
    protected JsonObject api(String resource, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2)
            form.add(fields[i], fields[i + 1]);
        Request.Builder r = new Request.Builder().url(server() + "v1/" + resource).post(form.build());
        if (token != null)
            r.header("token", token);
        return JsonParser.parseString(http.newCall(r.build()).execute().body().string()).getAsJsonObject();
    }

    protected int addFolder(String name, int sort) throws Exception {
        api("phone_type", "action", "add", "name", name, "sort", "" + sort);
        for (com.google.gson.JsonElement e : api("phone_type", "action", "get").getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name))
                return e.getAsJsonObject().get("id").getAsInt();
        }
        throw new AssertionError(name);
    }

    /** Lets the io threads answer and runs what they post, until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Robolectric has no SMS service, which SmsManager.divideMessage asks for the subscription. */
    protected static void smsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
    }

    protected static void idle() throws Exception {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /** The row view at position, laid out. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under root (an empty field by its [hint]), joined by " | ". */
    protected static String texts(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) root;
            b.append(t.getText().length() > 0 ? t.getText() : t.getHint() != null ? "[" + t.getHint() + "]" : "").append(" | ");
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                b.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return b.toString();
    }
}
