/*
 * Decodes one face-detection result from a flat int array into rectangles, 68-point landmarks,
 * head angles, pose and mouth checks, genuineness counters and an optional image, and exposes them
 * through getters. The array constructor fills sections in a fixed order and stops at the first
 * guard that finds too few values, so later fields keep their defaults and the Boolean and Integer
 * fields stay null. The copy constructor builds independent rects, points and pixels, which scale
 * relies on to return a resized copy without touching the original.
 */
package cn.tp.face.tpaiface;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

public class DlibFace68Points {
    static final String TAG = "D68";

    public int license_status = -1;
    public Rect small_rect = new Rect();
    public Rect large_rect = new Rect();
    public int face_time_ms;

    /**
     * Landmark points in the order read from the array; x, y and point index into this list.
     */
    private ArrayList<Point> points68 = new ArrayList<>();

    /**
     * Null until the angle section is decoded; has_euler_angle tests roll for this.
     */
    private Integer roll;
    private Integer yaw;
    private Integer pitch;
    private Boolean is_yaw;
    private int yaw_min;
    private int yaw_max;
    private Boolean is_pitch;
    private int pitch_min;
    private int pitch_max;
    private Boolean is_mouth_open_close;
    private Boolean is_mouth_open;
    private Boolean is_mouth_close;
    private int mouth_min;
    private int mouth_max;
    public int genuine_true_count;
    public int genuine_false_count;
    public boolean is_genuine;
    public int photo0;
    public int photo1;
    public int photo2;
    public int image_width;
    public int image_height;
    public int[] image_rgb = new int[0];
    public float image_scale;

    public DlibFace68Points() {
    }

    // Parses the packed int array; each section is read only if enough values remain.
    public DlibFace68Points(int[] arr) {
        // left counts the values not yet read; for example, a six-value array fills
        // license_status, small_rect and face_time_ms, then the large-rect guard sees left == 0
        // and returns, leaving no points and has_euler_angle false.
        int left = arr == null ? 0 : arr.length;
        if (arr == null || left < 4)
            return;

        license_status = arr[0];
        int idx = 1;
        small_rect = new Rect(arr[idx], arr[idx + 1], arr[idx + 2], arr[idx + 3]);
        idx += 4;
        left -= 1 + 4;

        face_time_ms = arr[idx];
        ++idx;
        --left;

        if (left < 4)
            return;
        large_rect = new Rect(arr[idx], arr[idx + 1], arr[idx + 2], arr[idx + 3]);
        idx += 4;
        left -= 4;

        // This count sets how many x,y pairs follow; left is reduced only after the loop, by twice
        // the count.
        int points_count_68 = arr[idx];
        ++idx;
        --left;

        for (int i = 0; i < points_count_68; ++i) {
            points68.add(new Point(arr[idx], arr[idx + 1]));
            idx += 2;
        }
        left -= points_count_68 * 2;

        if (left < 3)
            return;
        roll = arr[idx];
        yaw = arr[idx + 1];
        pitch = arr[idx + 2];
        idx += 3;
        left -= 3;

        if (left < 3)
            return;
        // A flag of 1 means true and any other value false; the same rule applies to every flag
        // below.
        is_yaw = (arr[idx] == 1);
        yaw_min = arr[idx + 1];
        yaw_max = arr[idx + 2];
        idx += 3;
        left -= 3;

        if (left < 3)
            return;
        is_pitch = (arr[idx] == 1);
        pitch_min = arr[idx + 1];
        pitch_max = arr[idx + 2];
        idx += 3;
        left -= 3;

        if (left < 5)
            return;
        is_mouth_open_close = (arr[idx] == 1);
        is_mouth_open = (arr[idx + 1] == 1);
        is_mouth_close = (arr[idx + 2] == 1);
        mouth_min = arr[idx + 3];
        mouth_max = arr[idx + 4];
        idx += 5;
        left -= 5;

        // The genuine triple is read straight after the mouth section, under that section's
        // five-value guard.
        genuine_true_count = arr[idx];
        genuine_false_count = arr[idx + 1];
        is_genuine = (arr[idx + 2] == 1);
        idx += 3;
        left -= 3;

        if (left < 2)
            return;
        photo0 = arr[idx];
        photo1 = arr[idx + 1];
        photo2 = arr[idx + 2];
        idx += 3;
        left -= 3;

        image_width = arr[idx];
        image_height = arr[idx + 1];
        idx += 2;
        left -= 2;

        if (left < 1)
            return;
        // The pixel count comes from the array and the pixels are copied from the next index on; a
        // zero count leaves an empty array, not null.
        int image_rgb_length = arr[idx];
        ++idx;
        image_rgb = new int[image_rgb_length];
        if (image_rgb_length > 0)
            System.arraycopy(arr, idx, image_rgb, 0, image_rgb.length);
    }


    /**
     * Copies each Rect, Point and the pixel array into new objects so the two instances can change
     * apart; the boxed fields are shared, which is harmless because Integer and Boolean are
     * immutable.
     */
    public DlibFace68Points(DlibFace68Points another) {
        this.license_status = another.license_status;
        this.small_rect = new Rect(another.small_rect);
        this.large_rect = new Rect(another.large_rect);
        this.face_time_ms = another.face_time_ms;
        for (int i = 0; i < another.points68.size(); i++) {
            this.points68.add(new Point(another.points68.get(i)));
        }
        this.roll = another.roll;
        this.yaw = another.yaw;
        this.pitch = another.pitch;
        this.is_yaw = another.is_yaw;
        this.yaw_min = another.yaw_min;
        this.yaw_max = another.yaw_max;
        this.is_pitch = another.is_pitch;
        this.pitch_min = another.pitch_min;
        this.pitch_max = another.pitch_max;
        this.is_mouth_open_close = another.is_mouth_open_close;
        this.is_mouth_open = another.is_mouth_open;
        this.is_mouth_close = another.is_mouth_close;
        this.mouth_min = another.mouth_min;
        this.mouth_max = another.mouth_max;
        this.genuine_true_count = another.genuine_true_count;
        this.genuine_false_count = another.genuine_false_count;
        this.is_genuine = another.is_genuine;
        this.photo0 = another.photo0;
        this.photo1 = another.photo1;
        this.photo2 = another.photo2;
        this.image_width = another.image_width;
        this.image_height = another.image_height;
        this.image_rgb = new int[another.image_rgb.length];
        System.arraycopy(another.image_rgb, 0, image_rgb, 0, image_rgb.length);
    }


    /**
     * Each int coordinate is divided by the float factor and truncated toward zero by the compound
     * assignment, so a left of 101 with factor 2 becomes 50, and a factor of 0.5 doubles values.
     * Image size, pixels and angles are left as they are.
     */
    public DlibFace68Points scale(float factor) {
        DlibFace68Points res = new DlibFace68Points(this);

        res.small_rect.left /= factor;
        res.small_rect.top /= factor;
        res.small_rect.right /= factor;
        res.small_rect.bottom /= factor;

        res.large_rect.left /= factor;
        res.large_rect.top /= factor;
        res.large_rect.right /= factor;
        res.large_rect.bottom /= factor;

        for (int i = 0; i < res.points68.size(); ++i) {
            res.points68.get(i).x /= factor;
            res.points68.get(i).y /= factor;
        }
        return res;
    }

    Rect face() {
        return new Rect(small_rect);
    }

    Rect face_large() {
        return new Rect(large_rect);
    }

    public boolean has_euler_angle() {
        return roll != null;
    }

    /**
     * Call only when has_euler_angle is true, because unboxing the null field throws
     * NullPointerException; the same holds for yaw and pitch.
     */
    public int roll() {
        return roll;
    }

    public int yaw() {
        return yaw;
    }

    public int pitch() {
        return pitch;
    }

    /**
     * A section that was never decoded leaves the field null, and that is reported as false.
     */
    public boolean is_yaw() {
        return is_yaw == null ? false : is_yaw;
    }

    public int yaw_min() {
        return yaw_min;
    }

    public int yaw_max() {
        return yaw_max;
    }

    public boolean is_pitch() {
        return is_pitch == null ? false : is_pitch;
    }

    public int pitch_min() {
        return pitch_min;
    }

    public int pitch_max() {
        return pitch_max;
    }

    public boolean is_mouth_open_close() {
        return is_mouth_open_close == null ? false : is_mouth_open_close;
    }

    public boolean is_mouth_open() {
        return is_mouth_open == null ? false : is_mouth_open;
    }

    public boolean is_mouth_close() {
        return is_mouth_close == null ? false : is_mouth_close;
    }

    public int mouth_max() {
        return mouth_max;
    }

    public int mouth_min() {
        return mouth_min;
    }

    /**
     * Never returns null, because the field is a primitive boxed on return.
     */
    public Boolean is_genuine() { return is_genuine; }

    /**
     * ORs the new value in, so once true it stays true on this object.
     */
    public void set_is_genuine(boolean v) {
        is_genuine |= v;
    }

    public int x(int i) {
        return points68.get(i).x;
    }

    public int y(int i) {
        return points68.get(i).y;
    }

    /**
     * Returns the stored Point itself, so changing it changes this object's landmarks.
     */
    public Point point(int i) {
        return points68.get(i);
    }

    public int point_count() {
        return points68.size();
    }

    /**
     * Appends this object's own Point instances, not copies, to the caller's list and returns how
     * many there are.
     */
    public int point_clone(ArrayList<Point> pointsList) {
        pointsList.addAll(this.points68);
        return points68.size();
    }

    public void dump() {
        Log.i(TAG, to_string());
    }

    /**
     * Built from the getters, so undecoded flags print as 0; yaw, the angles and the rects are
     * left out.
     */
    public String to_string() {
        return "face time=" + face_time_ms + ",is_genuine=" + is_genuine()+
            ",photo=" + photo0 + "/" + photo1 + "/" + photo2 +
                "; pitch = " + ((is_pitch() ? 1 : 0) + "," + pitch_min() + "," + pitch_max())
                + ";mouth: " + (is_mouth_open_close() ? 1 : 0) + (is_mouth_open() ? 1 : 0) + (is_mouth_close() ? 1 : 0) + " " + mouth_min() +"," + mouth_max()
                + ";"
                ;
    }
}
