// Stand-in (host only) for YuvImage's native JPEG encoder, missing under Robolectric: see the class comment.
package com.jy.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stand-in for the native part of android.graphics.YuvImage (libandroid_runtime's YuvToJpegEncoder),
 * which neither Robolectric's shadows nor its native runtime provide: compressToJpeg writes nothing there.
 * Host-only Robolectric shadow (registered in robolectric.properties) of nativeCompressToJpeg, which
 * compressToJpeg calls after checking the rectangle and working out its offsets: NV21 -> ARGB -> Bitmap.compress(JPEG).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yuv[offsets[0] + row * strides[0] + col] & 0xff;
                int vuIndex = offsets[1] + (row >> 1) * strides[1] + (col & ~1);
                int v = (yuv[vuIndex] & 0xff) - 128;
                int u = (yuv[vuIndex + 1] & 0xff) - 128;
                float luma = 1.164f * Math.max(0, y - 16);
                int r = clamp(Math.round(luma + 1.596f * v));
                int g = clamp(Math.round(luma - 0.813f * v - 0.391f * u));
                int b = clamp(Math.round(luma + 2.018f * u));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
