/*
 * Shows a single toast at a time from any thread. A call made off the main thread re-posts itself
 * to the main looper, and the previous toast is cancelled before the new one is shown.
 */
package com.jy.camera.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 单个 Toast: 新提示替换上一条, 可在任意线程调用
 */
public class ToastUtils {

    private static final ToastUtils INSTANCE = new ToastUtils();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Toast mToast;

    private ToastUtils() {
    }

    public static ToastUtils instance() {
        return INSTANCE;
    }

    public void show(Context context, String text, int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same arguments are replayed on the main thread. The toast field is then only
            // touched there, so it needs no locking.
            mMainHandler.post(() -> show(context, text, duration));
            return;
        }
        if (mToast != null) {
            // Cancelling first makes the new text replace the old one immediately, instead of
            // queuing behind it.
            mToast.cancel();
        }
        // The application context is used so the toast does not keep an Activity reference alive.
        mToast = Toast.makeText(context.getApplicationContext(), text, duration);
        mToast.show();
    }
}
