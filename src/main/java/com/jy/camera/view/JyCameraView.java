/*
 * A FrameLayout that hosts a VideoView whose surface feeds the shared CameraImpl singleton.
 * Creating or changing the surface posts a delayed message that opens the camera using the aspect
 * ratio captured on the first measure pass, and destroying the surface cancels that message and
 * releases the camera. Lifecycle resume and pause start the preview and tear the camera down.
 * Touches and programmatic calls ask CameraImpl to focus, and can overlay a short-lived animated
 * circle at the focus point. Photo, flash and camera-switch calls are forwarded to CameraImpl
 * unchanged.
 */
package com.jy.camera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.jy.camera.R;
import com.jy.camera.impl.CameraImpl;
import com.jy.camera.utils.LogUtil;
import com.jy.camera.utils.ScreenUtil;

public class JyCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = JyCameraView.class.getSimpleName();

    private static final int TYPE_FLASH_AUTO = 0x100;
    private static final int TYPE_FLASH_ON = 0x101;
    private static final int TYPE_FLASH_OFF = 0x102;

    private static final int TYPE_CAMERA_FRONT = 0x200;
    private static final int TYPE_CAMERA_AFTER = 0x201;

    public final static int TYPE_PICTURE = 0x001;
    public final static int TYPE_VIDEO = 0x002;
    public final static int TYPE_SHORT = 0x003;
    public final static int TYPE_DEFAULT = 0x004;

    private int mCurrentFlashType = TYPE_FLASH_OFF;

    private int mfrontOrAfter = TYPE_CAMERA_AFTER;

    private Context mContext;
    private VideoView mVideoView;

    FocusView mFocusView;

    private MediaPlayer mMediaPlayer;
    /**
     * Width divided by height of the preview, taken on the first measure pass while still 0 and
     * then kept. It is passed to preview, open and capture calls; for example, a 1080x1920 preview
     * gives 0.5625.
     */
    private float screenProp = 0f;

    private Bitmap firstFrame;

    /* 展示焦点 */
    static public boolean showFocusView = false;

    /**
     * Lifecycle supplied through bindLifecycle, whose events drive onResume, onPause and cleanup.
     */
    private Lifecycle mBindLifeCycle;

    public JyCameraView(Context context) {
        this(context, null);
    }

    public JyCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JyCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.camera_layout_camera_view, this);
        mVideoView = view.findViewById(R.id.mVideoPreview);
    }

    /* 绑定生命周期 */
    public void bindLifecycle(Lifecycle lifecycle){
        this.mBindLifeCycle = lifecycle;

        // Maps ON_RESUME and ON_PAUSE to this view's onResume and onPause. On ON_DESTROY it drops
        // any queued restart, so the delayed open does not run for a destroyed screen.
        this.mBindLifeCycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if(Lifecycle.Event.ON_RESUME.equals(event)){
                    onResume();
                }

                if(Lifecycle.Event.ON_PAUSE.equals(event)){
                    onPause();
                }

                if(Lifecycle.Event.ON_DESTROY.equals(event)){
                    mHandler.removeMessages(CAMERA_RESTART);
                }
            }
        });
    }

    /* 是否展示焦点视图 */
    public boolean isShowFocusView() {
        return showFocusView;
    }

    /* 设置是否展示焦点视图 */
    public void setShowFocusView(boolean showFocusView) {
        // The flag is static, so changing it affects every JyCameraView instance at once.
        JyCameraView.showFocusView = showFocusView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float heightSize = mVideoView.getMeasuredHeight();
        float widthSize = mVideoView.getMeasuredWidth();

        LogUtil.saveLog("frameLayout heightSize:"+heightSize);
        LogUtil.saveLog("frameLayout widthSize:"+widthSize);

        // Only the first measurement sets the ratio; later passes keep it even if the size
        // changes.
        if (screenProp == 0) {
            screenProp = widthSize / heightSize;
        }
        // Registers this view for surface events, so surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive opening and releasing the camera. This runs on every measure
        // pass.
        mVideoView.getHolder().addCallback(this);
    }

    /**
     * 开始
     */
    public void onResume(){
        Log.i(TAG, "JyCameraView onResume");
        // Sensors are registered before the preview starts on the VideoView's holder, using the
        // saved ratio.
        CameraImpl.getInstance().registerSensorManager(mContext);
        CameraImpl.getInstance().doStartPreview(mVideoView.getHolder(), screenProp);
    }

    /**
     * 暂停
     */
    public void onPause() {
        Log.i(TAG, "JCameraView onPause");
        // Teardown order: stop any playing video, mark the preview as stopped, unregister sensors,
        // then destroy the shared camera interface.
        stopVideo();
        CameraImpl.getInstance().isPreview(false);
        CameraImpl.getInstance().unregisterSensorManager(mContext);
        CameraImpl.destroyCameraInterface();
    }

    public void stopVideo() {
        // Only a player that is currently playing is stopped, released and cleared; otherwise the
        // field is left as it is.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Message id for the delayed camera open handled by mHandler.
     */
    private static final int CAMERA_RESTART = 1;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The open is deferred 500 ms through the handler rather than run inline; surfaceDestroyed
        // cancels it if it is still pending.
        mHandler.sendMessageDelayed(CameraMessage.createMsg(CAMERA_RESTART), 500);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, normally
     * the UI thread, so doOpenCamera runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (CAMERA_RESTART == msg.what) {
                CameraImpl.getInstance().doOpenCamera(screenProp);
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHandler.sendMessageDelayed(CameraMessage.createMsg(CAMERA_RESTART), 500);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pending opens are cancelled before the camera is destroyed, so a delayed open cannot run
        // after the surface is gone.
        mHandler.removeMessages(CAMERA_RESTART);
        CameraImpl.getInstance().doDestroyCamera();
    }

    /**
     * 关闭摄像头预览
     */
    public void closeCamera() {
        CameraImpl.getInstance().doDestroyCamera();
    }

    /* ============= 拍照功能 ====================*/

    /**
     * 拍照保存到本地
     *
     * @param iTakePictureCallback TakePictureCallback
     */
    public void takePhoto(CameraImpl.TakePictureCallback iTakePictureCallback) {
        // Capture uses the same ratio that the preview was started with.
        CameraImpl.getInstance().takePicture(this.getContext(), screenProp, iTakePictureCallback);
    }

    /* 切换摄像头 */
    public void switchCamera(int cameraType) {
        CameraImpl.getInstance().switchCamera(mVideoView.getHolder(), cameraType);
    }

    /* 设置闪光灯模式 */
    public String changeFlashMode(String flashMode) {
        CameraImpl.getInstance().setFlashMode(flashMode);
        // Returns the requested mode as given; getFlashMode reads back what CameraImpl actually
        // holds.
        return flashMode;
    }

    /* 获取闪光灯模式 */
    public String getFlashMode() {
        return CameraImpl.getInstance().getFlashMode();
    }

    /* 自动对焦 */
    public void requestAutoFocus() {
        Context context = getContext();
        // Focuses on the screen centre, not the view centre; for example, a 1080x2340 screen gives
        // (540, 1170).
        float screenCenterX = ScreenUtil.getScreenWidth(context) / 2.0F;
        float screenCenterY = ScreenUtil.getScreenHeight(context) / 2.0F;
        CameraImpl.getInstance().handleFocus(context, screenCenterX, screenCenterY, null);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN requests focus, at view-relative touch coordinates. The start callback
        // draws the focus circle there, and success is ignored.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            performClick();
            CameraImpl.getInstance().handleFocus(getContext(), event.getX(), event.getY(), new CameraImpl.FocusCallback() {
                @Override
                public void start() {
                    addFocusViewAnimation(event.getX(), event.getY());
                }

                @Override
                public void focusSuccess() {

                }
            });
        }
        return super.onTouchEvent(event);
    }

    /**
     * 预览完成后自动对焦
     * @param context Context
     * @param duration 时长
     */
    public void focusAfterPreview(Context context, int duration) {
        float screenCenterX = ScreenUtil.getScreenWidth(context) / 2.0F;
        float screenCenterY = ScreenUtil.getScreenHeight(context) / 2.0F;
        // When CameraImpl reports the preview is ready, this waits duration milliseconds on the UI
        // thread, then focuses at the screen centre with the animated indicator.
        CameraImpl.getInstance().addPreviewListener(() -> {
            this.postDelayed(() -> {
                CameraImpl.getInstance().handleFocus(this.getContext(), screenCenterX, screenCenterY, new CameraImpl.FocusCallback() {
                    @Override
                    public void start() {
                        addFocusViewAnimation(screenCenterX, screenCenterY);
                    }

                    @Override
                    public void focusSuccess() {

                    }
                });
            }, duration);
        });
    }

    /**
     * 焦点动画
     */
    final void addFocusViewAnimation(float x, float y) {
        // Controlled by the static showFocusView flag; nothing is drawn while it is false.
        if (!showFocusView) {
            return;
        }

        // Reuses the indicator found by tag, or creates one. A reused indicator is detached and
        // re-added so it moves to the new point.
        mFocusView = this.findViewWithTag("FocusView");
        if (mFocusView == null) {
            mFocusView = new FocusView(this.getContext());
            mFocusView.setTag("FocusView");
        } else {
            this.removeView(mFocusView);
        }

        LinearLayout.LayoutParams layoutParams;
        // Square side is min(screenWidth, screenHeight) / 6; for example, 1080x2340 gives 180.
        layoutParams = new LinearLayout.LayoutParams(mFocusView.getRectWidth(mContext),
                mFocusView.getRectWidth(mContext));

        // Centres the square on (x, y): each margin is the coordinate minus half the side. With
        // side 180 and x = 500, leftMargin is 410.
        int viewWidth = layoutParams.width / 2;
        layoutParams.topMargin = (int) (y - viewWidth);
        layoutParams.leftMargin = (int) (x - viewWidth);

        addView(mFocusView, layoutParams);

        // The indicator is removed 800 ms after it is added.
        mFocusView.postDelayed(() -> removeView(mFocusView), 800);
    }

    /**
     * Draws a white stroked circle in the centre of its square and animates its radius from 50 to
     * 72 and back to 50 px.
     */
    public static class FocusView extends View {
        public static final String TAG = "FocusView";
        public static final int duration = 800;

        private final int default_size = 50;
        private final int mid_size = 72;
        private final float strokeWidth = 3f;

        private Paint mPaintOuter;
        private float mCurrentValue = default_size;
        private ValueAnimator mAnimatorOut;
        private int mRectWidth;

        public int getRectWidth(Context context) {
            int width = ScreenUtil.getScreenWidth(context);
            int height = ScreenUtil.getScreenHeight(context);
            return Math.min(width / 6, height / 6);
        }

        public FocusView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            mPaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintOuter.setColor(Color.WHITE);
            mPaintOuter.setStyle(Paint.Style.STROKE);
            mPaintOuter.setStrokeWidth(strokeWidth);
            mRectWidth = getRectWidth(context);
            // Keyframes are radii in pixels, and the animation starts immediately on construction.
            mAnimatorOut = ValueAnimator.ofFloat(default_size, mid_size, default_size);
            animatorFocus(mAnimatorOut);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The centre is half of mRectWidth; the radius is the current animated value.
            canvas.drawCircle(mRectWidth / 2f, mRectWidth / 2f, mCurrentValue, mPaintOuter);
        }

        private void animatorFocus(ValueAnimator animator) {
            animator.setDuration(duration);
            // A repeat count of 1 plays the animation twice, 1600 ms in total.
            animator.setRepeatCount(1);
            animator.addUpdateListener(animation -> {
                mCurrentValue = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }
}
