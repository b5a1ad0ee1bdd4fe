/*
 * Entry point for liveness detection. init checks the license, sets up the native detector with
 * the version and model folder, then checks the model files. detect_face wraps a bitmap in a
 * default request, and draw_face renders a result. All work goes through this instance's single
 * DlibFaceDetector.
 */
package cn.tp.face.tpaiface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import cn.tp.face.tpaiface.license.LicenseChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.file.AccessDeniedException;

public class LiveDectorImpl {
    /**
     * The action ids are distinct bit values; LiveDectorResult.get_action_result switches on them.
     */
    public static final int ACTION_ID_YAW = 4;
    public static final int ACTION_ID_PITCH = 8;
    public static final int ACTION_ID_MOUTH = 16;

    /**
     * VERSION is a compile-time constant, so it is already set here although declared below,
     * giving the tag LD1.0.181121.
     */
    private static final String TAG = "LD"+LiveDectorImpl.VERSION;
    public static final String VERSION = "1.0.181121";
    public String aiface_dat_path;
    public DlibFaceDetector detector = new DlibFaceDetector();
    /**
     * init
     * @param activity application activity
     * @param aiface_dat_path liveness detect model data and config folder
     * @param license_key license key string
     * @param license_file license key file
     * @return 0
     */
    public int init(Activity activity, String aiface_dat_path, String license_key, String license_file ) throws FileNotFoundException, AccessDeniedException, Exception, UnsupportedEncodingException {
        // Runs license setup with the device id, then detector init, then the file check. An
        // exception from the first two ends init; problems the check finds are only logged, and
        // the method returns 0.
        this.aiface_dat_path = aiface_dat_path;
        LicenseChecker.init( LicenseChecker.get_device_id(activity), license_key, license_file );

        detector.init( VERSION, aiface_dat_path);
        System.out.print("LiveDector: inited\n");
        check_file_exists( aiface_dat_path );
        return 0;
    }

    /**
     * Collects one message per bad file into a single error log and logs nothing when all four
     * pass. It does not throw for a bad file, though opening the stream can still throw.
     */
    public void check_file_exists(String path) throws FileNotFoundException, AccessDeniedException, Exception {
        // Entries alternate name and expected byte length, so the loop walks length/2 pairs. For
        // example, a 1000-byte aiface.jpg would log length 1000, expected 1052.
        String filelist[] = {
                "aiface.bmp","230454",
                "aiface.jpg","1052",
                "aiface2.dat","1843",
                "aiface2.jpg","2980"
        };
        // Created only when the first message appears, so a null builder at the end means every
        // file passed.
        StringBuilder sb = null;
        for( int i = 0; i < filelist.length / 2 ; i++ ){
            File model_file = new File( path, filelist[i*2+0] );
            String model_file_abs_path = model_file.getAbsolutePath();
            String msg = "";
            if( FolderUtils.file_is_exists(model_file_abs_path) == false ){
                msg = String.format( "File not found: %s,\n", model_file_abs_path );
            }else if( ! model_file.canRead() ){
                msg = String.format( "File can't be read: %s,\n", model_file_abs_path );
            }else{
                long file_length = model_file.length();
                long file_length_expected = Long.parseLong(filelist[i*2+1]);
                if( file_length != file_length_expected ) {
                    msg = String.format( "File '%s' length is %d, expected is %d, ", model_file_abs_path, file_length, file_length_expected );
                }else{
                    FileInputStream fileInputStream = new FileInputStream(model_file);
                    byte[] file_content = new byte[(int)file_length];
                    long read_len = 0;
                    try {
                        // Reads until the stream reports end with -1, summing the byte counts,
                        // then compares the sum with the file length.
                        do {
                            long length = fileInputStream.read(file_content);
                            if( length < 0 ) {
                                break;
                            }
                            read_len += length;
                        }while(true);
                    } finally {
                        fileInputStream.close();
                    }
                    if( read_len != file_length ){
                        msg = String.format( "read file '%s' failed, read length is %d, expected is %d, ", model_file_abs_path,read_len, file_length );
                    }
                }
            }
            if( sb == null && msg != null &&  msg.length() > 0 ) {
                sb = new StringBuilder();
            }
            if( msg != null && msg.length() > 0 ) {
                sb.append(msg);
            }
        }
        if( sb != null ) {
            Log.e(TAG, sb.toString() );
        }
    }

    /**
     * detect face key points
     * @param image_rgb original rgb format image
     *
     * @return detection result holding the face key points
     */
    public LiveDectorResult detect_face(Bitmap image_rgb)
    {
        // Sends the bitmap with the default request: action -1 and no rotation.
        LiveDectorResult result = new LiveDectorResult();
        LiveDectorRequest liveDectorRequest = new LiveDectorRequest();
        liveDectorRequest.image_rgb = image_rgb;
        result.points = detector.detect_face(liveDectorRequest);
        return result;
    }

    /**
     * draw points on source image
     * @param bitmap original rgb format image
     * @param textsize text size of the drawn labels
     *
     * @return copy of bitmap with the face boxes, key points and labels drawn on it
     */
    public Bitmap draw_face( Bitmap bitmap, LiveDectorResult points, int textsize ){
        return detector.draw_face( bitmap, points.points, textsize);
    }

    /**
     * Same as the method above, with text size 30.
     */
    public Bitmap draw_face( Bitmap bitmap, LiveDectorResult points ){
        return detector.draw_face(bitmap, points.points, 30);
    }

    public String get_version()
    {
        return VERSION;
    }
}
