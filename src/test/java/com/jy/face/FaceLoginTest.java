/*
 * Tests Flutter's faceLogin call end to end: each test sends the call through DartSide, builds the
 * FaceActivity it started, fakes the surface and the camera preview, and follows the prompts on
 * screen. Frames are drawn as bitmaps and turned into NV21 bytes before they reach the camera's
 * preview callback. Background detection is awaited by polling log lines or the prompt text while
 * the main looper is idled. login must run first, because it sets every field the helpers read;
 * the path the activity returns must reach the pending reply only after its result is fed back to
 * the Dart-side activity.
 */
package com.jy.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import cn.tp.face.tpaiface.DebugHelper;
import cn.tp.face.tpaiface.LiveDectorImpl;
import cn.tp.face.tpaiface.LiveDectorTest;

import com.jy.eval.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** Face login from Flutter's faceLogin: FaceActivity on the front camera, frames fed as NV21. */
@RunWith(RobolectricTestRunner.class)
public class FaceLoginTest {
    /**
     * These fields are set by login and read by every helper, so each test calls login before
     * touching the surface or the camera.
     */
    private DartSide dart;
    private DartSide.Reply reply;
    private Intent started;
    private ActivityController<FaceActivity> controller;
    private FaceActivity face;

    /** Flutter asks for a face login on a phone with a front camera; the SDK is inited as once its licence holds. */
    private void login(int fromFlag) throws Exception {
        // Camera id 0 keeps CameraInfo's default facing, which is the back camera, so FaceActivity
        // has to find the front camera at id 1, with its 270 degree orientation.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // The detector is reached through a static field of FaceActivity, so it is initialised
        // before the activity is built.
        FaceActivity.ld.detector.init(LiveDectorImpl.VERSION, DebugHelper.get_model_folder(RuntimeEnvironment.getApplication()));
        dart = new DartSide();
        reply = dart.call("faceLogin", DartSide.args("fromFlag", fromFlag));
        // The popped request is kept in started because receiveResult later needs it to match the
        // result to this request.
        started = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and camera
        // exist before any frame is sent.
        controller = Robolectric.buildActivity(FaceActivity.class, started).setup();
        face = controller.get();
    }

    @After
    public void leave() {
        // The controller stays null if login failed before building the activity, and then there
        // is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The surface is ready: fired through the SurfaceView's holder, with a surface to preview on. */
    private void surfaceReady(int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(face.surfaceView).getFakeSurfaceHolder();
        Surface surface = new Surface();
        // The proxy answers getSurface with a real Surface and passes every other call to the fake
        // holder, so the activity can start its preview on it.
        SurfaceHolder ready = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(holder, args));
        // The loop runs over a copy, so a callback that adds or removes callbacks while it runs
        // does not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(ready);
            callback.surfaceChanged(ready, PixelFormat.RGBA_8888, width, height);
        }
    }

    private void frame(Bitmap picture) {
        // The bytes go to whichever preview callback FaceActivity last registered on its camera.
        shadowOf(face.camera).invokePreviewCallback(nv21(picture));
    }

    /** Hands the camera a frame and waits until the detector has begun on it (two detections logged). */
    private void show(Bitmap picture) throws InterruptedException {
        // Log lines are counted before the frame, so only detections logged after it count toward
        // the two awaited.
        int detections = ShadowLog.getLogsForTag("DFD").size();
        frame(picture);
        waitFor(() -> face.isFinishing() || ShadowLog.getLogsForTag("DFD").size() >= detections + 2);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 seconds of real time, and a timeout fails with the prompt shown at
        // that moment.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out at: " + text(), System.currentTimeMillis() < end);
            // The sleep gives background threads real time, and idling the looper then runs the UI
            // updates they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForText(String text) throws InterruptedException {
        // A prefix match also accepts a prompt that continues with more text.
        waitFor(() -> text().startsWith(text));
    }

    private String text() {
        return ((TextView) face.findViewById(R.id.tv)).getText().toString();
    }

    private static Bitmap wall(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A plain opaque colour gives a frame with no face in it.
        bitmap.eraseColor(0xFF9AA8B8);
        return bitmap;
    }

    /** The front camera's landscape frame of an upright 480x640 picture (FaceActivity turns it back by 270). */
    private static Bitmap sensor(Bitmap upright) {
        Matrix matrix = new Matrix();
        // The 90 degree turn swaps the sides, so a 480x640 picture becomes a 640x480 frame.
        matrix.postRotate(90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
    }

    /**
     * Builds NV21: a full-size Y plane of w*h bytes, then interleaved V,U pairs at half
     * resolution, w*h*3/2 bytes in all. For 640x480 that is 307200 + 153600 = 460800.
     */
    private static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = (argb[i] >> 16) & 255, g = (argb[i] >> 8) & 255, b = argb[i] & 255;
            // These are the integer BT.601 RGB-to-YUV formulas. The byte cast stores values above
            // 127 as negative bytes, which read back as the same unsigned values.
            yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            // Only the pixel at an even row and even column of each 2x2 block gives chroma. With
            // w=4, pixel 10 (row 2, column 2) writes at 16 + 1*4 + 2 = 22, with V there and U at
            // 23. The sizes used here are all even.
            if ((i / w) % 2 == 0 && i % 2 == 0) {
                int vu = w * h + (i / w / 2) * w + i % w;
                yuv[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                yuv[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return yuv;
    }

    /** The photo FaceActivity handed back reaches Flutter's pending faceLogin. */
    private void assertHandedBack(int width, int height) throws IOException {
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
        Intent result = shadowOf(face).getResultIntent();
        String path = result.getStringExtra("facePath");
        String elp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/elp/";
        // The path must be a numbered JPEG directly under the elp folder on external storage.
        assertTrue(path, Pattern.matches(Pattern.quote(elp) + "\\d+_face\\.jpg", path));
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        // Flutter must not hear back before the activity result is delivered.
        assertFalse(reply.replied);
        shadowOf(dart.activity).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(path, reply.value);
    }

    @Test
    public void livenessLoginGuidesTheFaceInAndRepliesWithItsPhoto() throws Exception {
        login(0);
        // This first frame arrives before the surface is ready.
        frame(sensor(wall(480, 640)));
        surfaceReady(640, 480);
        waitForText("没有检测到人脸");
        View mask = face.findViewById(R.id.id_maskView);
        Bitmap shot = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(shot));
        // The corner pixel must be opaque white and the centre see-through, which shows a round
        // window in the mask.
        assertEquals("masked", Color.WHITE, shot.getPixel(2, 2));
        assertEquals("round window", Color.TRANSPARENT, shot.getPixel(mask.getWidth() / 2, mask.getHeight() / 2));

        show(sensor(LiveDectorTest.face(480, 640, 240, 320, 100, false)));
        waitForText("请再靠近些");

        // a close face shaking its head and opening and shutting its mouth, whichever action was asked for
        Bitmap[] moves = {
            sensor(LiveDectorTest.face(480, 640, 150, 320, 200, false)),
            sensor(LiveDectorTest.face(480, 640, 330, 320, 200, false)),
            sensor(LiveDectorTest.face(480, 640, 240, 320, 200, true)),
            sensor(LiveDectorTest.face(480, 640, 240, 320, 200, false)),
        };
        // The four moves are cycled for at most 200 frames and stop once the activity finishes.
        for (int i = 0; i < 200 && !face.isFinishing(); i++) {
            show(moves[i % moves.length]);
        }
        assertTrue(face.isFinishing());
        assertEquals("正在验证,请稍后", text());
        // The returned photo is upright, 480x640, even though the frames were landscape.
        assertHandedBack(480, 640);
    }

    @Test
    public void singlePhotoLoginStopsOnAFaceAndSubmitsIt() throws Exception {
        login(1);
        // Unlike the liveness test, this frame goes in unrotated, and the photo returned keeps its
        // 320x240 size.
        frame(LiveDectorTest.face(320, 240, 160, 120, 90, false));
        surfaceReady(320, 240);
        waitForText("请确认是否要将当前照片作为底片");
        assertFalse(shadowOf(face.camera).isPreviewing());
        assertEquals(View.VISIBLE, face.btLayout.getVisibility());
        assertEquals(View.GONE, face.imageView.getVisibility());

        // The second button submits the held photo.
        face.btLayout.getChildAt(1).performClick();
        assertTrue(face.isFinishing());
        assertHandedBack(320, 240);
    }

    @Test
    public void completingBeforeAnyPhotoWasTakenHandsNoPathBack() throws Exception {
        login(1);
        // With no photo taken, completing finishes the activity with RESULT_CANCELED.
        face.toComplete(null);
        assertTrue(face.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face).getResultCode());
    }

    @Test
    public void whenTheFaceLeavesDuringTheHoldContinueStartsThePreviewAgain() throws Exception {
        login(1);
        Bitmap picture = LiveDectorTest.face(320, 240, 160, 120, 90, false);
        frame(picture);
        surfaceReady(320, 240);
        waitForText("已检测到人脸信息");
        // A faceless frame arrives while the detected face is being held.
        frame(wall(320, 240));
        waitForText("当前照片没有检测到人脸，请选择继续识别");
        assertEquals(View.VISIBLE, face.btLayout.getVisibility());

        // The first button continues: it restarts the preview, hides the buttons and shows the
        // image view again.
        face.btLayout.getChildAt(0).performClick();
        assertTrue(shadowOf(face.camera).isPreviewing());
        assertEquals(View.GONE, face.btLayout.getVisibility());
        assertEquals(View.VISIBLE, face.imageView.getVisibility());
        frame(picture);
        waitForText("已检测到人脸信息");
        assertFalse(face.isFinishing());
    }
}
