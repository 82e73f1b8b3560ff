// Stand-in for io.flutter.embedding.engine.FlutterEngine: the Flutter engine is not part of this
// build, so an engine only marks that the app set one up.
package io.flutter.embedding.engine;

import android.content.Context;

/** A Flutter engine that runs no Dart code. */
public class FlutterEngine {
    public FlutterEngine(Context context) {
    }
}
