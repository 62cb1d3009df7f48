/*
 * A fresh start with nothing saved shows the language page in three languages, with the Arabic
 * button holding focus so that D-pad navigation starts there.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test public void firstRunShowsTheLanguagePage() {
        AppDriver app = AppDriver.start();
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("اختر اللغة · Choisir la langue · Choose language"));
        assertTrue(texts.containsAll(List.of("العربية", "Français", "English")));
        assertEquals("first button has focus", "العربية", ((android.widget.TextView) app.activity.getWindow().getDecorView().findFocus()).getText().toString());
    }
}
