/*
 * Tests CommBluetooth over Robolectric's Bluetooth shadows. One helper enables the adapter and
 * sets a device's bond state, and another connects and checks for CONNECTED. The cases cover a
 * data round trip through the shadow socket's piped streams, bonding an unbonded device and a
 * refused bond. They also check that the ACL_DISCONNECTED broadcast affects only the connected
 * device's channel.
 */
package com.pax.commonlib.comm;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

    /**
     * Enables the default adapter on every call, so each test's devices come from an enabled
     * adapter without a separate step.
     */
    BluetoothDevice device(String address, int bondState) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    CommBluetooth connect(BluetoothDevice device) throws Exception {
        CommBluetooth comm = new CommBluetooth(app, device.getAddress());
        // Sets a 1000 ms transfer timeout before connect, which every test using this helper then
        // runs with.
        comm.setTransTimeout(1000);
        comm.connect();
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        return comm;
    }

    void aclDisconnected(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // checks the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exchangesDataWithABondedDevice() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", BOND_BONDED);
        CommBluetooth comm = connect(device);
        // Robolectric hands out one RFCOMM socket; its piped streams are the peer.
        ShadowBluetoothSocket peer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        comm.send("ping".getBytes());
        assertArrayEquals("ping".getBytes(), peer.getOutputStreamSink().readNBytes(4));
        peer.getInputStreamFeeder().write("pong".getBytes());
        assertArrayEquals("pong".getBytes(), comm.recv(4));
        // The no-op afterCancel means recv must end on cancelRecv alone, with no byte arriving
        // from the peer.
        CommTcpTest.assertCancelEndsRecv(comm, () -> { });
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void bondsAnUnbondedDeviceFirst() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:66", BOND_NONE);
        // setCreatedBond(true) lets the shadow's bond request succeed, so connect gets past
        // bonding and the device ends up BOND_BONDED.
        shadowOf(device).setCreatedBond(true);
        connect(device);
        assertEquals(BOND_BONDED, device.getBondState());
    }

    @Test
    public void refusedBondFails() {
        // Without setCreatedBond no bond is created, and connect fails with -131073, the code
        // CommExceptionTest shows as a connect error.
        assertEquals(-131073, CommTcpTest.code(new CommBluetooth(app, device("00:11:22:33:44:77", BOND_NONE).getAddress())::connect));
    }

    @Test
    public void aclDisconnectOfTheConnectedDeviceDisconnects() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", BOND_BONDED);
        CommBluetooth comm = connect(device);
        // An event for a different address must leave the channel connected; only the connected
        // device's own event disconnects it, after which recv fails with -131075.
        aclDisconnected(device("00:11:22:33:44:88", BOND_BONDED));
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        aclDisconnected(device);
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
        assertEquals(-131075, CommTcpTest.code(() -> comm.recv(1)));
    }
}
