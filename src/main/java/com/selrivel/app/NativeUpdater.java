/*
 * Checks a server for an approved newer APK of this app, downloads and verifies it, and hands it
 * to the Android package installer. check asks the server through MainActivity.get and offers the
 * release in a dialog. download runs on a background thread that streams the file into the cache
 * and checks its size, SHA-256, package name, version code and signer, then asks the server once
 * more before install opens the installer. When install permission is missing, install saves the
 * release under a preference key and resumePending later restarts download, which reuses the file
 * already verified. The static checking and downloading flags keep these flows from overlapping.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeUpdater {
    /**
     * Preference key holding the JSON of a verified release that is waiting for the user to allow
     * app installs; an empty string means nothing is pending.
     */
    private static final String PENDING = "verified_pending_update";
    /**
     * Elapsed-realtime millis of the last automatic check, or 0 before any; manual checks neither
     * read nor update it.
     */
    private static long lastAutomaticCheck;
    /**
     * Set while a server query from check is in flight and cleared in both callbacks, so a second
     * check or resumePending returns early meanwhile.
     */
    private static boolean checking;
    /**
     * Set from the start of download until the approval callback or the error path clears it on
     * the UI thread, which blocks new checks, resumes and downloads.
     */
    private static boolean downloading;

    /**
     * Picks one of three translations by a.strings.index(): 0 gives the Arabic text, 1 the French
     * and 2 the English. Any other index makes the array access throw.
     */
    private static String tr(MainActivity a, String ar, String fr, String en) {
        return new String[]{ar, fr, en}[a.strings.index()];
    }

    static void check(final MainActivity a, final boolean manual) {
        if (downloading || checking || a.isFinishing()) return;
        long now = SystemClock.elapsedRealtime();
        // Automatic checks are throttled to one per hour (3,600,000 ms). For example, a check at
        // 1,000,000 ms makes one at 2,000,000 ms return, since the gap of 1,000,000 is below the
        // limit. A check at 4,700,000 ms proceeds.
        if (!manual && lastAutomaticCheck > 0 && now - lastAutomaticCheck < 3_600_000L) return;
        if (!manual) lastAutomaticCheck = now;
        checking = true;
        TvApi.Callback callback = new TvApi.Callback() {
            @Override public void success(Object d) {
                checking = false;
                // checking is cleared first, so returning here when updateMessageAllowed refuses
                // still leaves later checks free to run.
                if (!PrincePlayerTheme.updateMessageAllowed(this, d)) return;
                if (a.isFinishing()) return;
                if (!(d instanceof JSONObject)) { message(a, "API_NOT_READY"); return; }
                JSONObject root = (JSONObject) d;
                JSONObject release = root.optJSONObject("release");
                if (release == null) {
                    // Without a release object, only a manual check gives feedback: "enabled" true
                    // means no newer release is approved, false means updates are paused.
                    // Automatic checks stay silent.
                    if (manual) Toast.makeText(a, root.optBoolean("enabled")
                            ? tr(a, "لا يوجد تحديث أحدث معتمد من اللوحة",
                                "Aucune mise à jour plus récente approuvée",
                                "No newer approved update is available")
                            : tr(a, "تحديث APK غير مفعّل من اللوحة",
                                "Mises à jour APK suspendues",
                                "APK updates are paused by the administrator"), Toast.LENGTH_LONG).show();
                    return;
                }
                // Validated against the installed version code, as resumePending and download do.
                if (!UpdateRules.valid(release, NativeUpdateRequest.installedCode(a), a.getPackageName())) {
                    message(a, "INVALID_RELEASE");
                    return;
                }
                String version = release.optString("version");
                // The Ignore button records the version under "dismissed_update". Update now
                // starts download with the same release object.
                new AlertDialog.Builder(a)
                    .setTitle(tr(a,"تحديث التطبيق","Mise à jour de l’application","App update")+" "+version)
                    .setMessage(tr(a,"نسخة معتمدة من الإدارة. سيتم تنزيلها والتحقق منها، ثم سيطلب أندرويد موافقتك على التثبيت.","Version approuvée. Le fichier sera vérifié avant votre confirmation d’installation.","Approved release. The download is verified before Android asks you to confirm installation."))
                    .setPositiveButton(tr(a,"التحديث الآن","Mettre à jour","Update now"), (d2,w)->download(a, release))
                    .setNegativeButton(tr(a,"تجاهل","Ignorer","Ignore"), (d2,w)->NativePreferences.store(a).edit().putString("dismissed_update", version).apply())
                    .show();
                // updateMessageShown is reported only after the dialog is shown, not on the early
                // returns above.
                PrincePlayerTheme.updateMessageShown(this);
            }
            // Errors from automatic checks are dropped; manual checks turn the error code into a
            // toast through message.
            @Override public void failure(String e) { checking = false; if (manual) message(a, e); }
        };
        a.get(NativeUpdateRequest.query(a), callback);
    }

    static void resumePending(final MainActivity a) {
        // Resuming needs the install permission already granted, so returning from settings
        // without granting it leaves the pending release stored for a later try.
        if (downloading || checking || a.isFinishing() || !a.getPackageManager().canRequestPackageInstalls()) return;
        String pending = NativePreferences.store(a).getString(PENDING, "");
        if (pending.isEmpty()) return;
        try {
            JSONObject r = new JSONObject(pending);
            // A stored release that no longer passes UpdateRules, or whose JSON fails to parse, is
            // removed so it is not retried on every resume.
            if (UpdateRules.valid(r, NativeUpdateRequest.installedCode(a), a.getPackageName())) {
                download(a, r);
            } else clearPending(a);
        } catch (Exception e) { clearPending(a); }
    }

    private static void clearPending(MainActivity a) {
        NativePreferences.store(a).edit().remove(PENDING).apply();
    }

    /**
     * Turns an error code into a localized toast. INVALID_INPUT shares its text with
     * API_NOT_READY, and INVALID_SIZE shares its text with INTEGRITY_FAILED. CANCELLED shows
     * nothing. Any other code, such as INVALID_ORIGIN, is looked up through a.strings.text.
     */
    private static void message(MainActivity a, String code) {
        String msg;
        switch (code) {
            case "INVALID_INPUT":
            case "API_NOT_READY": msg = tr(a, "الخادم المنشور لا يدعم تحديث التطبيق بعد. يلزم نشر تحديث الخدمة أولًا.",
                    "Le service publié ne prend pas encore en charge les mises à jour. Publiez sa nouvelle version.",
                    "The published service does not support updates yet. Publish the service update first."); break;
            case "INVALID_RELEASE": msg = tr(a, "بيانات التحديث غير صالحة أو تخص تطبيقًا آخر.",
                    "Mise à jour invalide ou destinée à une autre application.",
                    "Invalid release or wrong application."); break;
            case "UPDATE_NOT_APPROVED": msg = tr(a, "هذا التحديث غير معتمد أو أوقفته الإدارة.",
                    "Mise à jour non approuvée ou suspendue.",
                    "Update is unapproved or paused."); break;
            case "DOWNLOAD_FAILED": msg = tr(a, "تعذر تنزيل APK. تحقق من الاتصال واعتماد النسخة في اللوحة.",
                    "Téléchargement impossible. Vérifiez la connexion et l’approbation.",
                    "APK download failed. Check connection and release approval."); break;
            case "INVALID_SIZE":
            case "INTEGRITY_FAILED": msg = tr(a, "ملف التحديث غير مكتمل أو فشل التحقق؛ أعد المحاولة.",
                    "Fichier incomplet ou vérification échouée. Réessayez.",
                    "Incomplete download or integrity check failed. Retry."); break;
            case "SIGNATURE_FAILED": msg = tr(a, "التحديث لا يطابق توقيع التطبيق أو رقم نسخته؛ لم يُثبت.",
                    "Signature ou version incompatible ; aucune installation.",
                    "Update signing identity or version mismatch; not installed."); break;
            case "STORAGE_ERROR": msg = tr(a, "مساحة التخزين لا تكفي لتنزيل التحديث.",
                    "Stockage insuffisant pour la mise à jour.",
                    "Not enough storage to download the update."); break;
            case "CANCELLED": return;
            default: msg = a.strings.text(code);
        }
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a cancelable progress dialog, then does all network and file work on a thread named
     * "verified-apk-update". Each failure becomes an IllegalStateException whose message is a code
     * for message(). Other exceptions, such as I/O or JSON errors, are reported as
     * DOWNLOAD_FAILED.
     */
    private static void download(final MainActivity a, final JSONObject r) {
        if (downloading) return;
        downloading = true;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final ProgressDialog progress = new ProgressDialog(a);
        progress.setTitle(tr(a, "تنزيل تحديث موثّق", "Téléchargement vérifié", "Downloading verified update"));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        // Cancelling the dialog only sets this flag; the worker thread checks it after each chunk
        // it reads and once more before the package checks.
        progress.setOnCancelListener(d -> cancelled.set(true));
        progress.show();

        new Thread(() -> {
            java.io.File file = null;
            HttpURLConnection connection = null;
            try {
                long expectedSize = r.getLong("size");
                String packageName = a.getPackageName();
                // The release is checked again on the worker thread, because resumePending also
                // calls download with a release taken from stored preferences.
                if (!UpdateRules.valid(r, NativeUpdateRequest.installedCode(a), packageName))
                    throw new IllegalStateException("INVALID_RELEASE");
                Uri downloadUri = Uri.parse(a.api.absolute(r.getString("downloadUrl")));
                // The resolved download URL must share the API's origin; otherwise the code
                // INVALID_ORIGIN is raised.
                if (!a.api.sameOrigin(downloadUri))
                    throw new IllegalStateException("INVALID_ORIGIN");
                java.io.File target = new java.io.File(a.getCacheDir(), "updates");
                if (!target.exists() && !target.mkdirs())
                    throw new IllegalStateException("STORAGE_ERROR");
                // The file name carries the release's version code, for example verified-42.apk,
                // so a later resume for the same code looks for the same file.
                file = new java.io.File(target, "verified-" + r.getInt("code") + ".apk");
                // A previously verified copy of the same release is reused without downloading again.
                if (!(file.isFile() && file.length() == expectedSize && fileHash(file).equalsIgnoreCase(r.getString("sha256")))) {
                    // Requires the release size plus 10,000,000 bytes free. For example, a
                    // 40,000,000-byte APK needs 50,000,000 available bytes in the cache directory.
                    if (new StatFs(target.getAbsolutePath()).getAvailableBytes() < expectedSize + 10_000_000L)
                        throw new IllegalStateException("STORAGE_ERROR");
                    connection = (HttpURLConnection) new URL(downloadUri.toString()).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    // Redirects are not followed, so any 3xx answer is not 200 and fails as
                    // DOWNLOAD_FAILED. Only a 403 maps to UPDATE_NOT_APPROVED.
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    if (status != 200) throw new IllegalStateException(status == 403 ? "UPDATE_NOT_APPROVED" : "DOWNLOAD_FAILED");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long writtenTotal = 0;
                    int lastPercent = -1;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32_768];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (cancelled.get() || a.isFinishing()) throw new IllegalStateException("CANCELLED");
                            writtenTotal += read;
                            // The size limit is checked before the percentage is computed. With an
                            // expected size of 0, the first bytes read raise INVALID_SIZE, so the
                            // division below never divides by zero.
                            if (writtenTotal > expectedSize) throw new IllegalStateException("INVALID_SIZE");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            // The long product avoids int overflow, and integer division rounds
                            // down. For example, 32,768 bytes of a 50,000,000-byte file give
                            // 3,276,800 / 50,000,000 = 0 percent. The UI thread gets a post only
                            // when the whole percent changes, at most 101 posts in all.
                            int percent = (int) (writtenTotal * 100 / expectedSize);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                a.runOnUiThread(() -> { if (!a.isFinishing()) progress.setProgress(percent); });
                            }
                        }
                    }
                    // A stream that ends early fails here as INTEGRITY_FAILED, as does a hash that
                    // differs from the release's "sha256" (compared ignoring case).
                    if (writtenTotal != expectedSize || !hex(digest.digest()).equalsIgnoreCase(r.getString("sha256")))
                        throw new IllegalStateException("INTEGRITY_FAILED");
                }
                // This check also covers the reused cached file, whose path skips the read loop
                // and its cancel checks.
                if (cancelled.get() || a.isFinishing()) throw new IllegalStateException("CANCELLED");
                // Only a newer build of this package with the same signer and the announced version code is accepted.
                PackageManager pm = a.getPackageManager();
                int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
                PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
                PackageInfo current = pm.getPackageInfo(a.getPackageName(), flags);
                // The archive must parse, name this package, carry exactly the announced code, be
                // newer than the installed build, and match its signers. Otherwise
                // SIGNATURE_FAILED is raised, and the catch deletes the file, even a reused cached
                // copy.
                if (archive == null || !a.getPackageName().equals(archive.packageName)
                        || archive.getLongVersionCode() != r.getInt("code")
                        || archive.getLongVersionCode() <= current.getLongVersionCode()
                        || !sameSigner(archive, current))
                    throw new IllegalStateException("SIGNATURE_FAILED");
                final java.io.File verifiedFile = file;
                a.runOnUiThread(() -> {
                    // When the activity is finishing, only the flag is cleared. The file stays in
                    // the cache, and the progress dialog is not touched.
                    if (a.isFinishing()) {
                        downloading = false;
                        return;
                    }
                    progress.dismiss();
                    // The release must still be approved by the server before the installer is opened.
                    TvApi.Callback approval = new TvApi.Callback() {
                        @Override public void success(Object d) {
                            downloading = false;
                            if (!(d instanceof JSONObject)) { message(a, "API_NOT_READY"); return; }
                            JSONObject root = (JSONObject) d;
                            JSONObject latest = root.optJSONObject("release");
                            // Installation goes ahead only if the fresh answer still has updates
                            // enabled and UpdateRules.stillApproved accepts the new release
                            // against the one downloaded. Otherwise the file and any pending entry
                            // are removed.
                            if (root.optBoolean("enabled") && UpdateRules.stillApproved(r, latest)) {
                                install(a, verifiedFile, r);
                                return;
                            }
                            clearPending(a);
                            verifiedFile.delete();
                            Toast.makeText(a, tr(a, "أوقفت الإدارة هذا التحديث",
                                    "Mise à jour suspendue",
                                    "The administrator paused this update"), Toast.LENGTH_LONG).show();
                        }
                        // A failed approval query keeps the verified file, so a later download of
                        // the same release can reuse it.
                        @Override public void failure(String e) { downloading = false; message(a, e); }
                    };
                    a.get(NativeUpdateRequest.query(a), approval);
                });
            } catch (Exception error) {
                if (file != null) file.delete();
                clearPending(a);
                // Codes raised on purpose pass through as the exception message; any other
                // exception type becomes DOWNLOAD_FAILED.
                String code = error instanceof IllegalStateException ? error.getMessage() : "DOWNLOAD_FAILED";
                a.runOnUiThread(() -> {
                    downloading = false;
                    if (!a.isFinishing()) { progress.dismiss(); message(a, code); }
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "verified-apk-update").start();
    }

    private static boolean sameSigner(PackageInfo archive, PackageInfo current) {
        // A missing signingInfo on either side, or a different answer to hasMultipleSigners,
        // counts as a mismatch. Otherwise the two signer arrays must be equal element by element,
        // in the same order.
        if (archive.signingInfo == null || current.signingInfo == null
                || archive.signingInfo.hasMultipleSigners() != current.signingInfo.hasMultipleSigners()) return false;
        return java.util.Arrays.equals(archive.signingInfo.getApkContentsSigners(), current.signingInfo.getApkContentsSigners());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns a signed byte into 0 to 255, so -1 prints as "ff" and not a
        // sign-extended value. A 32-byte SHA-256 digest yields 64 lowercase hex characters.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Hashes an existing file in 32 KB chunks, giving the same hex form that the download loop
     * produces, so a cached copy can be compared with the release's "sha256".
     */
    private static String fileHash(java.io.File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static void install(final MainActivity a, java.io.File file, JSONObject release) {
        // Without install permission, the release JSON is saved under PENDING before the user is
        // sent to settings. On return, resumePending re-runs download, which finds the verified
        // file and skips the network transfer.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            NativePreferences.store(a).edit().putString(PENDING, release.toString()).apply();
            new AlertDialog.Builder(a)
                .setMessage(tr(a,"اسمح للتطبيق بتثبيت التحديثات في إعدادات أندرويد. عند الرجوع سيكمل التثبيت دون إعادة التنزيل.",
                    "Autorisez les installations. Au retour, l’installation reprend sans télécharger à nouveau.",
                    "Allow app installations. Returning resumes installation without downloading again."))
                .setPositiveButton(tr(a,"فتح الإعدادات","Ouvrir les réglages","Open settings"), (d,w)-> {
                    // Opens the per-app unknown-sources screen. Devices without that screen raise
                    // ActivityNotFoundException, which shows a toast pointing to the TV settings.
                    try { a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()))); }
                    catch (ActivityNotFoundException e) { Toast.makeText(a, tr(a,"فعّل صلاحية التثبيت من إعدادات التلفاز","Autorisez l’installation dans les réglages TV","Enable installation permission in TV settings"), Toast.LENGTH_LONG).show(); }
                }).setNegativeButton(a.strings.text("cancel"), null).show();
            return;
        }
        try {
            // The APK is offered as a content URI under the authority "<package>.updates", with
            // the file name as its path. The read grant flag and the ClipData let the installer
            // open it.
            Uri uri = new Uri.Builder().scheme("content").authority(a.getPackageName() + ".updates").appendPath(file.getName()).build();
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Prince Ultra update", uri));
            // If nothing handles ACTION_INSTALL_PACKAGE, the same intent is retried as
            // ACTION_VIEW. A second failure reaches the outer catch, and the pending entry is
            // kept.
            try { a.startActivity(install); } catch (ActivityNotFoundException first) {
                a.startActivity(install.setAction(Intent.ACTION_VIEW));
            }
            // The pending release is cleared only after an installer activity has been started.
            clearPending(a);
        } catch (Exception e) {
            Toast.makeText(a, tr(a,"لم يتوفر مثبت APK على هذا التلفاز","Installateur APK indisponible","APK installer is unavailable on this TV"), Toast.LENGTH_LONG).show();
        }
    }
}
