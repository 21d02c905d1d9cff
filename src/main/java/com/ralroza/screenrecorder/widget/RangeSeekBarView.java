/*
 * Turns finger drags on two handles into start and end percentages, kept so that start never
 * passes end. Layout computes trackWidth and places the handles from values. Touch picks a handle
 * on down, moves it on each move, and lets it go on up or cancel, telling every listener at each
 * step. values, each handle's posX and trackWidth must stay in step: moveHandle writes posX and
 * the value together and then redraws.
 */
package com.ralroza.screenrecorder.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.recorder.ui.TrimHandle;

/**
 * Two trim handles over the frame strip. Values are percentages of the track, which is the view
 * width less one handle width on each side: the left handle sits just before its value and the
 * right handle just after, so their inner edges mark the chosen range on the strip.
 * posX of a handle is its value in track pixels.
 */
public class RangeSeekBarView extends View {
    public final List<TrimHandle> handles;
    /**
     * Listeners are called in the order they were added.
     */
    public final List<OnRangeChangeListener> listeners = new ArrayList<>();
    /**
     * Index 0 is the start and index 1 the end, in percent from 0 to 100, so the view starts with
     * the whole range chosen.
     */
    public final float[] values = {0, 100};
    /**
     * Set only by onSizeChanged, so it is 0 until the first layout.
     */
    public int trackWidth;
    /**
     * The handle being dragged, or -1.
     */
    public int dragged = -1;

    public RangeSeekBarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        handles = TrimHandle.createHandles(context);
    }

    public void addOnRangeChangeListener(OnRangeChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one handle's height plus vertical padding, and the width is whatever the
        // parent offers.
        int height = handles.get(0).height + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Every size change re-places the handles at their values and reports both, which also seeds
     * the listeners with the first range.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Math.max keeps the track at least 1 px even when the view is narrower than two handles,
        // so the percentage divisions never divide by zero.
        trackWidth = Math.max(1, w - 2 * TrimHandle.getHandleWidth(handles));
        for (TrimHandle handle : handles) {
            // For example, a value of 25 on a 400 px track puts the handle at posX 100.
            handle.setPosX(values[handle.getIndex()] * trackWidth / 100f);
            // Each listener gets one call per handle, so two per size change. A listener added
            // after layout misses these until the next size change.
            for (OnRangeChangeListener l : listeners)
                l.onRangeValueChanged(this, handle.getIndex(), values[handle.getIndex()]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The right handle is drawn one handle width further right, after the track's left inset.
        for (TrimHandle handle : handles)
            canvas.drawBitmap(handle.getBitmap(), handle.getPosX() + handle.getIndex() * handle.getWidth(),
                    getPaddingTop(), null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = handleAt(x);
                // Returning false on a down outside both handles hands the gesture to other views,
                // so this view gets no further events for it.
                if (dragged < 0) return false;
                // The offset keeps the handle where it is under the finger instead of jumping.
                handles.get(dragged).setOffset(x - handles.get(dragged).getPosX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                // Subtracting the grab offset moves the handle by the finger's travel only.
                // Without it, the handle's left edge would snap to the finger.
                moveHandle(dragged, x - handles.get(dragged).getOffset());
                for (OnRangeChangeListener l : listeners) {
                    // Handle 0 reports as the start, and any other index as the end.
                    if (dragged == 0) l.onRangeStartChanged(this, dragged, values[dragged]);
                    else l.onRangeEndChanged(this, dragged, values[dragged]);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged < 0) return false;
                for (OnRangeChangeListener l : listeners)
                    l.onRangeTouchUp(this, dragged, values[dragged]);
                // Clearing the index makes later moves be ignored until a new down lands on a
                // handle.
                dragged = -1;
                return true;
        }
        return false;
    }

    /**
     * The handle whose drawn bitmap, widened by one handle width on each side, holds x; the nearer
     * one when both do, -1 when none.
     */
    public int handleAt(float x) {
        int width = TrimHandle.getHandleWidth(handles);
        int found = -1;
        float best = Float.MAX_VALUE;
        for (TrimHandle handle : handles) {
            // The distance is taken from the centre of the drawn bitmap. For example, with 40 px
            // handles and handle 1 at posX 200, the bitmap spans 240–280 and its centre is 260, so
            // any x from 200 to 320 hits it.
            float distance = Math.abs(x - (handle.getPosX() + handle.getIndex() * width + width / 2f));
            if (distance <= 1.5f * width && distance < best) {
                best = distance;
                found = handle.getIndex();
            }
        }
        return found;
    }

    /**
     * Keeps the handle on the track and on its own side of the other handle, so start never passes
     * end.
     */
    public void moveHandle(int index, float posX) {
        // The start is bounded by 0 and the end handle's posX, and the end by the start handle's
        // posX and trackWidth. The handles may meet, which gives an empty range.
        float min = index == 0 ? 0 : handles.get(0).getPosX();
        float max = index == 0 ? handles.get(1).getPosX() : trackWidth;
        posX = Math.max(min, Math.min(max, posX));
        handles.get(index).setPosX(posX);
        // For example, posX 100 on a 400 px track stores 25. Because posX is already clamped, the
        // value stays within 0 to 100.
        values[index] = 100f * posX / trackWidth;
        invalidate();
    }

    /**
     * Calls come with the handle's index (0 start, 1 end) and its value in percent.
     */
    public interface OnRangeChangeListener {
        /** A handle was placed by layout, before any touch. */
        void onRangeValueChanged(RangeSeekBarView rangeSeekBarView, int index, float value);

        /** The start handle was dragged. */
        void onRangeStartChanged(RangeSeekBarView rangeSeekBarView, int index, float value);

        /** The end handle was dragged. */
        void onRangeEndChanged(RangeSeekBarView rangeSeekBarView, int index, float value);

        /** The dragged handle was let go. */
        void onRangeTouchUp(RangeSeekBarView rangeSeekBarView, int index, float value);
    }
}
