/*
 * Connects to the stub server's signaling port, starts a daemon reader that records each parsed
 * command, then sends LOGIN and waits for its reply. The operator factory first fetches a salt
 * over HTTP to build the login password. Tests call send and poll has or first while the reader
 * keeps appending, and close ends both the socket and the reader.
 */
package net.calrinex.liveoperator;

import app.command.BigCommandManager;
import app.command.DmCommand;
import app.controller.UrlBuilder;
import app.protocol.MessageWriter;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.calrinex.liveoperator.peer.data.Host;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Test helper: a second operator or a customer on the stub server's signaling port; keeps the
 * commands it receives, each under its name.
 */
final class SignalingSocket implements Closeable {

    private final Socket socket;
    private final MessageWriter out;
    /**
     * The reader thread appends while the test thread searches, hence a copy-on-write list;
     * arrival order is kept, so first finds the earliest match.
     */
    private final List<Map.Entry<String, DmCommand>> received = new CopyOnWriteArrayList<>();

    /** Signs in through id 2 and LOGIN with the salted password. */
    static SignalingSocket operator(String nick, String password) throws Exception {
        // The salt is the reply's msg field, and Host combines it with the hash into the Password
        // that LOGIN sends.
        String hash = LoginActivity.md5Hash(password);
        FormBody form = new FormBody.Builder().add("nick", nick).add("password", hash).add("company", "12345").build();
        try (Response reply = new OkHttpClient().newCall(new Request.Builder().url(UrlBuilder.buildUrl(2)).post(form).build()).execute()) {
            Host host = new Host(nick);
            host.setPasswordSalt(new JSONObject(reply.body().string()).getString("msg"));
            host.setPassword(hash);
            return new SignalingSocket("Nick", nick, "Password", host.getPasswordCrypted());
        }
    }

    static SignalingSocket customer(String nick) throws IOException {
        return new SignalingSocket("Nick", nick, "Kind", "user", "Label", nick + " needs help");
    }

    private SignalingSocket(String... login) throws IOException {
        socket = new Socket("127.0.0.1", StubServerSession.server().signalingPort());
        out = new MessageWriter(socket.getOutputStream());
        // The reader starts before LOGIN is sent so the reply is recorded as it arrives; as a
        // daemon it never keeps the JVM running.
        Thread reader = new Thread(this::read, "test-signaling");
        reader.setDaemon(true);
        reader.start();
        send("LOGIN", null, login);
        // Without a LOGIN reply within await's ten seconds the constructor fails with
        // AssertionError.
        StubServerSession.await("LOGIN reply", () -> has("LOGIN", null));
    }

    void send(String name, String text, String... params) throws IOException {
        DmCommand cmd = new DmCommand();
        cmd.setCommand(name);
        // Parameters are read as name, value pairs; a trailing name is dropped, so (a, 1, b) adds
        // only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) cmd.addParameter(params[i], params[i + 1]);
        if (text != null) cmd.setExtraInfo(text);
        out.write(cmd);
    }

    /** A command of that name received (with that text, unless null). */
    boolean has(String name, String text) {
        return first(name, text) != null;
    }

    /** The first command of that name received (with that text, unless null), or null. */
    DmCommand first(String name, String text) {
        return received.stream().filter(c -> c.getKey().equals(name) && (text == null || text.equals(c.getValue().getExtraInfo())))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private void read() {
        // One BigCommandManager is handed to every parse on this connection, so whatever it keeps
        // carries across packets.
        BigCommandManager fragments = new BigCommandManager();
        // Any exception, including the one close causes, ends the reader silently.
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] packet;
            while ((packet = MessageWriter.readPacket(in)) != null) {
                DmCommand cmd = DmCommand.parse("test", packet, fragments);
                String head = new String(packet, MessageWriter.charsetName);
                // A null result from parse is not recorded; otherwise the key is the packet's
                // first line, trimmed, decoded in MessageWriter's charset.
                if (cmd != null) received.add(Map.entry(head.substring(0, head.indexOf('\n')).trim(), cmd));
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
