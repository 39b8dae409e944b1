// Stand-in for the Flutter engine's DartExecutor (a host program, not rebuilt here): it hands out
// the one BinaryMessenger between the native side and the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
