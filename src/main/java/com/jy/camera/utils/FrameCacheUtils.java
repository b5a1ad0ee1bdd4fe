/*
 * Keeps one shared slot holding the latest preview frame. The synchronized push, peek and clean
 * methods let a preview thread write it while another thread reads it.
 */
package com.jy.camera.utils;

/**
 * 预览帧缓存: 只保留最新的一帧(NV21), 拍照时从中取图
 */
public class FrameCacheUtils {

    private static final FrameCacheUtils INSTANCE = new FrameCacheUtils();

    private byte[] mLatestFrame;

    private FrameCacheUtils() {
    }

    public static FrameCacheUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 存入最新的一帧(替换之前的)
     */
    public synchronized void push(byte[] frame) {
        // The array reference is kept as given, not copied, so later writes into that array by the
        // caller show up through peek.
        mLatestFrame = frame;
    }

    /**
     * 取最新的一帧(不移除), 没有时为 null
     */
    public synchronized byte[] peek() {
        return mLatestFrame;
    }

    public synchronized void clean() {
        mLatestFrame = null;
    }
}
