/*
 * StubSettings is a stand-in used by runs and tests: it adds to the stub panel (StubPanel) what
 * the app's Settings asks for, written from the app's callers (NativeAccountControls,
 * NativeUpdater, NativeUpdateRequest, UpdateRules): the signed-in account (action=account), the
 * approved APK release (action=updates) and that release's download. Releases come from
 * stubs/data/updates.json; sizes are read off the release files and checksums are the ones the
 * data publishes (or the file's own SHA-256 when the data gives none). It never talks to the
 * real panel.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubSettings {
    /** Where the approved release is downloaded from, followed by its version code and ".apk". */
    static final String DOWNLOAD = "/api/updates/";

    private final StubPanel panel;
    private final List<Release> releases = new ArrayList<>();
    private boolean enabled;
    private String approved;

    private StubSettings(StubPanel panel, JSONObject data, Path dir) throws Exception {
        this.panel = panel;
        enabled = data.optBoolean("enabled", false);
        approved = data.optString("approved", "");
        JSONArray list = data.optJSONArray("releases");
        for (int i = 0; list != null && i < list.length(); i++) releases.add(new Release(list.getJSONObject(i), dir));
    }

    private static StubSettings current;

    /** Registers the account and updates actions and the download path; data is read from dir/updates.json. */
    static void register(StubPanel panel, HttpServer server, Path dir) throws Exception {
        StubSettings settings = new StubSettings(panel, new JSONObject(Files.readString(dir.resolve("updates.json"), StandardCharsets.UTF_8)), dir);
        panel.get("account", true, settings::account);
        panel.get("updates", true, settings::updates);
        server.createContext(DOWNLOAD, settings::download);
        current = settings;
    }

    /**
     * Approves the release with this version (none for ""), as the panel's owner would; returns
     * the version approved before.
     */
    public static String approve(String version) {
        synchronized (current.panel) {
            String before = current.approved;
            current.approved = version;
            return before;
        }
    }

    // ---------------------------------------------------------------- account

    /** GET account: the session's account, its password (the code for code accounts) and status. */
    private Object account(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        StubPanel.Account account = panel.account(request.session);
        boolean code = "code".equals(request.session.method);
        JSONObject user = new JSONObject()
                .put("username", account.username == null ? account.name : account.username)
                .put("name", account.name)
                .put("loginMethod", request.session.method)
                .put("status", status(account, request.lang));
        if (code) user.put("code", request.session.code);
        else user.put("password", account.password);
        return user;
    }

    private static String status(StubPanel.Account account, String lang) {
        int index = "ar".equals(lang) ? 0 : "fr".equals(lang) ? 1 : 2;
        String state = account.active() ? new String[]{"فعّال", "Actif", "Active"}[index] : new String[]{"غير فعّال", "Inactif", "Inactive"}[index];
        if (account.expires == null) return state;
        return state + " · " + new String[]{"حتى ", "jusqu’au ", "until "}[index] + account.expires.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    // ---------------------------------------------------------------- updates

    /**
     * GET updates {code, applicationId}: enabled, and the approved release when it is for this
     * application and newer than the code the client has installed (release null otherwise).
     */
    private Object updates(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        long installed;
        try { installed = Long.parseLong(request.query.getOrDefault("code", "")); }
        catch (NumberFormatException bad) { throw new StubPanel.PanelError(400, "INVALID_INPUT"); }
        String application = request.query.getOrDefault("applicationId", "");
        JSONObject reply = new JSONObject().put("enabled", enabled).put("release", JSONObject.NULL);
        Release release = approvedRelease();
        if (release != null && release.code > installed && release.applicationId.equals(application)) reply.put("release", release.offer());
        return reply;
    }

    private Release approvedRelease() {
        if (!enabled) return null;
        for (Release release : releases) if (release.version.equals(approved)) return release;
        return null;
    }

    /** GET /api/updates/CODE.apk: the file of the approved release; 403 for any other release. */
    private void download(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(DOWNLOAD.length());
            byte[] body = null;
            int status = 404;
            synchronized (panel) {
                for (Release release : releases) if (name.equals(release.code + ".apk")) {
                    status = release == approvedRelease() ? 200 : 403;
                    if (status == 200) body = Files.readAllBytes(release.file);
                }
            }
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) { status = 405; body = null; }
            if (body == null) { exchange.sendResponseHeaders(status, -1); return; }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } finally {
            exchange.close();
        }
    }

    private static final class Release {
        final String version, applicationId, sha256;
        final int code;
        final Path file;

        Release(JSONObject value, Path dir) throws Exception {
            version = value.getString("version");
            code = value.getInt("code");
            applicationId = value.getString("applicationId");
            file = dir.resolve(value.getString("file"));
            // A checksum the data publishes is served as it is, whether or not the file matches it.
            String published = value.optString("sha256", "");
            sha256 = published.isEmpty() ? sha256(Files.readAllBytes(file)) : published;
        }

        JSONObject offer() throws JSONException {
            long size;
            try { size = Files.size(file); } catch (IOException gone) { size = 0; }
            return new JSONObject().put("version", version).put("code", code).put("applicationId", applicationId)
                    .put("size", size).put("sha256", sha256).put("downloadUrl", DOWNLOAD.substring(1) + code + ".apk");
        }

        private static String sha256(byte[] bytes) throws Exception {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        }
    }
}
