package com.pax.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

    Application app = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    List<LocationInfo> located = new ArrayList<>();
    LocationUtil util;

    @Before
    public void freshProcess() {
        // The singleton and the last fix are per process; each test starts as a new process.
        ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationUtil.class, "lastGpsNetLocationInfo", null);
        util = LocationUtil.getInstance(app, located::add);
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void reportsLastKnownFixesThenUpdatesUntilStopped() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.5, 121.25));
        util.startLocate();
        assertEquals(2, located.size());
        assertEquals("2.000000", located.get(0).longitude);
        assertSame(located.get(1), util.getLastLocationInfo());
        assertEquals("31.500000", util.getLastLocationInfo().latitude);
        assertEquals(LocationInfo.LocationType.LOCATION_BY_TERMINAL, util.getLastLocationInfo().type);

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, located.size());
        assertEquals("20.000000", util.getLastLocationInfo().longitude);

        util.stopLocate();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11, 21));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, located.size());
    }

    @Test
    public void withoutAFixFallsBackToTheBaseStationThenTheImsi() {
        shadowOf(telephony).setNetworkOperator("46001");
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(12, 34);
        shadowOf(telephony).setCellLocation(gsm);
        LocationInfo info = util.getLastLocationInfo();
        assertEquals(LocationInfo.NetType.NET_GSM, info.netType);
        assertEquals("460 01 34 12", info.mcc + " " + info.mnc + " " + info.cid + " " + info.lac);

        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(5, 0, 0, 6, 7);
        shadowOf(telephony).setCellLocation(cdma);
        info = util.getLastLocationInfo();
        assertEquals(LocationInfo.NetType.NET_CDMA, info.netType);
        assertEquals("6 7 5", info.sid + " " + info.nid + " " + info.bid);

        shadowOf(telephony).setNetworkOperator("");
        shadowOf(telephony).setSubscriberId("460011234567890");
        info = util.getLastLocationInfo();
        assertEquals(LocationInfo.LocationType.LOCATION_BY_OPERATOR, info.type);
        assertEquals("460011234567890", info.imsi);

        shadowOf(telephony).setSubscriberId(null);
        assertNull(util.getLastLocationInfo());
        assertTrue(located.isEmpty());
    }

    @Test
    public void gpsEnabledFollowsTheProvider() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LocationUtil.isGpsEnabled(app));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LocationUtil.isGpsEnabled(app));
    }
}
