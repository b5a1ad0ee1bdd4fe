/*
 * Camera control panel. It inflates its layout into itself, looks up each button and turns clicks
 * into calls on listeners that the host sets later; a button whose listener was never set does
 * nothing. The view-state button keeps its own on/off flag, swaps its icon and reports the new
 * flag. The zoom slider's listener goes straight to the VerticalSeekBar. The shutter sound player
 * is created on first use and released when the view leaves the window.
 */
package com.jy.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jy.camera.R;

/**
 * 相机控制面板: 关闭、闪光灯、缩放、拍照、切换摄像头、显示/隐藏类型列表、照片预览
 */
public class ControlCameraView extends LinearLayout {

    private ImageView mBtnClose;
    private TextView mBtnLight;
    private VerticalSeekBar mSeekBar;
    private ImageView mBtnTakeCamera;
    private ImageView mBtnCameraSwitch;
    private TextView mBtnViewState;
    private ImageView mPreviewView;

    /**
     * These stay null until their setters run; click() checks for null, so the setters can be
     * called at any time after construction.
     */
    private ClickListener mCloseListener;
    private ClickListener mFlashModeListener;
    private ClickListener mSwitchCameraListener;
    private ClickListener mPreViewClickListener;
    private ClickListener mCaptureListener;
    private ViewStateChangeListener mViewStateChangeListener;

    /**
     * Starts true, so the first tap on the view-state button hides the list and shows the off
     * icon.
     */
    private boolean isShowOptionView = true; // 默认显示类型列表
    /**
     * Created lazily by shootSound and released in onDetachedFromWindow; null means no player is
     * held.
     */
    private MediaPlayer shootMP;

    public ControlCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        initView(context);
    }

    private void initView(Context context) {
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.camera_layout_control_view, this, true);
        mBtnClose = findViewById(R.id.mBtnClose);
        mBtnLight = findViewById(R.id.mBtnLight);
        mSeekBar = findViewById(R.id.seekbar);
        mBtnTakeCamera = findViewById(R.id.mBtnTakeCamera);
        mBtnCameraSwitch = findViewById(R.id.mBtnCameraSwitch);
        mBtnViewState = findViewById(R.id.mBtnViewState);
        mPreviewView = findViewById(R.id.mPreviewView);

        mBtnClose.setOnClickListener(v -> click(mCloseListener));
        mBtnLight.setOnClickListener(v -> click(mFlashModeListener));
        mBtnTakeCamera.setOnClickListener(v -> click(mCaptureListener));
        mBtnCameraSwitch.setOnClickListener(v -> click(mSwitchCameraListener));
        mPreviewView.setOnClickListener(v -> click(mPreViewClickListener));
        // The flag is flipped first, so the new icon and the listener both see the new state.
        mBtnViewState.setOnClickListener(v -> {
            isShowOptionView = !isShowOptionView;
            mBtnViewState.setBackgroundResource(isShowOptionView ? R.mipmap.camera_ic_on : R.mipmap.camera_ic_off);
            if (mViewStateChangeListener != null) {
                mViewStateChangeListener.onViewStateChange(isShowOptionView);
            }
        });
    }

    private void click(ClickListener listener) {
        if (listener != null) {
            listener.onClick();
        }
    }

    public void setCloseListener(ClickListener listener) {
        mCloseListener = listener;
    }

    public void setFlashModeListener(ClickListener listener) {
        mFlashModeListener = listener;
    }

    public void setSwitchCameraListener(ClickListener listener) {
        mSwitchCameraListener = listener;
    }

    public void setPreViewClickListener(ClickListener listener) {
        mPreViewClickListener = listener;
    }

    public void setCaptureListener(ClickListener listener) {
        mCaptureListener = listener;
    }

    public void setViewStateChangeListener(ViewStateChangeListener listener) {
        mViewStateChangeListener = listener;
    }

    /**
     * Unlike the click listeners, this one is not kept in a field: it is set on the seek bar at
     * once, and a later call replaces it there.
     */
    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * 显示最近拍摄的照片
     */
    public void setPreView(Bitmap bitmap) {
        mPreviewView.setImageBitmap(bitmap);
    }

    /**
     * 闪光灯按钮的显示(前置摄像头时隐藏)
     */
    public void setLightView(int visibility) {
        mBtnLight.setVisibility(visibility);
    }

    /**
     * 拍照声音(通知音量为 0 时不响)
     */
    public void shootSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // At zero notification volume nothing plays and no player is created.
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shootMP == null) {
                // MediaPlayer.create returns null when it cannot prepare the sound; the null check
                // below skips playback, and the next shot tries creating it again.
                shootMP = MediaPlayer.create(context, R.raw.camera_click);
            }
            if (shootMP != null) {
                shootMP.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shootMP != null) {
            // Nulling after release makes a later shootSound, for example after the view is
            // attached again, create a fresh player.
            shootMP.release();
            shootMP = null;
        }
    }

    public interface ClickListener {
        void onClick();
    }

    public interface ViewStateChangeListener {
        void onViewStateChange(boolean isShowOptionView);
    }
}
