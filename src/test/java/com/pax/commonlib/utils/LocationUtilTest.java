/*
 * Tests LocationUtil's singleton with shadow location and telephony services. getLastLocationInfo
 * is checked first with no fix, falling back to GSM or CDMA cell data, then to the subscriber ID,
 * then to null. After startLocate it reports terminal fixes instead. The listener given to
 * getInstance records each reported fix as latitude,longitude, and update feeds GPS fixes through
 * the main looper.
 */
package com.pax.commonlib.utils;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pax.commonlib.utils.LocationUtil.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    Application app = RuntimeEnvironment.getApplication();
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    List<String> located = new ArrayList<>();

    /**
     * Longitude is always 121.5, so only latitude tells fixes apart in the recorded strings.
     */
    Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        return location;
    }

    void update(double latitude) {
        shadowOf(locations).simulateLocation(fix(GPS_PROVIDER, latitude));
        // Idling delivers the simulated fix to registered listeners before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The singleton and the last fix are per process, so one test runs it all, fallbacks first.
    @Test
    public void fallsBackWithoutAFixThenReportsFixesUntilStopped() {
        LocationUtil util = LocationUtil.getInstance(app, info -> located.add(info.latitude + "," + info.longitude));
        // The operator string 46001 splits into MCC 460 and MNC 01, reported with the GSM cell's
        // cid 34 and lac 12.
        shadowOf(telephony).setNetworkOperator("46001");
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(12, 34);
        shadowOf(telephony).setCellLocation(gsm);
        LocationInfo info = util.getLastLocationInfo();
        assertEquals("NET_GSM 460 01 34 12", info.netType + " " + info.mcc + " " + info.mnc + " " + info.cid + " " + info.lac);
        CdmaCellLocation cdma = new CdmaCellLocation();
        // Arguments are base station ID 5, latitude and longitude 0, system ID 6 and network ID 7,
        // so sid, nid and bid read 6, 7 and 5.
        cdma.setCellLocationData(5, 0, 0, 6, 7);
        shadowOf(telephony).setCellLocation(cdma);
        info = util.getLastLocationInfo();
        assertEquals("NET_CDMA 6 7 5", info.netType + " " + info.sid + " " + info.nid + " " + info.bid);
        // With no operator, the cell data is not used and the subscriber ID is reported instead;
        // with neither, the result is null.
        shadowOf(telephony).setNetworkOperator("");
        shadowOf(telephony).setSubscriberId("460011234567890");
        info = util.getLastLocationInfo();
        assertEquals("LOCATION_BY_OPERATOR 460011234567890", info.type + " " + info.imsi);
        shadowOf(telephony).setSubscriberId(null);
        assertNull(util.getLastLocationInfo());

        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        assertFalse(LocationUtil.isGpsEnabled(app));
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true);
        assertTrue(LocationUtil.isGpsEnabled(app));

        // startLocate reports both last known fixes at once, network before GPS, and latitudes
        // print with six decimals.
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 1));
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 2));
        util.startLocate();
        assertEquals(List.of("1.000000,121.500000", "2.000000,121.500000"), located);
        info = util.getLastLocationInfo();
        assertEquals("LOCATION_BY_TERMINAL 2.000000", info.type + " " + info.latitude);
        update(3);
        assertEquals("3.000000", util.getLastLocationInfo().latitude);
        // After stopLocate, further GPS updates no longer reach the listener, so the count stays
        // at three.
        util.stopLocate();
        update(4);
        assertEquals(3, located.size());
    }
}
