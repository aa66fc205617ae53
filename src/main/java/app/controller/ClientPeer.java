/*
 * Runs the operator's side of the service: HTTP requests keyed by id, a signaling socket read on
 * its own daemon thread, and translation of both into UserInterfaceSwitcher calls. startSession
 * loads settings (id 1) and servers (id 18), then hands off to a ConnectionWatcher; openConnection
 * starts the reader and sends LOGIN. Signaling commands arrive in onCommand, and HTTP replies in
 * onResponse or onRequestFailed. The connection and writer fields are cleared before every local
 * close, which lets the reader tell a server drop from a deliberate close. resetSession and logout
 * return the object to its signed-out state.
 */
package app.controller;

import app.command.BigCommandManager;
import app.command.DmCommand;
import app.command.ProtocolException;
import app.net.SocketConnection;
import app.protocol.MessageWriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import json.JsonMapper;

import net.calrinex.liveoperator.UserInterfaceSwitcher;
import net.calrinex.liveoperator.peer.data.AlarmList;
import net.calrinex.liveoperator.peer.data.ChatMsg;
import net.calrinex.liveoperator.peer.data.Contact;
import net.calrinex.liveoperator.peer.data.Credentials;
import net.calrinex.liveoperator.peer.data.Host;
import net.calrinex.liveoperator.peer.data.Info;
import net.calrinex.liveoperator.peer.data.LOConfig;
import net.calrinex.liveoperator.peer.data.RAConfig;
import net.calrinex.liveoperator.peer.data.Result;
import net.calrinex.liveoperator.peer.data.ServerConfig;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operator's session and its transport: HTTP requests by UrlBuilder id (the session is the
 * cookie) and the signaling connection. Every server event goes to UserInterfaceSwitcher; network
 * work runs on the worker threads, never on the caller's.
 */
public abstract class ClientPeer implements AssistanceActions, AgentRestartTask.RestartListener, HttpResponseListener {

    private static final String TAG = "ClientPeer";
    /**
     * Set by every constructor, so getInstance and getController return the last ClientPeer built,
     * or null before any exists.
     */
    private static ClientPeer instance = null;

    /**
     * Daemon threads named after TAG, so pool, sender and reader threads still running never keep
     * the process alive.
     */
    private static final ThreadFactory daemons = runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    };
    /**
     * Unbounded pool for work that may block for a long time, such as an AgentRestartTask or
     * compressing a photo.
     */
    protected final ExecutorService worker = Executors.newCachedThreadPool(daemons);
    // One thread each, so that commands leave, and requests are answered, in the order they were sent.
    private final ExecutorService sender = Executors.newSingleThreadExecutor(daemons);
    private final ExecutorService requests = Executors.newSingleThreadExecutor(daemons);

    /**
     * Replaced by resetSession. post captures the current requester when called, so a request
     * queued before a reset still goes out on the old session.
     */
    private volatile HttpRequester requester = new HttpRequester(this);
    /**
     * Replaced as a whole by loadSettings; chatMsg reads operator names and images from it.
     */
    protected LOConfig loConfig = new LOConfig();
    protected Host host = null;
    private ServerConfig serverConfig = null;
    /**
     * connection and writer are null whenever no signaling link is usable. send drops commands
     * then, and readCommands compares connection with its own socket to decide whether to report a
     * drop.
     */
    private volatile SocketConnection connection = null;
    private volatile MessageWriter writer = null;
    /**
     * The one task waiting for an agent to come back, or null; onTrafficStats cancels any earlier
     * task before replacing it.
     */
    private AgentRestartTask restartTask = null;

    /**
     * Nick of the operator whose chat is open; an OPR_MSG from anyone else goes to unseen.
     */
    protected String chatPartner = null;
    protected final Vector<ChatMsg> unseen = new Vector<ChatMsg>();
    protected final Vector<ChatMsg> sessionChat = new Vector<ChatMsg>();
    private final Hashtable<String, String> operatorStatus = new Hashtable<String, String>(); // nick: the last OPERATORS status code
    protected boolean sessionEncryption = false;
    /**
     * When true, the operators list shows only rows with status "0"; the operatorStatus map still
     * records every operator.
     */
    protected boolean operatorsOnlineOnly = true;
    /**
     * The error code onRequestFailed reports for id 13; 7 unless a subclass sets another.
     */
    protected volatile int nameErrorCode = 7;

    protected ClientPeer() {
        instance = this;
    }

    public static ClientPeer getInstance() {
        return instance;
    }

    public static AssistanceActions getController() {
        return instance;
    }

    protected static UserInterfaceSwitcher ui() {
        return UserInterfaceSwitcher.getInstance();
    }

    // --- sign-in (ClientPeerImpl) ---

    public abstract void setContext(Context context);
    public abstract Credentials getCredentials();
    public abstract void connectWithCredentials(String nick, String password, String company, boolean remember);
    public abstract void connectSso(String company, String nick);

    /**
     * Forgets the previous session (its cookie too); called before a new sign-in.
     */
    protected void resetSession() {
        // Closing first clears connection, so the old reader ends without reporting
        // onDisconnected.
        closeConnection();
        // A fresh requester starts a new session; posts already queued keep the requester they
        // captured.
        requester = new HttpRequester(this);
        unseen.clear();
        sessionChat.clear();
        chatPartner = null;
    }

    /**
     * After id 2 / 19 succeeded (on a worker thread): settings (id 1), servers (id 18), then the
     * ConnectionWatcher checks the licence (id 14) and opens the signaling connection.
     */
    protected void startSession(String nick, String salt, String password) {
        host = new Host(nick);
        host.setPasswordSalt(salt);
        host.setPassword(password);
        // When loadSettings fails, servers stays null, and the throw below sends it to the same
        // error 12 as an unreadable id 18 reply.
        String servers = loadSettings() ? fetch(18) : null;
        try {
            if (servers == null) throw new JSONException("no server settings");
            serverConfig = JsonMapper.read(new JSONObject(servers), ServerConfig.class);
        } catch (JSONException e) {
            Log.w(TAG, "sign-in failed", e);
            ui().onErrorCode(12, e.getMessage());
            return;
        }
        // Started only after serverConfig is set, because openConnection reads the signaling
        // server and port from it.
        new ConnectionWatcher(this).start();
    }

    /**
     * Id 1: every setting into a new LOConfig, then to the UI.
     */
    protected boolean loadSettings() {
        String body = fetch(1);
        Hashtable<String, String> settings;
        try {
            // A null body or bad JSON returns false and leaves the previous loConfig in place.
            if (body == null) return false;
            settings = strings(new JSONObject(body));
        } catch (JSONException e) {
            Log.w(TAG, "bad settings", e);
            return false;
        }
        LOConfig config = new LOConfig();
        for (String key : settings.keySet()) config.put(key, settings.get(key));
        config.autoConfig();
        // Assigned only after every key is copied and autoConfig has run, so the old config is
        // replaced only by a complete one.
        loConfig = config;
        ui().onSettingsLoaded(settings);
        ui().onOperatorSettings(settings);
        return true;
    }

    /**
     * Id 14, on the ConnectionWatcher's thread.
     */
    protected boolean requestAuthCheck() {
        Result result = fetchResult(14);
        // A missing or unreadable reply reports 12 with no text, and a reply with success false
        // reports 1019 with the server's message; in both cases the caller gets false.
        if (result == null) {
            ui().onErrorCode(12, "");
            return false;
        }
        if (!result.success) ui().onErrorCode(1019, result.message);
        return result.success;
    }

    /**
     * Connects to the signaling server of id 18 and signs in there (LOGIN).
     */
    protected void openConnection() {
        SocketConnection conn = null;
        try {
            // A port that is not a number throws NumberFormatException, which is caught below like
            // any other failure.
            conn = new SocketConnection(serverConfig.signalingServer, Integer.parseInt(serverConfig.signalingPort));
            InputStream in = conn.openInputStream();
            if (in == null) throw new IOException("signaling connection timed out");
            writer = new MessageWriter(conn.getOutputStream());
            connection = conn;
            final SocketConnection reading = conn;
            final InputStream input = new BufferedInputStream(in);
            // The reader starts before LOGIN is sent, so the reply to LOGIN has a thread waiting
            // for it.
            daemons.newThread(() -> readCommands(reading, input)).start();
            send(command("LOGIN", "Nick", host.getNick(), "Password", host.getPasswordCrypted()));
        } catch (Exception e) {
            Log.w(TAG, "signaling connection failed", e);
            try {
                if (conn != null) conn.close();
            } catch (IOException ignored) {}
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the UI.
            ui().onErrorCode(13, String.valueOf(e.getMessage()));
        }
    }

    private void readCommands(SocketConnection conn, InputStream in) {
        // One store for the whole connection, passed to every parse, so state can carry from one
        // packet to the next.
        BigCommandManager fragments = new BigCommandManager();
        try {
            byte[] packet;
            // The loop ends when readPacket returns null or throws; both paths reach the drop
            // check below.
            while ((packet = MessageWriter.readPacket(in)) != null) {
                DmCommand cmd = DmCommand.parse(host.getNick(), packet, fragments);
                // DmCommand keeps its name to itself: it is the packet's first line.
                String name = new String(packet, 0, packet.length, MessageWriter.charsetName);
                try {
                    // A packet without a newline makes substring throw. That error, like any
                    // handler error, is logged and the next packet is read, so one bad command
                    // does not end the loop.
                    if (cmd != null) onCommand(name.substring(0, name.indexOf('\n')).trim(), cmd);
                } catch (RuntimeException e) {
                    Log.e(TAG, "command not handled: " + cmd, e);
                }
            }
        } catch (IOException | ProtocolException e) {
            Log.w(TAG, "signaling connection lost", e);
        }
        // Still the current connection: the server dropped it (logout clears it first).
        if (connection == conn) {
            closeConnection();
            ui().onDisconnected();
        }
    }

    protected void closeConnection() {
        // The fields are cleared before the close, so send drops commands instead of writing to a
        // closing socket, and the reader sees that its socket is no longer current.
        SocketConnection conn = connection;
        connection = null;
        writer = null;
        try {
            if (conn != null) conn.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }

    protected static DmCommand command(String name, String... params) {
        DmCommand cmd = new DmCommand();
        cmd.setCommand(name);
        // Parameters come as name, value pairs, and an odd last name is ignored: command("CLOSE",
        // "To", a) gives CLOSE with To=a.
        for (int i = 0; i + 1 < params.length; i += 2) cmd.addParameter(params[i], params[i + 1]);
        return cmd;
    }

    protected void send(DmCommand cmd) {
        // The writer is read once, and the queued task keeps that writer even if the fields are
        // cleared afterwards.
        MessageWriter out = writer;
        if (out == null) {
            Log.w(TAG, "not connected, dropped " + cmd);
            return;
        }
        sender.execute(() -> {
            try {
                out.write(cmd);
            } catch (IOException e) {
                Log.w(TAG, "write failed " + cmd, e);
            }
        });
    }

    /**
     * One command from the signaling server (reader thread).
     */
    private void onCommand(String name, DmCommand cmd) {
        UserInterfaceSwitcher ui = ui();
        String from = cmd.getParameter("From");
        String text = cmd.getExtraInfo();
        // The name is the packet's first line, matched exactly; anything not listed falls to
        // default.
        switch (name) {
            case "LOGIN":
                // Any Result other than ok closes the link here; the Code parameter picks the
                // error, and 1 is used when it is missing or not a number.
                if ("ok".equals(cmd.getParameter("Result"))) {
                    ui.onConnected();
                } else {
                    closeConnection();
                    ui.onErrorCode(number(cmd.getParameter("Code"), 1), text);
                }
                break;
            case "OPR_MSG":
                ChatMsg msg = chatMsg(from, text);
                ui.onOperatorMessage(msg.getNick(), text);
                // Messages from the open chat partner are only shown. Anyone else's message also
                // goes to unseen, and the UI gets a copy, so later additions on this thread do not
                // change a list it is showing.
                if (!msg.getNick().equals(chatPartner)) {
                    unseen.add(msg);
                    ui.onUnseenMessages(new Vector<ChatMsg>(unseen), true);
                }
                break;
            case "CHAT_MSG":
                ChatMsg chat = chatMsg(from, text);
                sessionChat.add(chat);
                ui.onChatMessage(chat);
                break;
            case "HISTORY":
                Vector<ChatMsg> history = new Vector<ChatMsg>();
                // Lines come as From0/Text0, From1/Text1 and so on, Count of them; a missing or
                // bad Count gives an empty history.
                for (int i = 0; i < number(cmd.getParameter("Count"), 0); i++) {
                    history.add(chatMsg(cmd.getParameter("From" + i), cmd.getParameter("Text" + i)));
                }
                ui.onChatHistory(history);
                break;
            case "OPERATORS":
                Vector<Hashtable<String, String>> operators = new Vector<Hashtable<String, String>>();
                for (Hashtable<String, String> row : rows(cmd, "Nick", "nick", "ContactName", "contactname", "ImageUrl", "imageurl", "Status", "status")) {
                    // Every nick's status is recorded, the operator's own and offline ones
                    // included, for chatMsg; only the list that is shown is filtered.
                    operatorStatus.put(row.get("nick"), row.get("status"));
                    // rows() puts "" for missing values, so nick is never null here; the
                    // operator's own row goes to onStatus rather than into the list.
                    if (row.get("nick").equals(host.getNick())) ui.onStatus(row);
                    else if (!operatorsOnlineOnly || "0".equals(row.get("status"))) operators.add(row);
                }
                ui.onOperatorsList(operators);
                break;
            case "QUEUE":
                // The keys are kept as the server names them, matching what PeerListAdapter reads.
                ui.onWaitingUsers(rows(cmd, "NICKNAME", "NICKNAME", "LABELDATA_1", "LABELDATA_1"));
                break;
            case "USER_INFO":
                JSONObject contact = new JSONObject();
                // Each parameter is a name, value pair of strings and becomes one field of the
                // Contact.
                for (Object param : cmd.getParameters()) {
                    try {
                        contact.put(((String[]) param)[0], ((String[]) param)[1]);
                    } catch (JSONException e) {
                        Log.w(TAG, "bad contact field", e);
                    }
                }
                ui.onContact(JsonMapper.read(contact, Contact.class));
                break;
            case "INVITE":
                ui.onPairMessage(ChatUser.getRawNick(from), cmd.getParameter("Name"));
                break;
            case "FILE_OFFER":
                // Size falls back to 0 when it is missing or not a number.
                ui.onFileOffer(cmd.getParameter("Name"), number(cmd.getParameter("Size"), 0));
                break;
            case "CLOSE":
                // The other side ended the session: the dashboard refreshes.
                ui.onStop();
                break;
            case "STATUS_TEXT":
                ui.onStatusText(text);
                break;
            case "ALARM_TEXT":
                ui.onAlarmText(text);
                break;
            case "READY":
                ui.onReady();
                break;
            case "START":
                ui.onStart();
                break;
            case "REFRESH":
                ui.onRefresh();
                break;
            case "WARNING":
                ui.onWarning(number(cmd.getParameter("Code"), 0), text);
                break;
            case "ERROR":
                ui.onErrorCode(number(cmd.getParameter("Code"), 0), text);
                break;
            case "NOOP":
                ui.onNoOp();
                break;
            default:
                Log.w(TAG, "unknown command " + cmd);
                ui.onUnknownCommand();
        }
    }

    /**
     * A chat line from address; operators get their names and image from the settings and their
     * status from the last operators list, others show their nick.
     */
    protected ChatMsg chatMsg(String address, String text) {
        ChatMsg msg = new ChatMsg(address, text, false);
        String nick = msg.getNick();
        // host and user addresses show the plain nick; anything else, including an address without
        // '@', is treated as an operator.
        if (ChatUser.isHost(address) || ChatUser.isUser(address)) {
            msg.setFirstname(nick);
        } else {
            msg.setFirstname(loConfig.getOperatorFirstname(nick));
            msg.setLastname(loConfig.getOperatorLastname(nick));
            msg.setOprImageUrl(loConfig.getOperatorImageUrl(nick));
            // An operator that no OPERATORS command has named gets "", which statusIcon turns into
            // no icon.
            msg.setOprStatus(operatorStatus.containsKey(nick) ? operatorStatus.get(nick) : "");
        }
        return msg;
    }

    /**
     * Rows Count of a command: parameter name + i to key, by pairs.
     */
    private static Vector<Hashtable<String, String>> rows(DmCommand cmd, String... names) {
        // Builds Count rows, each mapping parameter names[n] + i to key names[n + 1]. With Count 2
        // and ("Nick", "nick") it reads Nick0 and Nick1. A missing value becomes "", so every row
        // has every key.
        Vector<Hashtable<String, String>> rows = new Vector<Hashtable<String, String>>();
        for (int i = 0; i < number(cmd.getParameter("Count"), 0); i++) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            for (int n = 0; n + 1 < names.length; n += 2) {
                String value = cmd.getParameter(names[n] + i);
                row.put(names[n + 1], (value == null) ? "" : value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static int number(String text, int fallback) {
        try {
            // The text is trimmed, then parsed: " 12 " gives 12. Null or non-numeric text returns
            // fallback, because both the NullPointerException and the NumberFormatException are
            // RuntimeExceptions.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // --- HTTP ---

    private static Hashtable<String, String> form(int urlId, String... fields) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // URL carries the id, so form(3, "nick", "n", "encryption", null) gives URL=3 and nick=n.
        params.put("URL", String.valueOf(urlId));
        // A null value leaves the field out.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) params.put(fields[i], fields[i + 1]);
        }
        return params;
    }

    /**
     * Posts on the requests thread; the reply comes to onResponse / onRequestFailed.
     */
    protected void post(int urlId, String... fields) {
        final Hashtable<String, String> params = form(urlId, fields);
        // The requester is taken now, not when the task runs, so a later resetSession does not
        // move this request to the new session.
        final HttpRequester http = requester;
        // The single requests thread sends posts in order, after any logout queued before them.
        requests.execute(() -> http.request(params, Headers.of(), false));
    }

    /**
     * Posts on the calling thread (never the main one); the body, or null on failure.
     */
    protected String fetch(int urlId, String... fields) {
        // Uses the requester current at call time and blocks until the body arrives.
        return requester.fetchString(form(urlId, fields), new Hashtable<String, String>());
    }

    protected Result fetchResult(int urlId, String... fields) {
        String body = fetch(urlId, fields);
        try {
            // A null body and bad JSON both give null, so callers test only for null.
            return (body == null) ? null : JsonMapper.read(new JSONObject(body), Result.class);
        } catch (JSONException e) {
            Log.w(TAG, "bad reply to " + urlId, e);
            return null;
        }
    }

    @Override
    public void onRequestStarted(int urlId) {}

    @Override
    public void onResponse(int urlId, Response response) {
        UserInterfaceSwitcher ui = ui();
        try {
            // Reading the body can throw IOException. That, bad JSON and mapping errors are caught
            // below and reported as a failure of the same id.
            String body = response.body().string();
            // offset is read back from the form this request was posted with, 0 when it had none,
            // and goes to the UI together with the row count.
            int offset = number(field(response, "offset"), 0);
            switch (urlId) {
                case 3:
                    ui.onRemoteAccess(remoteAccess(body));
                    return;
                case 4:
                    Vector agents = rows(new JSONObject(body));
                    ui.onAgents(agents, offset, agents.size());
                    return;
                case 6:
                    // The restart field posted with id 6 tells onSessionStat whether this reply
                    // concerns an agent restart.
                    onSessionStat(JsonMapper.read(new JSONObject(body), Result.class), field(response, "restart"));
                    return;
                case 7:
                    Vector assistances = rows(new JSONObject(body));
                    ui.onAssistances(assistances, offset, assistances.size());
                    return;
                case 8:
                    Vector contacts = rows(new JSONObject(body));
                    ui.onContacts(contacts, offset, contacts.size());
                    return;
                case 9:
                    ui.onContact(JsonMapper.read(new JSONObject(body), Contact.class));
                    return;
                case 10:
                    ui.onInfo(JsonMapper.read(new JSONObject(body), Info.class));
                    return;
                case 11:
                    Result photo = JsonMapper.read(new JSONObject(body), Result.class);
                    // A successful change reloads the settings so the new image reaches the UI; if
                    // that reload fails, 11 is reported with no text.
                    if (!photo.success) ui.onErrorCode(11, photo.message);
                    else if (!loadSettings()) ui.onErrorCode(11, "");
                    return;
                case 13:
                    // optString gives "" when the reply has no name.
                    ui.onName(new JSONObject(body).optString("name"));
                    return;
                case 15:
                    AlarmList alarms = JsonMapper.read(new JSONObject(body), AlarmList.class);
                    ui.onAlarms(alarms.title, alarms.alarms);
                    return;
                default:
                    Log.w(TAG, "reply to " + urlId + " not handled");
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w(TAG, "bad reply to " + urlId, e);
            onRequestFailed(urlId);
        }
    }

    /**
     * The error codes UserInterfaceSwitcher maps to a message, by request.
     */
    @Override
    public void onRequestFailed(int urlId) {
        int code;
        switch (urlId) {
            // Ids 3 and 4 share code 3. Ids not listed, 6 among them, are only logged and reach
            // the UI as no error.
            case 3: case 4: code = 3; break;
            case 7: code = 4; break;
            case 8: code = 5; break;
            case 9: code = 14; break;
            case 10: code = 6; break;
            case 11: code = 11; break;
            case 13: code = nameErrorCode; break;
            case 15: code = 10; break;
            default:
                Log.w(TAG, "request " + urlId + " failed");
                return;
        }
        ui().onErrorCode(code, "");
    }

    /**
     * A field of the form the response answers.
     */
    private static String field(Response response, String name) {
        // Reads the request this response answers; a body that is not a form, or a missing field,
        // gives null.
        RequestBody body = response.request().body();
        if (!(body instanceof FormBody)) return null;
        FormBody form = (FormBody) body;
        for (int i = 0; i < form.size(); i++) {
            if (form.name(i).equals(name)) return form.value(i);
        }
        return null;
    }

    /**
     * {"rows":[{...}]} as rows of strings.
     */
    private static Vector<Hashtable<String, String>> rows(JSONObject reply) {
        Vector<Hashtable<String, String>> rows = new Vector<Hashtable<String, String>>();
        // A reply without a rows array gives an empty Vector.
        JSONArray items = reply.optJSONArray("rows");
        for (int i = 0; items != null && i < items.length(); i++) {
            rows.add(strings(items.optJSONObject(i)));
        }
        return rows;
    }

    private static Hashtable<String, String> strings(JSONObject o) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes ""; numbers and booleans come through optString as their text.
            table.put(key, o.isNull(key) ? "" : o.optString(key));
        }
        return table;
    }

    /**
     * Id 3: key=value lines; the socks values as RAConfig reads them.
     */
    private Hashtable<String, String> remoteAccess(String body) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        // Each line is split at its first '=': "SocksLogin = a" gives key SocksLogin and value a.
        // Lines without '=', or starting with it, are skipped.
        for (String line : body.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) table.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        String login = table.get("SocksLogin");
        String password = table.get("SocksPwd");
        // Without SocksLogin the operator's nick is the login, and without SocksPwd the password
        // is empty.
        RAConfig raConfig = new RAConfig((login == null) ? host.getNick() : login, (password == null) ? "" : password);
        raConfig.init(body);
        // RAConfig reads the whole body again, and its values overwrite the raw ones, so the table
        // holds the socks values as RAConfig sees them.
        if (raConfig.getSocksIp() != null) table.put("SocksIp", raConfig.getSocksIp());
        table.put("SocksPort", String.valueOf(raConfig.getSocksPort()));
        table.put("SocksType", String.valueOf(raConfig.getSocksType()));
        table.put("SocksLogin", raConfig.getSocksLogin());
        table.put("SocksPwd", raConfig.getSocksPwd());
        return table;
    }

    // --- the session, as the viewer and the screens report it ---

    /**
     * Starts a session with address (the remote-access set-up of id 3 follows).
     */
    protected void beginSession(String address, boolean encryption) {
        // The encryption choice is kept so that an agent restart can start the session again with
        // it.
        sessionEncryption = encryption;
        sessionChat.clear();
        // The address is stored in the UI, where onTrafficStats reads it back to find the peer.
        ui().setCurrentOperatorUrl(address);
        post(3, "nick", ChatUser.getRawNick(address), "encryption", encryption ? "1" : "0");
    }

    public void onUserCloseRequest(String address) {
        // With no address there is nothing to close, and no command is sent.
        if (address == null) return;
        send(command("CLOSE", "To", address));
    }

    public void onAssistanceBegin(int connType, int restart) {
        post(6, "connType", String.valueOf(connType));
    }

    /**
     * The session ended; with restart an AgentRestartTask waits for the agent to come back.
     */
    public void onTrafficStats(long bytesRecv, long bytesSent, int restart) {
        String peer = ui().getCurrentOperatorUrl();
        // A restart is waited for only when the viewer reports one and the peer is an agent (a
        // host address); any earlier task is cancelled, so at most one task waits.
        if (restart != 0 && ChatUser.isHost(peer)) {
            if (restartTask != null) restartTask.cancel();
            restartTask = new AgentRestartTask(ChatUser.getRawNick(peer), this);
            restartTask.setRestart(true);
            worker.execute(restartTask);
        }
        // The task is in place before this post, so onSessionStat finds it when the id 6 reply,
        // carrying this restart value, comes back.
        post(6, "bytesRecv", String.valueOf(bytesRecv), "bytesSent", String.valueOf(bytesSent), "restart", String.valueOf(restart));
    }

    /**
     * The server's answer to id 6: for a restart, success means the agent is back.
     */
    private void onSessionStat(Result result, String restart) {
        AgentRestartTask task = restartTask;
        // Ignored when no task is waiting, or when the answered id 6 had restart 0 or no restart
        // field, as with the one onAssistanceBegin posts.
        if (task == null || restart == null || restart.equals("0")) return;
        if (result.success) task.setConnected(true);
        else task.cancel();
    }

    @Override
    public void onAgentRestart(String agentId) {
        // The task is done; the agent's nick becomes a host address, and a new session starts with
        // the previous encryption choice.
        restartTask = null;
        beginSession(agentId + "@host", sessionEncryption);
    }

    @Override
    public void onAgentStopped(String agentId) {
        // Clearing the field lets the next restart create a new task without cancelling this
        // finished one.
        restartTask = null;
        Log.i(TAG, "agent " + agentId + " did not come back");
        ui().onStop();
    }

    public void onRemoteAddress(String ip, int port) {
        Log.i(TAG, "viewer connected to " + ip + ":" + port);
    }

    /**
     * Id 11 with the image as base64 PNG; the settings (OperatorImageUrl) are loaded again.
     */
    public void changePhoto(Bitmap image) {
        // Compression and base64 encoding run on a worker, and post then queues id 11 on the
        // requests thread; NO_WRAP keeps the base64 on one line for the form field.
        worker.execute(() -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            post(11, "image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        });
    }

    /**
     * Id 20 and LOGOUT, then the connection closes and the UI hears onClose. It runs on the
     * requests thread, so that the requests sent before it (a session's traffic) still hold the sign-in.
     */
    public void logout() {
        requests.execute(() -> {
            MessageWriter out = writer;
            SocketConnection conn = connection;
            // Cleared first, so that the reader takes the close (the server's, after id 20) for no drop.
            connection = null;
            writer = null;
            // The session is closed over HTTP while the old requester is still in place;
            // resetSession replaces it only afterwards.
            fetch(20);
            try {
                // LOGOUT is written directly with the saved writer, because send would drop it now
                // that writer is null.
                if (out != null) out.write(command("LOGOUT"));
                if (conn != null) conn.close();
            } catch (IOException e) {
                Log.w(TAG, "logout not sent", e);
            }
            // connection is already null, so this only replaces the requester and clears the chats
            // and the partner.
            resetSession();
            ui().onClose();
        });
    }
}
