/*
 * Each test builds screens through StubServerSession: signIn for a ready dashboard and loginForm
 * for a filled form. Replies arrive later, so checks poll with await. A SignalingSocket stands in
 * for a second client that signs in as an operator, reads the server's commands and sends its own.
 * The server address lives in the liveoperator.server.url system property, and the test that
 * changes it always restores it to the stub server's baseUrl. The private helpers press the button
 * and wait for an error text, read texts and field errors, and wait for the next started activity.
 */
package net.calrinex.liveoperator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import app.command.DmCommand;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static net.calrinex.liveoperator.StubServerSession.await;
import static net.calrinex.liveoperator.StubServerSession.loginForm;
import static net.calrinex.liveoperator.StubServerSession.server;
import static net.calrinex.liveoperator.StubServerSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in through LoginActivity against the stub server: password, SSO, the errors, remember-me
 * and the trial check; a second client on a socket sees and messages the signed-in operator.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInReachesDashboardAndServerSeesOperatorOnline() throws Exception {
        // Signing in shows the operator's full name on the dashboard.
        MainActivity main = signIn("anna", "anna2024");
        assertEquals("Anna Rossi", text(main, R.id.operatorName));
        try (SignalingSocket marco = SignalingSocket.operator("marco", "marco2024")) {
            // Marco's socket gets an OPERATORS command listing each operator as Nick0, Status0 and
            // so on up to Count. If anna is missing, status stays null and the assert fails.
            await("the operators", () -> marco.has("OPERATORS", null));
            DmCommand list = marco.first("OPERATORS", null);
            String status = null;
            for (int i = 0; i < Integer.parseInt(list.getParameter("Count")); i++) {
                if ("anna".equals(list.getParameter("Nick" + i))) status = list.getParameter("Status" + i);
            }
            assertEquals("0", status);
        }
    }

    @Test
    public void serverRefusalsShowTheirReason() throws Exception {
        // One form is reused for all four refusals; fill rewrites all three fields each time.
        LoginActivity login = loginForm("12345", "anna", "wrong-password");
        attempt(login, R.string.generic_login_failure_reason);
        fill(login, "99999", "anna", "anna2024");
        attempt(login, R.string.bad_companycode);
        // A refused company code leaves that field empty, and a refused nickname clears the
        // nickname field the same way.
        assertEquals("", text(login, R.id.companycode));
        fill(login, "12345", "nobody", "anna2024");
        attempt(login, R.string.bad_name);
        assertEquals("", text(login, R.id.nickname));
        fill(login, "12345", "luca", "whatever");
        // luca is known to the server but has no password set, which gets its own message.
        attempt(login, R.string.login_failed_password_not_set);
    }

    @Test
    public void unreachableServerShowsNetworkProblem() throws Exception {
        LoginActivity login = loginForm("12345", "anna", "anna2024");
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("liveoperator.server.url", "http://127.0.0.1:" + closedPort);
        try {
            attempt(login, R.string.isp_problem);
        } finally {
            System.setProperty("liveoperator.server.url", server().baseUrl());
        }
    }

    @Test
    public void droppedSignalingReturnsToSignIn() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        // anna signs in elsewhere: the server closes the app's signaling connection.
        try (SignalingSocket elsewhere = SignalingSocket.operator("anna", "anna2024")) {
            // The app answers the closed connection by starting LoginActivity, finishing the
            // dashboard and showing the network-problem toast. The second socket stays open while
            // this is checked.
            assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
            assertTrue(main.isFinishing());
            assertEquals(main.getString(R.string.isp_problem), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void invalidFormSendsNothing() throws Exception {
        // An empty form sets the required error on all three fields.
        LoginActivity login = loginForm("", "", "");
        login.findViewById(R.id.login_button).performClick();
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, error(login, R.id.companycode));
        assertEquals(required, error(login, R.id.nickname));
        assertEquals(required, error(login, R.id.password));
        // "12a45" fails only the company-code check; the nickname field, now filled, has no error.
        fill(login, "12a45", "anna", "anna2024");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_company_code), error(login, R.id.companycode));
        assertNull(error(login, R.id.nickname));
        // Waiting and then running the main looper gives any started request time to show itself.
        // The hidden progress view and the empty error text show that none was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(View.VISIBLE, login.findViewById(R.id.login_progress).getVisibility());
        assertEquals("", text(login, R.id.error_text));
    }

    @Test
    public void credentialsPrefillTheNextSignInOnlyWhenRemembered() throws Exception {
        // With remember checked, the next form comes up filled. Unchecking it and signing in again
        // leaves the form after that empty.
        signInRemembering();
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("12345", text(next, R.id.companycode));
        assertEquals("anna", text(next, R.id.nickname));
        assertEquals("anna2024", text(next, R.id.password));
        CheckBox remember = next.findViewById(R.id.rememberCreds_cb);
        assertTrue(remember.isChecked());
        remember.setChecked(false);
        next.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), started(next).getComponent().getClassName());
        LoginActivity after = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("", text(after, R.id.companycode));
        assertEquals("", text(after, R.id.nickname));
        assertEquals("", text(after, R.id.password));
        assertTrue(!((CheckBox) after.findViewById(R.id.rememberCreds_cb)).isChecked());
    }

    @Test
    public void googleSignInOpensBrowserAndRedirectSignsIn() throws Exception {
        signInRemembering(); // the redirect's sign-in takes the remembered company code
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The Google button starts a VIEW intent to the server's /sso/ page, and fetching that
        // page with OkHttp plays the browser's part.
        login.findViewById(R.id.sso_google).performClick();
        Intent browser = started(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server().baseUrl() + "/sso/"));
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(browser.getDataString()).build()).execute()) {
            assertEquals(200, page.code());
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("calrinex://ssoredirect"));
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, redirect).setup().get();
        assertEquals(MainActivity.class.getName(), started(back).getComponent().getClassName());
    }

    @Test
    public void expiredTrialShowsDialogAndConnectsNothing() throws Exception {
        signInRemembering(); // the form that confirmLogin would use holds valid credentials
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // confirmLogin is called directly, and running the main looper lets its dialog appear.
        login.confirmLogin();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.txt_trial_expired), shadowOf(dialog).getMessage().toString());
        // Confirming the trial dialog and waiting a second still starts no activity, so no
        // connection to the dashboard is made.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A second client on a socket chats with the signed-in operator. */
    @Test
    public void messageFromSocketOperatorCountsAsUnseenOnDashboard() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        // The count must read "0" before the message, so the later "1" comes from this message
        // alone.
        await("the unseen count", () -> "0".equals(text(main, R.id.unseenCount)));
        try (SignalingSocket marco = SignalingSocket.operator("marco", "marco2024")) {
            // Marco addresses the message to anna@opr, which raises anna's unseen count to 1.
            marco.send("OPR_MSG", "Hello Anna", "To", "anna@opr");
            await("the unseen message", () -> "1".equals(text(main, R.id.unseenCount)));
        }
    }

    // --- helpers ---

    private static void signInRemembering() throws Exception {
        LoginActivity login = loginForm("12345", "anna", "anna2024");
        ((CheckBox) login.findViewById(R.id.rememberCreds_cb)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
    }

    /**
     * Presses sign in and waits until the error text equals the given string resource.
     */
    private static void attempt(LoginActivity login, int message) {
        login.findViewById(R.id.login_button).performClick();
        String expected = login.getString(message);
        await(expected, () -> expected.equals(text(login, R.id.error_text)));
    }

    private static void fill(LoginActivity login, String company, String nick, String password) {
        ((EditText) login.findViewById(R.id.companycode)).setText(company);
        ((EditText) login.findViewById(R.id.nickname)).setText(nick);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field has no error, so assertNull can check that a field passed.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return (error == null) ? null : error.toString();
    }

    private static Intent started(Activity activity) {
        // The one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity consumes it and captured locals must be effectively final.
        Intent[] intent = new Intent[1];
        await("an activity started", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }
}
