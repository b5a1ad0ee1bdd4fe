// Stand-in (host only) for YuvImage's native JPEG encoder, missing under Robolectric: see the class comment.
package com.jy.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the native part of android.graphics.YuvImage (libandroid_runtime's YuvToJpegEncoder),
 * which neither Robolectric's shadows nor its native runtime provide: compressToJpeg writes nothing there.
 * Host-only Robolectric shadow (registered in robolectric.properties): NV21 -> ARGB -> Bitmap.compress(JPEG).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21 || rectangle == null || stream == null) {
            return false;
        }
        byte[] data = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int height = realYuvImage.getHeight();
        int[] strides = realYuvImage.getStrides();
        int yStride = strides != null && strides.length > 0 ? strides[0] : width;
        int vuStride = strides != null && strides.length > 1 ? strides[1] : width;
        Rect rect = new Rect(rectangle);
        if (!rect.intersect(0, 0, width, height) || rect.isEmpty()) {
            return false;
        }
        int w = rect.width();
        int h = rect.height();
        int[] argb = new int[w * h];
        int vuStart = yStride * height;
        for (int row = 0; row < h; row++) {
            int y0 = rect.top + row;
            for (int col = 0; col < w; col++) {
                int x0 = rect.left + col;
                int yIndex = y0 * yStride + x0;
                int vuIndex = vuStart + (y0 >> 1) * vuStride + (x0 & ~1);
                int y = yIndex < data.length ? (data[yIndex] & 0xff) : 0;
                int v = vuIndex < data.length ? (data[vuIndex] & 0xff) - 128 : 0;
                int u = vuIndex + 1 < data.length ? (data[vuIndex + 1] & 0xff) - 128 : 0;
                float luma = 1.164f * Math.max(0, y - 16);
                int r = clamp(Math.round(luma + 1.596f * v));
                int g = clamp(Math.round(luma - 0.813f * v - 0.391f * u));
                int b = clamp(Math.round(luma + 2.018f * u));
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
