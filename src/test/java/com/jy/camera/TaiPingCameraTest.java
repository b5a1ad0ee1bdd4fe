/*
 * Robolectric tests of the camera screen as started from the Dart side. Each test registers fake
 * back and front cameras, sends startTaiPingCamera through CameraPlugin with a two-level photo
 * catalogue, fires the surface callbacks, and then drives the buttons and lists. The static
 * helpers here (camera registration, the start call, surface creation, a grey NV21 frame and a
 * polling wait) are also used by PreviewTest. A capture answers asynchronously, so tests poll the
 * calls recorded on the Dart side until onSavePhoto arrives, then decode the saved file to check
 * its size and watermark. The camera singleton is destroyed after each test.
 */
package com.jy.camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jy.camera.impl.CameraImpl;
import com.jy.camera.utils.BitmapUtils;
import com.jy.eval.DartSide;
import com.jy.eval.camera.CameraPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TaiPingCameraTest {
    /**
     * Catalogue JSON with three first-level entries. The first has a signId and two children, the
     * second has one child and no sign, and the third has an empty child list, which firstIndex 2
     * selects.
     */
    static final String TREE = "[{\"signId\":\"S1\",\"signName\":\"标的车\",\"itemCode\":\"CAR01\",\"itemName\":\"车辆照片\","
            + "\"list\":[{\"itemCode\":\"CAR0101\",\"itemName\":\"车头\"},{\"itemCode\":\"CAR0102\",\"itemName\":\"车尾\"}]},"
            + "{\"itemCode\":\"DOC\",\"itemName\":\"单证\",\"list\":[{\"itemCode\":\"DOC01\",\"itemName\":\"驾驶证\"}]},"
            + "{\"itemCode\":\"EMPTY\",\"itemName\":\"空目录\",\"list\":[]}]";

    /**
     * Set by openAndPreview and read by the list and click helpers, so those helpers need
     * openAndPreview or an explicit build to run first.
     */
    DartSide dart;
    TaiPingCameraActivity activity;

    @Before
    public void cameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void releaseCamera() {
        CameraImpl.destroyCameraInterface();
    }

    /**
     * Every camera gets sensor orientation 90; with a 640x480 frame, the tests expect photos saved
     * in portrait as 480x640.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The Dart side calls CameraPlugin; returns the Intent of the started screen. */
    static Intent startFromApp(DartSide dart, String method, int firstIndex, int secIndex) {
        // Sends the call on CameraPlugin's channel with fixed report, location, handler and
        // catalogue arguments; firstIndex and secIndex pick the first- and second-level entries
        // selected at start.
        DartSide.Reply reply = dart.call(CameraPlugin.CHANNEL, method, DartSide.args("reportNo", "R2024001",
                "location", "中国上海市浦东新区", "handlerName", "张三", "picTreeDTOStr", TREE,
                "firstIndex", firstIndex, "secIndex", secIndex));
        // The plugin must have answered before the started Intent is read.
        assertTrue(reply.replied);
        // The plugin starts the camera screen from the DartSide's activity, so that activity's
        // next started Intent is the one used to build the camera screen.
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    static void fireSurfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterating over a copy keeps the loop valid if a callback adds or removes callbacks on
        // the holder.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera is opened after a delay on the main looper, so one second of looper time is
        // run to let the open happen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** One grey NV21 preview frame (Y=100, neutral chroma). */
    static void feedFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 stores a full-size Y plane followed by interleaved chroma at half that size; for
        // 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 100 everywhere, with chroma at 128 (no colour), gives a uniform grey frame.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 100);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart (about ten seconds), and idles the main looper each
        // round so that results posted back by the capture are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** The photo is the frame (grey) with the watermark's boxes and text in the bottom-left corner. */
    static void assertWatermarkedFrame(String path, int width, int height) {
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        // The centre pixel's red channel must be within 7 of 98, the grey that luma 100 becomes
        // after colour conversion and JPEG compression.
        assertTrue(Math.abs(Color.red(photo.getPixel(width / 2, height / 2)) - 98) < 8);
        int marked = 0;
        // Scans a 58 by 55 pixel block near the bottom-left corner. A pixel counts if it is
        // coloured (blue and red differ by more than 20) or bright (red above 150). Plain grey
        // frame pixels are neither, so more than 50 counted pixels means the watermark was drawn
        // there.
        for (int x = 2; x < 60; x++) {
            for (int y = height - 60; y < height - 5; y++) {
                int pixel = photo.getPixel(x, y);
                marked += Math.abs(Color.blue(pixel) - Color.red(pixel)) > 20 || Color.red(pixel) > 150 ? 1 : 0;
            }
        }
        assertTrue(marked > 50);
    }

    /**
     * Starts the camera screen with the given catalogue selection and creates its surface so the
     * camera opens. Returns the android Camera read from the singleton's private mCamera field.
     */
    private Camera openAndPreview(int firstIndex, int secIndex) {
        dart = new DartSide();
        activity = Robolectric.buildActivity(TaiPingCameraActivity.class,
                startFromApp(dart, "startTaiPingCamera", firstIndex, secIndex)).setup().get();
        fireSurfaceCreated(activity.findViewById(R.id.mVideoPreview));
        return ReflectionHelpers.getField(CameraImpl.getInstance(), "mCamera");
    }

    private RecyclerView list(int id) {
        // Idles the main looper so pending adapter updates and layout finish before the
        // RecyclerView is read.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(id);
    }

    private static View item(RecyclerView list, int position) {
        // Only laid-out positions have a view holder, so list must be called after the last change
        // that affects the lists.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void captureFromAppSavesWatermarkedPhotoAndSendsItToFlutter() throws Exception {
        // Indices 0 and 1 select the first first-level entry and its second child.
        Camera camera = openAndPreview(0, 1);
        assertTrue(shadowOf(camera).isPreviewing());
        RecyclerView types = list(R.id.mRvImageType);
        RecyclerView subTypes = list(R.id.mRvImageSubType);
        // All three first-level entries are listed, including the one with an empty child list.
        assertEquals(3, types.getAdapter().getItemCount());
        assertTrue(item(types, 0).isSelected());
        assertEquals("车尾", ((TextView) item(subTypes, 1)).getText().toString());
        assertTrue(item(subTypes, 1).isSelected() && !item(subTypes, 0).isSelected());

        feedFrame(camera);
        activity.findViewById(R.id.mBtnTakeCamera).performClick();
        waitUntil(() -> dart.invokedLast("onSavePhoto") != null);

        Map<?, ?> photo = (Map<?, ?>) dart.invokedLast("onSavePhoto").arguments;
        // The key order is checked too, so the map sent to Dart must keep insertion order.
        assertEquals(Arrays.asList("imageType", "imageTypeName", "imageSubtype", "imageSubtypeName", "imageName",
                "imagePath", "signId", "signName"), new ArrayList<>(photo.keySet()));
        assertEquals("CAR01|车辆照片|CAR0102|车尾|S1|标的车", photo.get("imageType") + "|" + photo.get("imageTypeName")
                + "|" + photo.get("imageSubtype") + "|" + photo.get("imageSubtypeName") + "|" + photo.get("signId")
                + "|" + photo.get("signName"));
        String path = (String) photo.get("imagePath");
        // Photos go under jyds/img/ plus the report number on external storage, and each file name
        // is 13 digits followed by .jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "jyds/img/R2024001");
        assertEquals(new File(dir, (String) photo.get("imageName")).getPath(), path);
        assertTrue(((String) photo.get("imageName")).matches("\\d{13}\\.jpg"));
        // 640x480 frame, device held upright: a portrait photo
        assertWatermarkedFrame(path, 480, 640);
        // After a capture, the preview thumbnail shows an image.
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.mPreviewView)).getDrawable());
    }

    @Test
    public void tappingFirstLevelShowsItsChildrenWithTheFirstChecked() {
        openAndPreview(0, 1);
        item(list(R.id.mRvImageType), 1).performClick();
        RecyclerView types = list(R.id.mRvImageType);
        RecyclerView subTypes = list(R.id.mRvImageSubType);
        assertTrue(item(types, 1).isSelected() && !item(types, 0).isSelected());
        assertEquals(1, subTypes.getAdapter().getItemCount());
        assertEquals("驾驶证", ((TextView) item(subTypes, 0)).getText().toString());
        assertTrue(item(subTypes, 0).isSelected());
    }

    @Test
    public void controlsCycleFlashSwitchCameraZoomAndToggleLists() {
        Camera camera = openAndPreview(0, 0);
        View light = activity.findViewById(R.id.mBtnLight);
        // Starting from off, three taps on the light button step the flash through on and torch,
        // then back to off.
        StringBuilder modes = new StringBuilder(CameraImpl.getInstance().getFlashMode());
        for (int i = 0; i < 3; i++) {
            light.performClick();
            modes.append('>').append(CameraImpl.getInstance().getFlashMode());
        }
        assertEquals("off>on>torch>off", modes.toString());

        // Zoom support and a maximum zoom of 30 are set on the camera's parameters before the seek
        // bar is moved.
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 30);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(20);
        // Progress 20 maps to zoom 20, while progress 80 is held at the maximum of 30.
        assertEquals(20, camera.getParameters().getZoom());
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(80);
        assertEquals(30, camera.getParameters().getZoom());

        // Switching to the front camera (id 1) hides the flash button; switching back to id 0
        // shows it again.
        activity.findViewById(R.id.mBtnCameraSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, light.getVisibility());
        activity.findViewById(R.id.mBtnCameraSwitch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, light.getVisibility());

        // The view-state button hides both catalogue lists, and a second tap shows the
        // second-level list again.
        activity.findViewById(R.id.mBtnViewState).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.mVgImgType).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mVgImgSubType).getVisibility());
        activity.findViewById(R.id.mBtnViewState).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mVgImgSubType).getVisibility());

        activity.findViewById(R.id.mBtnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureUnderAnEmptySecondLevelSaysTheCatalogueFailed() {
        // firstIndex 2 selects the entry whose child list is empty, so there is no second-level
        // item to file the photo under.
        Camera camera = openAndPreview(2, 0);
        feedFrame(camera);
        activity.findViewById(R.id.mBtnTakeCamera).performClick();
        assertEquals("目录初始化失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewBeforeAnyPhotoAsksForAPhoto() {
        openAndPreview(0, 0);
        // With no photo taken, tapping the preview shows a toast and starts no activity.
        activity.findViewById(R.id.mPreviewView).performClick();
        assertEquals("请先拍摄照片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void captureUnderAFirstLevelWithoutSubListSaysTheCatalogueFailed() {
        // The catalogue extra is overwritten after the plugin has built the Intent, with one
        // first-level entry that has no list key at all.
        Intent intent = startFromApp(new DartSide(), "startTaiPingCamera", 0, 0)
                .putExtra("picTreeDTOStr", "[{\"itemCode\":\"DOC\",\"itemName\":\"单证\"}]");
        activity = Robolectric.buildActivity(TaiPingCameraActivity.class, intent).setup().get();
        // The toast is expected even though no surface was created and no frame was fed.
        activity.findViewById(R.id.mBtnTakeCamera).performClick();
        assertEquals("目录初始化失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surfaceGoneBeforeTheDelayedOpenLeavesTheCameraClosed() {
        activity = Robolectric.buildActivity(TaiPingCameraActivity.class,
                startFromApp(new DartSide(), "startTaiPingCamera", 0, 0)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.mVideoPreview))
                .getFakeSurfaceHolder();
        // Each callback sees the surface created and then destroyed at once, before the delayed
        // open has run.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        // After the delay has passed, the singleton must still hold no camera.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ReflectionHelpers.getField(CameraImpl.getInstance(), "mCamera"));
    }

    @Test
    public void aLargeDetailedPhotoIsSavedAtTheLowestQuality() {
        // black-and-white pixel noise: a JPEG over 200 KB even at quality 0
        int[] noise = new Random(1).ints(2000 * 1500).map(i -> 0xff000000 | ((i >> 7) & 0x010101) * 0xff).toArray();
        Bitmap photo = Bitmap.createBitmap(noise, 2000, 1500, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "large.jpg");
        // The file must decode back at its full width of 2000, so the size limit is met by
        // lowering quality rather than by scaling the image down.
        BitmapUtils.compressImageQuality(photo, file.getPath());
        assertEquals(2000, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }
}
