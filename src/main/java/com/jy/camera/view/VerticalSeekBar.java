/*
 * A SeekBar shown and dragged vertically. Measuring and size changes swap width and height, so the
 * base SeekBar lays itself out on the turned frame. onDraw turns the canvas by -90 degrees.
 * onTouchEvent maps the finger's height to progress itself, with 0 at the bottom and max at the
 * top.
 */
package com.jy.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直方向的 SeekBar: 底部为 0, 顶部为 max
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapping the sizes makes the base class lay its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measured with the specs swapped; swapping the result back gives the view its
        // tall shape.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn the drawing lies above the view; shifting by -height brings it
        // back into bounds.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Laying out again at the current size after each progress change makes the base class
        // place the thumb again in the swapped frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                if (height > 0) {
                    // y is clamped to the track. For example, with max 100 and a track 200 high, a
                    // touch 50 below the top gives 100 - 25 = 75, and a touch above the top gives
                    // max.
                    float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
                    setProgress(getMax() - (int) (getMax() * y / height));
                }
                break;
            default:
                break;
        }
        // Every action is consumed while the bar is enabled, so the view receives the rest of the
        // gesture.
        return true;
    }
}
