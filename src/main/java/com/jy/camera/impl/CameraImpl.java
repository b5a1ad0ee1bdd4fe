/*
 * Process-wide singleton around android.hardware.Camera. getInstance finds the first front and
 * back cameras; doOpenCamera or doStartPreview opens the selected one and starts preview once both
 * a camera and a SurfaceHolder are known, and every preview frame is copied into FrameCacheUtils.
 * takePicture builds its image from that cached frame instead of calling Camera.takePicture,
 * rotating it by the angle the accelerometer listener keeps. SELECTED_CAMERA, isPreviewing and the
 * waiting PreviewListeners are shared across these calls; switchCamera and doDestroyCamera release
 * the camera and clean the frame cache.
 */
package com.jy.camera.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.jy.camera.utils.CameraParamUtil;
import com.jy.camera.utils.FrameCacheUtils;
import com.jy.camera.utils.LogUtil;
import com.jy.camera.utils.ScreenUtil;
import com.jy.camera.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相机(android.hardware.Camera)的封装: 打开、预览、拍照、切换、闪光灯、缩放、对焦。
 * 拍照取最新的预览帧(FrameCacheUtils, YuvImage 转 JPEG), 与 CameraActivity 相同。
 */
public class CameraImpl implements Camera.PreviewCallback {

    /**
     * 后置摄像头的成像方向(前置为其镜像), 拍照时按设备角度旋转
     */
    private static final int SENSOR_ORIENTATION = 90;
    /**
     * 相机页面固定横屏
     */
    private static final int DISPLAY_DEGREES = 90;

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CameraImpl mCameraImpl;

    /**
     * 当前使用的摄像头
     */
    public static int SELECTED_CAMERA = -1;
    /**
     * Index of the first back camera, or -1 when there is none; CAMERA_FRONT_POSITION does the
     * same for the front.
     */
    private int CAMERA_POST_POSITION = -1;
    private int CAMERA_FRONT_POSITION = -1;

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Last positive screen ratio passed in; -1 until one arrives, and used only when no size
     * matches 1920x1080.
     */
    private float screenProp = -1.0f;
    /**
     * True from a successful startPreview until doDestroyCamera or isPreview(false); it keeps
     * doStartPreview from reconfiguring a running camera and decides whether addPreviewListener
     * runs a listener at once.
     */
    private boolean isPreviewing = false;
    /**
     * 设备角度(加速度传感器): 0 竖直, 90/270 横向, 180 倒置
     */
    private int angle = 0;
    private SensorManager sm;
    /**
     * Listeners waiting for the next successful preview start; doStartPreview runs them and
     * empties the list.
     */
    private final List<PreviewListener> mPreviewListeners = new ArrayList<>();

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) {
                return;
            }
            // values[0] and values[1] are gravity along the screen's x and y axes; angle is
            // recomputed on every reading and read by takePicture.
            angle = getSensorAngle(event.values[0], event.values[1]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static CameraImpl getInstance() {
        // The outer check skips locking once the instance exists; the inner one keeps two racing
        // threads from both creating it.
        if (mCameraImpl == null) {
            synchronized (CameraImpl.class) {
                if (mCameraImpl == null) {
                    mCameraImpl = new CameraImpl();
                }
            }
        }
        return mCameraImpl;
    }

    /**
     * 释放摄像头并丢弃实例(下次 getInstance 重新查找摄像头)
     */
    public static void destroyCameraInterface() {
        if (mCameraImpl != null) {
            mCameraImpl.doDestroyCamera();
            // Dropping the instance makes the next getInstance rescan the cameras and reset
            // SELECTED_CAMERA to the back camera.
            mCameraImpl = null;
        }
    }

    private CameraImpl() {
        findAvailableCameras();
        // Starts on the back camera; with no back camera this is -1, and openCamera then falls
        // back to Camera.open().
        SELECTED_CAMERA = CAMERA_POST_POSITION;
    }

    private void findAvailableCameras() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraNum = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraNum; i++) {
            Camera.getCameraInfo(i, info);
            // Only the first camera of each facing is kept; with cameras 0 back, 1 front, 2 back,
            // POST is 0 and FRONT is 1.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && CAMERA_FRONT_POSITION < 0) {
                CAMERA_FRONT_POSITION = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && CAMERA_POST_POSITION < 0) {
                CAMERA_POST_POSITION = i;
            }
        }
    }

    private void openCamera(int id) {
        try {
            // Camera.open throws RuntimeException when the camera cannot be connected; the failure
            // is logged and mCamera stays null, so later calls return early.
            mCamera = id >= 0 ? Camera.open(id) : Camera.open();
        } catch (RuntimeException e) {
            LogUtil.saveLog("open camera " + id + " failed: " + e.getMessage());
            mCamera = null;
            return;
        }
        // Camera.open() without an id returns null when the device has no back camera.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // Flash starts off, but only on cameras that list FLASH_MODE_OFF; getSupportedFlashModes
        // returns null when there is no flash.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }
    }

    /**
     * 打开摄像头(已打开时沿用)并开始预览
     */
    public synchronized void doOpenCamera(float screenProp) {
        // An open camera is reused; mHolder is the holder saved by an earlier doStartPreview, so
        // preview starts here only if a surface arrived first.
        if (mCamera == null) {
            openCamera(SELECTED_CAMERA);
        }
        doStartPreview(mHolder, screenProp);
    }

    /**
     * 在 holder 上开始预览; 摄像头未打开时只记下 holder, 打开后再预览
     */
    public synchronized void doStartPreview(SurfaceHolder holder, float screenProp) {
        // Non-positive ratios keep the previous value, so passing -1 or 0 does not erase it.
        if (screenProp > 0) {
            this.screenProp = screenProp;
        }
        if (holder == null) {
            return;
        }
        mHolder = holder;
        if (isPreviewing || mCamera == null) {
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            CameraParamUtil paramUtil = CameraParamUtil.getInstance();
            // A size matching 1920x1080 is tried first; when CameraParamUtil finds none, the 1900
            // and screen-ratio rule picks one instead. The picture size follows the same two
            // steps.
            Camera.Size previewSize = paramUtil.getScreenPreviewSize(params.getSupportedPreviewSizes(), 1920, 1080);
            if (previewSize == null) {
                previewSize = paramUtil.getPreviewSize(params.getSupportedPreviewSizes(), 1900, this.screenProp);
            }
            Camera.Size pictureSize = paramUtil.getScreenPreviewSize(params.getSupportedPictureSizes(), 1920, 1080);
            if (pictureSize == null) {
                pictureSize = paramUtil.getPictureSize(params.getSupportedPictureSizes(), 1900, this.screenProp);
            }
            params.setPreviewSize(previewSize.width, previewSize.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            // Continuous picture focus is preferred, then auto; if neither is listed the camera
            // keeps its own focus mode.
            if (paramUtil.isSupportedFocusMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (paramUtil.isSupportedFocusMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (paramUtil.isSupportedPictureFormats(params.getSupportedPictureFormats(), ImageFormat.JPEG)) {
                params.setPictureFormat(ImageFormat.JPEG);
                params.setJpegQuality(100);
            }
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(holder);
            // Rotation comes from the selected camera's mounting against the fixed landscape page;
            // see getDisplayOrientation.
            mCamera.setDisplayOrientation(getDisplayOrientation());
            // Registering this as the callback sends every preview frame to onPreviewFrame, which
            // feeds the cache that takePicture reads.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            isPreviewing = true;
            LogUtil.saveLog("startPreview: " + previewSize.width + "x" + previewSize.height);
        } catch (IOException e) {
            LogUtil.saveLog("startPreview failed: " + e.getMessage());
            return;
        }
        // The list is copied and cleared before the callbacks run, so each waiting listener fires
        // once per successful start and listeners added meanwhile do not change this loop.
        List<PreviewListener> listeners = new ArrayList<>(mPreviewListeners);
        mPreviewListeners.clear();
        for (PreviewListener listener : listeners) {
            listener.onPreview();
        }
    }

    /**
     * Maps the camera's mounting orientation to setDisplayOrientation for a display turned by
     * DISPLAY_DEGREES, mirroring for the front camera. E.g. a back camera at 90 gives (90 - 90 +
     * 360) % 360 = 0; a front camera at 270 gives (360 - (270 + 90) % 360) % 360 = 0.
     */
    private int getDisplayOrientation() {
        if (SELECTED_CAMERA < 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(SELECTED_CAMERA, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + DISPLAY_DEGREES) % 360) % 360;
        }
        return (info.orientation - DISPLAY_DEGREES + 360) % 360;
    }

    /**
     * Sets the flag directly; false lets the next doStartPreview reconfigure and restart preview
     * on the camera that is already open.
     */
    public void isPreview(boolean isPreviewing) {
        this.isPreviewing = isPreviewing;
    }

    /**
     * 停止预览并释放摄像头
     */
    public synchronized void doDestroyCamera() {
        if (mCamera != null) {
            // The frame callback is removed first, so onPreviewFrame is not invoked for a camera
            // being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        isPreviewing = false;
        // Cached frames are dropped so takePicture cannot use one from an earlier camera or
        // session.
        FrameCacheUtils.getInstance().clean();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        // A copy is pushed, so the cached frame does not share the array the camera handed in.
        byte[] frame = new byte[data.length];
        System.arraycopy(data, 0, frame, 0, data.length);
        FrameCacheUtils.getInstance().push(frame);
    }

    /**
     * 拍照: 最新的预览帧转为 JPEG 位图, 按设备角度旋转(前置镜像)
     */
    public synchronized void takePicture(Context context, float screenProp, TakePictureCallback callback) {
        if (mCamera == null) {
            return;
        }
        byte[] frame = FrameCacheUtils.getInstance().peek();
        // A null frame means preview has produced nothing usable yet, so the user is told to wait
        // and no callback is made.
        if (frame == null) {
            ToastUtils.instance().show(context, "相机未就绪,请稍后", Toast.LENGTH_SHORT);
            return;
        }
        // The frame is decoded with the current preview size as NV21, the default preview format.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        YuvImage image = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, os);
        byte[] jpeg = os.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            LogUtil.saveLog("takePicture: frame not decoded");
            return;
        }
        // The turn is the device angle plus the sensor orientation: held upright (angle 0) a shot
        // turns 90; at angle 90 it turns 180; at angle 270 it turns 0.
        int nowAngle = (angle + SENSOR_ORIENTATION) % 360;
        Matrix matrix = new Matrix();
        // Front-camera frames turn the other way and are flipped horizontally, since front images
        // are mirrored.
        if (SELECTED_CAMERA >= 0 && SELECTED_CAMERA == CAMERA_FRONT_POSITION) {
            matrix.setRotate(360 - nowAngle);
            matrix.postScale(-1, 1);
        } else {
            matrix.setRotate(nowAngle);
        }
        // createBitmap with the matrix returns a new rotated bitmap; filter true smooths the
        // resampling.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (callback != null) {
            // isVertical is true when the turn is 90 or 270, that is when width and height were
            // swapped.
            callback.captureResult(bitmap, nowAngle == 90 || nowAngle == 270);
        }
    }

    /**
     * 切换摄像头: cameraId 为 -1 时前后切换
     */
    public synchronized void switchCamera(SurfaceHolder holder, int cameraId) {
        // With -1, from the front camera, or when there is no front camera, it goes to the back
        // one; otherwise to the front. Any other id is used as given.
        if (cameraId == -1) {
            if (SELECTED_CAMERA == CAMERA_FRONT_POSITION || CAMERA_FRONT_POSITION < 0) {
                SELECTED_CAMERA = CAMERA_POST_POSITION;
            } else {
                SELECTED_CAMERA = CAMERA_FRONT_POSITION;
            }
        } else {
            SELECTED_CAMERA = cameraId;
        }
        // The old camera is released before another opens; that also resets isPreviewing, so
        // doStartPreview configures the new camera on the given holder.
        doDestroyCamera();
        openCamera(SELECTED_CAMERA);
        doStartPreview(holder, screenProp);
    }

    public void setFlashMode(String flashMode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(flashMode);
        mCamera.setParameters(params);
    }

    public String getFlashMode() {
        if (mCamera == null) {
            return null;
        }
        return mCamera.getParameters().getFlashMode();
    }

    /**
     * 缩放, 超过最大值时取最大值
     */
    public void setZoom(int zoom) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        // Values are clamped to 0..getMaxZoom; e.g. with a maximum of 30, a request of 45 sets 30
        // and -5 sets 0.
        params.setZoom(Math.min(Math.max(zoom, 0), params.getMaxZoom()));
        mCamera.setParameters(params);
    }

    /**
     * 对焦到屏幕上的 (x, y)
     */
    public void handleFocus(Context context, float x, float y, FocusCallback callback) {
        if (mCamera == null) {
            return;
        }
        if (callback != null) {
            // start comes before focusSuccess; without auto focus support focusSuccess follows at
            // once, otherwise it comes from the autoFocus callback whether or not focusing
            // succeeded.
            callback.start();
        }
        Camera.Parameters params = mCamera.getParameters();
        if (!CameraParamUtil.getInstance().isSupportedFocusMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (callback != null) {
                callback.focusSuccess();
            }
            return;
        }
        // Any focus run in progress is cancelled before the area and mode change.
        mCamera.cancelAutoFocus();
        // A focus area is set only when the camera supports one, with weight 800 of the allowed
        // 1..1000.
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(calculateTapArea(context, x, y), 800));
            params.setFocusAreas(focusAreas);
        }
        // The current mode, e.g. continuous picture as set by doStartPreview, is saved and
        // restored in the autoFocus callback, because autoFocus runs in FOCUS_MODE_AUTO.
        final String currentFocusMode = params.getFocusMode();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(params);
        mCamera.autoFocus((success, camera) -> {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(currentFocusMode);
            camera.setParameters(parameters);
            if (callback != null) {
                callback.focusSuccess();
            }
        });
    }

    /**
     * 屏幕坐标转为相机对焦区域(-1000 ~ 1000)
     */
    private static Rect calculateTapArea(Context context, float x, float y) {
        // The tap is scaled so the screen spans -1000..1000, then a 300-wide square starts 150
        // before that centre; e.g. a tap mid-width gives centerX 0, left -150, right 150. Clamping
        // shifts a square at the left or top edge back inside, and cuts one at the right or bottom
        // edge, e.g. centerX 950 gives 800..1000.
        int areaSize = 150;
        int centerX = (int) (x / ScreenUtil.getScreenWidth(context) * 2000 - 1000);
        int centerY = (int) (y / ScreenUtil.getScreenHeight(context) * 2000 - 1000);
        int left = clamp(centerX - areaSize);
        int top = clamp(centerY - areaSize);
        return new Rect(left, top, clamp(left + 2 * areaSize), clamp(top + 2 * areaSize));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * 预览开始时执行一次(已在预览时立即执行)
     */
    public void addPreviewListener(PreviewListener listener) {
        // The queue is emptied only by a successful doStartPreview, so a listener added while the
        // camera is closed or after a failed start waits for the next one.
        if (isPreviewing) {
            listener.onPreview();
        } else {
            mPreviewListeners.add(listener);
        }
    }

    /**
     * The SensorManager is looked up once and reused; with no accelerometer nothing is registered,
     * and angle keeps its last value, 0 by default.
     */
    public void registerSensorManager(Context context) {
        if (sm == null) {
            sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sm.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterSensorManager(Context context) {
        if (sm == null) {
            sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        // Unregistering also looks up the manager if needed, so it works even when
        // registerSensorManager was never called.
        sm.unregisterListener(sensorEventListener);
    }

    /**
     * 由重力加速度 x, y 得设备角度
     */
    private static int getSensorAngle(float x, float y) {
        // The stronger axis decides: x beyond 4 m/s² either way means the device is on its side,
        // 270 for positive x and 90 for negative; y below -7 means upside down; anything else,
        // including lying flat, counts as 0. E.g. x 9.5, y 0.8 gives 270.
        if (Math.abs(x) > Math.abs(y)) {
            if (x > 4) {
                return 270;
            } else if (x < -4) {
                return 90;
            }
            return 0;
        }
        if (y < -7) {
            return 180;
        }
        return 0;
    }

    public interface TakePictureCallback {
        void captureResult(Bitmap bitmap, boolean isVertical);
    }

    public interface FocusCallback {
        void start();

        void focusSuccess();
    }

    public interface PreviewListener {
        void onPreview();
    }
}
