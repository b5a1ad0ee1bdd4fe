package cn.tp.face.tpaiface;

/**
 * whether the action asked for was done (and, with genuine detection, by a genuine face)
 */
public class ActionResult {
    public boolean action_result;

    /**
     * Takes the flag as given; nothing here checks it against the action that was asked for.
     */
    public ActionResult(boolean action_result) {
        this.action_result = action_result;
    }
}
