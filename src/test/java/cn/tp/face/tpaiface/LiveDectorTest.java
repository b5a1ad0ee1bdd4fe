/*
 * Tests the face SDK's detector on pictures painted by face(): a skin-coloured oval with two dark
 * eyes and a mouth on a plain wall colour, so the face's place and size are known exactly. Before
 * each test a LiveDector is made and its detector is initialised directly with the model folder,
 * without the licence step. One test goes through init instead, to show what a refused licence
 * leaves behind. Other tests check the face boxes and their drawing, the action list, head turns
 * and nods over successive requests, the storage folder chooser, the config file helpers and
 * rotation.
 */
package cn.tp.face.tpaiface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jy.eval.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The face SDK's detector on drawn pictures; its native part is the C stand-in (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class LiveDectorTest {
    /**
     * Opaque ARGB colours: SKIN fills the face oval, WALL the background, and DARK the eyes and
     * mouth.
     */
    static final int SKIN = 0xFFE0AC8C, WALL = 0xFF9AA8B8, DARK = 0xFF301818;

    /** A w x h picture of a face fw wide and 1.3 fw high centred at cx, cy, its mouth open or shut. */
    public static Bitmap face(int w, int h, int cx, int cy, int fw, boolean mouthOpen) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(WALL);
        Paint paint = new Paint();
        // The face is 1.3 times as high as it is wide; for example fw 160 at cy 200 gives fh 208
        // and spans y 96 to 304, the bounds the first test expects.
        float fh = fw * 1.3f;
        paint.setColor(SKIN);
        canvas.drawOval(new RectF(cx - fw / 2f, cy - fh / 2, cx + fw / 2f, cy + fh / 2), paint);
        paint.setColor(DARK);
        for (int side = -1; side <= 1; side += 2) {
            // Each eye sits 0.2 fw to one side of the centre and 0.12 fh above it, and is 0.12 fw
            // wide and 0.06 fw high.
            float ex = cx + side * fw * 0.2f, ey = cy - fh * 0.12f;
            canvas.drawOval(new RectF(ex - fw * 0.06f, ey - fw * 0.03f, ex + fw * 0.06f, ey + fw * 0.03f), paint);
        }
        // The mouth is 0.4 fw wide, 0.3 fh below the centre; open it is 0.16 fh high, shut only 2
        // pixels.
        float my = cy + fh * 0.3f, mh = mouthOpen ? fh * 0.08f : 1;
        canvas.drawOval(new RectF(cx - fw * 0.2f, my - mh, cx + fw * 0.2f, my + mh), paint);
        return bitmap;
    }

    private LiveDector ld;
    private String folder;

    @Before
    public void initBehindTheLicence() throws Exception {
        ld = new LiveDector();
        // The same folder is used again by the licence test.
        folder = DebugHelper.get_model_folder(RuntimeEnvironment.getApplication());
        // what LiveDectorImpl.init does once the licence holds
        ld.detector.init(LiveDectorImpl.VERSION, folder);
    }

    /**
     * A new request is built per call, but consecutive calls with the same action id add up in the
     * detector, and a new id starts over, as the head-turn test shows.
     */
    private LiveDectorResult detect(int action, Bitmap picture) {
        LiveDectorRequest request = new LiveDectorRequest();
        request.action_id = action;
        request.image_rgb = picture;
        return ld.detect_face(request);
    }

    @Test
    public void detectFaceFindsTheFaceBoxAndDrawFaceMarksItOnACopy() {
        // A 640x480 picture with a face 160 wide at (400, 200): the small box should be x 320 to
        // 480 and y 96 to 304, within 8 pixels either way.
        Bitmap picture = face(640, 480, 400, 200, 160, false);
        LiveDectorResult result = ld.detect_face(picture);

        Rect box = result.get_small_face();
        assertEquals(320, box.left, 8);
        assertEquals(480, box.right, 8);
        assertEquals(96, box.top, 8);
        assertEquals(304, box.bottom, 8);
        assertTrue(result.get_large_face().contains(box) && result.get_large_face().width() > box.width());
        // Centre x 400 lies right of the picture's middle at 320, so yaw must be positive.
        assertTrue("face right of the centre", result.points.yaw() > 0);
        assertTrue("skin share", result.points.photo0 > 600);
        // The points report a width of 320 for the 640-wide picture, half the input.
        assertEquals(320, result.points.image_width);

        Bitmap drawn = ld.draw_face(picture, result);
        // draw_face returns a new bitmap: row 200 is red at the small box's left edge and blue at
        // the large box's left edge, while the picture passed in stays unmarked.
        assertNotSame(picture, drawn);
        assertEquals(Color.RED, drawn.getPixel(box.left, 200));
        assertEquals(Color.BLUE, drawn.getPixel(result.get_large_face().left, 200));
        assertNotEquals(Color.RED, picture.getPixel(box.left, 200));

        // The first three actions offered must be yaw, pitch and mouth, in that order.
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = ld.get_action_list().items.get(i).id;
        }
        assertArrayEquals(new int[] {LiveDector.ACTION_ID_YAW, LiveDector.ACTION_ID_PITCH, LiveDector.ACTION_ID_MOUTH}, ids);
    }

    @Test
    public void withTheLicenceRefusedNoFaceIsFound() {
        DartSide dart = new DartSide();
        LiveDector refused = new LiveDector();
        try {
            // init with these credentials must throw with "licence refused"; detect_face still
            // returns a result afterwards, with license_status 1 and an empty face box.
            refused.init(dart.activity, folder, "用户名1", "密码1");
            fail("the licence check let it pass");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("licence refused"));
        }
        LiveDectorResult result = refused.detect_face(face(640, 480, 320, 240, 200, false));
        assertEquals(1, result.points.license_status);
        assertEquals(0, result.get_small_face().width());
    }

    @Test
    public void theFolderChooserWalksTheStorageFolders() throws Exception {
        // Creates sdcard/tp/aiface and the file tp/face.jpg, then opens the chooser. Tapping "tp"
        // enters it, where only ".." and "aiface" are listed, not the jpg; tapping ".." at index 0
        // goes back to the storage root.
        File sdcard = Environment.getExternalStorageDirectory();
        assertTrue(new File(sdcard, "tp/aiface").mkdirs());
        assertTrue(new File(sdcard, "tp/face.jpg").createNewFile());
        DebugHelper.selectFolder(new DartSide().activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        shadowOf(list).performItemClick(items(list).indexOf("tp"));
        assertEquals(new File(sdcard, "tp").getAbsolutePath(), shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("..", "aiface"), items(list));
        shadowOf(list).performItemClick(0);
        assertEquals(sdcard.getAbsolutePath(), shadowOf(dialog).getTitle());
    }

    /**
     * Copies every adapter item into a list, so the dialog's entries can be searched and compared.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void headTurnsCountOnlyBothWaysAndStartOverWithANewAction() {
        // The face starts centred and then moves left to cx 100, which is one direction only, so
        // there is no yaw yet. Moving right to cx 220 completes the turn both ways: the yaw range
        // goes past -100 and 100, there is no pitch, all three frames count as genuine, and the
        // yaw action passes.
        detect(LiveDector.ACTION_ID_YAW, face(320, 240, 160, 120, 80, false));
        assertFalse(detect(LiveDector.ACTION_ID_YAW, face(320, 240, 100, 120, 80, false)).points.is_yaw());
        LiveDectorResult right = detect(LiveDector.ACTION_ID_YAW, face(320, 240, 220, 120, 80, false));
        assertTrue(right.points.is_yaw());
        assertTrue(right.points.yaw_min() < -100 && right.points.yaw_max() > 100);
        assertFalse(right.points.is_pitch());
        assertEquals(3, right.points.genuine_true_count);
        assertTrue(right.get_action_result(LiveDector.ACTION_ID_YAW).action_result);

        // Switching to the pitch action starts over: yaw is false again although the face is still
        // on the right. Moving up to cy 70 and then down to cy 170 counts as the nod.
        assertFalse(detect(LiveDector.ACTION_ID_PITCH, face(320, 240, 220, 120, 80, false)).points.is_yaw());
        detect(LiveDector.ACTION_ID_PITCH, face(320, 240, 160, 70, 80, false));
        assertTrue(detect(LiveDector.ACTION_ID_PITCH, face(320, 240, 160, 170, 80, false)).points.is_pitch());
    }

    @Test
    public void selfTestConfigFileAndRotateRunOnTheSdk() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ld.test(activity);
        Properties props = new Properties();
        // Detect-genuine is saved as 0 and read back; after delete_config, reading gives empty
        // properties. The self-test also leaves a logs folder beside the model folder.
        props.setProperty(DlibFaceDetector.DETECT_GENUINE_KEY, "0");
        DebugHelper.saveConfig(activity, props);
        assertEquals("0", DebugHelper.read_config(activity).getProperty(DlibFaceDetector.DETECT_GENUINE_KEY));
        DebugHelper.delete_config(activity);
        assertTrue(DebugHelper.read_config(activity).isEmpty());
        assertTrue(new File(new File(folder).getParent(), "logs").isDirectory());
        // The emulated storage prefix is rewritten to /storage/sdcard0, and the rest of the path
        // is kept.
        assertEquals("/storage/sdcard0/jyds", DebugHelper.checkAndReplaceEmulatedPath("/storage/emulated/0/jyds"));

        Bitmap picture = face(320, 240, 160, 120, 80, false);
        // Rotating by the points of an upright, centred face gives a new bitmap whose centre pixel
        // is unchanged.
        Bitmap rotated = OpencvUtils.rotate(picture, ld.detect_face(picture).points);
        assertNotSame(picture, rotated);
        assertEquals(picture.getPixel(160, 120), rotated.getPixel(160, 120));
    }
}
