/*
 * Runs a full-screen landscape camera screen on the legacy android.hardware.Camera API, with two
 * linked lists for choosing a photo category and subcategory, and turns each shot into a
 * watermarked image file. onPreviewFrame copies every preview frame into FrameCacheUtils. The
 * shutter button encodes the newest cached NV21 frame to JPEG on a background thread, while the
 * takePicture route delivers JPEG bytes through the handler as MESSAGE_CODE_6. Both routes fill a
 * PhotoInfo from the selected category, write the file through BitmapUtils.watermark, and post a
 * map through the main-thread handler to the static PhotoSaveListener. Photos of subtype CAR0811
 * are also uploaded for face recognition, and a dialog then sends that result to the same
 * listener.
 */
package com.jy.camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jy.camera.adapter.PicTreeAdapter;
import com.jy.camera.bean.FaceDTO;
import com.jy.camera.bean.PhotoInfo;
import com.jy.camera.bean.PicTreeDTO;
import com.jy.camera.bean.Response;
import com.jy.camera.impl.PhotoSaveListener;
import com.jy.camera.utils.BitmapUtils;
import com.jy.camera.utils.CameraParamUtil;
import com.jy.camera.utils.DialogUtil;
import com.jy.camera.utils.FrameCacheUtils;
import com.jy.camera.utils.HttpUtil;
import com.jy.camera.utils.LogUtil;
import com.jy.camera.utils.ToastUtils;
import com.jy.camera.view.ControlCameraView;
import com.jy.camera.view.JyCameraView;
import com.jy.camera.view.VerticalSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, Camera.AutoFocusCallback, Camera.PreviewCallback {
    /**
     * Message kinds read by the handler: 1 passes a face-recognition map to the listener, 2 passes
     * a saved-photo map, 3 shows and 4 hides the progress dialog, 5 shows a saved file as the
     * thumbnail, and 6 processes JPEG bytes from takePicture.
     */
    private static int MESSAGE_CODE_1 = 1;
    private static int MESSAGE_CODE_2 = 2;
    private static int MESSAGE_CODE_3 = 3;
    private static int MESSAGE_CODE_4 = 4;
    private static int MESSAGE_CODE_5 = 5;
    private static int MESSAGE_CODE_6 = 6;
    /**
     * 对焦框是否显示,默认开启
     */
    public static boolean showFocusView = true;
    private ControlCameraView mControlView;
    private View mBtnTakeCamera;
    private View mBtnCameraSwitch;
    private FrameLayout frameLayout;
    private Context mContext;
    /**
     * Checked before opening a camera in surfaceCreated and reset to false when the surface is
     * destroyed.
     */
    private boolean ispreview = false;

    /**
     * Owned by this activity between surfaceCreated or changeCamera and surfaceDestroyed or
     * onDestroy, each of which releases it and sets it to null.
     */
    public Camera mCamera;
    private int cameraPosition = 0;//1代表前置摄像头，0代表后置摄像头
    private SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Raw sensor angle from 0 to 359, stored before bucketing, and passed to BitmapUtils.watermark
     * with every photo.
     */
    private int mOrientation = 0;
    /**
     * Angle the buttons were last rotated to, in the bucketed-minus-90 form built by
     * onOrientationChanged; starts at 0.
     */
    private int mOldOriental = 0;
    private View mBtnLight;
    private View mBtnClose;
    private View mBtnViewState;
    private boolean menuState = true; // 默认显示类型菜单
    /**
     * Static, so the handler's thumbnail updates reach the view set by the most recent initData.
     */
    private static ImageView mPreviewView; //图片预览

    private ViewGroup mVgImgType;
    private RecyclerView mRvImageType;
    private PicTreeAdapter mAdapterImgType;
    private PicTreeAdapter mAdapterImgSubType;
    private ViewGroup mVgImgSubType;
    private RecyclerView mRvImageSubType;
    /**
     * Selected positions in the category list and in that category's child list; both start from
     * the intent extras and change when a list item is clicked.
     */
    private Integer mFirstIndex;
    private Integer mSecIndex;
    private List<PicTreeDTO> mImageTypeTreeList;
    private ArrayList<String> imageList;//预览页面要显示的图片集合

    private int lightState = 0;// 0 关闭闪光灯，1 打开闪光灯，2 闪光灯常亮

    private String TAG = getClass().getSimpleName();
    private String mCurrentPath = "";
    /**
     * Screen width divided by height, used as the fallback aspect ratio for choosing preview and
     * picture sizes; for example 2340 by 1080 gives about 2.17.
     */
    private float screenProp = 0;

    /**
     * Set by takePic and cleared by savePicByte after the preview restarts, so a second
     * takePicture cannot begin while one is in progress.
     */
    private boolean isTakingPicture = false;
    private String mHandlerName;
    private String mReportNo;
    private String token;
    private String mLocationInfo;
    private String helpSurveyFlag;
    private String longitude;
    private String latitude;
    private String mHandlerCode;
    private String httpUrl;

    /**
     * Static dialog created in onCreate and shown or hidden only through MESSAGE_CODE_3 and
     * MESSAGE_CODE_4.
     */
    private static AlertDialog progressDialog;
    /**
     * Static receiver for every result map; it must be set through startActivityWithListener
     * before the handler gets MESSAGE_CODE_1 or MESSAGE_CODE_2.
     */
    private static PhotoSaveListener mSavePhotoListener;

    /**
     * Saves the listener in the static field first, so it is in place before the activity can
     * produce any result, and then points the caller's intent at this class.
     */
    public static void startActivityWithListener(Context context, Intent intent, PhotoSaveListener savePhotoListener) {
        intent.setClass(context, CameraActivity.class);
        mSavePhotoListener = savePhotoListener;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the title, fullscreen and
        // keep-screen-on setup comes before super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Requests a translucent window pixel format, set before the layout is inflated.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The orientation request comes before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity_layout);
        //屏幕方向检测
        registerOrientationSensor();
        mContext = this;
        // The dialog is built here, once mContext has been set on the line above.
        progressDialog = DialogUtil.ProgressBarCircleDialog(mContext);
        //初始化数据
        initData();
        // Must run after initData, because it sets adapters on the RecyclerViews that initData
        // looks up.
        initPicTreeData();
        //初始化View信息
        initViewProperty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener from registerOrientationSensor is switched on while the activity is in
        // front and off again in onPause.
        mOrientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationEventListener.disable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the preview callback first stops onPreviewFrame from being called while the
        // camera is stopped and released.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (shootMP != null) {
            shootMP.release();
            shootMP = null;
        }
        // Drops the cached preview frames so they do not outlive this screen.
        FrameCacheUtils.getInstance().clean();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Looks up every view and wires the click and touch handlers; all later setup reads the
        // fields filled here.
        frameLayout = findViewById(R.id.mCameraView);
        surfaceView = findViewById(R.id.mSurfaceView);
        mVgImgSubType = findViewById(R.id.mVgImgSubType);
        mVgImgType = findViewById(R.id.mVgImgType);
        mControlView = findViewById(R.id.mBtnControlView);
        mRvImageType = findViewById(R.id.mRvImageType);
        mRvImageSubType = findViewById(R.id.mRvImageSubType);
        mBtnTakeCamera = findViewById(R.id.mBtnTakeCamera);//拍照
        mBtnCameraSwitch = findViewById(R.id.mBtnCameraSwitch);//转换摄像头
        mBtnLight = findViewById(R.id.mBtnLight);//灯光
        mBtnClose = findViewById(R.id.mBtnClose);//关闭
        mBtnViewState = findViewById(R.id.mBtnViewState);
        mPreviewView = findViewById(R.id.mPreviewView);
        mSeekBar = findViewById(R.id.seekbar);
        mBtnClose.setOnClickListener(this);
        mBtnTakeCamera.setOnClickListener(this);
        mBtnCameraSwitch.setOnClickListener(this);
        mBtnLight.setOnClickListener(this);
        mBtnViewState.setOnClickListener(this);
        mPreviewView.setOnClickListener(this);
        // The preview surface only gets a touch listener, and onTouch starts focusing on each
        // press.
        surfaceView.setOnTouchListener(this);
    }

    /**
     * 初始化listview数据
     */
    private void initPicTreeData() {
        // Reads the launch extras, parses the category tree from JSON and binds the two lists so
        // that a click in either one rebuilds the selection.
        mReportNo = getIntent().getStringExtra("reportNo");
        mLocationInfo = getIntent().getStringExtra("location");
        mHandlerName = getIntent().getStringExtra("handlerName");
        String picTreeDTOStr = getIntent().getStringExtra("picTreeDTOStr");
        mFirstIndex = getIntent().getIntExtra("firstIndex", 0);
        mSecIndex = getIntent().getIntExtra("secIndex", 0);
        // A missing "paths" extra becomes an empty list so that new photo paths can always be
        // appended.
        imageList = getIntent().getStringArrayListExtra("paths");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }
        mHandlerCode = getIntent().getStringExtra("handlerCode");
        token = getIntent().getStringExtra("token");
        httpUrl = getIntent().getStringExtra("httpUrl");
        longitude = getIntent().getStringExtra("longitude");
        latitude = getIntent().getStringExtra("latitude");
        helpSurveyFlag = getIntent().getStringExtra("helpSurveyFlag");
        // Gson returns null for a null JSON string; initAdapterIndex copes with a null tree, but
        // clickBtnCamera reads its size.
        mImageTypeTreeList = new Gson().fromJson(picTreeDTOStr, new TypeToken<List<PicTreeDTO>>() {
        }.getType());
        //设置内容类型
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvImageType.setLayoutManager(linearLayoutManager);
        mAdapterImgType = new PicTreeAdapter();
        mRvImageType.setAdapter(mAdapterImgType);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        mRvImageSubType.setLayoutManager(linearLayoutManager2);
        mAdapterImgSubType = new PicTreeAdapter();
        mRvImageSubType.setAdapter(mAdapterImgSubType);

        //设置默认选中
        initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);
        // Picking a category resets the subcategory to its first entry, then rebuilds both lists
        // and scrolls the child list back to the top.
        mAdapterImgType.addItemClickListener(position -> {
            mFirstIndex = position;
            mSecIndex = 0;
            initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);
            mRvImageSubType.scrollToPosition(mSecIndex);
        });
        // Picking a subcategory keeps the current category and only moves the child selection.
        mAdapterImgSubType.addItemClickListener(position -> {
            mSecIndex = position;
            initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);
        });
    }

    /**
     * Empties both adapters, marks the chosen entries and refills them; the child list is filled
     * only when the first index is in range and that category has children. For example, a tree of
     * 2 with a first index of 2 leaves the child list empty.
     */
    private void initAdapterIndex(List<PicTreeDTO> mImageTypeTreeList, int mFirstIndex, int mSecIndex) {
        mAdapterImgType.clear();
        mAdapterImgSubType.clear();

        List<PicTreeDTO> picTree = setCheckPosition(mImageTypeTreeList, mFirstIndex);
        mAdapterImgType.refreshData(picTree);

        // The parameters shadow the fields of the same names, so this bounds check uses the values
        // passed in.
        if (picTree != null && picTree.size() > mFirstIndex){
            PicTreeDTO picTreeDTO = picTree.get(mFirstIndex);
            List<PicTreeDTO> pictureTypeTree = picTreeDTO.getList();

            if (pictureTypeTree != null) {
                List<PicTreeDTO> picTree2 = setCheckPosition(pictureTypeTree, mSecIndex);
                mAdapterImgSubType.refreshData(picTree2);
                mRvImageType.scrollToPosition(mFirstIndex);
                mRvImageSubType.scrollToPosition(mSecIndex);
            }
        }
    }

    /**
     * Clears the checked flag on every entry so that only one can be selected at a time.
     */
    private void clearPicTreeList(List<PicTreeDTO> list) {
        for (PicTreeDTO p : list) {
            p.setCheckStause(false);
        }
    }

    /**
     * 设置默认选中
     */
    public List<PicTreeDTO> setCheckPosition(List<PicTreeDTO> picTree, int position) {
        // An index that is out of range, such as 3 in a list of 3, leaves every flag unchanged;
        // the same list is always returned, so the caller can pass it straight to refreshData.
        if (picTree != null && picTree.size() > 0 && picTree.size() > position) {
            clearPicTreeList(picTree);
            picTree.get(position).setCheckStause(true);
        }
        return picTree;
    }

    /**
     * Vertical zoom slider whose range initCamera resets to the camera's maximum zoom.
     */
    private VerticalSeekBar mSeekBar;

    /**
     * 初始化预览和缩放控件
     */
    public void initViewProperty() {
        // Records the screen ratio, then hooks the camera to the surface lifecycle: the camera is
        // opened on surfaceCreated, set up again on surfaceChanged and released on
        // surfaceDestroyed.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        LogUtil.saveLog("frameLayout height:" + screenHeight + "--;--frameLayout width:" + screenWidth);
        screenProp = (float) screenWidth / (float) screenHeight;
        surfaceHolder = surfaceView.getHolder();
        // Push-buffer surfaces are what legacy camera preview used; newer platforms ignore this
        // type and set it themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);
        surfaceView.setFocusable(true);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Camera.open() with no id opens the first back-facing camera, so the front/back
                // flag is reset to match.
                cameraPosition = 0;
                try {
                    if (!ispreview) {
                        if (mCamera == null) {
                            // Camera.open() returns null when there is no back camera; the next
                            // line then throws a NullPointerException, which the RuntimeException
                            // catch handles.
                            mCamera = Camera.open();
                        }
                    }
                    mCamera.setPreviewDisplay(surfaceHolder);
                    initCamera();
                } catch (IOException | RuntimeException e) {
                    // On any failure, the camera is released and the screen closes, so no
                    // half-opened camera is kept.
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    ToastUtils.instance().show(mContext, "打开摄像头失败", Toast.LENGTH_LONG);
                    finish();//打不开摄像头的时候直接退出
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A size change configures the camera again, so the zoom slider resets and preview
                // restarts with fresh parameters.
                if (mCamera != null) {
                    initCamera();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releasing here lets surfaceCreated open the camera again when the screen comes
                // back.
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                    ispreview = false;
                }
            }
        });

        //seekbar
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider progress is the zoom index, and values above getMaxZoom are ignored;
                // setMax in initCamera normally keeps it in range.
                Camera.Parameters params = mCamera.getParameters();
                if (progress <= params.getMaxZoom()) {
                    params.setZoom(progress);
                    mCamera.setParameters(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * 手动聚焦
     */
    protected void clickSurfaceView() {
        // Only reached through onClick for the surface id.
        doAutoFocus();
    }


    /**
     * 点击闪光灯按钮响应
     */
    protected void clickBtnFlash() {
        // Steps the flash through off, on and torch, updates the button image, and applies the
        // mode; if the camera rejects it, the state steps back.
        if (!supportFlashLight()) {
            ToastUtils.instance().show(mContext, "手机不支持闪光灯，无法设置", Toast.LENGTH_LONG);
            return;
        }
        // Cycle 0 to 1, 1 to 2, 2 to 0.
        switch (lightState) {
            case 0:
                lightState = 1;
                break;
            case 1:
                lightState = 2;
                break;
            case 2:
                lightState = 0;
                break;
        }
        // Reads the field filled by initCamera or savePicByte; the switch below always overwrites
        // this value.
        flashMode = parameters.getFlashMode();
        switch (lightState) {
            case 0:
                mBtnLight.setBackgroundResource(R.mipmap.camera_ic_light_off);
                //传入参数
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case 1:
                mBtnLight.setBackgroundResource(R.mipmap.camera_ic_light_on);
                //传入参数
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case 2:
                mBtnLight.setBackgroundResource(R.mipmap.camera_ic_light_on);
                //传入参数
                flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                break;
        }
        // Fresh parameters are fetched here, so the chosen mode is applied on top of the camera's
        // current settings.
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashMode);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            // Adding 2 modulo 3 undoes one step of the cycle; for example, a failed change to
            // torch gives (2 + 2) % 3 = 1, which is back to on.
            lightState = (lightState + 2) % 3; // 设置失败, 退回原状态
            mBtnLight.setBackgroundResource(lightState == 0 ? R.mipmap.camera_ic_light_off : R.mipmap.camera_ic_light_on);
        }
    }

    /**
     * 翻转摄像头
     * 一般的设备拥有多个摄像摄像头
     * 只有一个摄像头时发出提示并返回
     */
    protected void clickInvertCamera() {
        // Finds the first camera facing the other way from the current one and switches to it; if
        // no such camera exists, the loop ends without any change.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Counts of 0 or more than 1 go on to the search.
        if (numberOfCameras == 1) {
            ToastUtils.instance().show(mContext, "您的设备只支持后置摄像头", Toast.LENGTH_LONG);
            return;
        }
        // For example, while on the back camera (position 0), the loop stops at the first id whose
        // facing is front and sets the position to 1 before switching.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraPosition == 0) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraPosition = 1;
                    changeCamera(i);
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraPosition = 0;
                    changeCamera(i);
                    break;
                }
            }
        }
    }

    /**
     * Releases the current camera and opens the one with the given id on the same surface; the
     * release has to come first, because the camera service gives each camera to one client at a
     * time.
     */
    public void changeCamera(int cameraId) {
        //释放camera所占用的资源
        mCamera.setPreviewCallback(null);
        // Any failure opening the new id throws a RuntimeException out of this method.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        //打开指定的摄像头
        mCamera = Camera.open(cameraId);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);
        surfaceView.setFocusable(true);
        try {
            // If attaching the surface fails, the error is only printed, and setup still
            // continues.
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Applies sizes, focus, the preview callback and zoom range to the new camera, just as on
        // a first open.
        initCamera();
        mCamera.startPreview();
    }

    /**
     * 点击拍摄按钮响应
     */
    protected void clickBtnCamera() {
        // Rejects the shot unless both selected indexes point at existing tree entries, because
        // the PhotoInfo below is built from them.
        if (mImageTypeTreeList.size() <= mFirstIndex) {
            Toast.makeText(this, "目录初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mImageTypeTreeList.get(mFirstIndex).getList() == null || mImageTypeTreeList.get(mFirstIndex).getList().size() <= mSecIndex) {
            Toast.makeText(this, "目录初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only checks that at least one preview frame has arrived; the image itself is taken from
        // FrameCacheUtils.
        if (firstFrame_data == null) {
            ToastUtils.instance().show(mContext, "firstFrame_data null,请稍后", Toast.LENGTH_SHORT);
            return;
        }

        //相机拍照异步线程
        AsyncTask.execute(() -> {
            // Runs on an AsyncTask background executor so that JPEG encoding, decoding and file
            // writing stay off the main thread.
            Camera camera = mCamera;
            if (camera == null || camera.getParameters() == null) return;

            // The cached frame is in the current preview size, so that size is needed to tell
            // YuvImage the frame's layout.
            Camera.Size size = mCamera.getParameters().getPreviewSize(); //获取预览大小
            final int w = size.width;  //宽度
            final int h = size.height;
            final YuvImage image;
            try {
                // Preview frames arrive as NV21, the default preview format, which is why that
                // format is passed here; if the buffer does not fit, IllegalArgumentException is
                // thrown, the user sees a toast, and the shot is dropped.
                image = new YuvImage(FrameCacheUtils.getInstance().peek(), ImageFormat.NV21, w, h, null);
            } catch (IllegalArgumentException e) {
                ToastUtils.instance().show(mContext, "相机拍照异常:" + e.getMessage(), Toast.LENGTH_SHORT);
                return;
            }

            // The whole frame is compressed at quality 100 into memory and then decoded back into
            // a Bitmap.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            //将rawImage压缩到流中
            image.compressToJpeg(new Rect(0, 0, w, h), 100, os);
            //从流中取出
            byte[] rawImage = os.toByteArray();
            //转成bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 1920 by 1080 frame takes about 4
            // MB instead of 8 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
            Matrix matrix = new Matrix();
            if (this.cameraPosition == 0) {
                matrix.setRotate(0);
            } else if (this.cameraPosition == 1) {
                matrix.setRotate(360);
            }
            // Copies the bitmap through the matrix; filtering is on.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            //拍照声音
            shootSound(this);
            // Category fields are copied only when the indexes still point inside the tree; the
            // subcategory name also labels the watermark.
            PhotoInfo photoInfo = new PhotoInfo();
            if (mImageTypeTreeList.size() > mFirstIndex) {
                PicTreeDTO picTreeDTO = mImageTypeTreeList.get(mFirstIndex);
                photoInfo.setSignId(picTreeDTO.getSignId());
                photoInfo.setSignName(picTreeDTO.getSignName());
                photoInfo.setImageType(picTreeDTO.getItemCode());
                photoInfo.setImageTypeName(picTreeDTO.getItemName());
                List<PicTreeDTO> list = picTreeDTO.getList();
                if (list.size() > mSecIndex) {
                    PicTreeDTO picTreeDTO0 = list.get(mSecIndex);
                    photoInfo.setImageSubtype(picTreeDTO0.getItemCode());
                    photoInfo.setImageSubtypeName(picTreeDTO0.getItemName());
                }
            }
            // The bitmap is turned back into bytes, because watermark takes raw image bytes.
            byte[] bitmapBytes = BitmapUtils.getBytesByBitmap(bitmap);
            // Writes the watermarked file and returns its path, using the raw sensor angle and the
            // camera side as inputs.
            String path = BitmapUtils.watermark(mContext, mReportNo, mLocationInfo, mHandlerName, bitmapBytes, photoInfo.getImageSubtypeName(), mOrientation, cameraPosition, helpSurveyFlag);
            // The path list and the current path are changed only on the main thread, where
            // onClick reads them to open the preview screen.
            runOnUiThread(() -> {
                mCurrentPath = path;
                imageList.add(mCurrentPath);
            });

            // Path and name are set only if the file really exists; otherwise the callback map
            // carries null for both.
            File mFile = new File(path);
            if (mFile.exists()) {
                //更新显示
                sendMessage(MESSAGE_CODE_5, path);

                //通知图库更新
                photoInfo.setImagePath(path);
                photoInfo.setImageName(mFile.getName());

                BitmapUtils.insertContentResolver(path, getContentResolver());
            }
            // For the CAR0811 subtype, the photo is reported first and face recognition starts
            // after; all other subtypes are only reported.
            if ("CAR0811".equals(photoInfo.getImageSubtype())) {
                //组装参数,回调
                photoCallBack(photoInfo);
                //人脸识别
                faceRecord(path, mFile);
            } else {
                photoCallBack(photoInfo);
            }
        });
    }

    /**
     * 处理拍照返回的数据，并重新开启预览
     */
    private void savePicByte(byte[] data, Camera camera) {
        //更新预览
        sendMessage(MESSAGE_CODE_6, data);
        //后置摄像头重新设置对焦模式
        if (cameraPosition == 0) {
            // Reached when takePicture delivers JPEG bytes: it passes them to the handler as
            // MESSAGE_CODE_6 and, for the back camera only, sets continuous or manual focus again
            // before preview restarts.
            try {
                parameters = camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    //支持手动聚焦
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // In manual mode, a focus pass starts on the new parameters.
                    mCamera.autoFocus(this);
                }
                camera.setParameters(parameters);
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // takePicture stops the preview, so it has to be restarted here before the guard flag is
        // cleared.
        camera.startPreview();
        isTakingPicture = false;
    }

    /**
     * Starts a real still capture that ends in pictureCallback; the flag blocks overlapping calls
     * until savePicByte finishes.
     */
    private void takePic() {
        if (mCamera != null && !isTakingPicture) {
            isTakingPicture = true;
            mCamera.takePicture(new Camera.ShutterCallback() {

                @Override
                public void onShutter() {
                }
            }, null, pictureCallback);
        }
    }

    /**
     * Receives the JPEG data passed as the third argument to takePicture.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public synchronized void onPictureTaken(final byte[] data, Camera camera) {
            savePicByte(data, camera);
        }
    };

    /**
     * Last parameter set read by initCamera or savePicByte, kept so that clickBtnFlash can read
     * it.
     */
    Camera.Parameters parameters;
    public String flashMode;
    /**
     * Created on the first audible shutter sound, reused after that, and released in onDestroy.
     */
    MediaPlayer shootMP = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK, closes the screen and consumes the key; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 gives an indeterminate, cancelable progress dialog; any other id gets no
        // dialog.
        switch (id) {
            case 0:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("处理中，请稍后...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                return dialog;
            default:
                return null;
        }
    }

    /**
     * Configures the opened camera in full and starts preview; it is called on every create, size
     * change and camera switch, so the zoom slider goes back to 0 each time.
     */
    private void initCamera() {
        // Read into the shared field, so clickBtnFlash later sees these values.
        parameters = mCamera.getParameters();

        //设置最大缩放
        final int maxZoom = parameters.getMaxZoom();
        mSeekBar.setMax(maxZoom);
        mSeekBar.setProgress(0);

        //设置预览尺寸和照片尺寸
        Camera.Size mPreviewSize = CameraParamUtil.getInstance().getScreenPreviewSize(parameters.getSupportedPreviewSizes(), 1920, 1080);
        // A null result means there is no size for the 1920 by 1080 target, so the code falls back
        // to a size matched to the screen ratio near 1900.
        if (mPreviewSize == null) {
            LogUtil.saveLog("getScreenPreviewSize null");
            mPreviewSize = CameraParamUtil.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(), 1900, screenProp);
        }
        Camera.Size mPictureSize = CameraParamUtil.getInstance().getScreenPreviewSize(parameters.getSupportedPictureSizes(), 1920, 1080);
        if (mPictureSize == null) {
            LogUtil.saveLog("getScreenPictureSize null");
            mPictureSize = CameraParamUtil.getInstance().getPictureSize(parameters.getSupportedPictureSizes(), 1900, screenProp);
        }
        // The chosen sizes must come from the supported lists, or setParameters below may throw.
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

        // Logs every supported size as height then width, to help compare devices.
        StringBuffer buffer = new StringBuffer();
        for (Camera.Size size1 : parameters.getSupportedPreviewSizes()) {
            buffer.append(size1.height + " - " + size1.width + ";");
        }
        LogUtil.saveLog("支持预览的尺寸:" + buffer);
        buffer = new StringBuffer();
        for (Camera.Size size1 : parameters.getSupportedPictureSizes()) {
            buffer.append(size1.height + " - " + size1.width + ";");
        }
        LogUtil.saveLog("支持成像的尺寸:" + buffer);

        LogUtil.saveLog("getPreviewSize,预览的尺寸：mPreviewSize.height:" + mPreviewSize.height + ",mPreviewSize.width:" + mPreviewSize.width);
        LogUtil.saveLog("getPictureSize,照片的尺寸：mPictureSize.height:" + mPictureSize.height + ",mPictureSize.width:" + mPictureSize.width);

        //设置自动聚焦
        if (CameraParamUtil.getInstance().isSupportedFocusMode(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // Continuous-picture focus is preferred; manual auto mode is used if only that is
            // supported, and otherwise the camera's default mode stays.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//1连续对焦
            Toast.makeText(mContext, "支持连续自动对焦", Toast.LENGTH_LONG).show();
        } else if (CameraParamUtil.getInstance().isSupportedFocusMode(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); //手动聚焦
            Toast.makeText(mContext, "不支持自动对焦，请手动聚焦", Toast.LENGTH_LONG).show();
        }
        LogUtil.saveLog("对焦模式:" + parameters.getFocusMode());
        // JPEG at quality 100 is set only when the device reports JPEG as a picture format.
        if (CameraParamUtil.getInstance().isSupportedPictureFormats(parameters.getSupportedPictureFormats(), ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
        }

        // Registers this activity for every preview frame, which keeps the frame cache that
        // clickBtnCamera reads up to date.
        mCamera.setPreviewCallback(CameraActivity.this);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        // Only manual mode needs an explicit first focus pass; continuous mode focuses by itself.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
            mCamera.autoFocus(this);
        }
    }

    /**
     * Creates the orientation listener only once and starts it right away if the device can report
     * angles.
     */
    private void registerOrientationSensor() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(
                    this, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // Flat or unknown positions are ignored, so the last angle is kept.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // The raw angle is kept for the watermark before it is bucketed.
                    mOrientation = orientation;
                    // Angles outside the bands, such as 65 or 140, return early, so small tilts
                    // never change the button rotation. For example, a reading of 90 becomes 270,
                    // then 180 after the shift below.
                    if (orientation < 60 && orientation > 30) {
                        orientation = 360;
                    } else if (orientation > 70 && orientation < 110) {
                        orientation = 270;
                    } else if (orientation > 160 && orientation < 200) {
                        orientation = 180;
                    } else if (orientation > 240 && orientation < 300) {
                        orientation = 90;
                    } else if (orientation > 320 && orientation < 340) {
                        orientation = 0;
                    } else {
                        return;
                    }
                    Log.i("++++++orientation+++++", orientation + "");
                    Log.i("++++++mOrientation+++++", mOrientation + "");
                    // 转为屏幕方向，mOldOriental 旧方向
                    orientation = orientation - 90;
                    // Shifting by 90 turns the bucket into a screen rotation, and the buttons are
                    // animated only when that rotation changes.
                    if (mOldOriental != orientation) {
                        setViewRotation(orientation);
                        mOldOriental = orientation;
                    }

                }
            };

            // If the device cannot detect orientation, the listener is left off.
            if (mOrientationEventListener.canDetectOrientation()) {

                mOrientationEventListener.enable();

            } else {
                mOrientationEventListener.disable();
            }
        }
    }

    /**
     * Stops the listener and drops it, so registerOrientationSensor would build a new one.
     */
    private void unregisterOrientationSensor() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

    /**
     * Counts only FLASH_MODE_ON as open; torch and auto return false, and so does a missing
     * camera.
     */
    public boolean isFlashOpened() {
        if (mCamera != null) {
            // 取得当前闪光灯模式
            String mode = mCamera.getParameters().getFlashMode();
            if (mode != null && mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the device feature list for FEATURE_CAMERA_FLASH and returns false when it is absent.
     */
    public boolean supportFlashLight() {
        FeatureInfo[] reqFeatures = mContext.getPackageManager().getSystemAvailableFeatures();
        boolean isSupport = false;
        for (FeatureInfo featureInfo : reqFeatures) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(featureInfo.name)) {
                isSupport = true;
                break;
            }
        }
        return isSupport;
    }

    /**
     * 设置相机显示的方向
     *
     * @param context  context
     * @param cameraId cameraId
     * @param camera   camera
     */
    public void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        int result;
        int degrees;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // The front camera is mirrored, so its sum is inverted; for example, a sensor at 270 and a
        // display at 90 give (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back sensor at 90
        // with a display at 90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The result comes back in onAutoFocus.
     */
    private void doAutoFocus() {
        mCamera.autoFocus(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Message.obtain takes a message from the shared pool; it reaches handleMessage on the
     * handler's thread.
     */
    private void sendMessage(int messageCode, Object obj) {
        Message msg = Message.obtain();
        msg.what = messageCode;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private void sendMessage(int messageCode) {
        Message msg = Message.obtain();
        msg.what = messageCode;
        handler.sendMessage(msg);
    }

    /**
     * Created while the activity is constructed on the main thread, so each message is handled
     * there, whichever thread sent it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The codes are static but not final, so they cannot be switch labels; an if chain
            // compares them instead.
            int type = msg.what;
            //人脸识别结果回调
            if (MESSAGE_CODE_1 == type) {
                // Both listener calls depend on startActivityWithListener having set the static
                // listener.
                mSavePhotoListener.onFaceResult((Map) msg.obj);
            }
            //图片准备提交
            else if (MESSAGE_CODE_2 == type) {
                mSavePhotoListener.onSavePhoto((Map) msg.obj);
            }
            //显示进度框
            else if (MESSAGE_CODE_3 == type) {
                // The dialog is shown and dismissed only here, on the main thread.
                progressDialog.show();
            } else if (MESSAGE_CODE_4 == type) {
                progressDialog.dismiss();
            } else if (MESSAGE_CODE_5 == type) {
                //更新显示
                String currentPath = (String) msg.obj;
                // The saved file is decoded only for the thumbnail.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                // Each side is halved, so a 1920 by 1080 photo is shown as 960 by 540, a quarter
                // of the pixels.
                options.inSampleSize = 2;//缩放比
                Bitmap mCurrentImg = BitmapFactory.decodeFile(currentPath, options);
                mPreviewView.setImageBitmap(mCurrentImg);
            } else if (MESSAGE_CODE_6 == type) {
                shootSound(mContext);
                //更新预览
                PhotoInfo photoInfo = new PhotoInfo();
                // Same category lookup as in clickBtnCamera, but here it runs on the main thread
                // for the takePicture route.
                if (mImageTypeTreeList.size() > mFirstIndex) {
                    PicTreeDTO picTreeDTO = mImageTypeTreeList.get(mFirstIndex);
                    photoInfo.setSignId(picTreeDTO.getSignId());
                    photoInfo.setSignName(picTreeDTO.getSignName());
                    photoInfo.setImageType(picTreeDTO.getItemCode());
                    photoInfo.setImageTypeName(picTreeDTO.getItemName());
                    List<PicTreeDTO> list = picTreeDTO.getList();
                    if (list.size() > mSecIndex) {
                        PicTreeDTO picTreeDTO0 = list.get(mSecIndex);
                        photoInfo.setImageSubtype(picTreeDTO0.getItemCode());
                        photoInfo.setImageSubtypeName(picTreeDTO0.getItemName());
                    }
                }

                // These bytes are the JPEG delivered to pictureCallback and are passed to the
                // watermark writer unchanged.
                byte[] data = (byte[]) msg.obj;
                // Here the watermark file is written on the main thread.
                String path = BitmapUtils.watermark(mContext, mReportNo, mLocationInfo, mHandlerName, data, photoInfo.getImageSubtypeName(), mOrientation, cameraPosition, helpSurveyFlag);
                mCurrentPath = path;
                // The path list is changed on the main thread here as well.
                imageList.add(mCurrentPath);

                File mFile = new File(path);
                if (mFile.exists()) {
                    //更新显示
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inSampleSize = 2;//缩放比
                    Bitmap mCurrentImg = BitmapFactory.decodeFile(path, options);
                    mPreviewView.setImageBitmap(mCurrentImg);

                    //通知图库更新
                    photoInfo.setImagePath(path);
                    photoInfo.setImageName(mFile.getName());

                    BitmapUtils.insertContentResolver(path, getContentResolver());
                }
                // The same reporting rule as the shutter route: the photo callback always goes
                // first, and CAR0811 also triggers the face upload.
                if ("CAR0811".equals(photoInfo.getImageSubtype())) {
                    //组装参数,回调
                    photoCallBack(photoInfo);
                    //人脸识别
                    faceRecord(path, mFile);
                } else {
                    photoCallBack(photoInfo);
                }

            }
        }
    };

    /**
     * Only after the user confirms does the face result, with its success codes, go to the
     * listener.
     */
    private void succeedDialog(FaceDTO userInfo, File mFile) {
        DialogUtil.dialogSure(mContext, "人脸识别成功", d -> {
            Map map = createFaceMap(userInfo, mFile);
            sendMessage(MESSAGE_CODE_1, map);
        });
    }

    /**
     * Pressing the retake button still reports the failure details to the listener; the other
     * button does nothing.
     */
    private void errorDialog(FaceDTO userInfo, File mFile, String msg) {
        DialogUtil.dialog(mContext, "人脸识别失败,请重拍 : " + msg, "重拍", d -> {
            Map map = createFaceMap(userInfo, mFile);
            sendMessage(MESSAGE_CODE_1, map);
        }, d -> {
        });
    }

    /**
     * Used for transport or parse failures, where there is no result to report; neither button
     * sends anything.
     */
    void errorDialog(String msg) {
        DialogUtil.dialog(mContext, "人脸识别失败,请重拍 : " + msg, "重拍", d -> {
        }, d -> {
        });
    }

    /**
     * Builds the face-recognition record in a fixed key order; a null result leaves the result
     * fields blank, and a null file leaves the image name blank.
     */
    private Map createFaceMap(FaceDTO userInfo, File mFile) {
        String resultFs = "";
        String resultFx = "";
        if (userInfo != null) {
            resultFs = userInfo.getResultFs();
            resultFx = userInfo.getResultFx();
        }

        String mFileName = "";
        if (mFile != null) {
            mFileName = mFile.getName();
        }
        Map map = new LinkedHashMap();
        map.put("businessNo", mReportNo);//报案号
        map.put("userCode", mHandlerCode);//工号
        map.put("imageName", mFileName);//图片产生的名称
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by a fraction, and the first 19
        // characters keep date and time to the second.
        String takePhotoTime = new Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
        map.put("takePhotoTime", takePhotoTime);//照片拍摄时间
        map.put("longitude", longitude);//拍摄位置经度
        map.put("latitude", latitude);//拍摄位置纬度
        map.put("address", mLocationInfo);//拍摄地址
        map.put("resultDegree", "");//识别结果相近度
        //识别结果为空时传9
        resultFs = TextUtils.isEmpty(resultFs) ? "9" : resultFs;
        map.put("resultCode", resultFs);//识别结果值
        map.put("resultDetail", resultFx);//识别结果详情
        map.put("createTime", takePhotoTime);
        map.put("remark", "");
        map.put("imageUrl", "");
        return map;
    }

    /**
     * 人脸识别
     */
    private void faceRecord(String path, File mFile) {
        // Shows the progress dialog through the handler, because this can run on the capture
        // background thread.
        sendMessage(MESSAGE_CODE_3, null);

        // Sends the photo file with the handler code and token to the face-recognition endpoint
        // under the base URL from the intent.
        String url = httpUrl + "/user/v1/user/faceId";
        HttpUtil.getInstance().uploadFile(url, path, mHandlerCode, token, new HttpUtil.MyCallBack() {
            @Override
            public void onFailure(String result) {
                sendMessage(MESSAGE_CODE_4, null);
                errorDialog(result);
            }

            @Override
            public void onResponse(String result) {
                sendMessage(MESSAGE_CODE_4, null);
                try {
                    // Every reply first hides the progress dialog. A JSON error opens the plain
                    // failure dialog, and a null parse result shows nothing more.
                    Response<FaceDTO> response = new Gson().fromJson(result, new TypeToken<Response<FaceDTO>>() {
                    }.getType());
                    if (response != null) {
                        FaceDTO userInfo = response.getData();

                        // Code 200 with data leads to the success dialog and 200 without data to
                        // the plain failure dialog. Any other code shows the server message plus
                        // the detail field and, on retake, still reports the result.
                        if (response.getCode() == 200) {
                            if (userInfo != null) {
                                succeedDialog(userInfo, mFile);
                            } else {
                                errorDialog("userInfo null");
                            }
                        } else {
                            String msg = "";
                            if (userInfo != null) {
                                msg = userInfo.getResultFx();
                            }
                            errorDialog(userInfo, mFile, response.getMessage() + "," + msg);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    errorDialog(e.getMessage());
                }
            }
        });
    }

    /**
     * Packs the photo fields into an insertion-ordered map and hands it to the listener through
     * the handler, whatever thread this runs on.
     */
    private void photoCallBack(PhotoInfo photoInfo) {
        //组装参数,提交
        Map map = new LinkedHashMap();
        // Fields that were never set, such as the path when the file was missing, go in as null.
        map.put("imageType", photoInfo.getImageType());//照片类型代码
        map.put("imageTypeName", photoInfo.getImageTypeName());//照片类型名称
        map.put("imageSubtype", photoInfo.getImageSubtype());//照片子类型代码
        map.put("imageSubtypeName", photoInfo.getImageSubtypeName());//照片子类型名称
        map.put("imageName", photoInfo.getImageName());//照片名称
        map.put("imagePath", photoInfo.getImagePath());//照片路径
        // An empty or missing signId makes both sign fields blank strings, so the name is never
        // sent without its id.
        if (TextUtils.isEmpty(photoInfo.getSignId())) {
            map.put("signId", "");
            map.put("signName", "");
        } else {
            map.put("signId", photoInfo.getSignId());
            map.put("signName", photoInfo.getSignName());
        }
        // MESSAGE_CODE_2 reaches onSavePhoto on the main thread.
        sendMessage(MESSAGE_CODE_2, map);
    }

    @Override
    public void onClick(View v) {
        // Sends each control to its action by view id.
        int id = v.getId();
        if (id == R.id.mBtnTakeCamera) { //拍照
            clickBtnCamera();
        } else if (id == R.id.mBtnCameraSwitch) { //转换摄像头
            clickInvertCamera();
        } else if (id == R.id.mBtnLight) { //打开灯关闭灯
            clickBtnFlash();
        } else if (id == R.id.mBtnClose) { //关闭相机
            onBackPressed();
        } else if (id == R.id.mBtnViewState) { //控制类型菜单显示切换
            //切换状态，并改变按钮图片
            menuState = !menuState;
            // Hiding keeps the category panel's space but removes the subcategory list from
            // layout.
            if (menuState) {
                mBtnViewState.setBackgroundResource(R.mipmap.camera_ic_on);
                mVgImgType.setVisibility(View.VISIBLE);
                mRvImageSubType.setVisibility(View.VISIBLE);
            } else {
                mBtnViewState.setBackgroundResource(R.mipmap.camera_ic_off);
                mVgImgType.setVisibility(View.INVISIBLE);
                mRvImageSubType.setVisibility(View.GONE);
            }
        } else if (id == R.id.mPreviewView) {
            // Opening the preview needs at least one photo from this session.
            if (TextUtils.isEmpty(mCurrentPath)) {
                ToastUtils.instance().show(this, "请先拍摄照片", Toast.LENGTH_SHORT);
                return;
            }
            // Reuses the launch intent, so the preview screen gets the same extras plus the
            // updated path list.
            Intent intent = getIntent();
            intent.putExtra("paths", imageList);
            intent.setClass(this, TaiPingImagePreViewActivity.class);
            startActivity(intent);
        } else if (id == R.id.mSurfaceView) { //手动聚焦
            clickSurfaceView();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each press shows the focus marker where the finger touched and asks the camera for a
        // focus pass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //对焦提示框
            addFocusViewAnimation(event.getX(), event.getY());
            mCamera.autoFocus(this);//自动聚焦
        }
        // Returning true consumes every touch on the preview.
        return true;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The focus is released after each result, so the next autoFocus call starts a new pass
        // and continuous modes can resume.
        camera.cancelAutoFocus();
    }

    /**
     * Copy of the latest preview frame; clickBtnCamera uses it only to check whether any frame has
     * arrived.
     */
    private byte[] firstFrame_data;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The class-wide lock makes the copy and the push to the cache happen together.
        synchronized (CameraActivity.class) {
            firstFrame_data = new byte[data.length];
            System.arraycopy(data, 0, firstFrame_data, 0, data.length);
            FrameCacheUtils.getInstance().push(this.firstFrame_data);
        }
    }

    public void shootSound(Context context) {
        // The click is played only when the notification stream volume is above zero.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if (volume != 0) {
            // MediaPlayer.create returns null if the sound cannot be prepared, and then nothing
            // plays.
            if (shootMP == null)
                shootMP = MediaPlayer.create(context, R.raw.camera_click);
            if (shootMP != null) {
                shootMP.start();
            }
        }
    }

    /**
     * The focus marker that addFocusViewAnimation last added.
     */
    JyCameraView.FocusView mFocusView;

    /**
     * Description：设置fouceView的显示位置,并开始聚集动画
     *
     * @param x
     * @param y
     */
    private void addFocusViewAnimation(float x, float y) {
        // The static showFocusView switch turns the marker off for every instance.
        if (!showFocusView) return;

        // Finding the marker by tag and removing it before adding it again keeps at most one
        // marker on screen.
        mFocusView = frameLayout.findViewWithTag("FocusView");
        if (mFocusView == null) {
            mFocusView = new JyCameraView.FocusView(this.mContext);
            mFocusView.setTag("FocusView");
        } else {
            frameLayout.removeView(mFocusView);
        }

        int mFocusViewWidth = mFocusView.getRectWidth(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mFocusViewWidth, mFocusViewWidth);
        // The margins center the square on the touch point; for a width of 120 and a touch at
        // (400, 300), the top margin is 240 and the left margin 340.
        layoutParams.topMargin = (int) (y - mFocusViewWidth / 2);
        layoutParams.leftMargin = (int) (x - mFocusViewWidth / 2);
        // The marker removes itself 800 milliseconds after it is added.
        frameLayout.addView(mFocusView, layoutParams);
        //开始动画
        mFocusView.postDelayed(() -> frameLayout.removeView(mFocusView), 800);
    }

    private void setViewRotation(float mLastOriental) {
        // The sum reduces to the new angle, so each button rotates from the old angle to the new
        // one.
        float rotate = mOldOriental + (mLastOriental - mOldOriental);

        // The five animators run together for 500 milliseconds, so all the controls turn as one.
        ObjectAnimator.ofFloat(mBtnTakeCamera, "rotation", mOldOriental, rotate)
                .setDuration(500)
                .start();

        ObjectAnimator.ofFloat(mBtnCameraSwitch, "rotation", mOldOriental, rotate)
                .setDuration(500)
                .start();

        ObjectAnimator.ofFloat(mBtnLight, "rotation", mOldOriental, rotate)
                .setDuration(500)
                .start();

        ObjectAnimator.ofFloat(mBtnViewState, "rotation", mOldOriental, rotate)
                .setDuration(500)
                .start();

        ObjectAnimator.ofFloat(mPreviewView, "rotation", mOldOriental, rotate)
                .setDuration(500)
                .start();
    }
}
