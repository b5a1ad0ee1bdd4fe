/*
 * An accident-sketch element placed on a canvas view. Dragging moves it within the parent's
 * bounds, and a tap without movement fires performClick, where outside code toggles
 * setDeleteStatus. In delete status, a 20dp icon at the top right removes the view from its
 * parent. The outside code may also hand over the element's image through setImageView; onDraw
 * then draws that image inset by 1dp, so the border background stays visible around it.
 */
package com.jy.sketch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jy.sketch.utils.DensityUtil;

/**
 * 画布上的事故元素: 拖动移动, 单击由外部切换选中(删除)状态, 选中时点右上角删除图标移出画布
 */
public class TouchView extends FrameLayout {

    /**
     * Shown through the visibility of the delete icon, and also checked by the icon's click
     * handler.
     */
    private boolean deleteStatus = false;
    /** 选中状态下暂存的元素图片(背景换成了边框) */
    private Drawable imageView;
    private final ImageView deleteImg;
    private final int touchSlop;
    /**
     * A 1dp border width in pixels, used to inset the stored image.
     */
    private final int borderPx;
    private float downX, downY, lastX, lastY;
    private boolean moved;

    public TouchView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and without this line the stored image would never
        // be drawn.
        setWillNotDraw(false);
        DensityUtil densityUtil = new DensityUtil();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPx = densityUtil.dip2px(context, 1);
        deleteImg = new ImageView(context);
        deleteImg.setImageResource(android.R.drawable.ic_delete);
        int size = densityUtil.dip2px(context, 20);
        addView(deleteImg, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        deleteImg.setVisibility(View.GONE);
        deleteImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is only visible in delete status, but the check also blocks removal if
                // status was cleared while a click was pending.
                if (deleteStatus && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(TouchView.this);
                }
            }
        });
    }

    public boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
        // GONE rather than INVISIBLE, so the hidden icon does not take clicks.
        deleteImg.setVisibility(deleteStatus ? View.VISIBLE : View.GONE);
    }

    public Drawable getImageView() {
        return imageView;
    }

    public void setImageView(Drawable imageView) {
        this.imageView = imageView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageView != null) {
            // 边框内仍显示元素图片
            imageView.setBounds(borderPx, borderPx, getWidth() - borderPx, getHeight() - borderPx);
            imageView.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift coordinates measured relative to the view.
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger travels a distance of touchSlop from the down point, the
                // gesture may still be a tap. After the first real move, every later move is
                // applied.
                if (!moved && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) < touchSlop) {
                    return true;
                }
                moved = true;
                // Moves by the change since the last event, not since the down point, so moves
                // made while clamped at an edge do not build up.
                moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // Only a gesture that never passed the slop counts as a tap and reaches the
                    // click listener.
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * 移动元素, 不超出画布
     */
    private void moveBy(float dx, float dy) {
        View parent = (View) getParent();
        // The max with 0 keeps the range valid when the element is larger than the parent, which
        // pins it to 0.
        float maxX = Math.max(0, parent.getWidth() - getWidth());
        float maxY = Math.max(0, parent.getHeight() - getHeight());
        // For example, with a parent 1000 px wide and a view 200 px wide, maxX is 800, so an x of
        // 790 plus a dx of 30 is clamped to 800.
        setX(Math.min(maxX, Math.max(0, getX() + dx)));
        setY(Math.min(maxY, Math.max(0, getY() + dy)));
    }
}
