/*
 * Holds the three face pose angles as boxed Integers; the empty constructor leaves all three null.
 */
package cn.tp.face.tpaiface;

/**
 * 欧拉角( 人脸姿态，人脸方向，人脸角度等概念,用3个欧拉角描述)
 */
public class EulerAngle {
    public Integer roll;
    public Integer yaw;
    public Integer pitch;
    public EulerAngle(){}
    public EulerAngle( int roll, int yaw, int pitch )
    {
        this.roll = roll;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
