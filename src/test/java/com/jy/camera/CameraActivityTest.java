/*
 * Tests CameraActivity started the way the app starts it. Each test registers a back camera,
 * builds the activity from the intent that the Dart side's startCamera call starts, fires the
 * creation of the preview surface and then taps the control buttons. Helpers shared with the other
 * camera screen's tests add cameras, feed a preview frame and wait for background work. The checks
 * cover the saved photo and the map sent to Flutter, flash cycling only when a flash feature
 * exists, the toasts for a single camera and for a camera that is busy, and switching to the front
 * camera.
 */
package com.jy.camera;

import static com.jy.camera.TaiPingCameraTest.addCamera;
import static com.jy.camera.TaiPingCameraTest.assertWatermarkedFrame;
import static com.jy.camera.TaiPingCameraTest.feedFrame;
import static com.jy.camera.TaiPingCameraTest.fireSurfaceCreated;
import static com.jy.camera.TaiPingCameraTest.startFromApp;
import static com.jy.camera.TaiPingCameraTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.jy.eval.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Set by openAndPreview; the tests read them afterwards.
     */
    DartSide dart;
    CameraActivity activity;

    @Before
    public void oneBackCamera() {
        // Camera 0 faces back; a test that needs a front camera adds id 1 itself.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** A phone's feature list (Robolectric's is empty: null). */
    private static void addFeature(String feature) {
        // Registers a system feature, so that package manager feature queries report it.
        FeatureInfo info = new FeatureInfo();
        info.name = feature;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(info);
    }

    private Camera openAndPreview() {
        dart = new DartSide();
        activity = Robolectric.buildActivity(CameraActivity.class, startFromApp(dart, "startCamera", 0, 0))
                .setup().get();
        // The camera is read only after the surface callback, which is where the tests expect the
        // preview to be running.
        fireSurfaceCreated(activity.findViewById(R.id.mSurfaceView));
        return activity.mCamera;
    }

    private void assertIcon(int expectedResId, View view) {
        // Constant states are compared because each getDrawable call returns a new Drawable, while
        // drawables of the same resource share one state.
        assertSame(activity.getDrawable(expectedResId).getConstantState(), view.getBackground().getConstantState());
    }

    @Test
    public void captureFromAppSavesWatermarkedPhotoShowsItAndSendsItToFlutter() throws Exception {
        Camera camera = openAndPreview();
        assertTrue(shadowOf(camera).isPreviewing());
        // A preview frame is fed before the shutter tap. The save runs in the background, so the
        // test waits for the onSavePhoto call back to Flutter.
        feedFrame(camera);
        activity.findViewById(R.id.mBtnTakeCamera).performClick();
        waitUntil(() -> dart.invokedLast("onSavePhoto") != null);

        Map<?, ?> photo = (Map<?, ?>) dart.invokedLast("onSavePhoto").arguments;
        // The first type and subtype of the picture tree are used: CAR01, CAR0101 and 车头.
        assertEquals("CAR01|CAR0101|车头", photo.get("imageType") + "|" + photo.get("imageSubtype") + "|"
                + photo.get("imageSubtypeName"));
        String path = (String) photo.get("imagePath");
        // The photo is stored under jyds/img, in a folder named by report number R2024001, under
        // its imageName.
        assertTrue(path.endsWith("/jyds/img/R2024001/" + photo.get("imageName")));
        assertTrue(new File(path).isFile());
        // landscape screen, device upright (orientation 0): turned to portrait
        assertWatermarkedFrame(path, 480, 640);
        // The preview thumbnail now shows the new photo.
        assertNotNull(((ImageView) activity.findViewById(R.id.mPreviewView)).getDrawable());
    }

    @Test
    public void flashButtonCyclesModesAndIconsOnlyWhereThereIsAFlash() {
        // With the camera feature but no flash feature, a tap only shows a toast and the icon
        // stays off.
        addFeature(PackageManager.FEATURE_CAMERA);
        Camera camera = openAndPreview();
        View light = activity.findViewById(R.id.mBtnLight);
        light.performClick();
        assertEquals("手机不支持闪光灯，无法设置", ShadowToast.getTextOfLatestToast());
        assertIcon(R.mipmap.camera_ic_light_off, light);

        addFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Once the flash feature exists, each tap steps on, then torch, then off; on and torch
        // both show the on icon.
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertIcon(R.mipmap.camera_ic_light_on, light);
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertIcon(R.mipmap.camera_ic_light_on, light);
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertIcon(R.mipmap.camera_ic_light_off, light);
    }

    @Test
    public void switchWithOneCameraSaysSoAndCloseFinishes() {
        openAndPreview();
        // With only one camera, switching shows a toast saying only the back camera is supported,
        // and close finishes the activity.
        activity.findViewById(R.id.mBtnCameraSwitch).performClick();
        assertEquals("您的设备只支持后置摄像头", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.mBtnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraHeldElsewhereSaysItCannotOpenAndCloses() {
        // Opening camera 0 here first leaves it held, so the activity's own open fails; it shows a
        // toast and finishes.
        Camera.open(0);
        openAndPreview();
        assertEquals("打开摄像头失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchToTheFrontCameraPreviewsAndFocusesIt() {
        // With a front camera at id 1, switching opens it, starts its preview and asks it to
        // autofocus.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        openAndPreview();
        activity.findViewById(R.id.mBtnCameraSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.mCamera).isPreviewing() && shadowOf(activity.mCamera).hasRequestedAutoFocus());
    }
}
