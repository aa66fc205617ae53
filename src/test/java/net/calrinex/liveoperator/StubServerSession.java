package net.calrinex.liveoperator;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stub server, started once in this JVM on free ports with the app's settings
 * pointing at it, and the sign-in through LoginActivity as a user does it.
 */
public final class StubServerSession {

    /**
     * Guarded by the class lock in server().
     */
    private static StubServer server;

    private StubServerSession() {}

    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            // The URL properties are set right after start. Callers run server() before any
            // activity, so the app reads the stub's address.
            server = StubServer.start(0, 0);
            System.setProperty("liveoperator.server.url", server.baseUrl());
            System.setProperty("liveoperator.sso.url", server.baseUrl());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is ten seconds. The condition is checked after each idle, so posted results
        // are seen.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that holds at the last look
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The pause lets network threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the sign-in screen with its form filled in (the button not pressed yet).
     */
    public static LoginActivity loginForm(String company, String nick, String password) throws IOException {
        // Started before the activity exists, so its server URLs point at the stub.
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.companycode)).setText(company);
        ((EditText) login.findViewById(R.id.nickname)).setText(nick);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /**
     * Signs in through LoginActivity and opens the dashboard it starts.
     */
    public static MainActivity signIn(String nick, String password) throws IOException {
        // This company code matches the one SignalingSocket.operator posts.
        LoginActivity login = loginForm("12345", nick, password);
        login.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent[] started = new Intent[1];
        // A one-element array, because the lambda needs a final variable to keep the intent it
        // found.
        await("the dashboard", () -> (started[0] = shadow.getNextStartedActivity()) != null);
        // The first activity started must be the dashboard.
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }
}
