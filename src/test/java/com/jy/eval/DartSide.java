package com.jy.eval;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: starts the app, sends method calls, keeps the replies and what Java invokes back. */
public class DartSide implements BinaryMessenger.DartListener {
    public static final String APP_CHANNEL = "flutter.app.channel";

    public final MainActivity activity;
    public final List<String> channels = new ArrayList<>();
    public final List<MethodCall> invoked = new ArrayList<>();
    private final BinaryMessenger messenger;

    /** The app's start: Robolectric creates App from the manifest, then the launcher activity. */
    public DartSide() {
        // Robolectric creates App from the manifest before the launcher activity.
        this(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public DartSide(MainActivity activity) {
        this.activity = activity;
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Calls the Java side invokes on Dart land in onInvoke.
        messenger.setDartListener(this);
    }

    @Override
    public void onInvoke(String channel, MethodCall call) {
        // channels and invoked are kept in step, so index i of one matches index i of the other.
        channels.add(channel);
        invoked.add(call);
    }

    /** The last call of that method that the Java side invoked, or null. */
    public MethodCall invokedLast(String method) {
        // Searches from the end so that the latest call wins.
        for (int i = invoked.size() - 1; i >= 0; i--) {
            if (invoked.get(i).method.equals(method)) {
                return invoked.get(i);
            }
        }
        return null;
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The reply is filled only when the handler answers; until then replied stays false.
        messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    public Reply call(String method, Object arguments) {
        return call(APP_CHANNEL, method, arguments);
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads key, value pairs. An odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key throws ClassCastException. The order of keys is not kept.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** What the Java side answered: success value, error code, or notImplemented. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Set by any of the three outcomes, so it tells an answer apart from silence.
         */
        public boolean replied;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            replied = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            replied = true;
            notImplemented = true;
        }
    }
}
