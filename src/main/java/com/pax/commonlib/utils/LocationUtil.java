/*
 * Singleton that collects the device location and hands it to one listener. startLocate first
 * reports the last-known network fix, then the last-known GPS fix, and then registers for updates
 * every 1000 ms from both providers. Each fix becomes a terminal-type LocationInfo, which is
 * stored in a static field guarded by a static lock and passed to the listener.
 * getLastLocationInfo returns that stored fix. Until a fix arrives, it falls back to cell-tower
 * data from the telephony service, and then to the SIM's IMSI. stopLocate unregisters both
 * listeners.
 */
package com.pax.commonlib.utils;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class LocationUtil {
    
    private static final String TAG = "LocationUtil";
    /**
     * Set once by the two-argument getInstance, so the first caller's context and listener are the
     * ones kept.
     */
    private static LocationUtil instance;
    private final LocationUtilListener listener;
    
    public static interface LocationUtilListener {
        void onLocated(LocationInfo info);
    }
    
    public static class LocationInfo {
        
        public enum LocationType {
            LOCATION_BY_TERMINAL,
            LOCATION_BY_BASE_STATION,
            LOCATION_BY_OPERATOR
        }
        
        public enum NetType {
            NET_GSM, NET_CDMA
        }
        
        public String longitude; // 经度,GPS及WIFI定位
        public String latitude; // 纬度,GPS及WIFI定位
        public NetType netType; // 网络类型，基站定位
        public String mcc; // 国家号,基站定位
        public String mnc; // 网络号,基站定位
        public int cid; // GSM 小区号,基站定位
        public int lac;// GSM 区域码,基站定位
        public int bid; // 基站编号,基站定位
        public int nid; // 网络号,基站定位
        public int sid; // 系统号,基站定位
        public LocationType type; // 定位类型
        public String imsi; // IMSI,运营商定位
    }
    
    /**
     * Lock for lastGpsNetLocationInfo; it is static, so it is shared by every use of the class,
     * not per instance.
     */
    private static Object syncObject = new Object();
    /**
     * Stays null until the first GPS or network fix is recorded, which is what sends
     * getLastLocationInfo down its fallback path.
     */
    private static LocationInfo lastGpsNetLocationInfo;
    
    private LocationManager locationManager;
    private Context context;
    
    private LocationUtil(Context context, LocationUtilListener listener) {
        this.listener = listener;
        this.context = context;
        
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }
    
    /**
     * The arguments only matter on the first call; later calls return the existing instance and
     * ignore a different context or listener.
     */
    public static LocationUtil getInstance(Context context,
            LocationUtilListener listener) {
        if (null == instance) {
            instance = new LocationUtil(context, listener);
        }
        return instance;
    }
    
    /**
     * Returns null until the two-argument overload has been called.
     */
    public static LocationUtil getInstance() {
        return instance;
    }
    
    // 获取上次GPS/NET定位信息，若GPS/NET定位没有返回则返回基站定位信息
    public LocationInfo getLastLocationInfo() {
        synchronized (syncObject) {
            if (null != lastGpsNetLocationInfo) { // 最近一次GPS/NET有返回
                return lastGpsNetLocationInfo;
            } else { // GPS/NET定位没有返回则返回基站定位信息
                LocationInfo result = getBaseStationLocation();
                if (result == null){
                	result = getOperatorLocation();
                }
                return result;
            }
        }
    }
    
    // 设置最新GPS/NET定位信息
    private void setLastLocationInfo(LocationInfo result) {
        synchronized (syncObject) {
            lastGpsNetLocationInfo = result;
        }
    }
    
    /**
     * "%06f" gives six decimals: a longitude of 113.5 becomes "113.500000". That is already wider
     * than 6 characters, so no zero padding is added.
     */
    private LocationInfo transformToGpsLocation(Location location) {
        LocationInfo result = new LocationInfo();
        result.type = LocationInfo.LocationType.LOCATION_BY_TERMINAL;
        result.longitude = String.format("%06f", location.getLongitude());
        result.latitude = String.format("%06f", location.getLatitude());
        return result;
    }
    
    public void startLocate() {
        Log.i(TAG, "start locate...");
        
        String locationProvider = locationManager.getProvider(
                LocationManager.NETWORK_PROVIDER).getName();
        Location currentLocation = locationManager
                .getLastKnownLocation(locationProvider);
        Log.i(TAG, "network current location is " + currentLocation);
        
        // Network is handled before GPS. When both last-known fixes exist, the listener fires
        // twice and the stored value ends up as the GPS fix.
        if (currentLocation != null) {
            LocationInfo result = transformToGpsLocation(currentLocation);
            setLastLocationInfo(result);
            if (null != listener) {
                listener.onLocated(result);
            }
        }
        
        locationProvider = locationManager.getProvider(
                LocationManager.GPS_PROVIDER).getName();
        currentLocation = locationManager
                .getLastKnownLocation(locationProvider);
        Log.i(TAG, "gps current location is " + currentLocation);
        
        if (currentLocation != null) {
            LocationInfo result = transformToGpsLocation(currentLocation);
            setLastLocationInfo(result);
            if (null != listener) {
                listener.onLocated(result);
            }
        }
        
        // locationProvider now holds the GPS provider name. A minimum time of 1000 ms with a
        // minimum distance of 0 means fixes are delivered regardless of movement.
        locationManager.requestLocationUpdates(locationProvider, 1000L, 0,
                locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                1000L, 0, locationListener);
        locationManager.addGpsStatusListener(gpsStatusListener);
    }
    
    public void stopLocate() {
        Log.i(TAG, "stop locate");
        
        // Checks guard against calling before construction finished. Calling stopLocate without a
        // prior startLocate still just asks the manager to remove listeners.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        
        if (locationManager != null && gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }
    
    /**
     * Static and independent of the singleton; it uses the context passed in rather than the
     * stored one.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i(TAG, "gps disabled");
            return false;
        } else {
            Log.i(TAG, "gps enabled");
            return true;
        }
        
    }
    
    /**
     * Both callback objects are instance fields, so the same references passed to
     * requestLocationUpdates are the ones removeUpdates and removeGpsStatusListener receive.
     */
    private LocationListener locationListener = new LocationListener() {
        
        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "provider " + provider + " disabled!");
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "provider " + provider + " enabled!");
        }
        
        @Override
        public void onLocationChanged(Location location) {
            
            String locationProvider = location.getProvider();
            Log.i(TAG, "onLocationChanged, provider is:" + locationProvider);
            // Ignores fixes from any provider other than GPS or network. Provider names are looked
            // up on each callback rather than cached.
            if (!locationProvider.equals(locationManager.getProvider(
                    LocationManager.GPS_PROVIDER).getName())
                    && !locationProvider
                            .equals(locationManager
                                    .getProvider(LocationManager.NETWORK_PROVIDER)
                                    .getName())) {
                return;
            }
            
            LocationInfo result = transformToGpsLocation(location);
            
            // The listener runs before the fix is stored, so calling getLastLocationInfo from
            // inside onLocated still returns the previous value.
            if (null != listener) {
                listener.onLocated(result);
            }
            setLastLocationInfo(result);
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    };
    
    /**
     * Only logs GPS start and stop events; it has no effect on the stored location.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Log.i(TAG, "GPS started!");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.i(TAG, "GPS stopped!");
                break;
            }
        }
    };
    
    /**
     * Builds a base-station LocationInfo from the operator string and the current cell. It returns
     * null when the operator string is too short, which makes getLastLocationInfo try the IMSI
     * path instead.
     */
    private LocationInfo getBaseStationLocation() {
        // 获取当前运营商
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();
        Log.i(TAG, "net oper: " + operator);
        
        if (null == operator || operator.length() < 5) {
            return null;
        }
        // The operator string is split by position. For example, "46000" gives mcc "460" and mnc
        // "00".
        String mcc = operator.substring(0, 3);
        String mnc = operator.substring(3, 5);
        Log.i(TAG, "mcc:" + mcc + ", mnc:" + mnc);
        
        LocationInfo result = new LocationInfo();
        result.type = LocationInfo.LocationType.LOCATION_BY_BASE_STATION;
        result.mcc = mcc;
        result.mnc = mnc;
        
        // If the cell location is neither GSM nor CDMA (including null), the result keeps only mcc
        // and mnc, with netType null and the int fields at 0.
        CellLocation cellLocation = tm.getCellLocation();
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
            result.netType = LocationInfo.NetType.NET_GSM;
            result.cid = gsmLocation.getCid();
            result.lac = gsmLocation.getLac();
            Log.i(TAG, "cid:" + result.cid + ", lac:" + result.lac);
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
            result.netType = LocationInfo.NetType.NET_CDMA;
            result.sid = cdmaLocation.getSystemId();
            result.nid = cdmaLocation.getNetworkId();
            result.bid = cdmaLocation.getBaseStationId();
            Log.i(TAG, "sid:" + result.sid + ", nid:" + result.nid + ", bid:"
                    + result.bid);
        }
        
        return result;
    }	 	
    
	/**
	 * Builds an operator-type LocationInfo holding only the IMSI from getSubscriberId. It returns
	 * null when no IMSI is available, leaving getLastLocationInfo with no result.
	 */
	private LocationInfo getOperatorLocation(){
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);        
        LocationInfo result = new LocationInfo();
        result.type = LocationInfo.LocationType.LOCATION_BY_OPERATOR;
        
        result.imsi = tm.getSubscriberId();
        Log.i(TAG, "IMSI:"+result.imsi);
        
        if(result.imsi == null)
        	return null;
        else
        	return result;
		
	}
}
