/*
 * Robolectric tests of chat between two operators. The signed-in operator chats with a second
 * operator connected as a SignalingSocket client, and messages travel both ways through the stub
 * server. Messages that arrive while no chat is showing raise the unseen count and a notification
 * instead. Robolectric only records the screens that clicks start, so open builds each one from
 * its recorded intent before the test drives it. row polls the asynchronously filled lists until
 * they reach the expected size.
 */
package net.calrinex.liveoperator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;

import static net.calrinex.liveoperator.StubServerSession.await;
import static net.calrinex.liveoperator.StubServerSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperatorChatTest {

    private SignalingSocket marco;

    @After
    public void closeSocket() throws Exception {
        if (marco != null) marco.close();
    }

    /**
     * Takes any parent View, so it works on list rows and dialog rows as well as on an activity's
     * decor view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next start recorded for from, checks its class and builds the activity through
     * setup() (create, start, resume) with that intent.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Waits until the adapter exists and holds exactly count items, then builds the first row with
     * getView and no view to reuse. With count 0 it only waits for the list to empty and returns
     * null.
     */
    private static View row(ListView list, int count) {
        await(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return count == 0 ? null : list.getAdapter().getView(0, null, list);
    }

    /**
     * Robolectric's shadow keeps the ActivityController in a private field named controller;
     * reading it lets the test pause and stop activities it did not build itself, such as the one
     * from signIn.
     */
    private static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Sent, received and kept while the chat is shown; once it is left, a message is unseen again. */
    @Test
    public void chatWithAnOnlineOperatorSendsReceivesAndKeepsHistory() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        marco = SignalingSocket.operator("marco", "marco2024");
        main.findViewById(R.id.chat).performClick();
        OperatorsListActivity list = open(main, OperatorsListActivity.class);
        ListView operators = list.findViewById(R.id.listOperators);
        View row = row(operators, 1);
        assertEquals("Marco Bianchi", text(row, R.id.operatorName));
        assertEquals("marco", text(row, R.id.operatorNick));

        // Clicking position 0 opens the chat with the only listed operator.
        operators.performItemClick(row, 0, 0);
        WelleDexActivity chat = open(list, WelleDexActivity.class);
        assertEquals("Marco Bianchi", text(chat.getWindow().getDecorView(), R.id.txtContactName));
        ImageView status = chat.findViewById(R.id.operatorStatus);
        // getCreatedFromResId gives the resource the status drawable was loaded from; it must be
        // teal_icon while marco is connected.
        assertEquals(R.drawable.teal_icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        ((EditText) chat.findViewById(R.id.txtMessage)).setText("Ciao Marco");
        chat.findViewById(R.id.btnSend).performClick();
        await("the message at marco", () -> marco.has("OPR_MSG", "Ciao Marco"));
        // The From parameter must be the signed-in operator's address, anna@opr.
        assertEquals("anna@opr", marco.first("OPR_MSG", null).getParameter("From"));

        // The To parameter addresses the signed-in operator, so the stub server routes the answer
        // to the open chat.
        marco.send("OPR_MSG", "Ciao Anna", "To", "anna@opr");
        LinearLayout area = chat.findViewById(R.id.chatMsgArea);
        // Two lines are expected: the sent message first and the answer second.
        await("marco's answer in the chat", () -> area.getChildCount() == 2);
        assertEquals("Ciao Marco", text(area.getChildAt(0), R.id.txtContent));
        assertEquals("Ciao Anna", text(area.getChildAt(1), R.id.txtContent));
        assertEquals("Marco Bianchi", text(area.getChildAt(1), R.id.txtSender));
        // The controller hands each message on from its reader thread and learns whether the chat took it.
        FutureTask<Boolean> taken = new FutureTask<>(() -> UserInterfaceSwitcher.getInstance().onOperatorMessage("marco", "Sì?"));
        // Called from a separate thread, as the reader thread would; await polls until the call
        // completes, and true means the shown chat took the message as its third line.
        new Thread(taken).start();
        await("the chat's answer", taken::isDone);
        assertTrue(taken.get());
        assertEquals("Sì?", text(area.getChildAt(2), R.id.txtContent));

        // A second chat built from the same intent loads the history from the server, and the wait
        // expects two lines.
        WelleDexActivity again = Robolectric.buildActivity(WelleDexActivity.class, chat.getIntent()).setup().get();
        LinearLayout history = again.findViewById(R.id.chatMsgArea);
        await("the history", () -> history.getChildCount() == 2);
        assertEquals("Ciao Anna", text(history.getChildAt(1), R.id.txtContent));

        // Both chats are paused and stopped and the dashboard is resumed, so no chat is shown;
        // messages the chat took do not count as unseen, hence "0".
        controller(again).pause().stop();
        controller(chat).pause().stop();
        controller(main).pause().resume();
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.unseenCount));
        marco.send("OPR_MSG", "Ancora lì?", "To", "anna@opr");
        await("the unseen count", () -> text(main.getWindow().getDecorView(), R.id.unseenCount).equals("1"));
    }

    /** The unseen row and the chat opened from it show the operator's status icon. */
    @Test
    public void messageOutsideTheChatIsUnseenAndNotified() throws Exception {
        MainActivity main = signIn("anna", "anna2024");
        marco = SignalingSocket.operator("marco", "marco2024");
        marco.send("OPR_MSG", "Sei libera?", "To", "anna@opr");
        await("the unseen count", () -> text(main.getWindow().getDecorView(), R.id.unseenCount).equals("1"));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously under id 1000.
        await("the notification", () -> shadowOf(notifications).getNotification(1000) != null);
        Notification note = shadowOf(notifications).getNotification(1000);
        // The title puts the two name parts in the reverse order of the operators list row.
        assertEquals("Bianchi Marco", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Sei libera?", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));

        main.findViewById(R.id.unseenCountBox).performClick();
        UnseenMessagesActivity unseen = open(main, UnseenMessagesActivity.class);
        ListView messages = unseen.findViewById(R.id.listContacts);
        View row = row(messages, 1);
        assertEquals("Bianchi Marco", text(row, R.id.contactName));
        assertEquals("Sei libera?", text(row, R.id.contactMessage));
        ImageView status = row.findViewById(R.id.contactStatus);
        assertEquals(R.drawable.teal_icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Showing the unseen list removes notification 1000.
        assertNull(shadowOf(notifications).getNotification(1000));

        messages.performItemClick(row, 0, 0);
        WelleDexActivity chat = open(unseen, WelleDexActivity.class);
        // The chat opened from the unseen row gets the operator's nick in the extra OperatorNick.
        assertEquals("marco", chat.getIntent().getStringExtra("OperatorNick"));
        status = chat.findViewById(R.id.operatorStatus);
        assertEquals(R.drawable.teal_icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Once the chat is open, the message is no longer unseen, so the list is awaited down to
        // zero rows and the empty-list text shows.
        row(messages, 0);
        assertEquals(View.VISIBLE, unseen.findViewById(R.id.txtNoContacts).getVisibility());
    }
}
