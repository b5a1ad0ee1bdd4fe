// Stand-in for Flutter's generated plugin registrant: the pubspec's plugins are not part of this tree, so it
// registers nothing.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
