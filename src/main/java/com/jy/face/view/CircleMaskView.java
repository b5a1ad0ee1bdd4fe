/*
 * Draws a translucent overlay over the camera preview, with a circular hole in the centre for the
 * face and an optional hint line below the hole. The hint is changed through setText, which
 * triggers a redraw.
 */
package com.jy.face.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.jy.face.R;

/**
 * 人脸识别遮罩：盖住预览，只在中间留出放人脸的圆形窗口，窗口下方显示提示文字
 */
public class CircleMaskView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private String text = "";

    public CircleMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        maskPaint.setColor(getResources().getColor(R.color.face_mask_bg));
        maskPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.face_tip_text));
        // Converts 18dp to pixels, so at density 3 the text is 54 px tall.
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        // Null becomes empty, which makes onDraw skip the text.
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        //圆形窗口居中，直径为宽度的一半（与预览的高度相当）
        float radius = w / 4f;
        float cx = w / 2f;
        float cy = h / 2f;
        maskPath.reset();
        // Even-odd filling turns the circle drawn inside the rectangle into a hole, so the preview
        // shows through it.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
        if (text.length() > 0) {
            // The baseline sits two text heights below the circle's bottom edge. For example, with
            // w=1080, h=1920 and 54 px text, radius 270 and cy 960 put the baseline at 960+270+108
            // = 1338.
            canvas.drawText(text, cx, cy + radius + textPaint.getTextSize() * 2, textPaint);
        }
    }
}
