/*
 * StubPanel is a stand-in for the subscription panel server, used by runs and tests in place of
 * the real panel (https://203.0.113.10/). It is written from the app's own callers in
 * src/main/java (TvApi and the screens that call it) and serves from a data file
 * (stubs/data/panel.json): it validates credentials and codes against that data, issues and
 * checks the iptv-viewer session cookie, and keeps session, device-binding and profile-PIN state
 * in memory. It never talks to the real panel.
 */
package panel;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS stub of the panel. Everything the TV app asks for is at {@code api/tv-direct}: GET with
 * {@code ?action=NAME&...&lang=..&profile=..}, POST with a JSON body carrying "action". Replies are
 * {@code {"apiVersion":1,"data":...}}, errors an HTTP status of 400 or more with
 * {@code {"apiVersion":1,"error":{"code":"CODE"}}}. Actions are looked up in a table, so more can
 * be registered next to the ones below.
 */
public final class StubPanel {
    static final String COOKIE = "iptv-viewer";
    private static final Set<String> PROFILES = Set.of("full", "kids");
    private static final Set<String> LANGUAGES = Set.of("ar", "fr", "en");
    /** Failed sign-ins per username (or code) inside one minute before RATE_LIMITED. */
    private static final int LOGIN_FAILURES = 10;
    /** Wrong PINs in a row per session and profile before a one-minute lock-out. */
    private static final int PIN_FAILURES = 5;
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final int BODY_LIMIT = 1 << 20;

    // ---------------------------------------------------------------- server

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, Action> actionTable = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    // ---------------------------------------------------------------- data and state (guarded by this)

    private final JSONObject info;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byUsername = new HashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Deque<Long>> loginFailures = new HashMap<>();

    private StubPanel(JSONObject data, HttpsServer server, ExecutorService executor) throws JSONException {
        this.server = server;
        this.executor = executor;
        info = data.optJSONObject("info") == null ? new JSONObject() : data.optJSONObject("info");
        JSONArray accountList = data.optJSONArray("accounts");
        for (int i = 0; accountList != null && i < accountList.length(); i++) {
            Account account = new Account(accountList.getJSONObject(i));
            if (accounts.put(account.id, account) != null) throw new IllegalArgumentException("duplicate account id " + account.id);
            if (account.username != null && byUsername.put(account.username, account) != null)
                throw new IllegalArgumentException("duplicate username " + account.username);
        }
        JSONArray codeList = data.optJSONArray("codes");
        for (int i = 0; codeList != null && i < codeList.length(); i++) {
            Code code = new Code(codeList.getJSONObject(i));
            if (!accounts.containsKey(code.account)) throw new IllegalArgumentException("code " + code.code + " names unknown account " + code.account);
            if (codes.put(code.code, code) != null) throw new IllegalArgumentException("duplicate code " + code.code);
        }

        get("info", false, this::info);
        get("session", false, this::session);
        get("profileState", true, this::profileState);
        post("login", false, this::login);
        post("codeLogin", false, this::codeLogin);
        post("logout", false, this::logout);
        post("profileUnlock", true, this::profileUnlock);
        post("profileSetup", true, this::profileSetup);
        post("profileReset", true, this::profileReset);
        post("country", true, this::country);
        post("pulse", true, this::pulse);
    }

    /**
     * Starts the stub on 127.0.0.1 on a free port, serving from {@code dataFile}, and makes this
     * JVM trust its certificate (see {@link StubTls}).
     */
    public static StubPanel start(Path dataFile) throws Exception {
        JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
        KeyStore keys = StubTls.serverKeys();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext(keys)));
        AtomicInteger threads = new AtomicInteger();
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-panel-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        StubPanel panel = new StubPanel(data, server, executor);
        StubCatalogue.install(panel::get, () -> panel.info, server, dataFile.toAbsolutePath().getParent());
        PlaybackStub.register(panel, server);
        server.createContext("/", panel::route);
        YouTubeStub.register(dataFile.toAbsolutePath().getParent(), panel.info, panel::get, server);
        StubSettings.register(panel, server, dataFile.toAbsolutePath().getParent());
        WeatherStub.register(dataFile.toAbsolutePath().getParent());
        ImdbStub.register(dataFile.toAbsolutePath().getParent());
        StubTls.trust(keys);
        OutsideServices.start(keys);
        server.start();
        return panel;
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Names of the actions received so far, in order of arrival (including refused ones). */
    public synchronized List<String> actions() { return new ArrayList<>(log); }

    /** Sets a brand value as the panel's owner would, e.g. a new revision or an announcement. */
    public synchronized void brand(String key, Object value) throws JSONException { info.put(key, value); }

    /** Ends every session, as the panel does when they expire. */
    public synchronized void expireSessions() { sessions.clear(); }

    synchronized Session session(String cookie) { return sessions.get(cookie); }
    synchronized Session sessionWithMediaKey(String account, java.util.function.Predicate<String> key) { return sessions.values().stream().filter(s -> s.account.equals(account) && key.test(s.token)).findFirst().orElse(null); }

    // ---------------------------------------------------------------- routing

    /** Handles one api/tv-direct action; returns the reply's data (null for JSON null). */
    interface Handler { Object handle(Request request) throws PanelError, JSONException; }

    private static final class Action {
        final String method; final boolean needsSession; final Handler handler;
        Action(String method, boolean needsSession, Handler handler) { this.method = method; this.needsSession = needsSession; this.handler = handler; }
    }

    /** The handler registered for an action, so a later one can answer part of it and hand on the rest. */
    Handler handler(String name) { return actionTable.get(name).handler; }

    void get(String name, boolean needsSession, Handler handler) { actionTable.put(name, new Action("GET", needsSession, handler)); }
    void post(String name, boolean needsSession, Handler handler) { actionTable.put(name, new Action("POST", needsSession, handler)); }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/api/tv-direct")) tvDirect(exchange);
            else reply(exchange, 404, error("NOT_FOUND"), List.of());
        } catch (IOException gone) {
            // The client went away, or stop() closed the connection while the reply was written.
        } catch (Throwable failure) {
            failure.printStackTrace();
            try { reply(exchange, 500, error("INTERNAL"), List.of()); } catch (Throwable ignored) {}
        } finally {
            exchange.close();
        }
    }

    private void tvDirect(HttpExchange exchange) throws IOException, JSONException {
        Request request = new Request(exchange);
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        try {
            if (method.equals("GET")) {
                request.action = request.query.getOrDefault("action", "");
            } else if (method.equals("POST")) {
                request.body = readBody(exchange);
                request.action = request.body.optString("action", "");
            } else {
                throw new PanelError(405, "INVALID_INPUT");
            }
            synchronized (this) { log.add(request.action); }
            if (request.action.isEmpty()) throw new PanelError(400, "INVALID_INPUT");
            Action action = actionTable.get(request.action);
            // An action this panel does not have is what an out-of-date panel would answer.
            if (action == null) throw new PanelError(404, "API_NOT_READY");
            if (!action.method.equals(method)) throw new PanelError(405, "INVALID_INPUT");
            Object data;
            synchronized (this) {
                request.session = sessions.get(request.cookie);
                if (action.needsSession && request.session == null) throw new PanelError(401, "SESSION_EXPIRED");
                data = action.handler.handle(request);
            }
            JSONObject root = new JSONObject().put("apiVersion", 1).put("data", data == null ? JSONObject.NULL : data);
            reply(exchange, 200, root, request.setCookies);
        } catch (PanelError refused) {
            reply(exchange, refused.status, error(refused.code), request.setCookies);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws PanelError, IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new PanelError(415, "INVALID_INPUT");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                if (bytes.size() + count > BODY_LIMIT) throw new PanelError(413, "INVALID_INPUT");
                bytes.write(buffer, 0, count);
            }
        }
        try { return new JSONObject(bytes.toString(StandardCharsets.UTF_8)); }
        catch (JSONException malformed) { throw new PanelError(400, "INVALID_INPUT"); }
    }

    private static JSONObject error(String code) {
        try { return new JSONObject().put("apiVersion", 1).put("error", new JSONObject().put("code", code)); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body, List<String> cookies) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        for (String cookie : cookies) headers.add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** One api/tv-direct request: its query, body, cookie, session and the cookies to send back. */
    static final class Request {
        final Map<String, String> query;
        final String cookie;
        final String lang;
        final String profile;
        JSONObject body = new JSONObject();
        String action = "";
        Session session;
        final List<String> setCookies = new ArrayList<>();

        Request(HttpExchange exchange) {
            query = parseQuery(exchange.getRequestURI().getRawQuery());
            cookie = readCookie(exchange.getRequestHeaders().get("Cookie"));
            String language = query.getOrDefault("lang", "ar");
            lang = LANGUAGES.contains(language) ? language : "ar";
            profile = "kids".equals(query.get("profile")) ? "kids" : "full";
        }

        String text(String field) { return body.optString(field, "").trim(); }

        void issue(String token) { setCookies.add(COOKIE + "=" + token + "; Path=/; HttpOnly; Secure; SameSite=Strict"); }
        void clearCookie() { setCookies.add(COOKIE + "=; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Strict"); }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> values = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return values;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String key = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                values.putIfAbsent(key, value);
            }
            return values;
        }

        private static String decode(String value) {
            try { return URLDecoder.decode(value, StandardCharsets.UTF_8); } catch (IllegalArgumentException bad) { return value; }
        }

        private static String readCookie(List<String> headers) {
            if (headers == null) return "";
            for (String header : headers) for (String part : header.split(";")) {
                String item = part.trim();
                if (item.startsWith(COOKIE + "=")) return item.substring(COOKIE.length() + 1);
            }
            return "";
        }
    }

    /** A refusal: the HTTP status and the error code the app looks up in its string table. */
    static final class PanelError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        PanelError(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }

    // ---------------------------------------------------------------- data model

    static final class Account {
        final String id, username, password, name;
        final boolean enabled;
        final LocalDate expires;
        final Set<String> hosts = new HashSet<>();
        /** profile -> PIN; absent means not set up, "" means set up without a PIN. */
        final Map<String, String> pins = new HashMap<>();

        Account(JSONObject value) throws JSONException {
            id = value.getString("id");
            username = value.has("username") ? value.getString("username") : null;
            password = value.has("password") ? value.getString("password") : null;
            if ((username == null) != (password == null)) throw new IllegalArgumentException("account " + id + " needs both username and password, or neither");
            name = value.optString("name", username == null ? id : username);
            enabled = value.optBoolean("active", true);
            String date = value.optString("expires", "");
            expires = date.isEmpty() ? null : LocalDate.parse(date);
            JSONArray list = value.optJSONArray("hosts");
            for (int i = 0; list != null && i < list.length(); i++) hosts.add(list.getString(i));
            JSONObject profiles = value.optJSONObject("profiles");
            for (String profile : PROFILES) {
                JSONObject state = profiles == null ? null : profiles.optJSONObject(profile);
                if (state != null && state.has("pin")) pins.put(profile, state.getString("pin"));
            }
        }

        boolean active() { return enabled && (expires == null || !expires.isBefore(LocalDate.now(ZoneOffset.UTC))); }

        /** The last second of the expiry day (UTC), as the epoch seconds the app reads from "exp". */
        long exp() { return expires == null ? 0 : expires.plusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond() - 1; }

        /** 64 lowercase hex characters, the only form SessionVault.account accepts. */
        String key() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stub-panel-account:" + id).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                return hex.toString();
            } catch (Exception impossible) { throw new IllegalStateException(impossible); }
        }
    }

    static final class Code {
        final String code, account;
        final boolean enabled, bindDevice;
        String boundDevice;

        Code(JSONObject value) throws JSONException {
            code = value.getString("code").trim();
            account = value.getString("account");
            enabled = value.optBoolean("enabled", true);
            bindDevice = value.optBoolean("bindDevice", false);
            String bound = value.optString("boundDevice", "").trim();
            boundDevice = bound.isEmpty() ? null : bound.toLowerCase(Locale.ROOT);
        }
    }

    static final class Session {
        final String token, account, method, code;
        String country;
        /** The profile entered last; only it counts as unlocked. */
        String profile;
        final Set<String> unlocked = new HashSet<>();
        final Map<String, Integer> pinFailures = new HashMap<>();
        final Map<String, Long> pinLockedUntil = new HashMap<>();
        int pulses;
        long lastPulse;
        JSONObject device = new JSONObject();

        Session(String token, String account, String method, String code, String country) {
            this.token = token; this.account = account; this.method = method; this.code = code; this.country = country;
        }
    }

    // ---------------------------------------------------------------- helpers

    Account account(Session session) throws PanelError {
        Account account = accounts.get(session.account);
        if (account == null) throw new PanelError(401, "SESSION_EXPIRED");
        return account;
    }

    /** The entry of info.countries with this id, or null. */
    private JSONObject country(String id) {
        JSONArray countries = info.optJSONArray("countries");
        for (int i = 0; countries != null && i < countries.length(); i++) {
            JSONObject item = countries.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /** A host the request may sign in through: known (else INVALID_INPUT) and configured. */
    private String host(String id) throws PanelError {
        JSONObject entry = id.isEmpty() ? null : country(id);
        if (entry == null) throw new PanelError(400, "INVALID_INPUT");
        if (!entry.optBoolean("configured", false)) throw new PanelError(409, "COUNTRY_NOT_CONFIGURED");
        return id;
    }

    private boolean kidsEnabled() {
        JSONObject experience = info.optJSONObject("experience");
        JSONObject kids = experience == null ? null : experience.optJSONObject("kids");
        return kids != null && kids.optBoolean("enabled", false);
    }

    private String profileField(Request request) throws PanelError {
        String profile = request.text("profile");
        if (!PROFILES.contains(profile)) throw new PanelError(400, "INVALID_INPUT");
        if (profile.equals("kids") && !kidsEnabled()) throw new PanelError(403, "PROFILE_DISABLED");
        return profile;
    }

    /**
     * For catalogue actions: the profile named by the request's profile= parameter must be the one
     * entered in this session (PROFILE_PIN_REQUIRED otherwise, which makes the app ask again).
     */
    @SuppressWarnings("unused")
    private void requireProfile(Request request) throws PanelError {
        if (request.session == null) throw new PanelError(401, "SESSION_EXPIRED");
        if (!request.session.unlocked.contains(request.profile)) throw new PanelError(403, "PROFILE_PIN_REQUIRED");
    }

    private void checkRate(String who) throws PanelError {
        Deque<Long> failures = loginFailures.get(who);
        long now = System.currentTimeMillis();
        if (failures == null) return;
        while (!failures.isEmpty() && failures.peekFirst() < now - MINUTE) failures.pollFirst();
        if (failures.size() >= LOGIN_FAILURES) throw new PanelError(429, "RATE_LIMITED");
    }

    private PanelError failed(String who, PanelError error) {
        loginFailures.computeIfAbsent(who, ignored -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
        return error;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /** Starts a session for the account, replacing the one the request came with. */
    private JSONObject signIn(Request request, Account account, String method, String code, String country) throws JSONException {
        if (request.session != null) sessions.remove(request.session.token);
        Session session = new Session(token(), account.id, method, code, country);
        sessions.put(session.token, session);
        request.session = session;
        request.issue(session.token);
        return sessionView(session, account);
    }

    private JSONObject sessionView(Session session, Account account) throws JSONException {
        JSONObject view = new JSONObject()
                .put("accountKey", account.key())
                .put("username", account.username == null ? account.name : account.username)
                .put("name", account.name)
                .put("loginMethod", session.method)
                .put("country", session.country)
                .put("active", account.active())
                .put("profile", session.profile == null ? JSONObject.NULL : session.profile);
        if (account.expires != null) view.put("exp", account.exp()).put("expires", account.expires.toString());
        if ("code".equals(session.method)) view.put("code", session.code);
        return view;
    }

    private static String deviceId(JSONObject device) {
        if (device == null) return null;
        String androidId = device.optString("androidId", "").trim().toLowerCase(Locale.ROOT);
        if (!androidId.isEmpty() && !Set.of("unknown", "null", "undefined", "unavailable", "0000000000000000", "9774d56d682e549c").contains(androidId))
            return androidId;
        String mac = device.optString("mac", "").trim().toLowerCase(Locale.ROOT);
        if (mac.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}") && !mac.equals("02:00:00:00:00:00") && !mac.equals("00:00:00:00:00:00") && !mac.equals("ff:ff:ff:ff:ff:ff"))
            return mac;
        return null;
    }

    // ---------------------------------------------------------------- actions

    /** GET info: the brand from the data file, with a per-language announcement resolved. */
    private Object info(Request request) throws JSONException {
        JSONObject brand = new JSONObject(info.toString());
        Object announcement = brand.opt("announcement");
        if (announcement instanceof JSONObject) {
            JSONObject byLanguage = (JSONObject) announcement;
            brand.put("announcement", byLanguage.optString(request.lang, byLanguage.optString("en", "")));
        }
        return brand;
    }

    /** GET session: null when signed out; the session otherwise. */
    private Object session(Request request) throws PanelError, JSONException {
        if (request.session == null) {
            // A cookie this panel does not know is told to go away.
            if (!request.cookie.isEmpty()) request.clearCookie();
            return null;
        }
        Account account = accounts.get(request.session.account);
        if (account == null) {
            sessions.remove(request.session.token);
            request.clearCookie();
            return null;
        }
        if (!account.active()) throw new PanelError(403, "SUBSCRIPTION_INACTIVE");
        return sessionView(request.session, account);
    }

    /** POST login {username, password, country}. */
    private Object login(Request request) throws PanelError, JSONException {
        String username = request.text("username");
        String password = request.body.optString("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new PanelError(400, "INVALID_INPUT");
        String country = host(request.text("country"));
        String who = "user:" + username;
        checkRate(who);
        Account account = byUsername.get(username);
        if (account == null || !MessageDigest.isEqual(account.password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
            throw failed(who, new PanelError(401, "INVALID_CREDENTIALS"));
        // The chosen host does not know this account.
        if (!account.hosts.contains(country)) throw failed(who, new PanelError(401, "INVALID_CREDENTIALS"));
        if (!account.active()) throw new PanelError(403, "SUBSCRIPTION_INACTIVE");
        loginFailures.remove(who);
        return signIn(request, account, "password", null, country);
    }

    /** POST codeLogin {code, country, device{androidId, mac, serial}}. */
    private Object codeLogin(Request request) throws PanelError, JSONException {
        String value = request.text("code");
        if (value.isEmpty() || value.length() > 128) throw new PanelError(400, "INVALID_INPUT");
        String country = host(request.text("country"));
        String who = "code:" + value;
        checkRate(who);
        Code code = codes.get(value);
        if (code == null) throw failed(who, new PanelError(401, "INVALID_CREDENTIALS"));
        if (!code.enabled) throw new PanelError(403, "CODE_DISABLED");
        Account account = accounts.get(code.account);
        if (!account.hosts.contains(country)) throw new PanelError(401, "INVALID_CREDENTIALS");
        if (!account.active()) throw new PanelError(403, "SUBSCRIPTION_INACTIVE");
        if (code.bindDevice) {
            String device = deviceId(request.body.optJSONObject("device"));
            if (device == null) throw new PanelError(403, "DEVICE_ID_UNAVAILABLE");
            if (code.boundDevice != null && !code.boundDevice.equals(device)) throw new PanelError(403, "DEVICE_MISMATCH");
            code.boundDevice = device;
        }
        loginFailures.remove(who);
        JSONObject view = signIn(request, account, "code", code.code, country);
        JSONObject device = request.body.optJSONObject("device");
        if (device != null) request.session.device = new JSONObject(device.toString());
        return view;
    }

    /** POST logout: ends the session (if any) and clears the cookie. */
    private Object logout(Request request) throws JSONException {
        if (request.session != null) sessions.remove(request.session.token);
        request.session = null;
        request.clearCookie();
        return new JSONObject().put("ok", true);
    }

    /** GET profileState: per profile whether a PIN has been set up and whether it is locked now. */
    private Object profileState(Request request) throws PanelError, JSONException {
        Account account = account(request.session);
        JSONObject state = new JSONObject().put("active", request.session.profile == null ? JSONObject.NULL : request.session.profile);
        for (String profile : PROFILES) {
            String pin = account.pins.get(profile);
            boolean configured = pin != null;
            boolean hasPin = configured && !pin.isEmpty();
            state.put(profile, new JSONObject()
                    .put("enabled", profile.equals("full") || kidsEnabled())
                    .put("configured", configured)
                    .put("pin", hasPin)
                    .put("locked", hasPin && !request.session.unlocked.contains(profile)));
        }
        return state;
    }

    /** Makes {@code profile} the one entered in this session; the other profile locks again. */
    private JSONObject enter(Session session, String profile) throws JSONException {
        session.unlocked.clear();
        session.unlocked.add(profile);
        session.profile = profile;
        session.pinFailures.remove(profile);
        session.pinLockedUntil.remove(profile);
        return new JSONObject().put("profile", profile);
    }

    /** POST profileUnlock {profile, pin}; an empty pin works for a profile without PIN or already entered. */
    private Object profileUnlock(Request request) throws PanelError, JSONException {
        Session session = request.session;
        Account account = account(session);
        String profile = profileField(request);
        String pin = request.text("pin");
        String expected = account.pins.get(profile);
        if (expected == null) throw new PanelError(409, "PROFILE_NOT_CONFIGURED");
        if (session.pinLockedUntil.getOrDefault(profile, 0L) > System.currentTimeMillis()) throw new PanelError(429, "RATE_LIMITED");
        boolean open = expected.isEmpty() || (pin.isEmpty() && session.unlocked.contains(profile))
                || MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), pin.getBytes(StandardCharsets.UTF_8));
        if (!open) {
            int failures = session.pinFailures.merge(profile, 1, Integer::sum);
            if (failures >= PIN_FAILURES) {
                session.pinFailures.remove(profile);
                session.pinLockedUntil.put(profile, System.currentTimeMillis() + MINUTE);
                throw new PanelError(429, "RATE_LIMITED");
            }
            throw new PanelError(403, "PROFILE_PIN_INVALID");
        }
        return enter(session, profile);
    }

    /** POST profileSetup {profile, pin}: pin is "" (no PIN) or 4 to 8 digits; only while not set up. */
    private Object profileSetup(Request request) throws PanelError, JSONException {
        Session session = request.session;
        Account account = account(session);
        String profile = profileField(request);
        String pin = request.text("pin");
        if (!pin.isEmpty() && !pin.matches("\\d{4,8}")) throw new PanelError(400, "INVALID_INPUT");
        if (account.pins.containsKey(profile)) throw new PanelError(409, "PROFILE_PIN_SET");
        account.pins.put(profile, pin);
        return enter(session, profile).put("configured", true);
    }

    /** POST profileReset {profile, password}: the account password (the code for code accounts) clears the PIN. */
    private Object profileReset(Request request) throws PanelError, JSONException {
        Session session = request.session;
        Account account = account(session);
        String profile = profileField(request);
        String password = request.body.optString("password", "");
        String secret = account.password != null ? account.password : session.code;
        if (password.isEmpty() || secret == null
                || !MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
            throw new PanelError(403, "INVALID_CREDENTIALS");
        account.pins.remove(profile);
        session.unlocked.remove(profile);
        session.pinFailures.remove(profile);
        session.pinLockedUntil.remove(profile);
        return new JSONObject().put("profile", profile).put("configured", false);
    }

    /** POST country {country}: moves the session to another configured host that knows the account. */
    private Object country(Request request) throws PanelError, JSONException {
        Account account = account(request.session);
        String country = host(request.text("country"));
        if (!account.hosts.contains(country)) throw new PanelError(403, "INVALID_CREDENTIALS");
        if (!account.active()) throw new PanelError(403, "SUBSCRIPTION_INACTIVE");
        request.session.country = country;
        return new JSONObject().put("country", country);
    }

    /** POST pulse {device}: presence ping, recorded against the session. */
    private Object pulse(Request request) throws JSONException {
        Session session = request.session;
        session.pulses++;
        session.lastPulse = System.currentTimeMillis();
        JSONObject device = request.body.optJSONObject("device");
        if (device != null) session.device = new JSONObject(device.toString());
        return new JSONObject().put("ok", true);
    }
}
