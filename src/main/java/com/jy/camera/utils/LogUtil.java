/*
 * Writes debug messages to logcat at info level under one fixed tag.
 */
package com.jy.camera.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "JyCamera";

    /**
     * 相机参数等调试信息写入日志
     */
    public static void saveLog(String msg) {
        Log.i(TAG, msg);
    }
}
