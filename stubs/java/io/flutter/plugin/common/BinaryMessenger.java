// Stand-in for the Flutter embedding's BinaryMessenger. No codec: method calls pass as Java objects.
// The Java side registers a handler per channel name; the Dart side (the start example, a test) sends
// calls with send(...) and hears what the Java side invokes through its DartListener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side: hears each invokeMethod of the Java side. */
    public interface DartListener {
        void onInvoke(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeDart(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.onInvoke(channel, call);
        }
    }

    public void setDartListener(DartListener dartListener) {
        this.dartListener = dartListener;
    }

    /** The Dart side calls a method on a channel; a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
