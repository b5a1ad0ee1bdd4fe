/*
 * Picks camera preview and picture sizes from a supported-size list and checks focus-mode and
 * picture-format support. getPreviewSize and getPictureSize both delegate to getSize, which ranks
 * a sorted copy of the list by how close each size's width/height ratio is to the screen ratio.
 * getScreenPreviewSize is a separate exact-match lookup. The class holds no state, so the shared
 * instance can be used from any caller.
 */
package com.jy.camera.utils;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 相机预览/成像尺寸的选择
 */
public class CameraParamUtil {

    private static final CameraParamUtil INSTANCE = new CameraParamUtil();

    private CameraParamUtil() {
    }

    public static CameraParamUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 与屏幕尺寸完全一致的尺寸, 没有时为 null
     */
    public Camera.Size getScreenPreviewSize(List<Camera.Size> list, int width, int height) {
        // Width is compared to width and height to height as given, so a portrait 1080x1920
        // argument never matches a landscape 1920x1080 entry.
        if (list != null) {
            for (Camera.Size size : list) {
                if (size.width == width && size.height == height) {
                    return size;
                }
            }
        }
        return null;
    }

    public Camera.Size getPreviewSize(List<Camera.Size> list, int minWidth, float rate) {
        return getSize(list, minWidth, rate);
    }

    public Camera.Size getPictureSize(List<Camera.Size> list, int minWidth, float rate) {
        return getSize(list, minWidth, rate);
    }

    /**
     * 宽度不小于 minWidth 的尺寸中比例最接近的(同样接近时取小的); 都不够宽时取比例最接近的(同样接近时取大的)
     *
     * @param rate 屏幕宽高比, 横竖屏均可(相机尺寸总是横向的)
     */
    private Camera.Size getSize(List<Camera.Size> list, int minWidth, float rate) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        // A ratio between 0 and 1 is inverted, so 9:16 (0.5625) becomes about 1.778. Values of 1
        // or more, and values of 0 or less, are used unchanged.
        float landscapeRate = rate > 0 && rate < 1 ? 1 / rate : rate;
        List<Camera.Size> sizes = new ArrayList<>(list);
        // The copy leaves the caller's list in its order. Sorting by ascending area is what makes
        // the strict "<" below keep the smaller of two equally close sizes.
        Collections.sort(sizes, (s1, s2) -> Integer.compare(s1.width * s1.height, s2.width * s2.height));
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs(getRate(size) - landscapeRate);
            // For example, with 640x480, 1280x720 and 1920x1080, minWidth 1000 and rate 9/16:
            // 640x480 is too narrow, 1280x720 has a difference of about 0 and is taken, and
            // 1920x1080 ties but is not strictly smaller, so 1280x720 is returned.
            if (size.width >= minWidth && diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        if (best != null) {
            return best;
        }
        best = sizes.get(sizes.size() - 1);
        for (Camera.Size size : sizes) {
            float diff = Math.abs(getRate(size) - landscapeRate);
            // bestDiff is still Float.MAX_VALUE here, and "<=" lets a later, larger size win a
            // tie. With minWidth 2000 in the example above, 1920x1080 is returned.
            if (diff <= bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    private float getRate(Camera.Size size) {
        return (float) size.width / (float) size.height;
    }

    public boolean isSupportedFocusMode(List<String> focusList, String focusMode) {
        return focusList != null && focusList.contains(focusMode);
    }

    /**
     * Any format constant can be passed as the second argument. The result is false when the list
     * is null.
     */
    public boolean isSupportedPictureFormats(List<Integer> supportedPictureFormats, int jpeg) {
        return supportedPictureFormats != null && supportedPictureFormats.contains(jpeg);
    }
}
