/*
 * Replacement for the colour picker library's ColorPickerView: `density` colours of full saturation
 * around a wheel, the selected one drawn in the middle. A touch selects the nearest colour and tells
 * the OnColorSelectedListener.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        /**
         * This stub offers only FLOWER; the library's enum also has CIRCLE.
         */
        FLOWER
    }

    private final int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OnColorSelectedListener listener;
    private int selectedColor;

    public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
        super(context);
        colors = new int[density];
        for (int i = 0; i < density; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * i / density, 1f, 1f});
        }
        selectedColor = initialColor;
        this.listener = listener;
        setMinimumHeight((int) (240 * context.getResources().getDisplayMetrics().density));
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private double angle(int index) {
        return 2 * Math.PI * index / colors.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawCircle(getWidth() / 2f + (float) (0.75 * r * Math.cos(angle(i))),
                    getHeight() / 2f + (float) (0.75 * r * Math.sin(angle(i))), r / 6, paint);
        }
        paint.setColor(selectedColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double touched = Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f);
        int nearest = (int) Math.round(touched / (2 * Math.PI) * colors.length);
        selectedColor = colors[(nearest + colors.length) % colors.length];
        invalidate();
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}
