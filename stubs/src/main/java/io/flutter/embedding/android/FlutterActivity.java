// Stand-in for the Flutter engine's FlutterActivity (a host program, not rebuilt here): an
// Activity whose onCreate builds a FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine built in onCreate, through which the host side plays the Dart side.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
