/*
 * Waits in its own thread, then posts message 0 to the handler; an interrupt during the wait ends
 * the thread without posting, so a cancelled wait never fires.
 */
package com.aldalix.threads;

import android.os.Handler;

/**
 * Waits a given time, then sends its handler an empty message.
 */
public class SleepThread extends Thread {

    /** Handler told when the time is up */
    private final Handler handler;
    /** Time to wait, in milliseconds */
    private final int millis;

    public SleepThread(Handler handler, int millis) {
        this.handler = handler;
        this.millis = millis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            return;
        }
        handler.sendEmptyMessage(0);
    }
}
