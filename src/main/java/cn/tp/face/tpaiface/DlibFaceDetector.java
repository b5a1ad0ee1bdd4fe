/*
 * Runs face detection on a bitmap through native code and draws the results. detect_face resizes
 * the frame so its longer side equals model_image_width, copies the pixels into a reused buffer,
 * and calls cdetectface. It passes the decoded points through scale with the same factor and logs
 * a one-line summary. draw_face paints boxes, the 68-point outline and counter text on a copy of a
 * bitmap. Configuration travels through set_config and getconfig as GBK-encoded keys. The pixel
 * buffer, last result, counters and last Euler angles are instance state that carries over from
 * call to call.
 */
package cn.tp.face.tpaiface;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.UnsupportedEncodingException;

public class DlibFaceDetector {
    static {
        // Loads the native library when the class is initialized; every native method below
        // resolves against it.
        System.loadLibrary("tpaiface");
    }

    /**************
     * config key
     *************/
    public static String VERSION_KEY = "version";
    /**
     * These keys are plain strings for set_config and getconfig. In this class only
     * DETECT_GENUINE_KEY is read, with default 1, by detect_genuine_enabled, and init writes the
     * same text as VERSION_KEY through a literal.
     */
    public static String MODEL_ID_KEY = "model_id";
    public static String SAVE_JPG_WHEN_IS_GENUINE_KEY = "SAVE_JPG_WHEN_IS_GENUINE";
    public static String SAVE_JPG_WHEN_NOT_GENUINE_KEY = "SAVE_JPG_WHEN_NOT_GENUINE";
    public static String TPAIFACE_LOG_ENABLE_KEY = "TPAIFACE_LOG_ENABLE";
    public static String DETECT_GENUINE_KEY = "detectgenuine";
    public static String DETECT_GENUINE_MIN_KEY = "detectgenuine_min";
    public static String DETECT_GENUINE_VALID_SECONDS_KEY = "detectgenuine_timeout";
    public static String DETECT_GENUINE_USE_SMALL_FACE_KEY = "detectgenuine_usesmallface";
    public static String DETECT_GENUINE_PIC_COUNT_KEY = "detectgenuine_pic_count";
    public static String DETECT_GENUINE_PERCENT_KEY = "detectgenuine_pic_percent";
    public static String DETECT_FACE_KEY = "detectface";
    public static String DETECT_FACE_VALUE_DLIB = "1";
    public static String DETECT_FACE_VALUE_OPENCV_HAARCASCADE = "2";
    public static String DETECT_FACE_VALUE_OPENCV_SSD = "3";
    public static String DETECT_FACE_SCALE_KEY = "detectfacescale";
    public static String DETECT_68_POINTES_KEY = "detect68points";
    public static String DETECT_VALUE_ENABLE = "1";
    public static String DETECT_VALUE_DISABLE = "0";
    /**
     * myPermission requests this whole array at once whenever any one of its four entries is not
     * granted.
     */
    public static String PERMISSIONS_STORAGE[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET
    };
    /**
     * Request code handed to requestPermissions; the activity gets it back in its permission
     * result callback so it can match the reply.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**********
     * const
     *********/

    final static String TAG = "DFD";
    final static boolean SCALE_ENABLE = true;
    /**
     * Target length in pixels for the longer side of each frame in detect_face. It is static and
     * mutable, so a change affects every detector instance.
     */
    public static int model_image_width = 320;
    /**
     * Constant switch for timing the native call; when false, the logged duration stays 0.
     */
    final static boolean FACE_DETECT_TIME_LOG = true;

    /*******
     * native function prototype
     ********/
    native int[] cdetectface( int action_id, int image_rotate, int[] image_rgb , int image_height ,int image_width );
    native int[] cgetactionlist();
    /**
     * Key and value arrive as GBK bytes; set_config always passes 0 for value_length and
     * value_type.
     */
    native int[] csetconfig(byte[] key, byte[] value, int value_length, int value_type );
    /**
     * getconfig passes its caller's default value in the second argument.
     */
    native int cgetconfig(byte[] key, int value_type );
    native int[] ctest();

    /**
     * Pixel buffer reused across calls. It only grows, so it can be longer than the current frame;
     * the native side learns the real size from height and width.
     */
    int image_rgb_pixels[] = null;
    int image_rgb_pixels_len = 0;
    /**
     * Last result of detect_face, replaced on each call.
     */
    DlibFace68Points m_points;
    /**
     * These counters are only incremented, and only by draw_face, which shows them in its summary
     * line.
     */
    int mouth_count;
    int pitch_count;
    int yaw_count;
    int detect_count;
    /**
     * Reads the genuine-check flag from native config on each call, with default 1, so the check
     * is on unless the stored value reads back as 0.
     */
    public boolean detect_genuine_enabled()
    {
        return getconfig(DETECT_GENUINE_KEY,1)!=0;
    }
    /**
     * Resizes the frame, runs native detection, passes the points through scale with the same
     * factor and logs a summary. The returned object is also kept in m_points.
     */
    public DlibFace68Points detect_face(LiveDectorRequest request) {
        // scale the image so that its longer side equals model_image_width
        int w1 = request.image_rgb.getHeight();
        int w2 = request.image_rgb.getWidth();
        int max_w = w1 >= w2 ? w1 : w2;
        // Example: a 640x480 frame gives max_w 640 and scale 0.5, so native code sees 320x240. A
        // 160x120 frame gives scale 2.0 and also reaches 320x240.
        float scale = model_image_width * 1.0F / max_w;
        int bw1 = request.image_rgb.getWidth();
        int bh1 = request.image_rgb.getHeight();
        int bw2 = (int)( bw1 * scale );
        int bh2 = (int)( bh1 * scale );
        // The buffer is sized to the larger of the original and scaled pixel counts. For 640x480
        // that is 307200 ints, although only 76800 are filled.
        int bwh = bw1*bh1>bw2*bh2 ? bw1*bh1 : bw2*bh2;
        if( image_rgb_pixels_len < bwh )
        {
            image_rgb_pixels_len = bwh;
            image_rgb_pixels = new int[image_rgb_pixels_len];
        }
        // Scales without filtering. When the target size equals the source size, Android returns
        // the source bitmap itself, which is why the recycle below is guarded so the caller's
        // bitmap is never freed.
        Bitmap image_rgb_bitmap = Bitmap.createScaledBitmap(request.image_rgb, bw2, bh2, false);
        int image_width = image_rgb_bitmap.getWidth();
        int image_height = image_rgb_bitmap.getHeight();
        // Copies the scaled pixels as ARGB ints, one row of image_width after another, into the
        // start of the shared buffer.
        image_rgb_bitmap.getPixels(image_rgb_pixels, 0, image_width, 0, 0, image_width, image_height);
        test_image( image_rgb_bitmap,  image_width, image_height, image_rgb_pixels);
        if( image_rgb_bitmap != request.image_rgb ) {
            image_rgb_bitmap.recycle();
        }
        long begin_tm = 0;
        if( FACE_DETECT_TIME_LOG)
        {
            begin_tm = TPClock.getclock();
        }
        // The rotate flag reaches native code as 1 or 0; the pixels handed over are at the scaled
        // size.
        DlibFace68Points points = new DlibFace68Points( cdetectface( request.action_id, request.rotate?1:0, image_rgb_pixels,image_height, image_width ));
        // The same factor used for resizing is passed to scale() and stored as image_scale on the
        // returned object.
        m_points = points.scale( scale );
        m_points.image_scale = scale;
        Long duration = 0L;
        if( FACE_DETECT_TIME_LOG)
        {
            long end_tm = TPClock.getclock();
            duration = end_tm - begin_tm;
        }
        // Produces a genuine summary such as i1c2t3f1p75, or id when the check is off.
        String i_c = get_genuine_string(m_points,detect_genuine_enabled());
        Rect score_genuine_rect =  m_points.small_rect;
        Rect crop_genuine_rect =  m_points.large_rect;
        String face_str2 = String.format(", small face = [%d,%d,%d,%d], large face = [%d,%d,%d,%d]",score_genuine_rect.left,score_genuine_rect.top,score_genuine_rect.right,score_genuine_rect.bottom,crop_genuine_rect.left,crop_genuine_rect.top,crop_genuine_rect.right,crop_genuine_rect.bottom);

        // Compact counters for the log. They are replaced by i:N just below when the check is off;
        // that test reads the native config a second time.
        String face_str1 = String.format("g=%s/%d/%d/%dt%df%d", i_c, m_points.photo0, m_points.photo1, m_points.photo2, m_points.genuine_true_count, m_points.genuine_false_count );
        if( ! detect_genuine_enabled() )
        {
            face_str1 = "i:N";
        }
        // duration is in TPClock units and stays 0 when timing is switched off.
        String face_str0 = String.format("face detect time = "+duration.toString()+"(总), face time=%dms(人脸框)",m_points.face_time_ms);
        // A non-zero license_status is appended so licensing results show in the log.
        if( 0 != m_points.license_status ){
            face_str0 += String.format(", license_status=%d", m_points.license_status);
        }
        // Pose flags, sizes and both face boxes are logged only when the small face box is wider
        // than 5 pixels.
        if( score_genuine_rect.width() > 5 ) {
            face_str0 += String.format(", y=%d m=%d p=%d "+face_str1+", size = %dX%d, scale = %dX%d", m_points.is_yaw() ? 1 : 0, m_points.is_mouth_open_close() ? 1 : 0,
                    m_points.is_pitch() ? 1 : 0,
                    bw1, bh1,image_width,image_height
                    );
            face_str0 += face_str2;
        }
        Log.i(TAG, face_str0 );

        return m_points;
    }

    /**
     * Builds i plus the genuine flag as 1 or 0, then c plus photo2 divided by 1000 using integer
     * division, then t and f with the two counts, then p with the true percentage. Example:
     * genuine, photo2 2500, 3 true and 1 false give i1c2t3f1p75. The percentage is added only when
     * a count is non-zero, so the division never meets 0/0.
     */
    static String get_genuine_string( DlibFace68Points points, boolean is_genuine_check )
    {
        if( !is_genuine_check )
        {
            return "id";
        }
        String i_c = "i";
        i_c += String.valueOf(points.is_genuine ? 1 : 0);
        i_c += "c" + String.valueOf(points.photo2 / 1000);
        i_c += "t" + String.valueOf(points.genuine_true_count) + "f" + String.valueOf(points.genuine_false_count);
        if (points.genuine_true_count > 0 || points.genuine_false_count > 0) {
            i_c += "p" + String.valueOf((int) (points.genuine_true_count * 100.0 / (points.genuine_false_count + points.genuine_true_count)) );
        }
        return i_c;
    }
    /**
     * Draws on a mutable copy so the input bitmap stays untouched: a red box from face(), a blue
     * box from large_rect, the outline when pose angles exist, then four text rows. It also
     * advances this instance's counters, so drawing one frame twice counts it twice.
     */
    public Bitmap draw_face(Bitmap bitmap_in, DlibFace68Points points, int textsize )
    {
        Bitmap bitmap = bitmap_in.copy( bitmap_in.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);//设置画笔颜色
        paint.setStrokeWidth(3.0F);//线宽
        paint.setTextSize(textsize);//文字大小
        paint.setStyle(Paint.Style.STROKE);//空心//设置空心

        //画矩形框
        Rect r = points.face();
        canvas.drawRect(r,paint);

        //画矩形框
        paint.setColor(Color.BLUE);//设置画笔颜色
        paint.setStyle(Paint.Style.STROKE);//空心//设置空心
        Rect r2 = points.large_rect;
        canvas.drawRect(r2,paint);

        paint.setStyle(Paint.Style.FILL);//封闭
        // Text rows start 2.5 line heights down. With textsize 30 the summary sits at y 75 and the
        // pitch, mouth and yaw rows at 105, 135 and 165.
        int textxpos = 5;
        //文字左下角位置
        int textypos = (int)( textsize * 2.5 );
        // The outline and angle fields update only for a full 68-point result with Euler angles.
        // Otherwise the text shows the angles kept from the last such frame, or 0 before any.
        if( points.has_euler_angle() && points.point_count()==68 ){
            face_count ++;
            DrawFace68Points drawFace68Points = new DrawFace68Points();
            drawFace68Points.draw_68points( canvas, bitmap, points );
            euler_roll = points.roll();
            euler_yaw = points.yaw();
            euler_pitch = points.pitch();
            // Yaw and pitch hits are counted only inside this branch, while mouth hits below are
            // counted for every frame.
            if( points.is_yaw() ) {
                yaw_count ++;
            }
            if( points.is_pitch() ) {
                pitch_count ++;
            }
        }

        //点头信息
        String psrc = String.format( "点头p:%d %d %d", (int)(euler_pitch/10.0), points.pitch_min()/10, points.pitch_max()/10 );
        //侧脸信息
        String rsrc = String.format( "rz:%3.2f", euler_roll/1000.0 );
        //张嘴信息
        String msrc = String.format( "张嘴m:%d %d", points.mouth_min(), points.mouth_max() );
        //左右扭头信息
        String ysrc = String.format( "扭头y:%d %d %d", (int)(euler_yaw/10.0), points.yaw_min()/10, points.yaw_max()/10 );
        // Pitch and yaw are printed divided by 10 with truncation, so a pitch of 157 shows as 15;
        // the summary row 0 is drawn last.
        canvas.drawText(psrc,textxpos, textypos+textsize*1,paint);
        canvas.drawText(msrc,textxpos, textypos+textsize*2,paint);
        canvas.drawText(ysrc,textxpos, textypos+textsize*3,paint);
        if( points.is_mouth_open_close() ) {
            mouth_count ++;
        }
        String i_c = get_genuine_string(points, detect_genuine_enabled() );
        // detect_count++ prints the value before the increment, so the first drawn frame shows d0.
        String src3 = String.format( "%s p%d m%d y%d f%d d%d", i_c, pitch_count, mouth_count, yaw_count, face_count, detect_count++ );
        canvas.drawText(src3,textxpos,textypos+textsize*0,paint);
        return bitmap;
    }
    void test_image(Bitmap image_rgb_bitmap, int image_width, int image_height, int[] pixels) {
    }
    /**
     * Last Euler angles copied in draw_face. They start at 0 and carry over through frames without
     * 68 points.
     */
    int euler_yaw, euler_roll, euler_pitch;
    /**
     * Number of frames for which draw_face drew a full 68-point outline.
     */
    int face_count;
    /**
     * Writes the model folder and version to native config, opens the log in that same folder,
     * then calls cdetectface once with action -1 and no image. It returns 0; the checked exception
     * comes from GBK encoding in set_config.
     */
    public int init(String version, String aiface_dat_path ) throws UnsupportedEncodingException {
        set_config( "aiface_dat_path", aiface_dat_path );
        set_config( "version", version );
        TPLog.create(aiface_dat_path);
        TPLog.log("tpaiface started");
        cdetectface(-1, 0, null,0,0);
        return 0;
    }
    public void set_config(String key, String value) throws UnsupportedEncodingException {
        // A null key or value becomes an empty byte array. Strings go out as GBK bytes, so
        // characters GBK cannot map are replaced by the encoder.
        csetconfig(key != null ? key.getBytes("gbk") : new byte[0], value != null ? value.getBytes("gbk") : new byte[0], 0, 0 );
    }
    public  int getconfig(String key, int default_value)
    {
        // If GBK is unsupported, the default comes back without any native call.
        try {
            return cgetconfig(key!=null?key.getBytes("gbk"):new byte[0], default_value );
        } catch (UnsupportedEncodingException e) {
            return default_value;
        }
    }

    /**
     * Checks four permissions in turn. For each one that is missing, it requests the whole
     * PERMISSIONS_STORAGE array with the same request code, so one call can issue several
     * requests.
     */
    public void myPermission(AppCompatActivity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }

    }

    /**
     * Runs the native self test and discards its result.
     */
    public void test(AppCompatActivity activity) {
        ctest();
    }
}
