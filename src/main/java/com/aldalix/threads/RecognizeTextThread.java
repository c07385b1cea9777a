/*
 * Runs the blocking recognition off the calling thread and posts the text to the handler's looper.
 * If the thread is interrupted while recognition runs, the result is dropped and nothing is
 * posted, so a cancelled read never reaches its receiver.
 */
package com.aldalix.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.itwizard.mezzofanti.OCR;

/**
 * Recognizes the text of a picture with the OCR library and sends it to its handler under "Message".
 */
public class RecognizeTextThread extends Thread {

    /** ARGB pixels of the picture */
    private final int[] pixels;
    /** Width of the picture */
    private final int width;
    /** Height of the picture */
    private final int height;
    /** Handler receiving the recognized text */
    private final Handler handler;

    public RecognizeTextThread(int[] pixels, int width, int height, Handler handler) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.handler = handler;
    }

    @Override
    public void run() {
        // OCR.get() is null until OCR.Initialize has run, so Initialize must come first.
        String text = OCR.get().RecognizeImage(pixels, width, height);
        if (isInterrupted()) return;

        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("Message", text);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
