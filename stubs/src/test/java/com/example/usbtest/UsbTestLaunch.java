// Host side: starts the USB echo test app under Robolectric with a plain peer attached and
// permitted, and prints the screen's log.
package com.example.usbtest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbTestLaunch {

    @Test
    public void start() {
        ShadowHostUsbManager.get().attach(ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x1234, 0x5678), new PlainPeer(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(((EditText) activity.findViewById(R.id.EditText1)).getText());
    }
}
