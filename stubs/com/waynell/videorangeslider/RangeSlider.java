/*
 * Stand-in for the video range slider library, which no registry serves: a bar of tickCount
 * steps with two thumbs. It draws the selected range and reports the thumbs' moves.
 */
package com.waynell.videorangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch x positions are rounded to the nearest tick between 0 and tickCount. On ACTION_DOWN the
 * nearer thumb is chosen to drag, with a tie going to the left one. Each move keeps left ≤ right
 * and calls onRangeChange only when an index actually changes, between onStartTrackingTouch and
 * onStopTrackingTouch. setTickCount pulls the current indices into the new range.
 */
public class RangeSlider extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int tickCount = 1;
    private int leftIndex;
    private int rightIndex = 1;
    private boolean draggingLeft;
    private OnRangeChangeListener listener;

    public RangeSlider(Context context) {
        super(context);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    public void setTickCount(int count) {
        tickCount = Math.max(1, count);
        setRangeIndex(Math.min(leftIndex, tickCount), Math.min(Math.max(rightIndex, 1), tickCount));
    }

    public void setRangeIndex(int left, int right) {
        if (left < 0 || right > tickCount || left > right) {
            throw new IllegalArgumentException("Range " + left + ".." + right + " is outside 0.." + tickCount);
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    private float xOf(int index) {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * index / (float) tickCount;
    }

    private int indexOf(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = Math.round((x - getPaddingLeft()) / width * tickCount);
        return Math.max(0, Math.min(tickCount, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(xOf(0), middle - 4, xOf(tickCount), middle + 4, paint);
        paint.setColor(Color.rgb(255, 111, 0));
        canvas.drawRect(xOf(leftIndex), 0, xOf(rightIndex), getHeight(), paint);
        paint.setColor(Color.rgb(13, 71, 161));
        canvas.drawRect(xOf(leftIndex) - 8, 0, xOf(leftIndex) + 8, getHeight(), paint);
        canvas.drawRect(xOf(rightIndex) - 8, 0, xOf(rightIndex) + 8, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexOf(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(index - leftIndex) <= Math.abs(index - rightIndex);
                if (listener != null) listener.onStartTrackingTouch(this);
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(index);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(int index) {
        int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
        int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
        if (left == leftIndex && right == rightIndex) return;
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) listener.onRangeChange(this, leftIndex, rightIndex);
    }

    public interface OnRangeChangeListener {
        void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex);

        void onStartTrackingTouch(RangeSlider view);

        void onStopTrackingTouch(RangeSlider view);
    }
}
