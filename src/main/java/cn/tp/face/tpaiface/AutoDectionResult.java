package cn.tp.face.tpaiface;

/**
 * head shake and mouth movement seen since the action began
 */
public class AutoDectionResult {
    public boolean is_yaw;
    public int yaw_min;
    public int yaw_max;
    public boolean is_mouth_open_close;
    public boolean is_mouth_open;
    public boolean is_mouth_close;
    public int mouth_min;
    public int mouth_max;
}
