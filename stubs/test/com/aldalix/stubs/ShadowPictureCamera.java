package com.aldalix.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Stand-in for the camera device: a Robolectric shadow of Camera whose takePicture hands the JPEG
 * callback the file that the run puts in {@link #picture}.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

    /** JPEG file the camera takes as its picture */
    public static File picture;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        try {
            // Unlike Android, the shutter and raw callbacks never run, and the JPEG callback runs
            // at once inside takePicture.
            jpeg.onPictureTaken(Files.readAllBytes(picture.toPath()), realCamera);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
