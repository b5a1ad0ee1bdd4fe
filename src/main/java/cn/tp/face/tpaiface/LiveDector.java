/*
 * Adds action handling on top of LiveDectorImpl. The action list comes from native code, and
 * detection results can carry a genuine flag kept since detect_begin. The scan calls return zero
 * or empty results.
 */
package cn.tp.face.tpaiface;

import androidx.appcompat.app.AppCompatActivity;

import cn.tp.face.tpaiface.keyvalue.KeyValueClient;

import java.util.ArrayList;

public class LiveDector extends LiveDectorImpl {
    public static class ScanResult {
        public byte[] to_byte_array() { return new byte[0]; }
        public static ScanResult from_byte_array(byte[] bytes) { return new ScanResult(); }
    }
    public int scan_begin( int action_id )
    {
        return 0;
    }
    public ScanResult scan_end()
    {
        return new ScanResult();
    }

    /**
     * Cleared by detect_begin and ORed into every detect_face(request) result, so a true value
     * marks each later result genuine until the next detect_begin.
     */
    boolean is_genuine;
    public LiveDectorResult detect_begin(int n){
        is_genuine =false;
        return new LiveDectorResult();
    }
    public LiveDectorResult detect_end(int n){return new LiveDectorResult();}
    public int set_scan_result( ScanResult s ){ return 0; }
    public class Action {
        public int id;
        public Boolean scan_enable;
        public Boolean detect_enable;
        public Action( int action_id )
        {
            this.id = action_id;
            this.detect_enable = true;
            this.scan_enable = false;
        }
    }

    public class ActionList {
        public ArrayList<Action> items = new ArrayList<Action>();
    }

    public ActionList get_action_list(){
        ActionList action_list = new ActionList();
        // Each int from native code becomes one Action with detection on and scanning off; an
        // empty array gives an empty list.
        int[] actionlist = detector.cgetactionlist();
        for( int i = 0; i < actionlist.length; i ++ )
        {
            action_list.items.add( new Action( actionlist[i] ));
        }
        return action_list;
    }
    public LiveDectorResult detect_face(LiveDectorRequest request) {
        LiveDectorResult result = new LiveDectorResult();
        result.points = detector.detect_face( request );
        result.points.set_is_genuine(is_genuine || result.points.is_genuine());
        return result;
    }
    public LiveDectorResult detect_face() {
        LiveDectorResult result = new LiveDectorResult();
        LiveDectorRequest liveDectorRequest = new LiveDectorRequest();
        result.points = detector.detect_face( liveDectorRequest );
        return result;
    }
    /**
     * Needs at least one action, since items.get(0) throws on an empty list. It runs a scan round
     * trip with the first action, then the native self test.
     */
    public void test(AppCompatActivity activity){
        KeyValueClient.test();
        ActionList action_list = get_action_list();
        int action_id = action_list.items.get(0).id;
        scan_begin(action_id);
        set_scan_result(scan_end());
        detector.test(activity);
    }

}
