package cn.tp.face.tpaiface.keyvalue;

import cn.tp.face.tpaiface.TPLog;

import java.io.UnsupportedEncodingException;

/**
 * the client side of the SDK's key/value pairs: keys and values travel to the native side as GBK bytes
 * (DlibFaceDetector.set_config / getconfig)
 */
public class KeyValueClient {
    /**
     * self-test: a key and a value with Chinese text come back unchanged from their GBK bytes
     * @return true when they do
     */
    public static boolean test() {
        String key = "用户名1";
        String value = "密码1";
        boolean ok;
        try {
            ok = key.equals(new String(key.getBytes("gbk"), "gbk"))
                    && value.equals(new String(value.getBytes("gbk"), "gbk"));
        } catch (UnsupportedEncodingException e) {
            ok = false;
        }
        TPLog.log("KeyValueClient test " + (ok ? "passed" : "failed"));
        return ok;
    }
}
