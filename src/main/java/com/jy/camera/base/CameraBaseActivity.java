/*
 * Base for the camera screens. onCreate sets a full-screen, keep-screen-on, landscape window and
 * stacks two full-size layers: a JyCameraView underneath and, on top, the view the subclass
 * returns from setView(). The camera view is then bound to the activity lifecycle. The protected
 * photo, flash and switch methods only forward to that view, so they need onCreate to have run
 * first.
 */
package com.jy.camera.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jy.camera.impl.CameraImpl;
import com.jy.camera.view.JyCameraView;

/**
 * 相机页面基类: 全屏的 JyCameraView 在下, 子类 setView() 的界面在上
 */
public abstract class CameraBaseActivity extends AppCompatActivity {

    private JyCameraView mCameraView;

    /**
     * Called once inside onCreate, before setContentView; the returned view is added over the
     * camera view, so it must not already have a parent.
     */
    protected abstract View setView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        mCameraView = new JyCameraView(this);
        rootView.addView(mCameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so it draws above the camera preview in the FrameLayout.
        rootView.addView(setView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootView);
        // Bound only after setContentView, once the view is in the activity's layout.
        mCameraView.bindLifecycle(getLifecycle());
    }

    /**
     * 拍照
     */
    protected void takePhoto(CameraImpl.TakePictureCallback callback) {
        mCameraView.takePhoto(callback);
    }

    protected String getFlashMode() {
        return mCameraView.getFlashMode();
    }

    protected void changeFlashMode(String flashMode) {
        mCameraView.changeFlashMode(flashMode);
    }

    /**
     * 切换摄像头, -1 为前后切换
     */
    protected void switchCamera(int cameraType) {
        mCameraView.switchCamera(cameraType);
    }
}
