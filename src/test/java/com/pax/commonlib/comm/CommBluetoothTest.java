package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class CommBluetoothTest {

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    BluetoothDevice device(String address, int bondState) {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The RFCOMM socket's peer side (Robolectric hands out one socket). */
    ShadowBluetoothSocket peer(BluetoothDevice device) throws Exception {
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    CommBluetooth connect(String address) throws Exception {
        CommBluetooth comm = new CommBluetooth(app, address);
        comm.setTransTimeout(1000);
        comm.connect();
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        return comm;
    }

    @Test
    public void exchangesDataWithABondedDevice() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        CommBluetooth comm = connect(device.getAddress());
        ShadowBluetoothSocket peer = peer(device);
        comm.send("ping".getBytes());
        byte[] got = new byte[4];
        peer.getOutputStreamSink().read(got);
        assertArrayEquals("ping".getBytes(), got);
        peer.getInputStreamFeeder().write("pong".getBytes());
        assertArrayEquals("pong".getBytes(), comm.recv(4));
        comm.setTransTimeout(5000);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            comm.cancelRecv();
        }).start();
        assertEquals(-131079, assertThrows(CommException.class, () -> comm.recv(1)).getExceptionCode());
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void bondsAnUnbondedDeviceFirst() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:66", BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        connect(device.getAddress());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void refusedBondFails() {
        CommBluetooth comm = new CommBluetooth(app, device("00:11:22:33:44:77", BluetoothDevice.BOND_NONE).getAddress());
        assertEquals(-131073, assertThrows(CommException.class, comm::connect).getExceptionCode());
    }

    @Test
    public void aclDisconnectOfTheConnectedDeviceDisconnects() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        CommBluetooth comm = connect(device.getAddress());
        aclDisconnected(device("00:11:22:33:44:88", BluetoothDevice.BOND_BONDED));
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        aclDisconnected(device);
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    void aclDisconnected(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
