/*
 * Holds a width and height pair set by the constructor; both fields stay public and can be
 * changed.
 */
package cn.tp.face.tpaiface;

public class MySize {
    public int width; //図像の幅
    public int height;

    public MySize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
