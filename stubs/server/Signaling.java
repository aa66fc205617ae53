/*
 * Stand-in part: the signaling relay of the operator company's server (StubServer). One TCP connection
 * per client, DmCommand packets both ways (framed by the project's own app.protocol.MessageWriter).
 * Operators sign in with LOGIN Nick, Password (the salted digest of Host.getPasswordCrypted); customers
 * (a test's socket) with LOGIN Nick, Kind: user, Label. The relay keeps who is online, the queue of
 * waiting customers, each operator's current customer and the operators' chat history, and relays
 * messages by address ("nick@opr", "nick@user"). After LOGIN an operator gets the lists, his alarm text
 * and READY; START and WARNING, which come from outside this state, are passed on from any client to
 * the operator they are addressed to.
 */
package server;

import app.command.BigCommandManager;
import app.command.DmCommand;
import app.command.ProtocolException;
import app.protocol.MessageWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Signaling {

    private final StubServer server;
    private final ServerSocket listener;
    /** Signed-in clients by address. */
    private final Map<String, Client> clients = new LinkedHashMap<>();
    /** Waiting customers (nicks) in arrival order, and every connected customer's label. */
    private final List<String> queue = new ArrayList<>();
    private final Map<String, String> labels = new HashMap<>();
    /** Operator nick -> the customer of his current session, and back. */
    private final Map<String, String> customerOf = new HashMap<>();
    private final Map<String, String> operatorOf = new HashMap<>();
    /** "nickA|nickB" (sorted) -> {from address, text} of the operators' chat. */
    private final Map<String, List<String[]>> history = new HashMap<>();

    Signaling(StubServer server, ServerSocket listener) {
        this.server = server;
        this.listener = listener;
    }

    int port() {
        return listener.getLocalPort();
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread reader = new Thread(new Client(socket), "stub-signaling-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!listener.isClosed()) {
                        StubServer.log("accept failed: " + e);
                    }
                }
            }
        }, "stub-signaling");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        synchronized (server) {
            for (Client client : new ArrayList<>(clients.values())) {
                client.close();
            }
        }
    }

    // ---------------------------------------------------------------- used by the HTTP side

    /** The customer of the operator's current session, or null. */
    String customerOf(String operatorNick) {
        synchronized (server) {
            return customerOf.get(operatorNick);
        }
    }

    /** Whether the operator has taken the customer or may take him (TAKE and id 3 may come in either order). */
    boolean mayTake(String operatorNick, String customerNick) {
        synchronized (server) {
            return customerNick.equals(customerOf.get(operatorNick)) || queue.contains(customerNick);
        }
    }

    String labelOf(String customerNick) {
        synchronized (server) {
            String label = labels.get(customerNick);
            return label == null ? customerNick : label;
        }
    }

    /** An operator's picture changed: every operator gets the new list, and he a refresh. */
    void operatorsChanged(String nick) {
        synchronized (server) {
            for (Client client : operators()) {
                client.send(operatorsCommand());
                if (client.nick.equals(nick)) {
                    client.send(command("REFRESH"));
                }
            }
        }
    }

    /** The HTTP session ended (logout): its signaling connection closes. */
    void sessionClosed(StubServer.Session session) {
        synchronized (server) {
            for (Client client : new ArrayList<>(clients.values())) {
                if (client.session == session) {
                    client.close();
                }
            }
        }
    }

    // ---------------------------------------------------------------- one connection

    private final class Client implements Runnable {
        final Socket socket;
        final MessageWriter out;
        String nick;
        String address;
        boolean customer;
        StubServer.Session session;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new MessageWriter(socket.getOutputStream());
        }

        @Override
        public void run() {
            BigCommandManager fragments = new BigCommandManager();
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                byte[] packet;
                while ((packet = MessageWriter.readPacket(in)) != null) {
                    DmCommand cmd;
                    try {
                        cmd = DmCommand.parse("peer", packet, fragments);
                    } catch (ProtocolException | RuntimeException e) {
                        send(error(400, "bad packet: " + e.getMessage()));
                        continue;
                    }
                    if (cmd == null) {
                        continue; // a fragment; the rest follows
                    }
                    StubServer.log((address == null ? "?" : address) + " -> " + cmd);
                    synchronized (server) {
                        if (handle(this, commandName(packet), cmd)) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                StubServer.log("connection " + address + " ended: " + e);
            } finally {
                close();
            }
        }

        void send(DmCommand cmd) {
            try {
                out.write(cmd);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (server) {
                if (address != null && clients.get(address) == this) {
                    disconnected(this);
                }
            }
        }
    }

    // ---------------------------------------------------------------- commands (under the server's lock)

    /** Returns true when the connection is to close. */
    private boolean handle(Client c, String name, DmCommand cmd) {
        if (name.equals("LOGIN")) {
            login(c, cmd);
            return false;
        }
        if (c.address == null) {
            c.send(error(401, "LOGIN first"));
            return false;
        }
        if (name.equals("LOGOUT")) {
            return true;
        }
        if (name.equals("START") || name.equals("WARNING")) {
            // A session started elsewhere, a remote link's quality: passed on to the operator addressed.
            String to = address(cmd.getParameter("To"), "opr");
            forward(c, name, cmd, to != null && to.endsWith("@opr") ? to : null, false);
            return false;
        }
        if (c.customer) {
            customerCommand(c, name, cmd);
        } else {
            operatorCommand(c, name, cmd);
        }
        return false;
    }

    private void login(Client c, DmCommand cmd) {
        String nick = rawNick(cmd.getParameter("Nick"));
        if (nick.isEmpty()) {
            c.send(loginReply(false, 2, "Nick missing"));
            return;
        }
        if ("user".equals(cmd.getParameter("Kind"))) {
            bind(c, nick, true, null);
            String label = cmd.getParameter("Label");
            if (label == null || label.isEmpty()) {
                Map<String, String> contact = server.contactOfCustomer(nick);
                label = contact != null && !StubServer.nz(contact.get("label")).isEmpty() ? contact.get("label") : nick;
            }
            labels.put(nick, label);
            queue.remove(nick);
            queue.add(nick);
            c.send(loginReply(true, 0, null));
            for (Client operator : operators()) {
                operator.send(queueCommand());
            }
            return;
        }
        StubServer.Session session = server.checkSignalingLogin(nick, cmd.getParameter("Password"));
        if (session == null) {
            c.send(loginReply(false, 1, "bad password"));
            return;
        }
        bind(c, nick, false, session);
        c.send(loginReply(true, 0, null));
        c.send(operatorsCommand());
        c.send(queueCommand());
        DmCommand alarms = command("ALARM_TEXT");
        alarms.setExtraInfo(server.alarmText(nick));
        c.send(alarms);
        c.send(command("READY"));
        for (Client operator : operators()) {
            if (operator != c) {
                operator.send(operatorsCommand());
            }
        }
    }

    private void bind(Client c, String nick, boolean customer, StubServer.Session session) {
        String address = nick + (customer ? "@user" : "@opr");
        Client old = clients.get(address);
        if (old != null && old != c) {
            clients.remove(address); // the new connection replaces the old one
            old.close();
        }
        if (c.address != null && !c.address.equals(address) && clients.get(c.address) == c) {
            disconnected(c);
        }
        c.nick = nick;
        c.address = address;
        c.customer = customer;
        c.session = session;
        clients.put(address, c);
    }

    private void disconnected(Client c) {
        clients.remove(c.address);
        if (c.customer) {
            boolean waited = queue.remove(c.nick);
            String operator = operatorOf.remove(c.nick);
            if (operator != null) {
                customerOf.remove(operator);
                sendTo(operator + "@opr", relay("CLOSE", c.address));
            }
            if (waited) {
                for (Client o : operators()) {
                    o.send(queueCommand());
                }
            }
        } else {
            String customer = customerOf.remove(c.nick);
            if (customer != null) {
                operatorOf.remove(customer);
                sendTo(customer + "@user", relay("CLOSE", c.address));
            }
            for (Client o : operators()) {
                o.send(operatorsCommand());
            }
        }
    }

    private void operatorCommand(Client c, String name, DmCommand cmd) {
        switch (name) {
            case "OPR_MSG": {
                String to = rawNick(cmd.getParameter("To"));
                if (server.data.get("operator", to) == null) {
                    c.send(error(404, "unknown operator " + to));
                    return;
                }
                String text = StubServer.nz(cmd.getExtraInfo()).trim();
                history.computeIfAbsent(pair(c.nick, to), k -> new ArrayList<>()).add(new String[] {c.address, text});
                DmCommand msg = relay("OPR_MSG", c.address);
                msg.setExtraInfo(text);
                sendTo(to + "@opr", msg); // kept in the history when he is offline
                return;
            }
            case "HISTORY": {
                String with = rawNick(cmd.getParameter("With"));
                List<String[]> messages = history.getOrDefault(pair(c.nick, with), new ArrayList<>());
                DmCommand reply = command("HISTORY");
                reply.addParameter("With", with + "@opr");
                reply.addParameter("Count", String.valueOf(messages.size()));
                for (int i = 0; i < messages.size(); i++) {
                    reply.addParameter("From" + i, messages.get(i)[0]);
                    reply.addParameter("Text" + i, oneLine(messages.get(i)[1]));
                }
                c.send(reply);
                return;
            }
            case "OPERATORS":
                c.send(operatorsCommand());
                return;
            case "QUEUE":
                c.send(queueCommand());
                return;
            case "TAKE": {
                String customer = rawNick(cmd.getParameter("Nick"));
                if (!queue.remove(customer)) {
                    c.send(error(404, customer + " is not waiting"));
                    return;
                }
                String previous = customerOf.put(c.nick, customer);
                if (previous != null) {
                    operatorOf.remove(previous);
                }
                operatorOf.put(customer, c.nick);
                for (Client o : operators()) {
                    o.send(queueCommand());
                }
                sendTo(customer + "@user", relay("TAKEN", c.address));
                return;
            }
            case "USER_INFO": {
                String customer = rawNick(cmd.getParameter("Nick"));
                if (!labels.containsKey(customer) && server.contactOfCustomer(customer) == null) {
                    c.send(error(404, "unknown customer " + customer));
                    return;
                }
                DmCommand reply = command("USER_INFO");
                reply.addParameter("Nick", customer);
                for (Map.Entry<String, String> e : server.customerFields(customer).entrySet()) {
                    reply.addParameter(e.getKey(), oneLine(e.getValue()));
                }
                c.send(reply);
                return;
            }
            case "CHAT_MSG":
            case "STATUS_TEXT": {
                String to = cmd.getParameter("To");
                String target = to != null && !to.isEmpty() ? address(to, "user")
                        : customerOf.containsKey(c.nick) ? customerOf.get(c.nick) + "@user" : null;
                forward(c, name, cmd, target, true);
                return;
            }
            case "INVITE": {
                DmCommand invite = relay("INVITE", c.address);
                invite.addParameter("Name", StubServer.nz(cmd.getParameter("Name")));
                if (!sendTo(address(cmd.getParameter("To"), "opr"), invite)) {
                    c.send(error(404, cmd.getParameter("To") + " is not connected"));
                }
                return;
            }
            case "FILE_ACCEPT":
            case "FILE_REFUSE": {
                String customer = customerOf.get(c.nick);
                if (customer == null) {
                    c.send(error(404, "no customer in the current session"));
                    return;
                }
                forward(c, name, cmd, customer + "@user", false);
                return;
            }
            case "CLOSE": {
                String to = cmd.getParameter("To");
                String target = to != null && !to.isEmpty() ? address(to, "user")
                        : customerOf.containsKey(c.nick) ? customerOf.get(c.nick) + "@user" : null;
                if (target != null && target.endsWith("@user")) {
                    String customer = rawNick(target);
                    if (c.nick.equals(operatorOf.get(customer))) {
                        operatorOf.remove(customer);
                        customerOf.remove(c.nick);
                    }
                }
                forward(c, name, cmd, target, false);
                return;
            }
            default:
                c.send(error(400, "unknown command " + name));
        }
    }

    private void customerCommand(Client c, String name, DmCommand cmd) {
        String operator = operatorOf.get(c.nick);
        String to = cmd.getParameter("To");
        String target = to != null && !to.isEmpty() ? address(to, "opr") : operator != null ? operator + "@opr" : null;
        switch (name) {
            case "CHAT_MSG":
            case "STATUS_TEXT":
                forward(c, name, cmd, target, true);
                return;
            case "FILE_OFFER":
                forward(c, name, cmd, operator == null ? null : operator + "@opr", false);
                return;
            case "CLOSE":
                if (operator != null && target != null && rawNick(target).equals(operator)) {
                    operatorOf.remove(c.nick);
                    customerOf.remove(operator);
                }
                forward(c, name, cmd, target, false);
                return;
            default:
                c.send(error(400, "unknown command " + name));
        }
    }

    /** Relays cmd as "name From: sender" with its other parameters (and its text) to target. */
    private void forward(Client c, String name, DmCommand cmd, String target, boolean withText) {
        if (target == null) {
            c.send(error(404, "no one to send " + name + " to"));
            return;
        }
        DmCommand relayed = relay(name, c.address);
        for (Object o : cmd.getParameters()) {
            String[] p = (String[]) o;
            if (!p[0].equals("To") && !p[0].equals("From") && !p[0].equals("Frag-uid") && !p[0].equals("Reference")) {
                relayed.addParameter(p[0], p[1]);
            }
        }
        if (withText || cmd.getExtraInfo() != null) {
            relayed.setExtraInfo(StubServer.nz(cmd.getExtraInfo()).trim());
        }
        if (!sendTo(target, relayed)) {
            c.send(error(404, target + " is not connected"));
        }
    }

    private boolean sendTo(String address, DmCommand cmd) {
        Client client = address == null ? null : clients.get(address);
        if (client == null) {
            return false;
        }
        client.send(cmd);
        return true;
    }

    private List<Client> operators() {
        List<Client> operators = new ArrayList<>();
        for (Client client : clients.values()) {
            if (!client.customer) {
                operators.add(client);
            }
        }
        return operators;
    }

    private DmCommand operatorsCommand() {
        DmCommand reply = command("OPERATORS");
        Map<String, Map<String, String>> all = server.data.all("operator");
        reply.addParameter("Count", String.valueOf(all.size()));
        int i = 0;
        for (String nick : all.keySet()) {
            reply.addParameter("Nick" + i, nick);
            reply.addParameter("ContactName" + i, oneLine(server.operatorName(nick)));
            reply.addParameter("ImageUrl" + i, server.imageUrl(nick));
            reply.addParameter("Status" + i, clients.containsKey(nick + "@opr") ? "0" : "2"); // ChatFragment's codes
            i++;
        }
        return reply;
    }

    private DmCommand queueCommand() {
        DmCommand reply = command("QUEUE");
        reply.addParameter("Count", String.valueOf(queue.size()));
        for (int i = 0; i < queue.size(); i++) {
            reply.addParameter("NICKNAME" + i, queue.get(i));
            reply.addParameter("LABELDATA_1" + i, oneLine(labelOf(queue.get(i))));
        }
        return reply;
    }

    private static DmCommand loginReply(boolean ok, int code, String text) {
        DmCommand reply = command("LOGIN");
        reply.addParameter("Result", ok ? "ok" : "error");
        if (!ok) {
            reply.addParameter("Code", String.valueOf(code));
            reply.setExtraInfo(text);
        }
        return reply;
    }

    private static DmCommand error(int code, String text) {
        DmCommand error = command("ERROR");
        error.addParameter("Code", String.valueOf(code));
        error.setExtraInfo(text);
        return error;
    }

    private static DmCommand relay(String name, String from) {
        DmCommand cmd = command(name);
        cmd.addParameter("From", from);
        return cmd;
    }

    private static DmCommand command(String name) {
        DmCommand cmd = new DmCommand();
        cmd.setCommand(name);
        return cmd;
    }

    /** The command: the packet's first line (every fragment of a command starts with it). */
    private static String commandName(byte[] packet) {
        int end = 0;
        while (end < packet.length && packet[end] != '\n') {
            end++;
        }
        return new String(packet, 0, end, StandardCharsets.ISO_8859_1).trim();
    }

    /** "nick@kind" -> nick (the whole string when there is no '@'; null -> ""). */
    private static String rawNick(String address) {
        if (address == null) {
            return "";
        }
        int at = address.indexOf('@');
        return (at < 0 ? address : address.substring(0, at)).trim();
    }

    /** An address with kind; a bare nick gets defaultKind. */
    private static String address(String to, String defaultKind) {
        if (to == null) {
            return null;
        }
        return to.indexOf('@') < 0 ? to.trim() + "@" + defaultKind : to.trim();
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Parameter values are one line each. */
    private static String oneLine(String s) {
        return StubServer.nz(s).replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }
}
