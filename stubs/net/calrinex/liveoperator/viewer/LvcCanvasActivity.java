package net.calrinex.liveoperator.viewer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import net.calrinex.liveoperator.R;

/**
 * Stand-in for the remote-desktop viewer's screen (the viewer itself is not available): instead of
 * a remote screen it shows the session it was started for (the settings of its CONNECTION extra,
 * passwords hidden), reports the session's start and end to the viewer listener and offers the
 * session dialogs through its menu. No remote-desktop protocol runs: its traffic counters count
 * the bytes it draws (received) and the requests its menu makes (sent).
 */
public class LvcCanvasActivity extends AppCompatActivity implements LiveOperatorListener {
    public static final String CONNECTION = "net.calrinex.liveoperator.viewer.input.CONNECTION";

    private static final int MENU_INFO = 1;
    private static final int MENU_OPERATORS = 2;
    private static final int MENU_DETAIL = 3;
    private static final int MENU_RESTART = 4;
    private static final int MENU_LOGOUT = 5;

    private Bundle connection;
    private boolean started = false;
    private boolean ended = false;
    private int restartSession = 0;
    private long bytesRecv = 0;
    private long bytesSent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_assistance_message);
        connection = getIntent().getBundleExtra(CONNECTION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewerConnection viewer = ViewerConnection.getInstance();
        viewer.setCanvas(this);
        ViewerListener listener = viewer.getListener();
        listener.onActivityVisible(this, R.layout.dialog_assistance_message);
        if (!started) {
            started = true;
            listener.onViewerStarted(connection.getString(ConnectionParamsBuilder.SOCKS_ADDRESS),
                    connection.getInt(ConnectionParamsBuilder.SOCKS_PORT));
            listener.onAssistanceBegin(connection.getInt(ConnectionParamsBuilder.CONNECTION_TYPE),
                    viewer.takeRestartPending() ? 1 : 0);
        }
        redraw();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewerConnection.getInstance().removeCanvas(this);
        // Back may finish the screen without calling finish().
        if (isFinishing()) {
            endSession();
        }
    }

    /** Draws the session's settings in place of the remote screen. */
    void redraw() {
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(connection.keySet())) {
            boolean secret = key.equals("Password") || key.equals("SocksPassword");
            text.append(key).append(": ").append(secret ? "****" : connection.get(key)).append('\n');
        }
        ((TextView) findViewById(R.id.session_info)).setText(text);
        bytesRecv += text.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.customer_info);
        menu.add(Menu.NONE, MENU_OPERATORS, Menu.NONE, R.string.popupTextCallExpert);
        menu.add(Menu.NONE, MENU_DETAIL, Menu.NONE, R.string.rename_dialog_title);
        if (connection.getBoolean(ConnectionParamsBuilder.REMOTE_RESTART_ENABLED)) {
            menu.add(Menu.NONE, MENU_RESTART, Menu.NONE, R.string.viewer_restart_agent);
        }
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.logoff);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ViewerListener listener = ViewerConnection.getInstance().getListener();
        bytesSent += String.valueOf(item.getTitle()).getBytes(StandardCharsets.UTF_8).length;
        switch (item.getItemId()) {
            case MENU_INFO:
                listener.onAssistanceInfoRequested();
                return true;
            case MENU_OPERATORS:
                listener.onOperatorsListRequested();
                return true;
            case MENU_DETAIL:
                listener.onAssistanceDetailRequested();
                return true;
            case MENU_RESTART:
                // The session ends asking for the agent's restart; the next session is the restarted one.
                restartSession = 1;
                ViewerConnection.getInstance().setRestartPending(true);
                finish();
                return true;
            case MENU_LOGOUT:
                listener.onLogoutRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        endSession();
        super.finish();
    }

    /** Leaving the screen (back, finish) ends the session once and reports its traffic. */
    private void endSession() {
        if (!ended) {
            ended = true;
            ViewerConnection.getInstance().getListener().onAssistanceEnded(bytesRecv, bytesSent, restartSession);
        }
    }

    /**
     * The session ends first, so that its traffic is reported while the sign-in still holds; the
     * screen that started the viewer (request code 4) signs out on this result.
     */
    @Override
    public void logout() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /** An operator was invited to the session: the screen is drawn again. */
    @Override
    public void onOperatorSelected() {
        redraw();
    }
}
