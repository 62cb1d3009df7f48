/*
 * Runs one speech-recognition request at a time for MainActivity and hands back the first usable
 * transcript. start resets any earlier request and checks availability and the microphone
 * permission. It then listens at once or waits for the permission outcome through
 * permissionResult. listen shows a cancellable dialog, starts the platform recognizer and arms a
 * 30-second timeout. Every exit goes through close, which clears callback, and a null callback
 * turns late results, errors and permission answers into no-ops. On failure the optional manual
 * fallback runs instead of a localized toast.
 */
package com.selrivel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.function.Consumer;

final class NativeVoiceSearch implements RecognitionListener {
    /**
     * Request code passed to requestPermissions; the outcome is expected back through
     * permissionResult.
     */
    static final int PERMISSION = 6108;
    private final MainActivity app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper by listen; fires if neither results nor an error arrive within 30
     * seconds.
     */
    private final Runnable timeout = () -> fail("timeout");
    private SpeechRecognizer recognizer;
    private android.app.AlertDialog listening;
    /**
     * Non-null only while a request is pending, including while a permission answer is awaited;
     * close sets it to null.
     */
    private Consumer<String> callback;
    private Runnable fallback;

    NativeVoiceSearch(MainActivity app) {this.app = app;}

    void start(Consumer<String> result) {start(result, null);}

    /** @param manualFallback invoked only after speech dispatch fails or returns no intelligible text. */
    void start(Consumer<String> result, Runnable manualFallback) {
        // Destroys any previous recognizer, dialog and timeout so requests never overlap; the old
        // callback is dropped without being called.
        close();
        callback = result;
        fallback = manualFallback;
        if (!SpeechRecognizer.isRecognitionAvailable(app)) {fail("unavailable"); return;}
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns with callback still set; listening starts only when permissionResult is
            // called with a grant.
            app.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
            return;
        }
        listen();
    }

    void permissionResult(boolean granted) {
        // Ignores a permission answer that arrives after the request was closed or replaced.
        if (callback == null) return;
        if (granted) listen(); else fail("permission");
    }

    private void listen() {
        if (callback == null) return;
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(app);
            recognizer.setRecognitionListener(this);
            listening = new android.app.AlertDialog.Builder(app).setTitle(app.strings.text("search"))
                    .setMessage(text("listening")).setNegativeButton(app.strings.text("cancel"),
                            (dialog, button) -> close()).create();
            listening.setOnCancelListener(dialog -> close());
            listening.show();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                            VoiceSearchResults.language(app.strings.index()))
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            recognizer.startListening(intent);
            handler.postDelayed(timeout, 30_000);
        } catch (SecurityException error) {fail("permission");}
          catch (RuntimeException error) {fail("unavailable");}
    }

    /**
     * Each array is ordered Arabic, French, English and indexed by the app's string index; unknown
     * keys, including "unavailable", get the default message.
     */
    private String text(String key) {
        String[] values = switch (key) {
            case "permission" -> new String[]{
                    "اسمح باستخدام الميكروفون من إعدادات التطبيق على التلفاز ثم أعد المحاولة.",
                    "Autorisez le microphone dans les paramètres de l'application puis réessayez.",
                    "Allow microphone access in the TV app settings, then retry."};
            case "network" -> new String[]{
                    "تعذر الاتصال بخدمة الصوت. تحقق من الإنترنت وأعد المحاولة.",
                    "Connexion au service vocal impossible. Vérifiez Internet.",
                    "Unable to connect to voice recognition. Check your Internet connection."};
            case "timeout" -> new String[]{
                    "لم أسمع كلامًا واضحًا. قرّب الميكروفون وأعد المحاولة.",
                    "Aucune parole détectée. Rapprochez le microphone et réessayez.",
                    "No speech detected. Move closer to the microphone and retry."};
            case "listening" -> new String[]{
                    "تحدث الآن…", "Parlez maintenant…", "Speak now…"};
            default -> new String[]{
                    "خدمة التعرف على الكلام غير متاحة على هذا التلفاز؛ يمكنك البحث بالكتابة.",
                    "Reconnaissance vocale indisponible sur ce téléviseur ; utilisez le clavier.",
                    "Speech recognition is unavailable on this TV; use typed search."};
        };
        return values[app.strings.index()];
    }
    /**
     * The fallback is read before close clears it; if present and the activity is not finishing,
     * it replaces the toast.
     */
    private void fail(String key) {
        Runnable manual = fallback;
        close();
        if (manual != null && !app.isFinishing()) {manual.run(); return;}
        Toast.makeText(app, text(key), Toast.LENGTH_LONG).show();
    }

    void close() {
        handler.removeCallbacks(timeout);
        callback = null;
        fallback = null;
        // The listener is detached before cancel so no recognizer callback re-enters after close.
        if (recognizer != null) {
            recognizer.setRecognitionListener(null);
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (listening != null) {
            listening.setOnCancelListener(null);
            listening.dismiss();
            listening = null;
        }
    }

    @Override public void onResults(Bundle results) {
        if (callback == null) return;
        // A missing bundle passes null to VoiceSearchResults.first; an empty string coming back is
        // treated as no speech and fails as a timeout.
        String first = VoiceSearchResults.first(results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        // The callback is copied before close clears it, then invoked after the recognizer and
        // dialog are gone.
        Consumer<String> delivered = callback;
        if (first.isEmpty() || delivered == null) {fail("timeout"); return;}
        close();
        delivered.accept(first);
    }
    /**
     * Insufficient permissions map to "permission", network errors and network timeouts to
     * "network", no match and speech timeout to "timeout", and any other code to "unavailable".
     */
    @Override public void onError(int error) {
        if (callback == null) return;
        fail(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "permission"
                : error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                ? "network"
                : error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                ? "timeout" : "unavailable");
    }

    /**
     * The remaining listener events are not used.
     */
    @Override public void onBeginningOfSpeech() {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onRmsChanged(float rmsdB) {}
}
