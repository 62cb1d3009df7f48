package com.selrivel.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): starts MainActivity, presses the keys given in -Dkeys
 * (comma separated: key names such as DPAD_DOWN, DPAD_CENTER, BACK, or text:WORDS to type), then
 * prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void run() throws Exception {
        AppDriver app = AppDriver.start();
        String keys = System.getProperty("keys", "").trim();
        if (!keys.isEmpty()) for (String key : keys.split(",")) {
            if (key.startsWith("text:")) app.type(key.substring(5)); else app.press(key.trim());
            System.out.println(key + " -> focus: " + app.focusLabel());
        }
        System.out.println("---- screen ----");
        for (String text : app.texts()) System.out.println(text);
        File png = new File("target/screen.png");
        app.screenshot(png);
        System.out.println("---- screenshot: " + png.getPath() + " ----");
    }
}
