/*
 * Checks a server for a newer release of a separately installed package, then downloads and
 * verifies its APK and hands it to the system installer. check runs on a worker thread, sends the
 * installed version code, requires the reply to name the expected package and certificate digest,
 * and then offers a dialog. Accepting the dialog calls download, which streams the file while
 * hashing it. It then checks the size, SHA-256, package name, version code and name, the sole
 * signer's certificate digest, and that the release is newer than what is installed, before
 * calling install on the UI thread. A shared busy flag stops a second check or download from
 * starting while one runs.
 */
package com.valvibex.youtubeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class PlayerAddonUpdater {
    /**
     * A lowercase hex SHA-256, compared both with the server's certificateSha256 and with the
     * digest of the downloaded APK's signing certificate.
     */
    static final String PIN = "2075f7f966345fd66883f468c3ef8aadf24df07db4d01cc673a622b2f6135e9a";
    static final String PACKAGE = "com.valvibex.tv.youtubeplayer";
    /**
     * Claimed with compareAndSet and cleared in each worker's finally block. The dialog's button
     * fires after check has cleared it, so download can claim it.
     */
    static final AtomicBoolean busy = new AtomicBoolean();
    static void note(Activity a, String text) {
        // Posts to the UI thread and skips the toast once the activity is finishing.
        a.runOnUiThread(() -> { if (!a.isFinishing()) Toast.makeText(a, text, Toast.LENGTH_LONG).show(); });
    }
    static void check(Activity activity) {
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // Uses 10 when the package is absent, and the max keeps the reported code at no
                // less than 10.
                long installed = 10L;
                try {
                    installed = Math.max(10L, activity.getPackageManager()
                            .getPackageInfo(PACKAGE, 0).getLongVersionCode());
                } catch (PackageManager.NameNotFoundException ignored) { }
                JSONObject response = PlayerServices.json("/api/youtube-player-update?code=" + installed);
                JSONObject update = response.optJSONObject("release");
                // A reply without a release object is treated as "nothing newer".
                if (update == null) { note(activity, "No newer approved independent Player update"); return; }
                // A mismatch throws and is reported like any other failure.
                if (!PACKAGE.equals(update.optString("applicationId")) ||
                        !PIN.equals(update.optString("certificateSha256")))
                    throw new SecurityException();
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing()) new AlertDialog.Builder(activity)
                            .setTitle("YouTube Player " + update.optString("version"))
                            .setMessage("Independent module only. Prince, Live, movies, series and Match remain unchanged.")
                            .setPositiveButton("Install / update", (d, w) -> download(activity, update))
                            .setNegativeButton(android.R.string.cancel, null).show();
                });
            } catch (Exception e) { note(activity, "Player update unavailable. Check the approved release in the panel."); }
            finally { busy.set(false); }
        }, "player-update-check").start();
    }
    static void download(Activity activity, JSONObject update) {
        // Returns silently while another check or download holds the flag.
        if (!busy.compareAndSet(false, true)) return;
        note(activity, "Downloading and verifying independent Player APK…");
        new Thread(() -> {
            // Uses a fixed cache path, so each download overwrites the last one, and any failure
            // deletes it.
            File apk = new File(activity.getCacheDir(), "player-updates/verified-player.apk");
            try {
                long expectedSize = update.optLong("size"), expectedCode = update.optLong("code");
                String version = update.optString("version"), expectedSha = update.optString("sha256");
                // Bounds the metadata before any network use. The size must be 100000 to 150000000
                // bytes, the code at least 1, the version three groups of 1 to 3 digits such as
                // 1.2.3, and the digest 64 lowercase hex characters. Only a digits-and-dots
                // version string can reach the URL query.
                if (expectedSize < 100000 || expectedSize > 150000000 || expectedCode < 1 ||
                        !version.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ||
                        !expectedSha.matches("[a-f0-9]{64}")) throw new SecurityException();
                apk.getParentFile().mkdirs();
                HttpURLConnection c = (HttpURLConnection)new URL(PlayerServices.origin() +
                        "/api/youtube-player-update?action=apk&version=" + version).openConnection();
                // Redirects are not followed, so a 3xx response is not 200 and fails.
                c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
                MessageDigest sha = MessageDigest.getInstance("SHA-256"); long read = 0;
                try {
                    if (c.getResponseCode() != 200) throw new Exception();
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) >= 0) { read += n; if (read > expectedSize) throw new SecurityException();
                            sha.update(b, 0, n); out.write(b, 0, n); }
                    }
                } finally { c.disconnect(); }
                // The size must match exactly, and the digest is compared in the same lowercase
                // hex that hex produces.
                if (read != expectedSize || !expectedSha.equals(hex(sha.digest()))) throw new SecurityException();
                PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
                if (info == null || !PACKAGE.equals(info.packageName) ||
                        info.getLongVersionCode() != expectedCode || !version.equals(info.versionName))
                    throw new SecurityException();
                // Uses signingInfo when present, otherwise the older signatures array.
                Signature[] signatures = info.signingInfo != null ?
                        info.signingInfo.getApkContentsSigners() : info.signatures;
                // Exactly one signer is allowed, and its certificate bytes must hash to the pin.
                if (signatures == null || signatures.length != 1 ||
                        !PIN.equals(hex(MessageDigest.getInstance("SHA-256")
                        .digest(signatures[0].toByteArray())))) throw new SecurityException();
                try {
                    PackageInfo installed = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
                    // The installed version must be strictly lower. A missing package passes this
                    // check.
                    if (installed.getLongVersionCode() >= expectedCode) throw new SecurityException();
                } catch (PackageManager.NameNotFoundException ignored) { }
                activity.runOnUiThread(() -> install(activity, apk));
            } catch (Exception e) { apk.delete(); note(activity, "Player APK verification failed; nothing installed."); }
            finally { busy.set(false); }
        }, "player-update-download").start();
    }
    static void install(Activity activity, File apk) {
        if (activity.isFinishing()) return;
        // Without permission to install packages, the dialog opens this app's unknown-sources
        // settings, and the user must start the update again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setMessage("Allow installation for this app, then press Player update again. Android requires your confirmation.")
                    .setPositiveButton("Settings", (d, w) -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        // The installer receives the APK through this content URI, whose authority is the app's
        // package name plus ".playerupdates", rather than through a file path.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".playerupdates/" + apk.getName());
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Verified Player APK", uri));
        try { activity.startActivity(intent); } catch (Exception e) { note(activity, "Android package installer unavailable"); }
    }
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff" and every byte yields
        // exactly two lowercase digits.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
