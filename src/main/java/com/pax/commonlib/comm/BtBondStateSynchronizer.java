package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

/**
 * Lets connect wait for the bond-state broadcast, as CommUsbHost.UsbSynchronizer does for the
 * USB permission.
 */
class BtBondStateSynchronizer {
    private boolean bondResultKnown = false;

    public synchronized void setResultUnKnown() {
        bondResultKnown = false;
    }

    public synchronized void setResultKnown() {
        bondResultKnown = true;
        notifyAll();
    }

    /**
     * Returns once the result is known, the device is bonded or timeout ms have passed.
     */
    public synchronized void waitForResult(int timeout, BluetoothDevice device) throws InterruptedException {
        long endTime = System.currentTimeMillis() + timeout;
        while (!bondResultKnown && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            wait(1000);
            if (endTime <= System.currentTimeMillis()) {
                bondResultKnown = true;
                break;
            }
        }
    }
}
