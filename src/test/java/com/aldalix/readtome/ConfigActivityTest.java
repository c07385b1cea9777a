/*
 * Drives the settings screen as a user does. Menu on the main screen starts it for a result, a
 * button click finishes it with a message, and returnTo hands that result to the main screen,
 * which shows the message and, once speech is ready, speaks it. Each tap opens a new settings
 * screen, so a label read from the screen that tap returns shows the state after that click.
 */
package com.aldalix.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;

/** The settings screen and its toggles. */
public class ConfigActivityTest extends HostTest {

    /** Opens the settings with Menu, taps the button and hands the result back to the main screen. */
    private static ConfigActivity tap(ReadToMeActivity main, int button) {
        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        ConfigActivity config = startedBy(main, ConfigActivity.class);
        config.findViewById(button).performClick();
        // returnTo asserts that the settings screen is finishing, so every button tapped through
        // this helper must close it.
        returnTo(main, config);
        return config;
    }

    private static String label(ConfigActivity config, int button) {
        return ((Button) config.findViewById(button)).getText().toString();
    }

    @Test
    public void settingsMessagesAreShownAndSpokenAndApplied() throws Exception {
        ReadToMeActivity main = startApp();
        speechReady();
        R2MSurfaceView surface = (R2MSurfaceView) main.findViewById(R.id.surfacePreview);
        // setLineMode sets willNotDraw to the opposite of line mode, so this reads whether the
        // surface is drawing the slot mask.
        assertTrue(surface.willNotDraw());

        tap(main, R.id.btnFullScreen);
        assertEquals("Slot Mode now on", shown(main));
        assertEquals("Slot Mode now on", spoken());
        assertFalse(surface.willNotDraw());

        tap(main, R.id.btnDedicate);
        assertEquals("Read To Me is dedicated to everyone living with multiple sclerosis", shown(main));

        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        ConfigActivity config = startedBy(main, ConfigActivity.class);
        // Donate starts its own screen for a result instead of closing, so only the start is
        // checked and no result is handed back.
        config.findViewById(R.id.btnDonate).performClick();
        assertEquals(DonateActivity.class.getName(),
                shadowOf(config).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void togglesAlternateAcrossTaps() throws Exception {
        ReadToMeActivity main = startApp();
        ConfigActivity config = tap(main, R.id.btnFullScreen);
        assertEquals(main.getString(R.string.prefsFullScreenOff), label(config, R.id.btnFullScreen));
        config = tap(main, R.id.btnFullScreen);
        assertEquals("Full Screen Mode now on", shown(main));
        assertEquals(main.getString(R.string.prefsFullScreenOn), label(config, R.id.btnFullScreen));

        config = tap(main, R.id.btnUseFlash);
        assertEquals("Flash On", shown(main));
        assertEquals(main.getString(R.string.prefsUseFlash), label(config, R.id.btnUseFlash));
        config = tap(main, R.id.btnUseFlash);
        assertEquals("Flash Off", shown(main));
        assertEquals(main.getString(R.string.prefsNoFlash), label(config, R.id.btnUseFlash));
    }
}
