/*
 * Drives whole remote sessions through the real screens. The local signIn keeps the dashboard's
 * ActivityController in the dashboard field. started and nextViewer find the screens the dashboard
 * starts, and open and session build them with Robolectric after pausing the dashboard. The
 * viewer's controller and intent are stored so tests can pause it or hand its result back. The
 * server side is checked on its own through assistances(), which signs in over HTTP as another
 * operator and reads the assistance list newest first. A session needs takeMario before the viewer
 * is built, and the assistance count is read first so the wait can see one more row.
 */
package net.calrinex.liveoperator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import app.controller.UrlBuilder;
import app.welledex.ChatDialogFragment;
import app.welledex.PeerListFragment;

import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.viewer.LvcCanvasActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static net.calrinex.liveoperator.StubServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote session against the stub server, started as the app starts it: from the agents list
 * (remote access) or the waiting customers (take), through the controller's set-up (id 3) to the
 * viewer stand-in, then the session's dialogs and its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    /**
     * Set by signIn; every lookup of started activities reads this activity's shadow.
     */
    private ActivityController<MainActivity> dashboard;
    /**
     * Set when a test builds the viewer; used to pause it before the dashboard resumes.
     */
    private ActivityController<LvcCanvasActivity> viewer;
    /**
     * The intent the viewer was built from, needed to return the viewer's result to the dashboard
     * with receiveResult.
     */
    private Intent viewerIntent;
    /**
     * Every socket a test opens is added here so that closeSockets closes all of them.
     */
    private final List<SignalingSocket> sockets = new ArrayList<>();

    @After
    public void closeSockets() throws Exception {
        for (SignalingSocket socket : sockets) socket.close();
    }

    // --- starting a session ---

    @Test
    public void remoteAccessToAnOnlineAgentOpensTheViewerWithItsSocksSettings() throws Exception {
        // Page 0 of the agents navigation lists pc-reception for anna.
        openAgent("anna", "anna2024", 0, "pc-reception");
        Thread.sleep(1000); // the set-up (id 3) comes before the dashboard shows again: it waits for it
        dashboard.resume();
        // Remote access to an agent sends the set-up's SOCKS settings: local address, port 1080,
        // the operator's nick as login, type 3 and application data "RA.A". Host control and
        // restart are on and user control is off, the opposite of taking a customer below.
        Bundle connection = nextViewer().getBundleExtra(LvcCanvasActivity.CONNECTION);
        assertEquals("127.0.0.1", connection.getString("SocksAddress"));
        assertEquals(1080, connection.getInt("SocksPort"));
        assertEquals("anna", connection.getString("SocksLogin"));
        assertEquals(3, connection.getInt("SocksType"));
        assertEquals("RA.A", connection.getString("SocksApplicationData"));
        assertTrue(connection.getBoolean("RemoteRestartEnabled"));
        assertTrue(connection.getBoolean("HostControlEnabled"));
        assertFalse(connection.getBoolean("UserControlEnabled"));
    }

    @Test
    public void remoteAccessRefusedByTheServerShowsTheErrorAndStartsNoViewer() throws Exception {
        // Among the agents marco views, srv-accounting is online but only anna may control it: id 3 answers 403.
        Activity agents = openAgent("marco", "marco2024", 1, "srv-accounting");
        dashboard.resume();
        String error = agents.getString(R.string.err_agents);
        // Waits until the latest toast shows the err_agents text.
        await("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        ShadowActivity.IntentForResult next;
        // Drains every recorded start of the dashboard and fails if any is the viewer; the loop
        // ends when the queue is empty.
        while ((next = shadowOf(dashboard.get()).getNextStartedActivityForResult()) != null) {
            assertNotEquals(LvcCanvasActivity.class.getName(), next.intent.getComponent().getClassName());
        }
    }

    @Test
    public void takingAWaitingCustomerOpensTheViewerAndTellsHim() throws Exception {
        SignalingSocket mario = customer();
        // takeMario returns the viewer intent, whose bundle grants user control instead of host
        // control.
        Bundle connection = takeMario().getBundleExtra(LvcCanvasActivity.CONNECTION);
        assertTrue(connection.getBoolean("UserControlEnabled"));
        assertFalse(connection.getBoolean("HostControlEnabled"));
        // The customer must receive TAKEN with From set to the signed-in operator.
        await("TAKEN at the customer", () -> mario.has("TAKEN", null) && "anna@opr".equals(mario.first("TAKEN", null).getParameter("From")));
    }

    // --- in the session ---

    @Test
    public void customerChatOpensTheChatDialogAndTheAnswerReachesHim() throws Exception {
        SignalingSocket mario = customer();
        LvcCanvasActivity canvas = session();
        // No dialog is opened by hand: a customer message has to make the chat dialog appear with
        // its text.
        mario.send("CHAT_MSG", "my printer is jammed");
        await("the chat dialog", () -> chatLines(canvas).contains("my printer is jammed"));
        ChatDialogFragment chat = (ChatDialogFragment) dialog(canvas, "chat_dialog");
        // Shown, the dialog takes the next message; the controller's reader thread learns so.
        ChatMsg next = new ChatMsg("mario@user", "it blinks red", false);
        // Like the operator chat test, the call runs on its own thread and must return true
        // because the dialog is showing.
        FutureTask<Boolean> taken = new FutureTask<>(() -> UserInterfaceSwitcher.getInstance().onChatMessage(next));
        new Thread(taken).start();
        await("the dialog's answer", taken::isDone);
        assertTrue(taken.get());
        assertTrue(chatLines(canvas).contains("it blinks red"));
        ((EditText) chat.getDialog().findViewById(R.id.txtMessage)).setText("open the front tray");
        chat.getDialog().findViewById(R.id.btnSend).performClick();
        // The sent line is in the dialog at once, while its delivery to the customer is polled.
        assertTrue(chatLines(canvas).contains("open the front tray"));
        await("the answer at mario", () -> mario.has("CHAT_MSG", "open the front tray"));
    }

    @Test
    public void invitingAnOperatorFromTheViewerMenuSendsHimTheInvitation() throws Exception {
        // Needed because session takes this customer; the socket itself is not used further.
        customer();
        SignalingSocket marco = SignalingSocket.operator("marco", "marco2024");
        sockets.add(marco);
        LvcCanvasActivity canvas = session();
        // Menu item 2 opens the operators_list dialog, where marco is the only operator online,
        // hence a count of 1.
        menu(canvas, 2);
        ListView operators = dialog(canvas, "operators_list").getDialog().findViewById(R.id.listOperators);
        await("marco listed", () -> operators.getAdapter() != null && operators.getAdapter().getCount() == 1);
        // Clicking position 0 with no row view invites marco; INVITE must reach him from anna@opr.
        operators.performItemClick(null, 0, 0);
        await("the invitation at marco", () -> marco.has("INVITE", null) && "anna@opr".equals(marco.first("INVITE", null).getParameter("From")));
    }

    @Test
    public void customerInfoShowsTheContactOfTheSessionsCustomer() throws Exception {
        customer();
        LvcCanvasActivity canvas = session();
        menu(canvas, 1);
        TextView name = dialog(canvas, "assistance_info").getDialog().findViewById(R.id.customerName);
        // The contact text comes from the server asynchronously, so it is polled until it matches.
        await("mario's contact", () -> "Mario Neri Neri Stampa".equals(name.getText().toString()));
    }

    @Test
    public void renameShowsTheCurrentNameAndRenamesTheAssistance() throws Exception {
        customer();
        LvcCanvasActivity canvas = session();
        // The current name is read from the server before the dialog opens, so the dialog's
        // content can be compared with it.
        String current = newest("name");
        menu(canvas, 3);
        AlertDialog rename = (AlertDialog) dialog(canvas, "assistance_detail").getDialog();
        EditText field = rename.findViewById(R.id.renameText);
        // The field becomes visible once the current name is loaded; only then is its text
        // compared.
        await("the current name", () -> field.getVisibility() == View.VISIBLE);
        assertEquals(current, field.getText().toString());
        field.setText("Printer jam");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button saves, and the new name is polled at the server.
        await("the new name at the server", () -> "Printer jam".equals(newest("name")));
    }

    @Test
    public void aFileOfferIsAcceptedOrRefusedFromItsDialog() throws Exception {
        SignalingSocket mario = customer();
        session();
        // FILE_OFFER has no text, only Name and Size; offer finds the dialog titled with that
        // name, and its positive button must send FILE_ACCEPT.
        mario.send("FILE_OFFER", null, "Name", "printer.log", "Size", "2048");
        offer("printer.log").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("FILE_ACCEPT at mario", () -> mario.has("FILE_ACCEPT", null));
        mario.send("FILE_OFFER", null, "Name", "dump.bin", "Size", "99");
        // The negative button on the second offer must send FILE_REFUSE.
        offer("dump.bin").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("FILE_REFUSE at mario", () -> mario.has("FILE_REFUSE", null));
    }

    /** The server's notices: the alarm line after the sign-in, a link warning that redraws the viewer. */
    @Test
    public void serverNoticesShowTheAlarmLineAndAWarningRefreshesTheViewer() throws Exception {
        SignalingSocket mario = customer();
        LvcCanvasActivity canvas = session();
        TextView alarm = dashboard.get().findViewById(R.id.alarmText);
        // The alarm line is on the dashboard and appears asynchronously after sign-in.
        await("the alarm line", () -> alarm.getVisibility() == View.VISIBLE);
        assertEquals("Reception PC: Disk C:", alarm.getText().toString());
        // bytesRecv is a private long of the viewer, read by reflection as a baseline; after the
        // WARNING with Code 1 it must grow.
        long drawn = ReflectionHelpers.getField(canvas, "bytesRecv");
        mario.send("WARNING", "slow link", "To", "anna@opr", "Code", "1");
        await("the viewer redrawn", () -> (long) ReflectionHelpers.getField(canvas, "bytesRecv") > drawn);
    }

    // --- the end of the session ---

    @Test
    public void leavingTheViewerReportsTheTrafficAndClosesTheSession() throws Exception {
        SignalingSocket mario = customer();
        // Back press, then pausing the viewer and resuming the dashboard, reproduce a return to
        // the dashboard.
        session().onBackPressed();
        viewer.pause();
        dashboard.resume();
        await("CLOSE at mario", () -> mario.has("CLOSE", null));
        await("the assistance closed", () -> "closed".equals(newest("status")));
        // The closed assistance must record received bytes.
        assertTrue(Long.parseLong(newest("bytes_recv")) > 0);
    }

    @Test
    public void theLogoutPromptEndsTheSessionThenSignsOutSilently() throws Exception {
        customer();
        LvcCanvasActivity canvas = session();
        // Menu item 5 asks for confirmation with the logoff_message text.
        menu(canvas, 5);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(canvas.getString(R.string.logoff_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the viewer closing", canvas::isFinishing);
        viewer.pause();
        // The viewer's result reaches the screen that started it (request code 4), which signs out.
        shadowOf(dashboard.get()).receiveResult(viewerIntent, shadowOf(canvas).getResultCode(), null);
        dashboard.resume();
        // The dashboard finishes and LoginActivity is started, with no toast shown on the way.
        await("back to the sign-in", () -> dashboard.get().isFinishing());
        started(LoginActivity.class);
        assertNull("no connection-problem message", ShadowToast.getTextOfLatestToast());
        await("the assistance closed", () -> "closed".equals(newest("status")));
        // The closed assistance must record sent bytes.
        assertTrue(Long.parseLong(newest("bytes_sent")) > 0);
    }

    @Test
    public void restartingTheAgentEndsTheSessionAndReopensItWhenTheAgentIsBack() throws Exception {
        openAgent("anna", "anna2024", 0, "pc-reception");
        dashboard.resume();
        Intent first = nextViewer();
        // The dashboard is paused before the viewer is built, as a real switch of screens would
        // do.
        dashboard.pause();
        viewer = Robolectric.buildActivity(LvcCanvasActivity.class, first).setup();
        // Menu item 4 restarts the agent and finishes the viewer at once.
        menu(viewer.get(), 4);
        assertTrue(viewer.get().isFinishing());
        viewer.pause();
        dashboard.resume();
        // The server marks the assistance restarting, and the dashboard then starts a second
        // viewer on its own.
        await("the agent restarting", () -> "restarting".equals(newest("status")));
        Intent again = nextViewer();
        assertTrue(again.getBundleExtra(LvcCanvasActivity.CONNECTION).getBoolean("HostControlEnabled"));
        dashboard.pause();
        Robolectric.buildActivity(LvcCanvasActivity.class, again).setup();
        // Building the second viewer returns the newest assistance to open, still for
        // pc-reception.
        await("the same assistance open again", () -> "open".equals(newest("status")));
        assertEquals("pc-reception", newest("agent"));
    }

    // --- helpers ---

    private MainActivity signIn(String nick, String password) throws Exception {
        // Keeps the dashboard's controller, read from the shadow's private controller field, so
        // the tests can pause and resume the dashboard later.
        MainActivity main = StubServerSession.signIn(nick, password);
        dashboard = ReflectionHelpers.getField(shadowOf(main), "controller");
        return main;
    }

    /** The screen the dashboard started; the dashboard goes to the background. */
    private <T extends Activity> T open(Class<T> type) {
        // started consumes the start, and the dashboard is paused before the new screen is built
        // on top.
        Intent intent = started(type).intent;
        dashboard.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity of that kind started (Robolectric lists every start of the app). */
    private ShadowActivity.IntentForResult started(Class<?> type) {
        // Polls because starts follow server answers. Entries of other classes are consumed while
        // passed over, so they cannot be found later. The array carries the match out of the
        // lambda.
        ShadowActivity shadow = shadowOf(dashboard.get());
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(type.getSimpleName() + " started", () -> {
            while ((next[0] = shadow.getNextStartedActivityForResult()) != null) {
                if (next[0].intent.getComponent().getClassName().equals(type.getName())) return true;
            }
            return false;
        });
        return next[0];
    }

    /** Signs in, opens the agents list and picks remote access to the agent; the list closes. */
    private Activity openAgent(String nick, String password, int page, String agent) throws Exception {
        signIn(nick, password).findViewById(R.id.video).performClick();
        AgentsListActivity agents = open(AgentsListActivity.class);
        // Selects the navigation page; page 0 and page 1 list different agents.
        agents.onNavigationItemSelected(page, page);
        PeerListFragment list = (PeerListFragment) agents.getSupportFragmentManager().findFragmentByTag("AgentsListFragment");
        int[] position = new int[1];
        // items stays null until loaded; indexOf(null) gives -1 when no row's nick matches, so the
        // wait continues until the agent is listed.
        await(agent + " listed", () -> list.items != null
                && (position[0] = list.items.indexOf(list.items.stream().filter(row -> agent.equals(((Map) row).get("nick"))).findFirst().orElse(null))) >= 0);
        ((ListView) agents.findViewById(R.id.peerlist)).performItemClick(null, position[0], position[0]);
        // The row click shows an androidx AlertDialog of options; item 0, remote access, must be
        // enabled for the agent.
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue("remote access offered", options.getAdapter().isEnabled(0));
        options.performItemClick(null, 0, 0);
        assertTrue(agents.isFinishing());
        return agents;
    }

    /** The viewer the dashboard starts (request code 4). */
    private Intent nextViewer() {
        ShadowActivity.IntentForResult viewer = started(LvcCanvasActivity.class);
        // Request code 4 is the code under which the dashboard receives the viewer's result, as
        // the logout test relies on.
        assertEquals(4, viewer.requestCode);
        return viewer.intent;
    }

    private SignalingSocket customer() throws Exception {
        SignalingSocket mario = SignalingSocket.customer("mario");
        sockets.add(mario);
        return mario;
    }

    /** anna takes mario from the waiting page; the page closes and the dashboard starts the viewer. */
    private Intent takeMario() throws Exception {
        // The mic button opens the page of waiting customers.
        signIn("anna", "anna2024").findViewById(R.id.mic).performClick();
        ContactsListActivity waiting = open(ContactsListActivity.class);
        ListView list = waiting.findViewById(R.id.peerSelectList);
        await("mario waiting", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Exactly one customer waits, and the row's NICKNAME key holds mario.
        assertEquals("mario", ((Map) list.getAdapter().getItem(0)).get("NICKNAME"));
        list.performItemClick(null, 0, 0);
        // Item 0 of the dialog takes the customer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(waiting.isFinishing());
        // The dashboard is resumed so that nextViewer can find the viewer it starts.
        dashboard.resume();
        return nextViewer();
    }

    /** A session with mario, its viewer shown and its assistance opened at the server. */
    private LvcCanvasActivity session() throws Exception {
        Intent intent = takeMario();
        // Counted before the viewer exists, so the wait below detects the new assistance row.
        int before = assistances().length();
        dashboard.pause();
        // viewerIntent is assigned here for tests that later return the viewer's result.
        viewer = Robolectric.buildActivity(LvcCanvasActivity.class, viewerIntent = intent).setup();
        await("the assistance opened", () -> assistances().length() == before + 1);
        return viewer.get();
    }

    /** Chooses the viewer's menu item as its menu offers it. */
    private static void menu(LvcCanvasActivity canvas, int id) {
        // The activity fills the RoboMenu itself, so findItem finds only items it offers;
        // onOptionsItemSelected must report the item handled.
        RoboMenu menu = new RoboMenu(canvas);
        canvas.onCreateOptionsMenu(menu);
        assertTrue(canvas.onOptionsItemSelected(menu.findItem(id)));
        // The condition is true at once, so await returns after its first check.
        await("the menu's answer", () -> true);
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        // Waits until the fragment with the tag exists, its dialog is created and the dialog is
        // showing.
        await(tag, () -> (found[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getDialog() != null && found[0].getDialog().isShowing());
        return found[0];
    }

    private static List<String> chatLines(Activity activity) {
        List<String> lines = new ArrayList<>();
        DialogFragment chat = (DialogFragment) activity.getFragmentManager().findFragmentByTag("chat_dialog");
        // Returns an empty list while the chat dialog is missing, so polling callers simply check
        // again.
        if (chat == null || chat.getDialog() == null) return lines;
        ViewGroup area = chat.getDialog().findViewById(R.id.chatMsgArea);
        for (int i = 0; i < area.getChildCount(); i++) {
            lines.add(((TextView) area.getChildAt(i).findViewById(R.id.txtContent)).getText().toString());
        }
        return lines;
    }

    private static AlertDialog offer(String name) {
        AlertDialog[] shown = new AlertDialog[1];
        // Only the latest alert dialog counts, and it must be showing and titled with the file
        // name.
        await("the offer of " + name, () -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && name.equals(String.valueOf(shadowOf(shown[0]).getTitle())) && shown[0].isShowing());
        return shown[0];
    }

    private static String newest(String key) {
        // The first row is the newest assistance; optString gives an empty string for a missing
        // key, so comparisons fail and polling continues.
        return assistances().optJSONObject(0).optString(key);
    }

    /** The assistances, newest first, as the server lists them (id 7) to another operator. */
    private static JSONArray assistances() {
        try {
            OkHttpClient http = new OkHttpClient();
            // A fresh client signs in at address 2 as marco, with the MD5 hash of the password and
            // company "12345".
            FormBody login = new FormBody.Builder().add("nick", "marco").add("password", LoginActivity.md5Hash("marco2024"))
                    .add("company", "12345").build();
            String cookie;
            try (Response reply = http.newCall(new Request.Builder().url(UrlBuilder.buildUrl(2)).post(login).build()).execute()) {
                // Only the first part of Set-Cookie (before ";") is kept and sent back with the
                // list request.
                cookie = reply.header("Set-Cookie").split(";")[0];
            }
            // An empty filter from offset 0, up to 1000 rows.
            FormBody list = new FormBody.Builder().add("filter", "").add("offset", "0").add("count", "1000").build();
            Request request = new Request.Builder().url(UrlBuilder.buildUrl(7)).header("Cookie", cookie).post(list).build();
            try (Response reply = http.newCall(request).execute()) {
                return new JSONObject(reply.body().string()).getJSONArray("rows");
            }
        } catch (Exception e) {
            // Wrapping every failure in AssertionError fails the test and lets the await lambdas
            // call this method without declaring exceptions.
            throw new AssertionError(e);
        }
    }
}
