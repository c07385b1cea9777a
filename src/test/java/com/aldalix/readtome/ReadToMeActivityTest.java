/*
 * Runs the main screen end to end. Language data is really downloaded and unpacked through the
 * data server, pictures are drawn with AWT, saved as JPEG and handed to the camera, and text is
 * read by the OCR library on the host. Preferences last across startApp calls within one test, so
 * many tests start the app twice: they set preferences through the first activity and check what
 * the second one does with them.
 */
package com.aldalix.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aldalix.stubs.ShadowPictureCamera;
import com.aldalix.threads.RecognizeTextThread;
import com.itwizard.mezzofanti.OCR;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** The main screen's start, download, reading, settings and text size, and the rules they rest on. */
public class ReadToMeActivityTest extends HostTest {

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("com.aldalix.readtome.prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsWelcomeAndSpeaksItOnFirstRunOnly() throws Exception {
        ReadToMeActivity activity = startApp();
        speechReady();
        String welcome = activity.getString(R.string.welcome_message);
        // On the first run, the download message follows the welcome with no separator, and the
        // same text is spoken.
        assertEquals(welcome + activity.getString(R.string.download_message), shown(activity));
        assertEquals(shown(activity), spoken());
        assertFalse(prefs(activity).getBoolean("isFirstRun", true));
        System.out.println("Main screen says: " + shown(activity));

        // A second start in the same test finds isFirstRun false, shows only the welcome and
        // speaks nothing; spoken() reads the new speech instance, which has said nothing.
        ReadToMeActivity again = startApp();
        speechReady();
        assertEquals(welcome, shown(again));
        assertNull(spoken());
    }

    @Test
    public void startDownloadsEnglishDataWithProgressThenGoWorks() throws Exception {
        ReadToMeActivity activity = startApp();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        File data = new File(OCR.GetDataPath(), "eng.traineddata");
        // The file has the same length as the English data of the tesseract installed on the host,
        // so the archive was unpacked whole.
        assertEquals(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").length(), data.length());
        assertEquals("Unpacking files.", shadowOf(dialog).getMessage().toString());
        // A positive maximum means the server gave a length, and progress equal to it means the
        // download ran to the end before unpacking.
        assertTrue(dialog.getMax() > 0);
        assertEquals(dialog.getMax(), dialog.getProgress());
        assertEquals("Language files ready", shown(activity));
        assertTrue(activity.findViewById(R.id.btnGo).isEnabled());
    }

    @Test
    public void dataAlreadyThereIsNotFetchedAgain() throws Exception {
        startApp();
        // Any further fetch would now fail, so the second start succeeds only because the data is
        // already on disk, and its dialog never moves past the download message.
        System.setProperty("readtome.dataserver", "http://localhost:1");
        ReadToMeActivity again = startApp();
        assertEquals("Downloading English files.",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(again.findViewById(R.id.btnGo).isEnabled());
    }

    @Test
    public void unreachableServerShowsMessageAndDisablesGo() throws Exception {
        System.setProperty("readtome.dataserver", "http://localhost:1");
        ReadToMeActivity activity = startApp();
        assertEquals("Could not download the language files", shown(activity));
        assertFalse(activity.findViewById(R.id.btnGo).isEnabled());
    }

    /**
     * Starts the app with speech ready and the preview open, and gives the camera a JPEG with a line of
     * words near the top and, if given, one in the slot.
     */
    private static ReadToMeActivity readyToShoot(String atTop, String inSlot) throws Exception {
        ReadToMeActivity activity = startApp();
        speechReady();
        openPreview(activity, 640, 480);
        // For this 800 by 600 picture, getMaskRect gives the slot (80, 240, 720, 360). The first
        // line's baseline at y 100 lies above the slot, and the second line's baseline at y 318
        // lies inside it, so with 48-point glyphs that whole line sits between rows 240 and 360.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 800, 600);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString(atTop, 120, 100);
        if (inSlot != null) graphics.drawString(inSlot, 120, 318);
        File file = File.createTempFile("picture", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        ShadowPictureCamera.picture = file;
        return activity;
    }

    /** Presses Go; the device shows the preview surface, and the camera starts. */
    private static Camera.Parameters openPreview(ReadToMeActivity activity, int width, int height) throws Exception {
        // The camera's own state, before the app sets it
        Camera.Parameters params = Camera.open().getParameters();
        // The effect is cleared first, so the wait below ends only when the app itself has set the
        // mono effect on this parameters object.
        params.setColorEffect(Camera.Parameters.EFFECT_NONE);
        activity.findViewById(R.id.btnGo).performClick();
        R2MSurfaceView surface = (R2MSurfaceView) activity.findViewById(R.id.surfacePreview);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The surface callbacks are called by hand, in the order a device calls them once the
        // surface is shown.
        activity.surfaceCreated(surface.getHolder());
        activity.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, width, height);
        waitFor(() -> Camera.Parameters.EFFECT_MONO.equals(params.getColorEffect()));
        return params;
    }

    private static void readPicture(ReadToMeActivity activity, Runnable trigger) throws Exception {
        trigger.run();
        // The dialog is taken right after the trigger, while the recognition spinner is the latest
        // dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals("Recognizing Text...", shadowOf(spinner).getTitle().toString());
        waitFor(() -> !spinner.isShowing());
    }

    @Test
    public void tapOnPreviewReadsThePictureAloud() throws Exception {
        ReadToMeActivity activity = readyToShoot("Read to me", null);
        readPicture(activity, () -> activity.findViewById(R.id.surfacePreview).performClick());
        assertEquals("Read to me", shown(activity));
        assertEquals("Read to me", spoken());
        // A finished read hides the preview again.
        assertEquals(View.GONE, activity.findViewById(R.id.surfacePreview).getVisibility());
    }

    @Test
    public void cameraKeyInSlotModeReadsOnlyTheSlot() throws Exception {
        // A stored isLineMode of false is what gives slot mode here; the other slot test sets it
        // the same way.
        prefs(startApp()).edit().putBoolean("isLineMode", false).commit();
        ReadToMeActivity activity = readyToShoot("Not this line", "Only this line");
        readPicture(activity, () -> activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, null));
        // Only the slot's rows reach recognition, so the top line is left out.
        assertEquals("Only this line", shown(activity));
        assertEquals("Only this line", spoken());
    }

    @Test
    public void cancellingTheSpinnerStopsRecognition() throws Exception {
        ReadToMeActivity activity = readyToShoot("Read to me", null);
        activity.findViewById(R.id.surfacePreview).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the spinner must stop recognition. The wait ends once no RecognizeTextThread
        // is alive, and the screen keeps its empty text because an interrupted thread posts
        // nothing.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RecognizeTextThread));
        assertEquals("", shown(activity));
    }

    @Test
    public void previewSetsFlashMonoAndPictureSize() throws Exception {
        ReadToMeActivity activity = startApp();
        Camera.Parameters params = openPreview(activity, 640, 480);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        // The smallest supported size larger than the preview in both directions
        assertEquals(800, params.getPictureSize().width);
        assertEquals(600, params.getPictureSize().height);

        // Back closes the preview, so the preferences changed next are read by a fresh start.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        prefs(activity).edit().putBoolean("useFlash", true).putBoolean("isLineMode", false).commit();
        ReadToMeActivity slot = startApp();
        params = openPreview(slot, 640, 480);
        // With flash on, torch mode is used, a steady light rather than a flash at the shot.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        // Slot mode halves the preview
        assertEquals(640, params.getPictureSize().width);

        // Back leaves the preview so that Go can be pressed again with a larger preview.
        slot.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        params = openPreview(slot, 1600, 1200);
        // None larger: the rule asks for 5000x5000
        assertEquals(5000, params.getPictureSize().width);
    }

    @Test
    public void tappingTheTextCyclesItsSizeAndARestartKeepsIt() throws Exception {
        ReadToMeActivity activity = startApp();
        TextView text = activity.findViewById(R.id.txtOutput);
        assertEquals(36f, text.getTextSize(), 0.1f);
        text.performClick();
        assertEquals(48f, text.getTextSize(), 0.1f);
        // One tap from the default size stores index 3 at once, and the next start applies it.
        assertEquals(3, prefs(activity).getInt("textSizeIndex", -1));

        ReadToMeActivity again = startApp();
        assertEquals(48f, ((TextView) again.findViewById(R.id.txtOutput)).getTextSize(), 0.1f);
    }

    @Test
    public void textSizeWrapsAfterTheLargest() throws Exception {
        // Index 6 holds the largest size, 96, so one tap wraps to index 0 and the smallest size,
        // 18.
        prefs(startApp()).edit().putInt("textSizeIndex", 6).commit();
        ReadToMeActivity activity = startApp();
        TextView text = activity.findViewById(R.id.txtOutput);
        assertEquals(96f, text.getTextSize(), 0.1f);
        text.performClick();
        assertEquals(18f, text.getTextSize(), 0.1f);
        assertEquals(0, prefs(activity).getInt("textSizeIndex", -1));
    }

    @Test
    public void backLeavesPreviewThenFinishesAndMenuOpensSettings() throws Exception {
        ReadToMeActivity activity = startApp();
        openPreview(activity, 640, 480);
        // Menu during the preview returns to the text view before settings open.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtOutput).getVisibility());
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        openPreview(activity, 640, 480);
        // The first Back only leaves the preview; the second finishes the app with RESULT_OK and
        // the action "Complete".
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(View.GONE, activity.findViewById(R.id.surfacePreview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGo).getVisibility());
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Complete", shadowOf(activity).getResultIntent().getAction());
    }
}
