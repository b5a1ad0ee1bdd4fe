/*
 * Handles one method, saveFile, on its channel. It writes the received bytes to a file in the
 * jyds/file folder on external storage and replies with the file's absolute path, or with an error
 * code.
 */
package com.jy.eval.file;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 文件存储插件: saveFile {fileName, bytes} writes the bytes Flutter hands over into jyds/file/ on external storage
 * and replies with the file's path.
 */
public class FileSavePlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "com.jy.eval/file_save";

    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(new FileSavePlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"saveFile".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String fileName = call.argument("fileName");
        byte[] bytes = call.argument("bytes");
        // An empty file name is rejected, just like a missing one. An empty byte array is accepted
        // and produces an empty file.
        if (fileName == null || fileName.isEmpty() || bytes == null) {
            result.error("ARGUMENT_ERROR", "fileName and bytes are required", null);
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jyds"
                + File.separator + "file");
        // The result of mkdirs is not checked. If the folder cannot be created, the failure shows
        // up as the exception from the write below.
        dir.mkdirs();
        // The name is used as given. An existing file with that name is truncated and overwritten.
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            result.success(file.getAbsolutePath());
        } catch (Exception e) {
            // Any exception, including a security exception from missing storage permission, is
            // reported as SAVE_ERROR with its message.
            result.error("SAVE_ERROR", e.getMessage(), null);
        }
    }
}
