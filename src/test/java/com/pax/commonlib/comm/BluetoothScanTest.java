/*
 * Drives the BluetoothScan singleton through a disabled adapter, an early stop and a full scan,
 * broadcasting ACTION_FOUND for shadow devices. The listener only records events. awaitFinished
 * pumps the main looper until onFinished arrives, so each phase is checked by the events list and
 * by how long finishing took.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    List<String> events = new ArrayList<>();

    void found(int n, String name, int type) {
        // Builds address 00:00:00:00:00:0n, so n must be a single digit; the same n gives the same
        // address, which is how the duplicate below is made.
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + n);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Milliseconds until onFinished, running the main looper. */
    long awaitFinished() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Gives up after 5 s, so the assertTrue below fails instead of the test hanging.
        while (!events.contains("finished") && System.currentTimeMillis() - start < 5000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.remove("finished"));
        // The extra 100 ms lets any late discovery or second onFinished reach events, where the
        // later checks would see it.
        Thread.sleep(100);
        return System.currentTimeMillis() - start;
    }

    // BluetoothScan is a process singleton that keeps the first listener, so one test runs it all.
    @Test
    public void reportsNamedClassicAndDualDevicesOnceThenFinishes() throws Exception {
        BluetoothScan scan = BluetoothScan.getInstance(app, new BluetoothScan.BtScanListener() {
            @Override
            public void onDiscovered(BluetoothScan.BtDevice device) {
                events.add(device.getName() + " " + device.getAddress());
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        }, 1);
        // With the adapter off, start still ends in onFinished but reports no device.
        shadowOf(adapter).setEnabled(false);
        scan.start();
        awaitFinished();
        assertEquals(0, events.size());

        shadowOf(adapter).setEnabled(true);
        scan.start();
        scan.stop();
        // stop must end the scan promptly, inside the 500 ms bound.
        assertTrue(awaitFinished() < 500);

        scan.start();
        // Only named classic and dual devices are reported, each address once: the repeat of
        // device 1, the LE and unknown types and the unnamed device are dropped, and the scan runs
        // past 800 ms before finishing.
        found(1, "classic", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found(2, "dual", BluetoothDevice.DEVICE_TYPE_DUAL);
        found(1, "classic", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found(3, "le", BluetoothDevice.DEVICE_TYPE_LE);
        found(4, "unknown", BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        found(5, null, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertTrue(awaitFinished() > 800);
        assertEquals(List.of("classic 00:00:00:00:00:01", "dual 00:00:00:00:00:02"), events);
    }
}
