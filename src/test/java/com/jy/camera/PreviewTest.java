/*
 * Robolectric tests of the photo preview flow. Each test starts the camera screen through a
 * simulated Dart call, takes photos by clicking the shutter, then follows each started activity:
 * from the camera screen to the full-size pager, to the thumbnail grid, and back to the pager. The
 * static helpers in TaiPingCameraTest supply the fake camera, the surface, the frame and the
 * polling wait. follow turns each recorded start into a real activity built from the same Intent.
 * The camera singleton is destroyed after each test so that the next test opens a fresh camera.
 */
package com.jy.camera;

import static com.jy.camera.TaiPingCameraTest.addCamera;
import static com.jy.camera.TaiPingCameraTest.feedFrame;
import static com.jy.camera.TaiPingCameraTest.fireSurfaceCreated;
import static com.jy.camera.TaiPingCameraTest.startFromApp;
import static com.jy.camera.TaiPingCameraTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jy.camera.impl.CameraImpl;
import com.jy.eval.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Releasing the shared CameraImpl singleton keeps the camera opened by one test from carrying
     * into the next, which opens its own.
     */
    @After
    public void releaseCamera() {
        CameraImpl.destroyCameraInterface();
    }

    /**
     * Takes the next Intent that the source activity started, checks its target class by name, and
     * sets up a new activity from that same Intent, so the new screen sees exactly the extras the
     * source sent. Each call consumes one recorded start, so calls must follow the order in which
     * the starts happened.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The pager is at that position and holds a page for each photo, showing it at full size. */
    private static void assertShows(TaiPingImagePreViewActivity preview, int position, List<String> paths) {
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(position, pager.getCurrentItem());
        // One pager child per photo is expected, so every page exists at once rather than only the
        // neighbours of the current item; with two photos that is two children.
        assertEquals(paths.size(), pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap photo = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
            // The captured frames are 640x480 and are taken upright, so each page shows a portrait
            // bitmap 480 wide and 640 high.
            assertEquals("480x640", photo.getWidth() + "x" + photo.getHeight());
        }
    }

    @Test
    public void twoCapturesPreviewAtTheLastThenAllThenTapFirst() throws Exception {
        // Only a back camera is registered here, so the camera screen opens camera 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        DartSide dart = new DartSide();
        TaiPingCameraActivity camera = Robolectric.buildActivity(TaiPingCameraActivity.class,
                startFromApp(dart, "startTaiPingCamera", 0, 0)).setup().get();
        fireSurfaceCreated(camera.findViewById(R.id.mVideoPreview));
        // One fed preview frame gives the shutter something to save; the camera is read from the
        // singleton's private mCamera field.
        feedFrame(ReflectionHelpers.getField(CameraImpl.getInstance(), "mCamera"));
        List<String> paths = new ArrayList<>();
        for (int shot = 1; shot <= 2; shot++) {
            camera.findViewById(R.id.mBtnTakeCamera).performClick();
            // The lambda needs an effectively final copy of the loop counter; after shot n, the
            // wait ends once n onSavePhoto calls have reached the Dart side.
            int count = shot;
            waitUntil(() -> dart.invoked.stream().filter(c -> c.method.equals("onSavePhoto")).count() == count);
            // The path is taken from the imagePath argument of the latest onSavePhoto call, so
            // paths ends up in capture order.
            paths.add((String) ((java.util.Map<?, ?>) dart.invokedLast("onSavePhoto").arguments).get("imagePath"));
        }

        camera.findViewById(R.id.mPreviewView).performClick();
        TaiPingImagePreViewActivity preview = follow(camera, TaiPingImagePreViewActivity.class);
        // The preview receives all paths in capture order and opens at index 1, the later of the
        // two photos.
        assertEquals(paths, preview.getIntent().getStringArrayListExtra("paths"));
        assertShows(preview, 1, paths);
        preview.findViewById(R.id.title_back_btn).performClick();
        assertTrue(preview.isFinishing());

        camera.findViewById(R.id.mPreviewView).performClick();
        preview = follow(camera, TaiPingImagePreViewActivity.class);
        // The right title button must carry this label before it is tapped to open the grid; the
        // tap also finishes the preview.
        assertEquals("全部", ((TextView) preview.findViewById(R.id.title_right_btn)).getText().toString());
        preview.findViewById(R.id.title_right_btn).performClick();
        assertTrue(preview.isFinishing());
        TaiPingGridActivity grid = follow(preview, TaiPingGridActivity.class);
        // Idling the main looper lets the RecyclerView bind and lay out its items, so the view
        // holders read below exist.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView photos = grid.findViewById(R.id.grid_rv);
        assertEquals(2, photos.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            ImageView thumbnail = (ImageView) photos.findViewHolderForAdapterPosition(i).itemView;
            // Thumbnails are expected at a quarter of the photo width: 480 / 4 = 120 pixels.
            assertEquals(480 / 4, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        }

        // Tapping the first thumbnail closes the grid and reopens the preview at position 0 with
        // the same two paths.
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(grid.isFinishing());
        assertShows(follow(grid, TaiPingImagePreViewActivity.class), 0, paths);
    }

    @Test
    public void newIntentWithOtherPhotosShowsThem() {
        // The preview starts with three paths and then receives a new Intent with one. After
        // moving to page 0 the pager must hold a single page, so the new list replaces the old one
        // instead of being added to it.
        ActivityController<TaiPingImagePreViewActivity> preview = Robolectric.buildActivity(TaiPingImagePreViewActivity.class,
                new Intent().putExtra("paths", new ArrayList<>(Arrays.asList("a.jpg", "b.jpg", "c.jpg")))).setup();
        preview.newIntent(new Intent().putExtra("paths", new ArrayList<>(Arrays.asList("d.jpg"))));
        ViewPager pager = preview.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(0);
        assertEquals(1, pager.getChildCount());
    }
}
