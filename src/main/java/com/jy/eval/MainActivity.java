/*
 * Flutter host activity that registers native plugins and handles calls on the
 * "flutter.app.channel" method channel. onMethodCall covers several tasks: returning text shared
 * by the launching intent, passing data back to the caller, opening sketch and face screens, and
 * installing an APK. Results from launched screens return through onActivityResult by request
 * code. Sketch output is pushed to Dart via invokeMethod, the face result completes the Result
 * stored in preResult, and returning from the install-permission screen retries the install.
 * Resume and pause are reported to the analytics agent.
 */
package com.jy.eval;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.jy.eval.camera.CameraPlugin;
import com.jy.eval.file.FileSavePlugin;
import com.jy.eval.ifly.XfvoicePlugin;
import com.jy.face.FaceActivity;
import com.jy.sketch.view.SketchActivity;
import com.umeng.analytics.MobclickAgent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler {

    /**
     * Text from the launching intent; requestJyEval returns it once and then clears it.
     */
    String sharedText;

    private final int SKETCH_REQUEST = 1;
    private final int INSTALL_PERMISS_CODE = 2;
    
    private final int REACH_FACE = 3;

    private String apkFilePath;
    private MethodChannel methodChannel;
    /**
     * Dart result left open by faceLogin and completed in onActivityResult once the face screen
     * returns.
     */
    private MethodChannel.Result preResult = null;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //文件存储插件
        FileSavePlugin.registerWith(flutterEngine, this);
        // 讯飞插件
        XfvoicePlugin.registerWith(flutterEngine, this);
        // 相机插件
        CameraPlugin.registerWith(flutterEngine,this);

        Intent intent = getIntent();
        String action = intent.getAction();
        // EXTRA_TEXT is copied only when the activity was started with this custom action.
        if ("com.jy.flutter.test".equals(action)) {
            handleSendText(intent); // Handle text being sent
        }
        // The channel is created after plugin registration, and this activity handles its calls.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "flutter.app.channel");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install code gets through whatever resultCode the settings screen returns; install()
        // re-checks that the file exists.
        if (resultCode == RESULT_OK || requestCode == INSTALL_PERMISS_CODE) {
            Bundle bundle = null;
            if (data != null) {
                bundle = data.getExtras();
            }
            switch (requestCode) {
                case SKETCH_REQUEST:
                    if (bundle != null) {
                        String sketchImgPath = bundle.getString("SketchImgPath");
                        String sketchRemark = bundle.getString("SketchRemark");
                        String sketchImgName = bundle.getString("SketchImgName");
                        Map<String, String> result = new HashMap<>();
                        result.put("SketchImgPath", sketchImgPath);
                        result.put("SketchRemark", sketchRemark);
                        result.put("SketchImgName", sketchImgName);
                        methodChannel.invokeMethod("endSketch", result);
                    }
                    break;
                case INSTALL_PERMISS_CODE:
                    install(this);
                    break;
                case REACH_FACE:
                    if (bundle != null) {
                        String facePath = bundle.getString("facePath");
                        if (preResult != null) {
                            preResult.success(facePath);
                        }
                    }
                    break;
            }
        } else if (requestCode == REACH_FACE && preResult != null) {
            preResult.success(null);
        }
    }

    void handleSendText(Intent intent) {
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        if (methodCall.method.contentEquals("requestJyEval")) {
            result.success(sharedText);
            sharedText = null;
        } else if (methodCall.method.contentEquals("backEvalData")) {
            // The backData argument must be present; a null value throws on toString.
            String backData = methodCall.argument("backData").toString();
            Intent data = new Intent();
            data.putExtra("CLAIMEVAL_DATA", backData);
            // The result is set for a caller that started this activity for a result, and the same
            // data is also sent by an implicit start with the back action before finishing.
            setResult(RESULT_OK, data);

            //  隐式启动返回适配线下
            data.setAction("com.jy.flutter.back");
            data.putExtra("CLAIMEVAL_DATA", backData);
            startActivity(data);

            finish();
            result.success(true);
        } else if (methodCall.method.contentEquals("startSketch")) {
            // Expects a map with ReportNo and TaskNo. The Dart call is answered at once, and the
            // sketch output arrives later through endSketch.
            Map arg = (Map) methodCall.arguments;
            //调用草图功能
            Intent intent = new Intent(this, SketchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ReportNo", (String) arg.get("ReportNo"));
            bundle.putString("TaskNo", (String) arg.get("TaskNo"));
            intent.putExtras(bundle);
            startActivityForResult(intent, SKETCH_REQUEST);
            result.success(null);
        } else if (methodCall.method.contentEquals("installApk")) {
            Map arg = (Map) methodCall.arguments;
            // The path is kept in a field because install() may run only after the permission
            // screen returns.
            apkFilePath = (String) arg.get("filePath");
            setInstallPermission();
            result.success(null);
        } else if (methodCall.method.contentEquals("getApkFilePath")) {
            // Builds a fixed path under external storage and deletes any file already there before
            // returning the path.
            String apkFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "jyds" +
                    File.separator + "elp" + File.separator + "elp.apk";
            File apkFile = new File(apkFilePath);
            if (apkFile.exists()) {
                apkFile.delete();
            }
            result.success(apkFilePath);
        } else if (methodCall.method.contentEquals("faceLogin")) {
            Map arg = (Map) methodCall.arguments;
            Intent intent = new Intent(this, FaceActivity.class);
            Bundle bundle = new Bundle();
            if (arg != null) {
                // fromFlag is cast to int, so Dart must pass an integer.
                bundle.putInt("fromFlag", (int) arg.get("fromFlag"));
            }

            intent.putExtras(bundle);
            // No answer is sent here; the Result is kept until onActivityResult handles
            // REACH_FACE.
            this.preResult = result;
            startActivityForResult(intent, REACH_FACE);
        } else if (methodCall.method.contentEquals("getCacheDir")) {
            String cache = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/jyds/crash/";
            result.success(cache);
        } else {
            result.notImplemented();
        }
    }

    private void setInstallPermission() { // 8.0安装
        // From Android 8, installing needs the per-app unknown-sources permission; earlier
        // versions install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            Log.i("------------", canInstall + "");
            if (!canInstall) {//没有权限允许安装
                //请求权限
                Uri packageUri = Uri.parse("package:" + this.getPackageName());
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                // When the user returns, onActivityResult receives INSTALL_PERMISS_CODE and calls
                // install again.
                startActivityForResult(permissionIntent, INSTALL_PERMISS_CODE);
            } else {
                //有权限进行安装
                install(this);
            }
        } else {
            //有权限进行安装
            install(this);
        }
    }

    //android7.0安装
    private void install(Context context) {
        File apkFile = new File(apkFilePath);
        if (apkFile.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            // From API 24, file URIs may not be shared with other apps, so a FileProvider content
            // URI with authority package name + ".provider" is used and read access is granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The intent is started only if some activity can handle it, which avoids
            // ActivityNotFoundException.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            }
        }
    }
}
