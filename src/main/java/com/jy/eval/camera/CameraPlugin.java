/*
 * Bridges a Flutter method channel to two camera activities. Each of the two start methods copies
 * known call arguments into an Intent and launches its activity, passing this plugin as the
 * PhotoSaveListener. The activity then reports photos and face results back through onSavePhoto
 * and onFaceResult, which forward them to Dart over the same channel. The channel and the activity
 * are fixed at registration.
 */
package com.jy.eval.camera;

import android.app.Activity;
import android.content.Intent;

import com.jy.camera.CameraActivity;
import com.jy.camera.TaiPingCameraActivity;
import com.jy.camera.impl.PhotoSaveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 相机插件: startTaiPingCamera 打开 TaiPingCameraActivity, startCamera 打开 CameraActivity。
 * 参数即页面读取的 Intent extras; 拍照结果以 onSavePhoto / onFaceResult 回传 Flutter。
 */
public class CameraPlugin implements MethodChannel.MethodCallHandler, PhotoSaveListener {
    public static final String CHANNEL = "camera.plugin";

    /**
     * These keys are copied with toString, so a numeric longitude passed from Dart still arrives
     * as a String extra.
     */
    private static final String[] STRING_EXTRAS = {"reportNo", "location", "handlerName", "picTreeDTOStr",
            "handlerCode", "token", "httpUrl", "longitude", "latitude", "helpSurveyFlag"};
    /**
     * These keys are taken only when the value is a Number, and are stored as int.
     */
    private static final String[] INT_EXTRAS = {"firstIndex", "secIndex"};

    private final Activity activity;
    private final MethodChannel channel;

    private CameraPlugin(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // The handler keeps the channel it is registered on, so replies to Dart go back on the
        // channel the calls came in on.
        channel.setMethodCallHandler(new CameraPlugin(activity, channel));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("startTaiPingCamera".equals(call.method)) {
            TaiPingCameraActivity.startActivityWithListener(activity, createIntent(call), this);
            // The call succeeds as soon as the activity is launched. Photos arrive later as
            // separate onSavePhoto calls, not through this result.
            result.success(null);
        } else if ("startCamera".equals(call.method)) {
            CameraActivity.startActivityWithListener(activity, createIntent(call), this);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private Intent createIntent(MethodCall call) {
        Intent intent = new Intent();
        for (String key : STRING_EXTRAS) {
            // Keys absent from the call are skipped, so the activity sees no extra at all and uses
            // its own defaults.
            Object value = call.argument(key);
            if (value != null) {
                intent.putExtra(key, value.toString());
            }
        }
        for (String key : INT_EXTRAS) {
            Object value = call.argument(key);
            if (value instanceof Number) {
                // Fractions are truncated, so a Dart value of 2.7 becomes the int extra 2.
                intent.putExtra(key, ((Number) value).intValue());
            }
        }
        Object paths = call.argument("paths");
        if (paths instanceof List) {
            ArrayList<String> pathList = new ArrayList<>();
            for (Object path : (List<?>) paths) {
                // String.valueOf turns a null list element into the text "null" rather than
                // dropping it.
                pathList.add(String.valueOf(path));
            }
            intent.putStringArrayListExtra("paths", pathList);
        }
        return intent;
    }

    @Override
    public void onSavePhoto(Map map) {
        // The map is passed on unchanged, so its keys are whatever the activity put in it.
        channel.invokeMethod("onSavePhoto", map);
    }

    @Override
    public void onFaceResult(Map map) {
        channel.invokeMethod("onFaceResult", map);
    }
}
