/*
 * Converts the ARGB pixels to an 8-bit grey PGM file, each pixel being a weighted sum of red,
 * green and blue divided by 1000. It then runs tesseract on that file with the set language and
 * data folder and returns the trimmed output; both temp files are deleted on every path.
 */
package com.itwizard.mezzofanti;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the outside Mezzofanti OCR library. It hands each picture to Debian's tesseract
 * command (package tesseract-ocr), with the language set and the data folder that the app's
 * download fills.
 */
public class OCR {

    /** The library's one instance, null until Initialize */
    private static OCR instance = null;
    /** Language code of the data used */
    private String language = "eng";

    public static void Initialize() {
        instance = new OCR();
    }

    public static OCR get() {
        return instance;
    }

    /** Folder on the device's external storage that holds the languages' traineddata files */
    public static String GetDataPath() {
        return new File(Environment.getExternalStorageDirectory(), "tessdata").getPath();
    }

    public void SetLanguage(String language) {
        this.language = language;
    }

    /**
     * Recognizes the text of a picture.
     *
     * @param pixels ARGB pixels, row by row
     * @param width Width of the picture
     * @param height Height of the picture
     * @return the text, or "" when it can't be read or the calling thread is interrupted
     */
    public String RecognizeImage(int[] pixels, int width, int height) {
        File image = null;
        File text = null;
        try {
            image = File.createTempFile("ocr", ".pgm");
            text = File.createTempFile("ocr", ".txt");
            OutputStream out = new FileOutputStream(image);
            try {
                out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] gray = new byte[pixels.length];
                for (int i = 0; i < pixels.length; i++) {
                    int p = pixels[i];
                    gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
                }
                out.write(gray);
            } finally {
                out.close();
            }

            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", language,
                    "--tessdata-dir", GetDataPath())
                    .redirectOutput(text).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                process.destroy();
                Thread.currentThread().interrupt();
                return "";
            }
            return new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            return "";
        } finally {
            if (image != null) image.delete();
            if (text != null) text.delete();
        }
    }
}
