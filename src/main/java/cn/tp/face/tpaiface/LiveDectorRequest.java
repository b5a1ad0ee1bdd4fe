/*
 * Input for one detection: the frame, an action id that defaults to -1, and a rotate flag that
 * defaults to false and reaches native code as 1 or 0.
 */
package cn.tp.face.tpaiface;

import android.graphics.Bitmap;

public class LiveDectorRequest {
    public Bitmap image_rgb;
    public int action_id;
    public boolean rotate;
    public LiveDectorRequest(){
        this.action_id = -1;
        this.rotate = false;
    }
}
