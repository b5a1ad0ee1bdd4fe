// Stand-in for the face SDK vendor's licence check (cn.tp.face.tpaiface.license.LicenseChecker), which is not
// served anywhere. No licence can be issued here, so init ALWAYS refuses: LiveDectorImpl.init stops before
// DlibFaceDetector.init and the detector finds no face. Never add a key or a way past this check.
package cn.tp.face.tpaiface.license;

import android.app.Activity;
import android.provider.Settings;

public class LicenseChecker {
    public static String get_device_id(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static void init(String device_id, String license_key, String license_file) throws Exception {
        throw new Exception("tpaiface licence refused for device '" + device_id + "': no licence can be issued here");
    }
}
