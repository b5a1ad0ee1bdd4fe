/*
 * Application class for the Flutter app. It installs MultiDex before anything else, then at
 * creation sets up a global crash handler and starts the Sensors Data analytics SDK with one super
 * property. On Android 9 and above, any process other than the main one gets its own WebView data
 * directory suffix.
 */
package com.jy.eval;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.jy.eval.utils.CrashHandler;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.app.FlutterApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class App extends FlutterApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files load before onCreate or any other
        // app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
        initSensorsDataSDK();
        initWebView();
    }

    private void init(Context mContext) {
        //全局错误捕获
        CrashHandler.getInstance().init(mContext);

    }

    // 神策SDK参数设置
    private void initSensorsDataSDK() {
        try {
            //设置接收消息的地址。(神策官网申请的项目接口)
            String mServerUrl = "https://analytics.example:8106/sa?project=demo_project";
            SAConfigOptions saConfigOptions = new SAConfigOptions(mServerUrl);
            // Auto-track type 3 is passed as given, logging is enabled only for debuggable builds,
            // and crash tracking is on.
            saConfigOptions.setAutoTrackEventType(3)
                    .enableLog(App.isDebugMode(this))
                    .enableTrackAppCrash();
            SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
            try {
                JSONObject properties = new JSONObject();
                // A super property is attached to every event the SDK sends afterwards.
                properties.put("system", "07");
                SensorsDataAPI.sharedInstance(this).registerSuperProperties(properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any setup failure is printed and swallowed, so the app still starts without
            // analytics.
            e.printStackTrace();
        }
    }

    public static boolean isDebugMode(Context context) {
        boolean isDebug = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Reads the manifest's debuggable flag.
            isDebug = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }

    /**
     * 获取当前进程名
     */
    private String getProcessName(Context context) {
        // Returns null for a null context or when no running process matches this pid.
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * 为非主进程设置 WebView 数据目录后缀
     */
    private void initWebView() {
        // 28及以上解决方案
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            String packageName = this.getPackageName();
            // The main process, whose name equals the package name, keeps the default directory.
            // Android 9 does not allow processes to share one WebView data directory, so every
            // other process gets its own suffix.
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
