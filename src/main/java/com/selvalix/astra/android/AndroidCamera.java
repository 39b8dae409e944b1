package com.selvalix.astra.android;

import android.hardware.Camera;
import android.util.Log;

/**
 * Holds the one android.hardware.Camera the plug-in has open.
 */
public class AndroidCamera {

    private static final String LOG_TAG = "AndroidCamera";

    private static final AndroidCamera instance = new AndroidCamera();

    private Camera camera;

    private AndroidCamera() {
    }

    public static AndroidCamera getInstance() {
        return instance;
    }

    /**
     * Opens camera index, releasing the one opened before; false when the index is out of range
     * or the camera cannot be opened.
     */
    public synchronized boolean setCamera(int index) {
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            Log.e(LOG_TAG, "no camera " + index);
            return false;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        try {
            camera = Camera.open(index);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "open camera " + index + " failed: " + e.getMessage());
        }
        return camera != null;
    }
}
