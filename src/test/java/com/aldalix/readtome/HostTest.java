/*
 * Robolectric keeps the main looper paused, so messages posted by the app's worker threads are
 * only handled when a test idles it, which waitFor does between short sleeps. The data server
 * starts once for the whole run, and its address is set as a system property before every test, so
 * a test that points the property elsewhere affects only itself. startedBy and returnTo do the
 * system's part of starting an activity for a result and delivering that result.
 */
package com.aldalix.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.aldalix.stubs.LanguageDataServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what the device does around the app: serves the language data, runs the main
 * looper while the app's threads work, reports the speech engine ready and hands results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /** Base address of the language data server stand-in */
    private static String dataServer;

    @Before
    public void pointAtDataServer() throws IOException {
        if (dataServer == null) dataServer = LanguageDataServer.start();
        System.setProperty("readtome.dataserver", dataServer);
    }

    /** Launches the main screen and waits until its language data step is complete. */
    static ReadToMeActivity startApp() throws InterruptedException {
        ReadToMeActivity activity = Robolectric.buildActivity(ReadToMeActivity.class).setup().get();
        // The dialog is taken straight after setup, while the latest dialog is still the download
        // dialog; waiting until it closes means the language step is over.
        Dialog download = ShadowDialog.getLatestDialog();
        waitFor(() -> !download.isShowing());
        return activity;
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // At most 3000 rounds of 20 ms, about a minute, run before the test fails.
            assertTrue("timed out", i < 3000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The speech engine reports that it is ready, as a device's engine does. */
    static void speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    static String shown(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtOutput)).getText().toString();
    }

    /** Starts the activity that the caller started for a result, with the caller's Intent. */
    static <T extends Activity> T startedBy(Activity caller, Class<T> type) {
        // getNext removes the recorded start, so each start can be taken only once.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the caller that started it. */
    static void returnTo(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // A screen that does not call finish fails here rather than handing back an empty result.
        assertTrue(finished.isFinishing());
        // The caller's pending request is found by the intent it started, which is the intent the
        // finished activity was built with.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
