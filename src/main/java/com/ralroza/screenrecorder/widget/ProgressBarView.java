/*
 * Draws the trim bar under a video trimmer: progressRect, in the background paint, spans the
 * selected range, and selectionRect, in the progress paint, shows playback within it.
 * RangeSeekBarView callbacks move one edge of the range through updateProgress, and
 * VideoTrimmerView progress callbacks resize the playback rectangle. Values from both arrive as
 * percentages of the measured width.
 */
package com.ralroza.screenrecorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ralroza.screenrecorder.R;

public class ProgressBarView extends View implements RangeSeekBarView.OnRangeChangeListener, VideoTrimmerView.OnProgressListener {

    public final Paint backgroundPaint = new Paint();
    public final Paint progressPaint = new Paint();
    /**
     * Both stay null until the first range update, and onDraw skips a null rectangle.
     */
    public Rect progressRect, selectionRect;
    /**
     * Measured width in pixels, the base for every percentage conversion.
     */
    public int width;
    public int barHeight;

    public ProgressBarView(Context context) {
        this(context, null, 0);
    }

    public ProgressBarView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from padding plus the suggested minimum width and height from padding plus
        // the bar height, each limited by the parent's spec.
        width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() +
                getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int height = resolveSizeAndState(getPaddingBottom() + getPaddingTop() +
                barHeight, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onRangeValueChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        updateProgress(index, value);
    }

    @Override
    public void onProgressChanged(int duration, int currentPosition, float progress) {
        // progressRect must already exist, which updateProgress ensures. Zero progress gives an
        // empty rectangle at x 0; otherwise it runs from the range's left edge to progress percent
        // of the width, so width 400 and progress 50 give a right edge at 200.
        if (progress == 0) {
            selectionRect = new Rect(0, progressRect.top, 0, progressRect.bottom);
        } else {
            int right = (int) (width * progress / 100f);
            selectionRect = new Rect(progressRect.left, progressRect.top, right, progressRect.bottom);
        }
        invalidate();
    }

    @Override
    public void onRangeStartChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        updateProgress(index, value);
    }

    @Override
    public void onRangeEndChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        updateProgress(index, value);
    }

    @Override
    public void onRangeTouchUp(RangeSeekBarView rangeSeekBarView, int index, float value) {
        updateProgress(index, value);
    }

    public final void drawBackground(Canvas canvas) {
        if (progressRect != null) {
            canvas.drawRect(progressRect, backgroundPaint);
        }
    }

    public final void drawProgress(Canvas canvas) {
        if (selectionRect != null) {
            canvas.drawRect(selectionRect, progressPaint);
        }
    }

    public final void initPaints(Context context) {
        int progressColor = ContextCompat.getColor(context, R.color.progress_color);
        int backgroundColor = ContextCompat.getColor(context, R.color.background_progress_color);
        barHeight = getResources().getDimensionPixelSize(R.dimen.progress_video_line_height);

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
    }

    public final void updateProgress(int index, float value) {
        // The first update starts from a range covering the full width.
        if (progressRect == null) {
            progressRect = new Rect(0, 0, width, barHeight);
        }
        int right = (int) (width * value / 100f);
        // Index 0 moves the left edge and any other index the right: with width 500, value 20
        // places that edge at 100 pixels.
        if (index == 0) {
            progressRect = new Rect(right, progressRect.top, progressRect.right, progressRect.bottom);
        } else {
            progressRect = new Rect(progressRect.left, progressRect.top, right, progressRect.bottom);
        }
        // Resets the playback rectangle to empty after each range change and requests a redraw.
        onProgressChanged(0, 0, 0);
    }
}
