package com.jy.eval;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

/**
 * The start example (not one of the tests): Robolectric boots App and launches MainActivity, and this class plays
 * the Dart side. -Dcalls is a JSON array of calls, each "method", ["method", args] or ["channel", "method", args]
 * (the channel defaults to flutter.app.channel; an array under the key "bytes" becomes byte[]); -Dshared=TEXT starts the app by the com.jy.flutter.test intent.
 * It prints each reply, each activity the call starts and each call the Java side invokes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String shared = System.getProperty("shared");
        Intent intent = shared == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent("com.jy.flutter.test").putExtra(Intent.EXTRA_TEXT, shared);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("started " + activity.getClass().getName());
        DartSide dart = new DartSide(activity) {
            @Override
            public void onInvoke(String channel, MethodCall call) {
                super.onInvoke(channel, call);
                System.out.println("  <- invoked " + channel + " " + call.method + " " + call.arguments);
            }
        };
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.optJSONArray(i);
            if (call == null) {
                call = new JSONArray().put(calls.getString(i));
            }
            String channel = call.length() == 3 ? call.getString(0) : DartSide.APP_CHANNEL;
            String method = call.getString(call.length() == 3 ? 1 : 0);
            Object arguments = call.length() > 1 ? toJava(call.get(call.length() - 1)) : null;
            System.out.println("-> " + channel + " " + method + " " + arguments);
            DartSide.Reply reply = dart.call(channel, method, arguments);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (reply.replied) {
                System.out.println("  reply " + (reply.notImplemented ? "notImplemented"
                        : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : reply.value));
            } else {
                System.out.println("  no reply yet");
            }
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started);
            }
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = ((JSONObject) json).get(key);
                map.put(key, "bytes".equals(key) && value instanceof JSONArray ? toBytes((JSONArray) value) : toJava(value));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A JSON array under the key "bytes" reaches Java as byte[], as Flutter's codec hands over a Dart Uint8List. */
    private static byte[] toBytes(JSONArray json) throws Exception {
        byte[] bytes = new byte[json.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) json.getInt(i);
        }
        return bytes;
    }
}
