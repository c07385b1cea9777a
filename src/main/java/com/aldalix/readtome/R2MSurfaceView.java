/*
 * Masks the camera preview down to a centred slot while line mode is on, and otherwise leaves the
 * surface undrawn. onDraw sizes the mask from the width and height fields, not from the view's
 * measured size, so a caller must set both before the first draw; while they are 0, every band and
 * the slot are empty. getMaskRect takes any size, so one slot rule serves both the screen and a
 * picture measured in its own pixels.
 */
package com.aldalix.readtome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Camera preview surface. In line (slot) mode it masks everything but a slot in the middle of the
 * screen, the part of the picture that is read; in full screen mode it draws nothing over the preview.
 */
public class R2MSurfaceView extends SurfaceView {

    /** Flag indicating if the slot mask is shown and the picture cropped to it */
    private boolean lineMode = false;
    /** Width, in pixels, of the screen */
    private int width = 0;
    /** Height, in pixels, of the screen */
    private int height = 0;

    public R2MSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineMode(boolean lineMode) {
        this.lineMode = lineMode;
        // A SurfaceView skips onDraw while willNotDraw is set, which is its default, so drawing is
        // switched on only for line mode; invalidate makes the change show at once.
        setWillNotDraw(!lineMode);
        invalidate();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Gets the slot of an image: four fifths of its width and a fifth of its height, centred.
     *
     * @param imageWidth Width of image
     * @param imageHeight Height of image
     * @return the slot, in the image's pixels
     */
    public Rect getMaskRect(int imageWidth, int imageHeight) {
        // Integer division: for a 1000 by 500 image, left is 100 and top is 500 * 2 / 5 = 200,
        // giving the slot (100, 200, 900, 300), which is 800 by 100 pixels.
        int left = imageWidth / 10;
        int top = imageHeight * 2 / 5;
        return new Rect(left, top, imageWidth - left, imageHeight - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!lineMode) return;

        Rect slot = getMaskRect(width, height);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.capturelayout_mask));
        // The top and bottom bands span the full width and the side bands cover only the slot's
        // rows, so no pixel is painted twice and the mask colour stays even.
        canvas.drawRect(0, 0, width, slot.top, paint);
        canvas.drawRect(0, slot.bottom, width, height, paint);
        canvas.drawRect(0, slot.top, slot.left, slot.bottom, paint);
        canvas.drawRect(slot.right, slot.top, width, slot.bottom, paint);

        paint.setColor(getResources().getColor(R.color.capturelayout_frame));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(slot, paint);
    }
}
