/*
 * A lazily built singleton that keeps sign-in credentials in private shared preferences. It turns
 * each screen action into an inherited call: a numbered request through post or fetchResult, a
 * DmCommand through send, or a direct UI callback carrying a copy of a cached chat list. Sign-in
 * runs on the inherited worker, which resets the session, fetches result 2 (password) or 19 (SSO)
 * and then either reports an error code or starts the session. connectSso reads the context
 * directly, so setContext must come first.
 */
package controller;

import app.command.DmCommand;
import app.controller.ClientPeer;
import app.controller.ResultCallback;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import net.calrinex.liveoperator.LoginActivity;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.peer.data.Credentials;
import net.calrinex.liveoperator.peer.data.Result;

/**
 * The one peer of the app: sign-in (password or SSO session), the saved credentials and the
 * actions of the screens.
 */
public class ClientPeerImpl extends ClientPeer {

    private static final String CREDENTIALS = "ClientPeerImpl.Credentials";
    /**
     * Created on the first getInstance call under the class lock and then shared.
     */
    private static ClientPeerImpl peer = null;

    private Context context = null;

    private ClientPeerImpl() {
        super();
    }

    public static synchronized ClientPeerImpl getInstance() {
        if (peer == null) peer = new ClientPeerImpl();
        return peer;
    }

    @Override
    public void setContext(Context context) {
        // Keeping the application context rather than the one passed in ties the long-lived
        // singleton to no single activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The credentials saved by the last sign-in with "remember" ticked; empty ones otherwise.
     */
    @Override
    public Credentials getCredentials() {
        Credentials credentials = new Credentials();
        // Without a context nothing is read, and a fresh Credentials comes back.
        if (context == null) return credentials;
        // Mode 0 is private mode; the same file is written by connectWithCredentials.
        SharedPreferences saved = context.getSharedPreferences(CREDENTIALS, 0);
        credentials.nickname = saved.getString("nickname", "");
        credentials.password = saved.getString("password", "");
        credentials.companyCode = saved.getString("companyCode", "");
        credentials.rememberCreds = saved.getBoolean("rememberCreds", false);
        return credentials;
    }

    @Override
    public void connectWithCredentials(String nick, String password, String company, boolean remember) {
        if (context != null) {
            // clear() first, so earlier credentials are wiped even when remember is false; with
            // remember all four keys are written again.
            SharedPreferences.Editor saved = context.getSharedPreferences(CREDENTIALS, 0).edit().clear();
            if (remember) {
                saved.putString("nickname", nick).putString("password", password)
                        .putString("companyCode", company).putBoolean("rememberCreds", true);
            }
            saved.apply();
        }
        // The hash, not the plain password, is both the request's password field and the signaling
        // password.
        String hash = LoginActivity.md5Hash(password);
        signIn(nick, hash, 2, "nick", nick, "password", hash, "company", company);
    }

    /**
     * Signs in with the SSO session saved by the browser sign-in; its secret is the signaling
     * password.
     */
    @Override
    public void connectSso(String company, String nick) {
        SharedPreferences sso = context.getSharedPreferences("LoginActivity.SSO", 0);
        // A missing sid is sent as null, and a missing secret gives an empty signaling password.
        signIn(nick, sso.getString("secret", ""), 19, "sid", sso.getString("sid", null), "company", company, "nick", nick);
    }

    /**
     * Id 2 or 19, then the session starts (ClientPeer.startSession).
     */
    private void signIn(String nick, String signalingPassword, int urlId, String... fields) {
        worker.execute(() -> {
            // The old session is reset before the request, so a failed sign-in leaves none behind.
            resetSession();
            Result result = fetchResult(urlId, fields);
            // No result at all is reported as code 12 with an empty message.
            if (result == null) {
                ui().onErrorCode(12, "");
            } else if (!result.success) {
                int error = result.error;
                // Only 100, 101 and 102 pass through; any other failure, for example 57, becomes
                // onErrorCode(1, message).
                ui().onErrorCode((error == 100 || error == 101 || error == 102) ? error : 1, result.message);
            } else {
                startSession(nick, result.message, signalingPassword);
            }
        });
    }

    /**
     * Request fields are strings, so booleans travel as "1" or "0".
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // --- remote sessions and agents ---

    @Override
    public void startRemoteAccess(String nick, boolean encryption) {
        // Addresses carry a role suffix: "@host" here, "@opr" for operators, "@user" for queued
        // customers.
        beginSession(nick + "@host", encryption);
    }

    @Override
    public void requestPeerAccess(String nick, ResultCallback callback) {
        worker.execute(() -> {
            Result result = fetchResult(5, "nick", nick);
            // With no result the callback gets false and an empty message.
            callback.onResult(result != null && result.success, (result == null) ? "" : result.message);
        });
    }

    @Override
    public void loadPeers(String filter, boolean control, boolean alarms, boolean restricted, int offset, int count) {
        // Fields follow the id as alternating name and value strings; numbers become decimal text.
        post(4, "filter", filter, "control", flag(control), "alarms", flag(alarms), "restricted", flag(restricted),
                "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    @Override
    public void openAlarms(String nick) {
        post(15, "nick", nick);
    }

    @Override
    public void acceptFile(String name, String saveAs, boolean open) {
        send(command("FILE_ACCEPT", "Name", name, "SaveAs", saveAs, "Open", flag(open)));
    }

    @Override
    public void refuseFile(String name) {
        send(command("FILE_REFUSE", "Name", name));
    }

    // --- assistances, contacts, account ---

    @Override
    public void loadStatuses(String filter, int offset, int count) {
        post(7, "filter", filter, "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    @Override
    public void searchUsers(String filter, int offset, int count) {
        post(8, "filter", filter, "offset", String.valueOf(offset), "count", String.valueOf(count));
    }

    @Override
    public void requestUserDetail(String uid, String company) {
        post(9, "uid", uid, "company", company);
    }

    @Override
    public void requestLicenseInfo() {
        post(10);
    }

    @Override
    public void rename(String name) {
        // Requests 13 with and without a name are the same; only the stored code differs, 8 here
        // and 7 in requestName.
        nameErrorCode = 8;
        post(13, "name", name);
    }

    @Override
    public void requestName() {
        nameErrorCode = 7;
        post(13);
    }

    // --- operators and their chat ---

    @Override
    public void requestOperatorList(boolean onlineOnly) {
        // The filter isn't part of the OPERATORS command; it stays in operatorsOnlineOnly.
        operatorsOnlineOnly = onlineOnly;
        send(command("OPERATORS"));
    }

    @Override
    public void inviteOperator(String name, String nick) {
        send(command("INVITE", "To", nick + "@opr", "Name", name));
    }

    @Override
    public void sendOperatorMessage(String nick, String text) {
        DmCommand msg = command("OPR_MSG", "To", nick + "@opr");
        // The text goes in the extra info, after the parameters, not in a named parameter.
        msg.setExtraInfo(text);
        send(msg);
    }

    @Override
    public void openWelleDex(String nick) {
        send(command("HISTORY", "With", nick + "@opr"));
    }

    @Override
    public void requestContactList() {
        // A copy is sent, so later changes to unseen don't reach the list the UI holds.
        ui().onUnseenMessages(new Vector<ChatMsg>(unseen), false);
    }

    /**
     * Messages of the chat partner count as seen; null: no chat is open.
     */
    @Override
    public void setChatPartner(String nick) {
        chatPartner = nick;
        // With a null partner no message matches, so nothing is removed.
        unseen.removeIf(msg -> msg.getNick().equals(nick));
        ui().onUnseenMessages(new Vector<ChatMsg>(unseen), false);
    }

    // --- session chat and the waiting queue ---

    @Override
    public void sendChatMessage(String address, String text) {
        DmCommand msg = command("CHAT_MSG", "To", address);
        msg.setExtraInfo(text);
        send(msg);
        // The own message is added to the session chat after sending, under the host's nick with
        // "@opr".
        sessionChat.add(chatMsg(host.getNick() + "@opr", text));
    }

    /**
     * The chat dialog opened: it gets the session's chat so far.
     */
    @Override
    public void openChat(String address) {
        // A copy, so openChat shows the chat as it stands now.
        ui().onSessionChat(new Vector<ChatMsg>(sessionChat));
    }

    @Override
    public void onQueueChanged() {
        send(command("QUEUE"));
    }

    /**
     * Takes the customer out of the queue and starts the session with him.
     */
    @Override
    public void selectPeer(String nick) {
        // TAKE goes out before the session begins, and that session starts with encryption off.
        send(command("TAKE", "Nick", nick));
        beginSession(nick + "@user", false);
    }

    @Override
    public void showPeerInfo(String nick) {
        send(command("USER_INFO", "Nick", nick));
    }
}
