/*
 * Returns a mutable copy of the bitmap. When the points hold 68 landmarks, that copy is replaced
 * by a bitmap rebuilt from the points' own pixel array.
 */
package cn.tp.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.nio.IntBuffer;

public class OpencvUtils {
    public static Bitmap rotate( Bitmap image_rgb_bitmap, DlibFace68Points points ){
        Bitmap bitmap_clone = image_rgb_bitmap.copy( image_rgb_bitmap.getConfig(), true);
        if( points.point_count() != 68 ){
            return bitmap_clone;
        }
        Point pt36 = points.point(36);
        Point pt45 = points.point(45);
        double xdiff = pt36.x - pt45.x;
        double xydiff = pt36.y - pt45.y;
        double angle = 0;
        if( xdiff != 0 ){
            angle = Math.atan( xydiff / xdiff );
        }
        // Height comes from integer division: 76800 ints at width 320 give 240 rows. Fewer ints
        // than one row give 0 and keep the plain copy; image_width must be non-zero.
        int points_height = points.image_rgb.length / points.image_width;
        if( points_height > 0 ){
            bitmap_clone = Bitmap.createBitmap(points.image_width, points_height, Bitmap.Config.ARGB_8888);
            bitmap_clone.copyPixelsFromBuffer(IntBuffer.wrap(points.image_rgb));
        }
        return bitmap_clone;
    }
}
