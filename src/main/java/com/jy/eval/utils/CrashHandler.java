/*
 * Installs itself as the default uncaught-exception handler. For each crash it writes a
 * timestamped log file, then hands the exception to the handler that was in place before. init may
 * be called again to refresh the package name without losing that earlier handler.
 */
package com.jy.eval.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局错误捕获: writes the time and stack trace of an uncaught exception into jyds/crash/ on external storage
 * (the folder MainActivity hands to Flutter as getCacheDir), then passes the exception on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set on the first init, so a second init does not capture this handler as its own delegate,
     * which would make uncaughtException call itself.
     */
    private boolean installed;
    private String packageName;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
        if (!installed) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            installed = true;
        }
        // Runs on every init, so this handler is put back if other code replaced it in between.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first, because the delegate usually ends the process.
        saveCrashLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jyds"
                + File.separator + "crash");
        dir.mkdirs();
        Date now = new Date();
        // One format is for the readable timestamp inside the file. The millisecond format in the
        // file name keeps two crashes within the same second in separate files.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now);
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(now) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(time + " " + packageName + " thread " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            // A failed write is only printed and not rethrown, so the earlier handler still runs.
            e.printStackTrace();
        }
    }
}
