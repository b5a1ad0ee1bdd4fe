/*
 * Resolves and creates the app's private working folders, finds the shared-storage root with an
 * emulated-path rewrite, lets the user pick a folder, and loads, saves or deletes a properties
 * file in app-private storage. The methods are static, and get_model_folder and getSdcardPath keep
 * their last result in static fields. The config methods catch exceptions, so a failure shows only
 * as an empty Properties, a false return or a printed stack trace.
 */
package cn.tp.face.tpaiface;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugHelper {
    private static final String TAG = "DH";
    /**
     * Holds the aiface path from the last get_model_folder call and stays null until that method
     * runs.
     */
    static String module_dat_folder;

    /**
     * Creates <filesDir>/tp, its logs and temp subfolders, and then tp/aiface, in that order
     * because each step makes a single level; returns the aiface path.
     */
    public static String get_model_folder(Context context) {
        module_dat_folder = context.getFilesDir().getPath() + "/tp";
        create_sub_dir(module_dat_folder);
        create_sub_dir(module_dat_folder + "/logs");
        create_sub_dir(module_dat_folder + "/temp");
        module_dat_folder = module_dat_folder + "/aiface";
        create_sub_dir(module_dat_folder);
        return module_dat_folder;
    }

    /**
     * Makes one directory level only, so the parent must already exist; a failure is logged, not
     * thrown.
     */
    private static void create_sub_dir(String module_dat_folder) {
        File f = new File(module_dat_folder);
        if (!f.exists())
            if (!f.mkdir() || !f.exists())
                Log.e(TAG, "can't create folder: " + module_dat_folder);
    }

    /**
     * Returns whatever onChosenDir has stored by the time chooseFile_or_Dir returns, or null if it
     * has not been called by then; the one-element array lets the anonymous listener write a
     * local.
     */
    public static String selectFolder(Context context) {
        final String[] ret = { null };
        SimpleFileDialog folderChooseDialog =
                new SimpleFileDialog(context, "FolderChoose",
                        new SimpleFileDialog.SimpleFileDialogListener() {
                            @Override
                            public void onChosenDir(String chosenDir) {
                                ret[0] = chosenDir;
                            }
                        });
        folderChooseDialog.chooseFile_or_Dir();
        return ret[0];
    }

    public static String getSdcardPath() {
        if (TextUtils.isEmpty(CD_S_SdcardPath)) {
            CD_S_SdcardPath = Environment.getExternalStorageDirectory().getPath();
        }
        // Runs on every call, so a cached value also passes through the rewrite, which leaves an
        // already rewritten path unchanged.
        CD_S_SdcardPath = checkAndReplaceEmulatedPath(CD_S_SdcardPath);
        return CD_S_SdcardPath;
    }
    public static String getAbsoluteSdcardPath() {
        if (TextUtils.isEmpty(CD_S_SdcardPathAbsolute)) {
            CD_S_SdcardPathAbsolute = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        CD_S_SdcardPathAbsolute = checkAndReplaceEmulatedPath(CD_S_SdcardPathAbsolute);
        return CD_S_SdcardPathAbsolute;
    }
    public static File getSdcardPathFile() {
        return new File(getSdcardPath());
    }

    private static String CD_S_SdcardPath = "";
    private static String CD_S_SdcardPathAbsolute = "";
    public static final String CT_S_Sdcard_Sign_Storage_sdcard = "storage/sdcard";
    public static final String CT_S_Sdcard_Sign_Storage_emulated = "storage/emulated/";

    /**
     * When the emulated-storage segment is followed by one or two digits, it is turned into the
     * sdcard form, so "/storage/emulated/0/x" becomes "/storage/sdcard0/x"; other paths come back
     * unchanged.
     */
    static public String checkAndReplaceEmulatedPath(String inputPath) {
        //storage/emulated/0,storage/emulated/8
        Pattern ptn = Pattern.compile("/?storage/emulated/\\d{1,2}");
        Matcher matcher = ptn.matcher(inputPath);
        if (matcher.find()) {
            inputPath = inputPath.replace(CT_S_Sdcard_Sign_Storage_emulated, CT_S_Sdcard_Sign_Storage_sdcard);
        }
        return inputPath;
    }

    private static final String CONFIG_FILE = "tpaiface.properties";

    public static void delete_config(Context context) {
        try {
            context.deleteFile(CONFIG_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file as UTF-8; a missing or unreadable file yields an empty Properties, never
     * null.
     */
    public static Properties read_config(Context context) {
        Properties props = new Properties();
        try (FileInputStream inStream = context.openFileInput(CONFIG_FILE)) {
            props.load(new InputStreamReader(inStream, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Creates missing ancestors first by recursing on the parent, then this folder, and stops at
     * the first folder that already exists.
     */
    public static void create_folder(String folder) {
        File f = new File(folder);
        if (f.exists())
            return;
        create_folder(f.getParent());
        f.mkdir();
    }

    /**
     * Overwrites the whole file in MODE_PRIVATE; returns false on any exception, including one
     * thrown while closing the stream.
     */
    public static boolean saveConfig(Context context, Properties props) {
        try (FileOutputStream oStream = context.openFileOutput(CONFIG_FILE,
                    Context.MODE_PRIVATE)) {
            props.store(oStream, "");
            oStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
