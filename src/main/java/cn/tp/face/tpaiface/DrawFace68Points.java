/*
 * Draws the 68 landmarks as green polylines, one per group of the common 68-point layout: jaw, two
 * brows, nose bridge, lower nose, two eyes and mouth. Each group is drawn on its own, so no
 * segment joins the end of one group to the start of the next.
 */
package cn.tp.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DrawFace68Points {
    /**
     * Joins each point i to i+1 for i from begin_index up to end_index-1, so end_index is the last
     * point touched. For example, 36 to 41 gives five segments and leaves the eye outline open.
     */
    public void draw_68points( Canvas canvas, Bitmap bitmap_in , DlibFace68Points points, int begin_index, int end_index ){
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);//设置画笔颜色
        paint.setStrokeWidth(2.0F);//线宽
        paint.setTextSize(3);//文字大小
        for( int i = begin_index; i < end_index ; i ++ ){
            int x1 = points.x(i);
            int y1 = points.y(i);
            int x2 = points.x(i+1);
            int y2 = points.y(i+1);
            canvas.drawLine(x1,y1,x2,y2,paint);
        }
    }
    public void draw_68points( Canvas canvas, Bitmap bitmap_in , DlibFace68Points points ){

        draw_68points( canvas, bitmap_in , points, 0, 16 );
        draw_68points( canvas, bitmap_in , points, 17, 21 );
        draw_68points( canvas, bitmap_in , points, 22, 26 );
        draw_68points( canvas, bitmap_in , points, 27, 30 );
        draw_68points( canvas, bitmap_in , points, 31, 35 );
        draw_68points( canvas, bitmap_in , points, 36, 41 );
        draw_68points( canvas, bitmap_in , points, 42, 47 );
        draw_68points( canvas, bitmap_in , points, 48, 67 );
    }
}
