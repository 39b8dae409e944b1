/*
 * Robolectric tests of the USB echo activity against a shadow USB host, with a PlainPeer attached
 * as the device. Each test drives the activity's buttons and its attach and detach broadcasts,
 * then checks the on-screen log and the bytes the peer received. The helpers idle the main looper
 * after every action, so work posted to the UI runs before the assertions. waitFor also yields, so
 * background work can make progress while the test polls.
 */
package com.example.usbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ShadowHostUsbManager usbHost = ShadowHostUsbManager.get();
    private final UsbDevice device = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x1234, 0x5678);
    /** Set, the peer refuses the next write, as a busy device does. */
    private final AtomicBoolean refuseOne = new AtomicBoolean();
    /**
     * After refuseOne is set, fromHost returns -1 once and then behaves as a PlainPeer again;
     * getAndSet checks and clears the flag in one atomic step.
     */
    private final PlainPeer peer = new PlainPeer() {
        @Override
        public synchronized int fromHost(byte[] data) {
            return refuseOne.getAndSet(false) ? -1 : super.fromHost(data);
        }
    };
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Ends the activity, and with it any echo loop, which would hold AsyncTask's serial executor. */
    @After
    public void destroy() {
        controller.destroy();
    }

    private String screen() {
        // Idles first, so log lines posted to the main thread are on screen before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) activity.findViewById(R.id.EditText1)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms, idling the main looper each round so results posted from
        // background threads reach the UI; the final assert reports a timeout.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startLogsTheVersionAndConnectsToTheDevice() {
        usbHost.attach(device, peer, true);
        start();
        assertTrue(screen().startsWith("paxusb ver:"));
        assertTrue(screen().contains("connect success!"));
    }

    @Test
    public void startEchoesAndStopEndsTheLoopSoStartCanRunAgain() {
        usbHost.attach(device, peer, true);
        start();
        click(R.id.button1);
        peer.send(new byte[] {1, 2, 3, 4, 5});
        // The echo runs off the main thread, so the test waits until all five bytes have come
        // back.
        waitFor(() -> peer.received().length == 5);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, peer.received());

        click(R.id.button2);
        // The loop must be cancelled and must exit before button1 can start a new one. The new
        // echo then arrives as the sixth byte, index 5, after the first five.
        waitFor(() -> screen().contains("onCancelled") && screen().contains("exit"));

        click(R.id.button1);
        peer.send(new byte[] {9});
        waitFor(() -> peer.received().length == 6);
        assertEquals(9, peer.received()[5]);
    }

    @Test
    public void clearEmptiesTheLog() {
        start();
        click(R.id.button3);
        assertEquals("", screen());
    }

    @Test
    public void dataWritesThreeThousandBlocksOnlyWhenConnected() {
        usbHost.attach(device, peer, true);
        start();
        click(R.id.button4);
        // One click delivers 3000 blocks of 1024 bytes each.
        assertEquals(3000 * 1024, peer.received().length);
        // A refused write ends its batch and queues one new batch.
        refuseOne.set(true);
        click(R.id.button4);
        assertEquals(6000 * 1024, peer.received().length);
    }

    @Test
    public void withoutPermissionNothingConnectsAndDataSendsNothing() {
        // Attached without permission, so no connection is made and neither button sends anything.
        usbHost.attach(device, peer, false);
        start();
        assertFalse(screen().contains("connect success!"));
        click(R.id.button1);
        click(R.id.button4);
        assertEquals(0, peer.received().length);
    }

    @Test
    public void attachAsksPermissionAndTheGrantConnects() throws Exception {
        start();
        usbHost.attach(device, peer, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // The attach broadcast must make the activity request permission with its own
        // mPermissionIntent.
        assertSame(activity.mPermissionIntent, usbHost.permissionRequest(device));

        // The grant is delivered through the shadow; the connect message is then awaited rather
        // than asserted at once.
        usbHost.answerPermission(device, true);
        waitFor(() -> screen().contains("connect success!"));
    }

    @Test
    public void detachStopsTheLoopAndDisconnects() {
        usbHost.attach(device, peer, true);
        start();
        click(R.id.button1);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The newline pins the match to a whole "disconnect" line, and "exit" shows that the echo
        // loop ended.
        waitFor(() -> screen().contains("disconnect\n") && screen().contains("exit"));
    }

    @Test
    public void detachWithoutConnectionDisconnectsNothing() {
        start();
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // With no connection, the detach broadcast logs no disconnect at all.
        assertFalse(screen().contains("disconnect"));
    }

    @Test
    public void optionsMenuInflates() {
        start();
        // RoboMenu gives a Menu the activity can inflate into without a real window.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
