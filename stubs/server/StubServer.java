/*
 * Stand-in for the operator company's server, which can't be had here: its HTTP endpoints (every
 * UrlBuilder id the app calls, under /opr15/index.php/), its SSO endpoints (/sso/...), the operator
 * pictures it names (/images/operator/<nick>.png) and its signaling relay (Signaling). It listens on
 * 127.0.0.1 only and reads the company's data from the plain file company.ini beside this file.
 * The protocol is the one the app's controller speaks (app.controller.ClientPeer).
 *
 * Start:  java -cp target/classes server.StubServer [httpPort [signalingPort [dataFile]]]   (0 = a free port)
 *         prints "http=<port>", "signaling=<port>", "url=http://127.0.0.1:<port>" and runs until killed.
 * Tests:  StubServer server = StubServer.start(0, 0); ... server.baseUrl() ...; server.stop();
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final String HOST = "127.0.0.1";
    static final String COOKIE = "LOSESSION";
    private static final String PREFIX = "/opr15/index.php/";
    private static final String IMAGES = "/images/operator/";
    private static final String DEFAULT_DATA = "stubs/server/company.ini";
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain";
    private static final String HTML = "text/html";

    /** The keys of the app's Contact record (left_minutes is a number). */
    static final String[] CONTACT_KEYS = {"firstname", "lastname", "email", "skypeId", "telephone", "piva",
            "company", "id_company", "external_id", "external_id_company", "contract_expiration",
            "contract_type", "left_minutes"};

    /** Path after PREFIX (without trailing '/') -> UrlBuilder id. */
    private static final Map<String, Integer> ROUTES = new HashMap<>();

    static {
        ROUTES.put("loini_loinitialconf", 1);
        ROUTES.put("loini_newsession", 2);
        ROUTES.put("loini_setupservers/ra", 3);
        ROUTES.put("mobile_/list-agents", 4);
        ROUTES.put("loini_setupagentreport", 5);
        ROUTES.put("loini_statassistance", 6);
        ROUTES.put("mobile_/list-assistances", 7);
        ROUTES.put("mobile_/list-contacts", 8);
        ROUTES.put("mobile_/contact-detail", 9);
        ROUTES.put("mobile_/get-info", 10);
        ROUTES.put("mobile_/change-photo", 11);
        ROUTES.put("mobile_/assistance-detail", 13);
        ROUTES.put("loini_operator/check-license", 14);
        ROUTES.put("mobile_/list-alarms", 15);
        ROUTES.put("loini_setupservers/lo", 18);
        ROUTES.put("loini_newsid", 19);
        ROUTES.put("loini_newsession/logout", 20);
    }

    /** A signed-in operator (HTTP session cookie LOSESSION). */
    static final class Session {
        final String id;
        final String nick;
        final String salt;
        /** The SSO session's secret for an SSO sign-in (the signaling password), else null. */
        final String ssoSecret;
        /** The agent of the last remote access set-up. */
        String agent = "";
        /** The running assistance (opened by statassistance connType), or null. */
        Map<String, String> assistance;
        long assistanceStart;
        /** The assistance name given while no assistance runs. */
        String name = "";

        Session(String id, String nick, String salt, String ssoSecret) {
            this.id = id;
            this.nick = nick;
            this.salt = salt;
            this.ssoSecret = ssoSecret;
        }
    }

    /** An SSO session (ssologin), signed in by opening its authURL. */
    private static final class Sso {
        final String sid;
        final String secret;
        String nick;
        boolean signedIn;
        /** True from the browser sign-in up to the next status call. */
        boolean fresh;

        Sso(String sid, String secret) {
            this.sid = sid;
            this.secret = secret;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    final CompanyData data;
    private final HttpServer http;
    final Signaling signaling;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Sso> ssoSessions = new HashMap<>();
    /** Uploaded operator pictures and how often each operator changed it. */
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Integer> photoVersions = new HashMap<>();
    private final List<Map<String, String>> assistances = new ArrayList<>();
    private int lastAssistanceId;

    public static StubServer start(int httpPort, int signalingPort) throws IOException {
        return start(httpPort, signalingPort, new File(System.getProperty("liveoperator.stub.data", DEFAULT_DATA)));
    }

    public static StubServer start(int httpPort, int signalingPort, File dataFile) throws IOException {
        CompanyData data;
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = CompanyData.read(in);
        }
        return new StubServer(data, httpPort, signalingPort);
    }

    private StubServer(CompanyData data, int httpPort, int signalingPort) throws IOException {
        this.data = data;
        for (Map.Entry<String, Map<String, String>> e : data.all("assistance").entrySet()) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("id", e.getKey());
            a.putAll(e.getValue());
            assistances.add(a);
            try {
                lastAssistanceId = Math.max(lastAssistanceId, Integer.parseInt(e.getKey()));
            } catch (NumberFormatException ignored) {
            }
        }
        InetAddress host = InetAddress.getByName(HOST);
        signaling = new Signaling(this, new ServerSocket(signalingPort, 50, host));
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        signaling.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int signalingPort() {
        return signaling.port();
    }

    /** "http://127.0.0.1:<port>": the value of liveoperator.server.url and liveoperator.sso.url. */
    public String baseUrl() {
        return "http://" + HOST + ":" + httpPort();
    }

    public void stop() {
        http.stop(0);
        signaling.stop();
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("liveoperator.stub.httpPort", 0);
        int signalingPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("liveoperator.stub.signalingPort", 0);
        StubServer server = args.length > 2 ? start(httpPort, signalingPort, new File(args[2])) : start(httpPort, signalingPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("http=" + server.httpPort());
        System.out.println("signaling=" + server.signalingPort());
        System.out.println("url=" + server.baseUrl());
        System.out.flush();
    }

    static void log(String text) {
        if (Boolean.getBoolean("liveoperator.stub.log")) {
            System.err.println("stub: " + text);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            log(ex.getRequestMethod() + " " + path + " " + params.keySet());
            Reply reply;
            if (path.startsWith(PREFIX)) {
                reply = api(path.substring(PREFIX.length()), params, cookie(ex));
            } else if (path.startsWith("/sso/")) {
                reply = sso(trimSlashes(path.substring(5)), params);
            } else if (path.startsWith(IMAGES)) {
                reply = image(URLDecoder.decode(path.substring(IMAGES.length()), "UTF-8"));
            } else {
                reply = new Reply(404, TEXT, "not found");
            }
            if (reply.cookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type + (reply.type.startsWith("image/") ? "" : "; charset=utf-8"));
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException | RuntimeException e) {
            log("request failed: " + e);
            throw e;
        } finally {
            ex.close();
        }
    }

    private synchronized Reply api(String route, Map<String, String> p, String cookie) {
        Integer id = ROUTES.get(trimSlashes(route));
        if (id == null) {
            return new Reply(404, TEXT, "unknown path " + route);
        }
        Session s = cookie == null ? null : sessions.get(cookie);
        if (s == null && id != 2 && id != 19) {
            return new Reply(401, TEXT, "not signed in");
        }
        switch (id) {
            case 2: return newSession(p);
            case 19: return newSsoSession(p);
            case 1: return json(settings(s));
            case 18: return json(map("OFSServer", HOST, "OFSPort", String.valueOf(signalingPort())));
            case 14: return checkLicense();
            case 4: return json(rows(agents(s, p), p));
            case 7: return json(rows(filter(assistancesNewestFirst(), p.get("filter")), p));
            case 8: return json(rows(filter(contacts(), p.get("filter")), p));
            case 9: return contactDetail(s, p.get("uid"));
            case 10: return json(info(s));
            case 13: return assistanceName(s, p.get("name"));
            case 15: return alarms(p.get("nick"));
            case 3: return remoteAccess(s, p.get("nick"));
            case 5: return agentReport(s, p.get("nick"));
            case 6: return statAssistance(s, p);
            case 11: return changePhoto(s, p.get("image"));
            case 20: return logout(s);
            default: return new Reply(404, TEXT, "unknown path " + route);
        }
    }

    /** id 2: nick, password (md5 hex of the plain password), company. */
    private Reply newSession(Map<String, String> p) {
        if (!data.value("company", "code", "").equals(p.get("company"))) {
            return result(101, "unknown company code", false);
        }
        String nick = nz(p.get("nick"));
        Map<String, String> operator = data.get("operator", nick);
        if (operator == null) {
            return result(100, "unknown nick", false);
        }
        String plain = nz(operator.get("password"));
        if (plain.isEmpty()) {
            return result(102, "no password set for " + nick, false);
        }
        if (!md5Hash(plain).equals(p.get("password"))) {
            return result(1, "wrong password", false);
        }
        return signIn(nick, null);
    }

    /** id 19: sid (a signed-in SSO session), company, nick (empty or the SSO account's). */
    private Reply newSsoSession(Map<String, String> p) {
        if (!data.value("company", "code", "").equals(p.get("company"))) {
            return result(101, "unknown company code", false);
        }
        Sso sso = ssoSessions.get(nz(p.get("sid")));
        if (sso == null || !sso.signedIn) {
            return result(1, "SSO session not signed in", false);
        }
        String nick = nz(p.get("nick"));
        if (!nick.isEmpty() && !nick.equals(sso.nick)) {
            return result(100, nick + " is not the SSO account", false);
        }
        return signIn(sso.nick, sso.secret);
    }

    private Reply signIn(String nick, String ssoSecret) {
        Session s = new Session(token(16), nick, token(8), ssoSecret);
        sessions.put(s.id, s);
        Reply reply = result(0, s.salt, true);
        reply.cookie = COOKIE + "=" + s.id + "; Path=/";
        return reply;
    }

    /** The session whose signaling password (Host.getPasswordCrypted) is crypted, or null. */
    synchronized Session checkSignalingLogin(String nick, String crypted) {
        Map<String, String> operator = data.get("operator", nick);
        if (operator == null || crypted == null) {
            return null;
        }
        for (Session s : sessions.values()) {
            if (s.nick.equals(nick)) {
                String secret = s.ssoSecret != null ? s.ssoSecret : md5Hash(nz(operator.get("password")));
                if (signalingPassword(secret, s.salt).equals(crypted)) {
                    return s;
                }
            }
        }
        return null;
    }

    synchronized boolean hasSession(Session s) {
        return sessions.get(s.id) == s;
    }

    /** id 1: the company's settings plus the signed-in operator and every operator. */
    private Map<String, Object> settings(Session s) {
        Map<String, Object> settings = new LinkedHashMap<>();
        Map<String, String> company = data.get("settings", "");
        if (company != null) {
            settings.putAll(company);
        }
        settings.put("OperatorNick", s.nick);
        settings.put("OperatorName", operatorName(s.nick));
        settings.put("OperatorImageUrl", imageUrl(s.nick));
        int i = 0;
        for (Map.Entry<String, Map<String, String>> e : data.all("operator").entrySet()) {
            settings.put("OperatorNick" + i, e.getKey());
            settings.put("OperatorFirstname" + i, nz(e.getValue().get("firstname")));
            settings.put("OperatorLastname" + i, nz(e.getValue().get("lastname")));
            settings.put("OperatorAvatar" + i, imageUrl(e.getKey()));
            i++;
        }
        settings.put("OperatorNum", String.valueOf(i));
        return settings;
    }

    /** id 14: valid up to and including the licence_expire day. */
    private Reply checkLicense() {
        String expire = data.value("company", "licence_expire", "");
        boolean valid;
        try {
            valid = !LocalDate.now().isAfter(LocalDate.parse(expire));
        } catch (RuntimeException e) {
            valid = false;
        }
        return valid ? result(0, "licence valid until " + expire, true) : result(1, "licence expired on " + expire, false);
    }

    /** id 4: filter ("" / "all" = every agent; else the status or a text in the row), control, alarms, restricted. */
    private List<Map<String, String>> agents(Session s, Map<String, String> p) {
        String filter = nz(p.get("filter")).trim();
        boolean control = flag(p.get("control"));
        boolean alarms = flag(p.get("alarms"));
        boolean restricted = flag(p.get("restricted"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : data.all("agent").entrySet()) {
            Map<String, String> agent = e.getValue();
            Map<String, String> row = agentRow(e.getKey(), agent);
            if (!filter.isEmpty() && !filter.equalsIgnoreCase("all") && !filter.equals(row.get("status"))
                    && !matches(row, filter)) {
                continue;
            }
            if ((alarms && row.get("alarms").isEmpty()) || (control && !mayAccess(s.nick, agent))
                    || (restricted && !accessList(agent).contains(s.nick))) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    private Map<String, String> agentRow(String nick, Map<String, String> agent) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("nick", nick);
        row.put("status", isOnline(agent) ? "1" : "0");
        List<String> active = new ArrayList<>();
        for (String[] alarm : alarmRows(agent)) {
            if (flag(alarm[0])) {
                active.add(alarm[1]);
            }
        }
        row.put("alarms", String.join(", ", active));
        for (Map.Entry<String, String> e : agent.entrySet()) {
            String key = e.getKey();
            if (!key.equals("online") && !key.equals("operators") && !key.startsWith("alarm")) {
                row.put(key, e.getValue());
            }
        }
        return row;
    }

    /** The agent's alarm.N rows: {on/off, label, value}. */
    private static List<String[]> alarmRows(Map<String, String> agent) {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, String> e : agent.entrySet()) {
            if (e.getKey().startsWith("alarm.")) {
                String[] parts = (e.getValue() + "||").split("\\|", 3);
                rows.add(new String[] {parts[0].trim(), parts[1].trim(), parts[2].replaceAll("\\|+$", "").trim()});
            }
        }
        return rows;
    }

    private static boolean isOnline(Map<String, String> agent) {
        return flag(agent.get("online"));
    }

    private static List<String> accessList(Map<String, String> agent) {
        List<String> nicks = new ArrayList<>();
        for (String nick : nz(agent.get("operators")).split(",")) {
            if (!nick.trim().isEmpty()) {
                nicks.add(nick.trim());
            }
        }
        return nicks;
    }

    private static boolean mayAccess(String nick, Map<String, String> agent) {
        List<String> nicks = accessList(agent);
        return nicks.isEmpty() || nicks.contains(nick);
    }

    /** The alarm text of an operator: each agent he may access with alarms on, by its alarm title and their labels. */
    synchronized String alarmText(String nick) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : data.all("agent").entrySet()) {
            String on = agentRow(e.getKey(), e.getValue()).get("alarms");
            String title = nz(e.getValue().get("alarm_title"));
            if (!on.isEmpty() && mayAccess(nick, e.getValue())) {
                lines.add((title.isEmpty() ? e.getKey() : title) + ": " + on);
            }
        }
        return String.join("\n", lines);
    }

    /** id 15: the agent's alarm list. */
    private Reply alarms(String nick) {
        Map<String, String> agent = data.get("agent", nz(nick));
        if (agent == null) {
            return new Reply(404, TEXT, "unknown agent");
        }
        List<Object> rows = new ArrayList<>();
        for (String[] alarm : alarmRows(agent)) {
            rows.add(map("alarm", flag(alarm[0]), "label", alarm[1], "value", alarm[2]));
        }
        String title = agent.get("alarm_title");
        return json(map("title", title == null || title.isEmpty() ? nick : title, "rowsdata", rows));
    }

    /** id 3: the remote access set-up of an online agent, or of a customer being taken, as key=value lines. */
    private Reply remoteAccess(Session s, String nick) {
        Map<String, String> agent = data.get("agent", nz(nick));
        boolean customer = agent == null && signaling.mayTake(s.nick, nz(nick));
        if (!customer && (agent == null || !isOnline(agent))) {
            return new Reply(404, TEXT, "agent not reachable");
        }
        if (!customer && !mayAccess(s.nick, agent)) {
            return new Reply(403, TEXT, "no access to " + nick);
        }
        s.agent = customer ? "" : nick;
        String settingsChatPause = settingOr("EnableChatPause", "0");
        String settingsRestart = settingOr("EnableRemoteRestart", "0");
        String text = "SocksIp=" + HOST + "\n"
                + "SocksPort=" + data.value("company", "socks_port", "1080") + "\n"
                + "SocksLogin=" + s.nick + "\n"
                + "SocksPwd=" + token(8) + "\n"
                + "SocksType=3\n"
                + "SocksApplicationData=RA.A\n"
                + "EnableChatPause=" + settingsChatPause + "\n"
                + "EnableRemoteRestart=" + settingsRestart + "\n";
        return new Reply(200, TEXT, text);
    }

    private String settingOr(String key, String def) {
        Map<String, String> settings = data.get("settings", "");
        String value = settings == null ? null : settings.get(key);
        return value == null ? def : value;
    }

    /** id 5: whether the operator may access the agent. */
    private Reply agentReport(Session s, String nick) {
        Map<String, String> agent = data.get("agent", nz(nick));
        if (agent == null) {
            return result(1, "unknown agent " + nick, false);
        }
        if (!mayAccess(s.nick, agent)) {
            return result(2, s.nick + " has no access to " + nick, false);
        }
        return result(0, "", true);
    }

    /** id 6: connType opens an assistance; bytesRecv, bytesSent, restart close it (or mark it restarting). */
    private Reply statAssistance(Session s, Map<String, String> p) {
        if (p.containsKey("connType")) {
            Map<String, String> a = s.assistance;
            if (a == null) {
                a = new LinkedHashMap<>();
                String id = String.valueOf(++lastAssistanceId);
                a.put("id", id);
                a.put("name", s.name.isEmpty() ? "Assistance " + id : s.name);
                a.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
                a.put("operator", s.nick);
                a.put("agent", s.agent);
                String customer = signaling.customerOf(s.nick);
                a.put("customer", customer == null ? "" : signaling.labelOf(customer));
                assistances.add(a);
                s.assistance = a;
                s.assistanceStart = System.currentTimeMillis();
            }
            a.put("type", nz(p.get("connType")));
            a.put("duration", "");
            a.put("status", "open");
            return result(0, a.get("id"), true);
        }
        if (!p.containsKey("bytesRecv") || !p.containsKey("bytesSent")) {
            return result(1, "connType or bytesRecv and bytesSent expected", false);
        }
        Map<String, String> a = s.assistance;
        if (a == null) {
            return result(1, "no assistance running", false);
        }
        long seconds = (System.currentTimeMillis() - s.assistanceStart) / 1000;
        a.put("duration", String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        a.put("bytes_recv", nz(p.get("bytesRecv")));
        a.put("bytes_sent", nz(p.get("bytesSent")));
        if (flag(p.get("restart"))) {
            a.put("status", "restarting");
        } else {
            a.put("status", "closed");
            s.assistance = null;
            s.name = "";
        }
        return result(0, a.get("id"), true);
    }

    /** id 13: the running assistance's name; name present = rename it. */
    private Reply assistanceName(Session s, String name) {
        if (name != null) {
            s.name = name;
            if (s.assistance != null) {
                s.assistance.put("name", name);
            }
        }
        return json(map("name", s.assistance != null ? s.assistance.get("name") : s.name));
    }

    private List<Map<String, String>> assistancesNewestFirst() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> a : assistances) {
            rows.add(new LinkedHashMap<>(a));
        }
        Collections.reverse(rows);
        return rows;
    }

    private List<Map<String, String>> contacts() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : data.all("contact").entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("uid", e.getKey());
            row.putAll(e.getValue());
            rows.add(row);
        }
        return rows;
    }

    /** The contact record a customer signs in to the signaling with (its "nick"), or null. */
    synchronized Map<String, String> contactOfCustomer(String nick) {
        for (Map<String, String> contact : data.all("contact").values()) {
            if (nz(contact.get("nick")).equals(nick)) {
                return contact;
            }
        }
        return null;
    }

    /** A customer's Contact fields (strings): the data file's record, else his nick as first name. */
    synchronized Map<String, String> customerFields(String nick) {
        Map<String, String> contact = contactOfCustomer(nick);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : CONTACT_KEYS) {
            fields.put(key, contact != null ? nz(contact.get(key)) : key.equals("firstname") ? nick : "");
        }
        fields.put("left_minutes", String.valueOf(toInt(fields.get("left_minutes"))));
        return fields;
    }

    /** id 9: uid = a contact; no uid = the customer of the operator's current session. */
    private Reply contactDetail(Session s, String uid) {
        Map<String, String> fields;
        if (uid != null && !uid.isEmpty()) {
            Map<String, String> contact = data.get("contact", uid);
            if (contact == null) {
                return new Reply(404, TEXT, "unknown contact");
            }
            fields = new LinkedHashMap<>();
            for (String key : CONTACT_KEYS) {
                fields.put(key, nz(contact.get(key)));
            }
        } else {
            String customer = signaling.customerOf(s.nick);
            if (customer == null) {
                return new Reply(404, TEXT, "no customer in the current session");
            }
            fields = customerFields(customer);
        }
        Map<String, Object> json = new LinkedHashMap<>(fields);
        json.put("left_minutes", toInt(fields.get("left_minutes")));
        return json(json);
    }

    /** id 10: the Info record. */
    private Map<String, Object> info(Session s) {
        Map<String, String> operator = data.get("operator", s.nick);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("loginType", s.ssoSecret != null ? "sso" : "credentials");
        info.put("company", data.value("company", "code", ""));
        info.put("companyDescOnly", data.value("company", "name", ""));
        info.put("firstname", nz(operator.get("firstname")));
        info.put("lastname", nz(operator.get("lastname")));
        info.put("licDesc", data.value("company", "licence", ""));
        info.put("licExpire", data.value("company", "licence_expire", ""));
        String language = operator.get("language");
        info.put("applLanguage", language != null ? language : data.value("company", "language", "en"));
        return info;
    }

    /** id 11: a base64 PNG becomes the operator's picture (under a new URL). */
    private Reply changePhoto(Session s, String image) {
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(nz(image));
        } catch (IllegalArgumentException e) {
            return result(2, "image is not base64", false);
        }
        if (!Png.isPng(png)) {
            return result(2, "image is not a PNG", false);
        }
        photos.put(s.nick, png);
        photoVersions.merge(s.nick, 1, Integer::sum);
        signaling.operatorsChanged(s.nick);
        return result(0, imageUrl(s.nick), true);
    }

    /** id 20: drops the session and its signaling connection. */
    private Reply logout(Session s) {
        sessions.remove(s.id);
        signaling.sessionClosed(s);
        return result(0, "", true);
    }

    // ---------------------------------------------------------------- SSO

    private synchronized Reply sso(String path, Map<String, String> q) {
        if (path.startsWith("ssologin/") && path.length() > "ssologin/".length()) {
            Sso sso = new Sso(token(16), token(16));
            ssoSessions.put(sso.sid, sso);
            return json(map("authURL", baseUrl() + "/sso/auth?sid=" + sso.sid, "sessionID", sso.sid,
                    "sessionSecret", sso.secret));
        }
        Sso sso = ssoSessions.get(nz(q.get("sid")));
        if (path.equals("auth")) {
            if (sso == null) {
                return new Reply(404, HTML, "<html><body><p>Unknown sign-in session.</p></body></html>");
            }
            String nick = data.value("company", "sso_operator", "");
            if (data.get("operator", nick) == null) {
                nick = data.all("operator").keySet().iterator().next();
            }
            sso.nick = nick;
            sso.signedIn = true;
            sso.fresh = true;
            return new Reply(200, HTML, "<html><body><p>Signed in as " + html(operatorName(nick))
                    + ". You can return to the app.</p></body></html>");
        }
        if (path.equals("ssostatus")) {
            Map<String, String> operator = sso != null && sso.signedIn ? data.get("operator", sso.nick) : null;
            String status = operator == null ? "ko" : sso.fresh ? "ok_new" : "ok";
            if (sso != null) {
                sso.fresh = false;
            }
            return json(map("status", status,
                    "name", operator == null ? "" : operatorName(sso.nick),
                    "email", operator == null ? "" : nz(operator.get("email")),
                    "extId", operator == null ? "" : nz(operator.get("extId"))));
        }
        return new Reply(404, TEXT, "not found");
    }

    // ---------------------------------------------------------------- images

    synchronized String imageUrl(String nick) {
        Integer version = photoVersions.get(nick);
        try {
            return baseUrl() + IMAGES + URLEncoder.encode(nick, "UTF-8") + ".png" + (version == null ? "" : "?v=" + version);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Reply image(String name) {
        if (!name.endsWith(".png")) {
            return new Reply(404, TEXT, "not found");
        }
        String nick = name.substring(0, name.length() - 4);
        Map<String, String> operator = data.get("operator", nick);
        if (operator == null) {
            return new Reply(404, TEXT, "not found");
        }
        byte[] png = photos.get(nick);
        if (png == null && !nz(operator.get("image")).isEmpty()) {
            png = Base64.getMimeDecoder().decode(operator.get("image"));
        }
        if (png == null) {
            String color = nz(operator.get("color")).replace("#", "");
            png = Png.avatar(color.isEmpty() ? nick.hashCode() & 0x7f7f7f : Integer.parseInt(color, 16));
        }
        return new Reply(200, "image/png", png);
    }

    // ---------------------------------------------------------------- helpers

    /** "Firstname Lastname" of an operator. */
    synchronized String operatorName(String nick) {
        Map<String, String> operator = data.get("operator", nick);
        if (operator == null) {
            return nick;
        }
        return (nz(operator.get("firstname")) + " " + nz(operator.get("lastname"))).trim();
    }

    /** As LoginActivity.md5Hash: lowercase hex of a positive BigInteger (leading zeros dropped). */
    static String md5Hash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"), 0, s.length());
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As Host.setPassword after setPasswordSalt: SHA-1 over password + salt (ISO-8859-1), hex, first 32 chars. */
    static String signalingPassword(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(password.getBytes(StandardCharsets.ISO_8859_1));
            digest.update(salt.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(Integer.toString((x & 0xff) + 0x100, 16).substring(1));
        }
        return hex.toString();
    }

    /** {"rows": the rows from offset (default 0), at most count (default all)}. */
    private static Map<String, Object> rows(List<Map<String, String>> all, Map<String, String> p) {
        int offset = Math.max(0, toInt(p.get("offset")));
        int count = p.get("count") == null ? all.size() : Math.max(0, toInt(p.get("count")));
        int from = Math.min(offset, all.size());
        int to = (int) Math.min((long) from + count, all.size());
        return map("rows", new ArrayList<Object>(all.subList(from, to)));
    }

    /** The rows having filter in one of their values (case-insensitive); all rows for no filter. */
    private static List<Map<String, String>> filter(List<Map<String, String>> rows, String filter) {
        String f = nz(filter).trim();
        if (f.isEmpty()) {
            return rows;
        }
        List<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (matches(row, f)) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static boolean matches(Map<String, String> row, String filter) {
        String f = filter.toLowerCase(Locale.ROOT);
        for (String value : row.values()) {
            if (value.toLowerCase(Locale.ROOT).contains(f)) {
                return true;
            }
        }
        return false;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, Json.write(value));
    }

    private static Reply result(int err, String msg, boolean success) {
        return new Reply(200, JSON, Json.result(err, msg, success));
    }

    static boolean flag(String value) {
        String v = nz(value).trim().toLowerCase(Locale.ROOT);
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String trimSlashes(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(key, value);
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
