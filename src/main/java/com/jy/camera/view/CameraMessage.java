/*
 * Builds a Handler Message taken from the global pool, with only its what code set.
 */
package com.jy.camera.view;

import android.os.Message;

public class CameraMessage {

    public static Message createMsg(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        return msg;
    }
}
