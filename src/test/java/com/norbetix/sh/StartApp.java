package com.norbetix.sh;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.norbetix.sh.activity.LoginActivity;
import com.norbetix.sh.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: starts the API stand-in and the launcher with nobody
 * signed in, and prints the screen it shows.
 */
public class StartApp extends AppTest {
    @Override
    public void signIn() throws Exception {
        System.out.println("API stand-in: " + server());
    }

    @Test
    public void start() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        LoginActivity login = next(main, LoginActivity.class);
        assertNotNull(login);
        System.out.println("First screen (" + login.getClass().getSimpleName() + "): "
                + texts(login.getWindow().getDecorView()));
    }
}
