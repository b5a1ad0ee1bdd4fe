/*
 * Tests the face check that follows a photo of subtype CAR0811. A local FaceIdServer answers the
 * uploads. The Dart side starts either camera screen with a one-item picture tree, the server's
 * URL, a token, a location and an optional handler code. captureHandlerPhoto drives the screen up
 * to the answer dialog; each test then taps its button and checks what reaches Flutter through
 * onFaceResult. After each test the camera interface is destroyed and the server is stopped.
 */
package com.jy.camera;

import static com.jy.camera.TaiPingCameraTest.addCamera;
import static com.jy.camera.TaiPingCameraTest.feedFrame;
import static com.jy.camera.TaiPingCameraTest.fireSurfaceCreated;
import static com.jy.camera.TaiPingCameraTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;

import com.jy.camera.impl.CameraImpl;
import com.jy.eval.DartSide;
import com.jy.eval.camera.CameraPlugin;
import com.jy.host.FaceIdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    /**
     * Picture tree with one type, CAR08, and its only subtype, CAR0811, so the shutter takes a
     * photo of that subtype.
     */
    static final String TREE = "[{\"itemCode\":\"CAR08\",\"itemName\":\"查勘员\","
            + "\"list\":[{\"itemCode\":\"CAR0811\",\"itemName\":\"查勘员照片\"}]}]";

    DartSide dart;
    FaceIdServer server;

    @Before
    public void cameraAndServer() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Each test gets a new server; a test that stops it early sees the connection refused.
        server = FaceIdServer.start();
    }

    @After
    public void release() {
        // The CameraImpl instance is destroyed after each test, so the next test does not start
        // with it.
        CameraImpl.destroyCameraInterface();
        server.stop();
    }

    /** From the app's start: the Dart side opens the screen, one CAR0811 photo is taken; returns the answer dialog. */
    private AlertDialog captureHandlerPhoto(Class<? extends Activity> screen, String handlerCode) throws Exception {
        dart = new DartSide();
        // CameraActivity is opened through startCamera and the other screen through its own start
        // method; the arguments are passed as key/value pairs.
        dart.call(CameraPlugin.CHANNEL, screen == CameraActivity.class ? "startCamera" : "startTaiPingCamera",
                DartSide.args("reportNo", "R2024002", "location", "上海市黄浦区", "handlerName", "李四",
                        "picTreeDTOStr", TREE, "handlerCode", handlerCode, "token", "tk-9", "httpUrl", server.url(),
                        "longitude", "121.48", "latitude", "31.23"));
        // The activity is built from the intent that the call started, as the app would receive
        // it.
        Activity activity = Robolectric.buildActivity(screen, shadowOf(dart.activity).getNextStartedActivity())
                .setup().get();
        Camera camera;
        // CameraActivity exposes its camera field; the other screen's camera lives in the
        // CameraImpl instance and is read by reflection.
        if (activity instanceof CameraActivity) {
            fireSurfaceCreated(activity.findViewById(R.id.mSurfaceView));
            camera = ((CameraActivity) activity).mCamera;
        } else {
            fireSurfaceCreated(activity.findViewById(R.id.mVideoPreview));
            camera = ReflectionHelpers.getField(CameraImpl.getInstance(), "mCamera");
        }
        feedFrame(camera);
        // The static progress dialog is read before the tap. The wait then lasts until an alert
        // with a message is shown and the progress dialog has closed again.
        AlertDialog progress = ReflectionHelpers.getStaticField(screen, "progressDialog");
        activity.findViewById(R.id.mBtnTakeCamera).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null && !progress.isShowing());
        // The progress dialog must have been shown during the upload, not merely never opened.
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertEquals("CAR0811", ((Map<?, ?>) dart.invokedLast("onSavePhoto").arguments).get("imageSubtype"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void tap(AlertDialog dialog, String text) {
        // The label is checked before the click; idling the main looper then runs the click's
        // posted work, so the dialog is dismissed by the time of the check.
        assertEquals(text, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void handlerPhotoFromAppIsCheckedAndTheResultGoesToFlutter() throws Exception {
        AlertDialog answer = captureHandlerPhoto(TaiPingCameraActivity.class, "U1001");
        // With a handler code the server reports success, and nothing reaches Flutter until 确定 is
        // tapped.
        assertEquals("人脸识别成功", message(answer));
        assertNull(dart.invokedLast("onFaceResult"));
        tap(answer, "确定");

        Map<?, ?> face = (Map<?, ?>) dart.invokedLast("onFaceResult").arguments;
        // The result map keeps its insertion order: these thirteen keys, in this order.
        assertEquals(Arrays.asList("businessNo", "userCode", "imageName", "takePhotoTime", "longitude", "latitude",
                "address", "resultDegree", "resultCode", "resultDetail", "createTime", "remark", "imageUrl"),
                new ArrayList<>(face.keySet()));
        // The business number is the report number and the user code is the handler code; the
        // coordinates and address are as passed, and result code 1 means success.
        assertEquals("R2024002|U1001|121.48|31.23|上海市黄浦区|1", face.get("businessNo") + "|" + face.get("userCode")
                + "|" + face.get("longitude") + "|" + face.get("latitude") + "|" + face.get("address")
                + "|" + face.get("resultCode"));
        assertEquals(((Map<?, ?>) dart.invokedLast("onSavePhoto").arguments).get("imageName"), face.get("imageName"));
        // The photo time has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(((String) face.get("takePhotoTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // what the server found in the uploaded watermarked photo
        assertEquals("工号U1001的照片 jpeg 480x640", face.get("resultDetail"));
        // The token passed by the Dart side reaches the server with the upload.
        assertEquals("tk-9", server.lastToken);
    }

    @Test
    public void uploadWithoutHandlerCodeIsRejectedAndRetakeSendsTheAnswer() throws Exception {
        AlertDialog answer = captureHandlerPhoto(CameraActivity.class, null);
        // Without a handler code the server rejects the upload and the dialog shows its reason.
        // Tapping 重拍 still sends the result, with no user code and result code 0.
        assertEquals("人脸识别失败,请重拍 : 识别失败,缺少用户工号(userCode)", message(answer));
        tap(answer, "重拍");

        Map<?, ?> face = (Map<?, ?>) dart.invokedLast("onFaceResult").arguments;
        assertNull(face.get("userCode"));
        assertEquals("0|缺少用户工号(userCode)", face.get("resultCode") + "|" + face.get("resultDetail"));
    }

    @Test
    public void noServerListeningShowsTheFailureAndSendsNothing() throws Exception {
        server.stop();
        AlertDialog answer = captureHandlerPhoto(TaiPingCameraActivity.class, "U1001");
        // With nothing listening, the dialog shows the connection error, and no result is sent
        // even after 重拍.
        assertTrue(message(answer), message(answer).matches("人脸识别失败,请重拍 : .*Connection refused.*"));
        tap(answer, "重拍");
        assertNull(dart.invokedLast("onFaceResult"));
    }
}
