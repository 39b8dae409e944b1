// Stand-in for the Flutter engine's FlutterEngine (a host program, not rebuilt here): it only
// carries the DartExecutor whose BinaryMessenger holds the channels' handlers.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
