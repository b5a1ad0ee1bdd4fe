/*
 * Tests Flutter's startSketch call against SketchActivity: open sends the call through DartSide
 * and builds the activity from the intent it started. The tests then drive a strip of tags, a list
 * of pictures and a canvas of TouchView elements with clicks and synthetic touch events. Clicks
 * that a view posts need the main looper idled for some virtual milliseconds. Picasso and the save
 * run on background threads, so waitFor mixes real sleeps with looper idles. When a result is fed
 * back to the Dart-side activity, it is checked as an endSketch call.
 */
package com.jy.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jy.eval.DartSide;
import com.jy.sketch.utils.ResourceDesc;
import com.jy.sketch.view.SketchActivity;
import com.jy.sketch.view.TouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SketchTest {

    /**
     * These fields are set by open, and every helper reads them.
     */
    private DartSide dart;
    private Intent started;
    private SketchActivity sketch;

    /** Flutter's startSketch, then the activity MainActivity started for its result. */
    private void open() {
        dart = new DartSide();
        // ReportNo "R1" later names the folder the sketch is saved in, and TaskNo must arrive
        // unchanged in the started intent's extras.
        dart.call("startSketch", DartSide.args("ReportNo", "R1", "TaskNo", "T1"));
        // The popped request is kept in started because receiveResult needs it to match the
        // result.
        ShadowActivity.IntentForResult next = shadowOf(dart.activity).getNextStartedActivityForResult();
        started = next.intent;
        assertEquals(SketchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("T1", started.getStringExtra("TaskNo"));
        // setup() brings the activity to resumed, so its views exist.
        sketch = Robolectric.buildActivity(SketchActivity.class, started).setup().get();
    }

    private <T extends View> T view(int id) {
        return sketch.findViewById(id);
    }

    private ViewGroup tag(int i) {
        // The tags come in the order checked by the first test: 0 is road, 1 is vehicle and 6 is
        // the remark.
        return (ViewGroup) ((ViewGroup) view(R.id.linearLayout_sketck_tag)).getChildAt(i);
    }

    /** Taps picture i of the listed ones (dividers sit between them). */
    private void pick(int i) {
        ((ViewGroup) view(R.id.linearLayout_sketch_info)).getChildAt(2 * i).performClick();
        // The list holds n pictures as 2n-1 children, so picture i is child 2i: pick(1) clicks
        // child 2.
        idle(50);
    }

    private ViewGroup canvas() {
        return view(R.id.contentLayout);
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Real time for the background threads (Picasso, AsyncTask). */
    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interruption is rethrown unchecked so that it fails the test.
            throw new AssertionError(e);
        }
    }

    /** A gesture on v at points (x, y) from where v is when it starts: down, moves, up. */
    private void gesture(View v, float... xy) {
        int[] at = new int[2];
        // The window position is read once, so every point stays relative to where v stood at the
        // start, even when v moves during the drag.
        v.getLocationInWindow(at);
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes DOWN, the last pair UP and any pairs between them MOVE. For
            // (10,10, 30,40, 50,70, 50,70) that is down, move, move, up, which drags by (40, 60).
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + xy[i], at[1] + xy[i + 1], 0);
            // The event enters at the decor view, so it goes through the same hit-testing a finger
            // would.
            sketch.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void tap(View v) {
        gesture(v, 5, 5, 5, 5);
        idle(50); // a view's own click is posted
    }

    private TouchView addVehicle() {
        // The vehicle tag opens the vehicle list, its first picture adds an element, and the new
        // element is the canvas's last child.
        tag(1).performClick();
        pick(0);
        return (TouchView) canvas().getChildAt(canvas().getChildCount() - 1);
    }

    @Test
    public void opensOnRoadAndTagsListTheirPictures() {
        open();
        assertEquals("绘制草图", ((TextView) view(R.id.title_tv)).getText().toString());
        assertEquals(R.mipmap.sketch_daolu3, shadowOf(canvas().getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, view(R.id.scrollView_sketch_info).getVisibility());
        String[] names = {"道路", "车型", "类型", "人物", "标志", "物品", "备注"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) tag(i).findViewById(R.id.sketchtag_text)).getText().toString());
        }

        tag(1).performClick();
        int checked = sketch.getResources().getColor(R.color.sketch_textchecked);
        assertEquals(checked, ((TextView) tag(1).findViewById(R.id.sketchtag_text)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(R.id.scrollView_sketch_info).getVisibility());
        ViewGroup info = view(R.id.linearLayout_sketch_info);
        // The vehicle list shows one child per picture, with a divider between each pair.
        assertEquals(2 * ResourceDesc.CHEXING.length - 1, info.getChildCount());
        // Only the even children are pictures, and each must have a drawable before the wait ends.
        waitFor(() -> { // Picasso delivers its results in 200 ms batches
            for (int i = 0; i < info.getChildCount(); i += 2) {
                if (((ImageView) info.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        // another tag: the first one goes back to unchecked, the road pictures set the background
        tag(0).performClick();
        assertEquals(sketch.getResources().getColor(R.color.sketch_textunchecked),
                ((TextView) tag(1).findViewById(R.id.sketchtag_text)).getCurrentTextColor());
        assertEquals(2 * ResourceDesc.DAOLU.length - 1, info.getChildCount());
        pick(1);
        // A road picture only replaces the background and adds no element to the canvas.
        assertEquals(ResourceDesc.DAOLU[1], shadowOf(canvas().getBackground()).getCreatedFromResId());
        assertEquals(0, canvas().getChildCount());

        // back: no result, Flutter hears nothing
        view(R.id.title_back_btn).performClick();
        assertTrue(sketch.isFinishing());
        // Back sets whatever result code the activity holds, and it is delivered with no data, so
        // endSketch is never invoked.
        shadowOf(dart.activity).receiveResult(started, shadowOf(sketch).getResultCode(), null);
        assertNull(dart.invokedLast("endSketch"));
    }

    @Test
    public void elementIsDraggedSelectedAndDeleted() {
        open();
        TouchView car = addVehicle();
        assertEquals(1, canvas().getChildCount());
        // Idling lets the new element be laid out, so it has a width.
        idle(100);
        assertTrue(car.getWidth() > 0);

        // drag by (40, 60); beyond the edge it stays on the canvas
        gesture(car, 10, 10, 30, 40, 50, 70, 50, 70);
        // The element starts at (0, 0), so a drag by (40, 60) leaves it at (40, 60).
        assertEquals(40f, car.getX(), 0.5f);
        assertEquals(60f, car.getY(), 0.5f);
        assertFalse("a drag is no tap", car.getDeleteStatus());
        gesture(car, 10, 10, 5000, 5000, 5000, 5000);
        // A drag far past the edge clamps the element to the canvas size minus its own size.
        assertEquals(canvas().getWidth() - car.getWidth(), car.getX(), 0.5f);
        assertEquals(canvas().getHeight() - car.getHeight(), car.getY(), 0.5f);

        // tap: border shown, picture kept; tap again: picture back as background
        Drawable picture = car.getBackground();
        tap(car);
        assertTrue(car.getDeleteStatus());
        // While the element is selected, the border is its background and the picture is kept
        // aside.
        assertSame(picture, car.getImageView());
        assertEquals(R.drawable.sketch_bg_border_stroke, shadowOf(car.getBackground()).getCreatedFromResId());
        tap(car);
        assertFalse(car.getDeleteStatus());
        assertSame(picture, car.getBackground());
        assertNull(car.getImageView());

        // the delete icon removes the element only while it is selected
        ImageView delete = (ImageView) car.getChildAt(0);
        delete.performClick();
        // A click on the delete icon does nothing while the element is not selected.
        assertEquals(1, canvas().getChildCount());
        tap(car);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A tap through the touch events removes the element, where the plain click above did not.
        tap(delete);
        assertEquals(0, canvas().getChildCount());
    }

    @Test
    public void remarkAndSaveReachFlutterAsEndSketch() throws Exception {
        open();
        // empty canvas: nothing saved
        view(R.id.title_right_btn).performClick();
        assertEquals("你还没有绘制事故元素", ShadowToast.getTextOfLatestToast());

        tag(6).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请输入备注", ((TextView) dialog.findViewById(R.id.title_name_tv)).getText().toString());
        ((EditText) dialog.findViewById(R.id.sketch_remark_et)).setText("  左转车未让行  ");
        dialog.findViewById(R.id.close_tv).performClick();
        assertFalse(dialog.isShowing());
        tag(6).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("左转车未让行", ((EditText) dialog.findViewById(R.id.sketch_remark_et)).getText().toString());
        // This icon closes the dialog and keeps the remark already stored.
        dialog.findViewById(R.id.cancle_img).performClick();
        assertFalse(dialog.isShowing());

        addVehicle();
        idle(100);
        // storage not mounted: the save fails and says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        view(R.id.title_right_btn).performClick();
        waitFor(() -> "保存失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sketch.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view(R.id.title_right_btn).performClick();
        // Saving finishes on a background thread, so the test polls until the activity finishes.
        waitFor(sketch::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
        shadowOf(dart.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(sketch).getResultIntent());

        Map<?, ?> end = (Map<?, ?>) dart.invokedLast("endSketch").arguments;
        assertEquals("左转车未让行", end.get("SketchRemark"));
        File png = new File((String) end.get("SketchImgPath"));
        assertEquals(png.getName(), end.get("SketchImgName"));
        assertTrue(png.getName().matches("\\d+\\.png"));
        // The folder is named after ReportNo "R1".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "jyds/img/R1"), png.getParentFile());
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The saved image has the canvas's width.
        assertEquals(canvas().getWidth(), saved.getWidth());
        assertEquals(Color.rgb(158, 158, 158), saved.getPixel(saved.getWidth() - 1, saved.getHeight() / 2)); // road
        assertEquals(Color.rgb(25, 118, 210), saved.getPixel(50, 50)); // the vehicle in the top-left corner
    }

    @Test
    public void resetClearsTheCanvasUntilNothingIsLeft() {
        open();
        addVehicle();
        tag(1).performClick();
        // Reset removes every element and the background, hides the picture list and unchecks the
        // vehicle tag.
        view(R.id.linear_reset_layout).performClick();
        assertEquals(0, canvas().getChildCount());
        assertNull(canvas().getBackground());
        assertEquals(View.GONE, view(R.id.scrollView_sketch_info).getVisibility());
        assertEquals(sketch.getResources().getColor(R.color.sketch_textunchecked),
                ((TextView) tag(1).findViewById(R.id.sketchtag_text)).getCurrentTextColor());

        view(R.id.title_right_btn).performClick();
        // With no background, saving reports the missing road, ahead of the missing elements.
        assertEquals("你还没有绘制道路", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        view(R.id.linear_reset_layout).performClick();
        // Reset on an already empty canvas shows the toast for missing elements.
        assertEquals("你还没有绘制事故元素", ShadowToast.getTextOfLatestToast());
    }

    private static void waitFor(BooleanSupplier done) {
        // Each of at most 500 rounds sleeps 10 ms of real time and then idles the looper for 10
        // ms, so the wait lasts at least about five seconds before it gives up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            pause();
            idle(10);
        }
        // The condition is checked once more, so one that became true on the last round still
        // passes.
        assertTrue(done.getAsBoolean());
    }
}
