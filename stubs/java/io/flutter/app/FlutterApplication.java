// Stand-in for the Flutter embedding's FlutterApplication (the embedding is served by no registry here).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
