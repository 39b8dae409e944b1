// Stand-in for the platform's rule on the GpsStatus listener API, on Robolectric's location host:
// Android refuses add/removeGpsStatusListener only to apps that target API 31 and up, while
// Robolectric's own shadow refuses them to every app from API 31 on. This app targets 30.
package locationhost;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

    private static void checkTargetSdk() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkTargetSdk();
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.add(listener);
            return true;
        }
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkTargetSdk();
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.remove(listener);
        }
    }
}
