/*
 * Draws a flat horizontal progress bar: a full-width background line and, over it, a line covering
 * progress divided by max of the width, both as thick as the measured height. Colours come from
 * XML attributes when given, otherwise from the defaults, and setProgress and setMax redraw at
 * once.
 */
package com.ralroza.screenrecorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralroza.screenrecorder.R;

public class CustomProgressBar extends View {

    public long progress;
    public long max = 100;

    public Paint progressPaint;
    public Paint backgroundPaint;

    public CustomProgressBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * The defaults are colorSecondary for the progress and black with alpha 26 of 255 for the
     * background.
     */
    public final void initAttributes(Context context, AttributeSet attrs) {
        int progressColor = ContextCompat.getColor(context, R.color.colorSecondary);
        int backgroundColor = 0x1A000000;
        // Views built in code get no attributes and keep the defaults; the TypedArray is recycled
        // once read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.CustomProgressBar);
            progressColor = a.getColor(R.styleable.CustomProgressBar_progressColor, progressColor);
            backgroundColor = a.getColor(R.styleable.CustomProgressBar_backgroundColor, backgroundColor);
            a.recycle();
        }
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
    }

    public long getMax() {
        return max;
    }

    public long getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawLine(0, (float) getHeight() / 2, getWidth(), ((float) getHeight()) / 2, backgroundPaint);
        // The arithmetic is long with integer division before conversion: progress 25, width 333
        // and max 100 give 8325 / 100 = 83 pixels. Progress at or above max fills the full width.
        float finalProgress = progress >= max ? getWidth() : progress * getWidth() / max;
        canvas.drawLine(0, (float) getHeight() / 2, finalProgress, ((float) getHeight()) / 2, progressPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke width equals the height spec size, so each line, drawn through the vertical
        // centre, covers the whole height.
        progressPaint.setStrokeWidth(MeasureSpec.getSize(heightMeasureSpec));
        backgroundPaint.setStrokeWidth(MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setMax(long max) {
        // Zero or negative values are ignored, which keeps max positive for the division in
        // onDraw.
        if (max > 0) {
            this.max = max;
        }
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }
}
