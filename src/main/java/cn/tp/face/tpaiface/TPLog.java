/*
 * Writes each log line to logcat and, once create has chosen a file, appends it to that file in
 * UTF-8 with a millisecond timestamp. Both methods lock the class, so lines from different threads
 * do not interleave and log never sees a half-set file. Lines logged before create reach logcat
 * only.
 */
package cn.tp.face.tpaiface;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * the SDK's log: tpaiface.log in the logs folder beside the model folder (see DebugHelper.get_model_folder)
 */
public class TPLog {
    private static final String TAG = "TPLog";
    private static File log_file;

    public static synchronized void create(String aiface_dat_path) {
        File model_folder = new File(aiface_dat_path);
        File parent = model_folder.getParentFile();
        // The logs folder sits beside the given path; a path with no parent puts it inside that
        // path instead.
        File logs = new File(parent != null ? parent : model_folder, "logs");
        if (!logs.exists() && !logs.mkdirs()) {
            Log.e(TAG, "can't create folder: " + logs.getAbsolutePath());
        }
        log_file = new File(logs, "tpaiface.log");
    }

    public static synchronized void log(String text) {
        Log.i(TAG, text);
        if (log_file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed again for each line.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(log_file, true), "utf-8")) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "can't write " + log_file.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}
