/*
 * Tests NativeShareSenderActivity on its own: built with pair and language extras, it asks for
 * screen-capture consent as soon as it starts. When consent is given it starts NativeShareService,
 * passing the pair, the language and the consent data intent, and finishes. When consent is
 * refused it starts no service and still finishes.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class NativeShareSenderActivityTest {
    /**
     * The token is 32 characters of "1" and the pin 64 characters of "a".
     */
    private static final String PAIR = "valvibex-share://192.168.1.20:40000/pair?token=" + "1".repeat(32) + "&pin=" + "a".repeat(64);

    /**
     * Installed before each test, so code that asks for the Android key store finds a provider
     * under Robolectric.
     */
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    @Test public void consentStartsTheService() {
        NativeShareSenderActivity activity = start();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // The request must target the same component as the system's own screen-capture intent.
        assertEquals(consent.getComponent(), asked.intent.getComponent());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NativeShareService.class.getName(), service.getComponent().getClassName());
        assertEquals(PAIR, service.getStringExtra("pair"));
        assertEquals(2, service.getIntExtra("language", -1));
        // The consent data is passed on unchanged and is recognised by its "consent" action.
        assertEquals("consent", ((Intent) service.getParcelableExtra("permission")).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test public void refusalStartsNothing() {
        NativeShareSenderActivity activity = start();
        // A refusal carries RESULT_CANCELED and no data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds and runs the activity through its lifecycle with language 2, the value
     * consentStartsTheService expects to see forwarded.
     */
    private static NativeShareSenderActivity start() {
        return Robolectric.buildActivity(NativeShareSenderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeShareSenderActivity.class)
                        .putExtra("pair", PAIR).putExtra("language", 2)).setup().get();
    }
}
