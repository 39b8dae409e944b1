package com.quatevia.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A caller of the barcode decoding service: it binds the service, picks the mode and QR codes,
 * and decodes a QR code image. Run: mvn -q test -Dtest=BarcodeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeExample {

    static final int SIZE = 200;

    @Test
    public void decodeAQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, BarcodeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                Robolectric.setupService(BarcodeService.class).onBind(null));
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setComponent(name), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();

        IServerLibrary library = IServerLibrary.Stub.asInterface(bound[0]);
        library.setDecodeMode(DecodeMode.DECODERF.getVal());
        library.setCodeTypeOn("QR_CODE");
        try (ParcelFileDescriptor image = image(qrCode("Hello, barcode service"))) {
            for (Symbology s : library.startDecode(image, SIZE, SIZE)) {
                System.out.println(s.getName() + ": " + s.getData());
                System.out.println("  raw bytes (" + s.getRawDataSize() + "): " + Arrays.toString(s.getRawBytes()));
                System.out.println("  bounds (" + s.getBoundsSize() + "): " + Arrays.toString(s.getBounds()));
            }
        }
    }

    /** SIZE x SIZE luminance bytes of a QR code: black modules 0, the rest 255. */
    static byte[] qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] luminance = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                luminance[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return luminance;
    }

    /**
     * A descriptor of a file holding the image, ready for startDecode. Robolectric's
     * ParcelFileDescriptor reads back from a Parcel only once the writer's copy is closed, and the
     * Proxy writes it without closing. So the file is first sent through a Parcel that closes the
     * original: the copy read back, written again by the Proxy, hands its file on to the service.
     */
    static ParcelFileDescriptor image(byte[] luminance) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image");
        Files.write(file.toPath(), luminance);
        Parcel parcel = Parcel.obtain();
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                .writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        parcel.setDataPosition(0);
        ParcelFileDescriptor sent = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return sent;
    }
}
