/*
 * Drives sign-in end to end under Robolectric against the test server. Each test starts with no
 * stored user, and login() reaches LoginActivity by starting MainActivity. codeFor reads back the
 * code issued for a phone, and ShadowToast gives the latest message shown. Outcomes are checked
 * three ways: through the user that Utils stores, whether each activity is finishing, and which
 * activity it starts next.
 */
package com.norbetix.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norbetix.sh.activity.LoginActivity;
import com.norbetix.sh.activity.MainActivity;
import com.norbetix.sh.fragment.GuestFragment;
import com.norbetix.sh.fragment.HomeFragment;
import com.norbetix.sh.fragment.MyFragment;
import com.norbetix.sh.model.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: sign-in, the main screen's three pages, and sign-in again when the server refuses the token. */
public class LoginActivityTest extends AppTest {
    /**
     * Replaces the base sign-in. server() still runs, but the stored user is set to null, so these
     * tests begin signed out unless they store a user themselves.
     */
    @Override
    public void signIn() throws Exception {
        server();
        Utils.setUser(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * With no stored user, MainActivity finishes at once and hands over to LoginActivity. The
     * assertion pins that redirect before next() takes up the started screen.
     */
    private LoginActivity login() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(main.isFinishing());
        return next(main, LoginActivity.class);
    }

    /**
     * Fills the phone and code fields. An empty string clears a field.
     */
    private void type(LoginActivity a, String phone, String code) {
        ((EditText) a.findViewById(R.id.identify)).setText(phone);
        ((EditText) a.findViewById(R.id.code)).setText(code);
    }

    @Test
    public void signInWithTheTextedCodeOpensTheThreePages() throws Exception {
        LoginActivity a = login();
        String phone = "13700000001";
        type(a, phone, "");
        a.findViewById(R.id.getCode).performClick();
        // The code request is asynchronous, so the wait needs both a code on record for the phone
        // and the sent toast.
        waitFor(() -> codeFor(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.login).performClick();
        // Signing in with the code field still empty is asserted without any wait, so the refusal
        // is expected on the click itself.
        assertEquals("请输入手机号和验证码", ShadowToast.getTextOfLatestToast());

        type(a, phone, codeFor(phone));
        a.findViewById(R.id.login).performClick();
        // Sign-in finishes the activity only after the server replies, hence the wait. The stored
        // user's identify must then equal the typed phone.
        waitFor(a::isFinishing);
        assertEquals(phone, Utils.getUser(a).getIdentify());
        MainActivity main = next(a, MainActivity.class);
        // Home is the first fragment in the list. The indices checked below rely on guest being
        // opened before me, and switching tabs must hide home rather than remove it.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        main.findViewById(R.id.tabGuest).performClick();
        main.findViewById(R.id.tabMe).performClick();
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof GuestFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(2) instanceof MyFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(0).isHidden());
    }

    @Test
    public void aWrongCodeStaysOnSignIn() throws Exception {
        LoginActivity a = login();
        type(a, "13700000002", "");
        a.findViewById(R.id.getCode).performClick();
        waitFor(() -> codeFor("13700000002") != null);
        // Guarantees a wrong code whatever was issued. If the real code is 000000 the test types
        // 111111; otherwise it types 000000.
        type(a, "13700000002", "000000".equals(codeFor("13700000002")) ? "111111" : "000000");
        a.findViewById(R.id.login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must keep the screen open, store no user and start no activity.
        assertFalse(a.isFinishing());
        assertNull(Utils.getUser(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aRefusedTokenLandsOnSignIn() throws Exception {
        // Stores a user carrying a token the server is expected to reject, so MainActivity's first
        // request is refused.
        Utils.setUser(RuntimeEnvironment.getApplication(),
                new Gson().fromJson("{\"user_id\":1,\"identify\":\"1\",\"token\":\"gone\"}", LoginInfo.DataBean.class));
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The refusal arrives asynchronously. Once MainActivity finishes, the test checks the
        // toast, the cleared user and the LoginActivity launch.
        waitFor(main::isFinishing);
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(Utils.getUser(main));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
