/*
 * Signs in as a viewer, opens Movies, then Search, and presses the dialog's neutral button. It
 * then answers the speech recognition request that was started, as a recogniser would, and checks
 * the catalogue search that follows.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    @Test public void theRecognisersFirstUsableResultSearchesTheCatalogue() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.click("Movies");
        app.click("Search");
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.settle();
        // No recognition service on this TV: the system recogniser activity is asked, in English.
        Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("en", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The first result is blank and the second has spaces around it, so the expected "storm"
        // text shows that the blank result was passed over and the chosen one trimmed.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(" ", "  storm ")));
        shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK, heard);
        app.settle();
        // All three texts must appear: the query, the range label for five hits and a matching
        // title. On failure, the message lists every text on screen.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("storm", "1 – 5 / 5", "Broken Storm")));
    }
}
