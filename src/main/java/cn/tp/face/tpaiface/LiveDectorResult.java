/*
 * Wraps the detected points and derives action, pose, landmark and face-box views from them; every
 * method reads points, which must be set first.
 */
package cn.tp.face.tpaiface;

import android.graphics.Rect;

public class LiveDectorResult  {
    public DlibFace68Points points;

    public void dump(){
        points.dump();
    }

    public String to_string(){
        return points.to_string();
    }

    /**
     * An action passes only when its own check and the genuine flag both hold, and an unknown id
     * gives false. Example: ACTION_ID_YAW with is_yaw true but is_genuine false yields false.
     */
    public ActionResult get_action_result( int action_id ){
        boolean action_result = false;
        switch( action_id ){
            case LiveDector.ACTION_ID_PITCH:
                action_result = points.is_pitch();
                break;
            case LiveDector.ACTION_ID_YAW:
                action_result = points.is_yaw();
                break;
            case LiveDector.ACTION_ID_MOUTH:
                action_result = points.is_mouth_open_close();
                break;
            default:
                break;
        }
        if( action_result ){
            action_result = points.is_genuine();
        }
        return new ActionResult(action_result);
    }

    public EulerAngle get_euler_angle(){
        // Angles go in roll, yaw, pitch order to match the EulerAngle constructor.
        return new EulerAngle(points.roll(), points.yaw(), points.pitch());
    }

    public AutoDectionResult get_auto_dection_result(){
        AutoDectionResult m = new AutoDectionResult();
        m.is_yaw = points.is_yaw();
        m.yaw_min = points.yaw_min();
        m.yaw_max = points.yaw_max();
        m.is_mouth_open_close = points.is_mouth_open_close();
        m.is_mouth_open = points.is_mouth_open();
        m.is_mouth_close = points.is_mouth_close();
        m.mouth_min = points.mouth_min();
        m.mouth_max = points.mouth_max();
        return m;
    }

    /**
     * point_clone fills the fresh, empty list held by the new Landmarks.
     */
    public Landmarks get_landmarks(){
        Landmarks landmarks = new Landmarks();
        points.point_clone( landmarks.points );
        return landmarks;
    }

    public Rect get_small_face(){
        return points.face();
    }

    public Rect get_large_face(){
        return points.face_large();
    }
}
