/*
 * Binds to the barcode service and drives it through its remote interface. Settings are sent
 * through that interface and checked on the service's fields or read back through the interface.
 * Code types are kept as a long bit mask in which each ZXing format sets the bit at its ordinal.
 * Decoding is fed an image through a file descriptor. A direct parcel round trip checks that a
 * Symbology reads back only when its declared sizes match its arrays.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IServerLibraryTest {

    private BarcodeService service;
    private IServerLibrary library;

    @Before
    public void bind() {
        service = Robolectric.setupService(BarcodeService.class);
        library = IServerLibrary.Stub.asInterface(service.onBind(null));
        // A result that is not a Binder is the generated proxy, so every call below is marshalled
        // through a Parcel rather than run directly on the service object.
        assertFalse(library instanceof Binder);
    }

    @Test
    public void settingsReachTheServiceAndItsAnswersComeBack() throws Exception {
        library.setDecodeMode(DecodeMode.DECODERF.getVal());
        assertEquals(DecodeMode.DECODERF.getVal(), library.getDecodeMode());
        library.setDecodeTimeout(3000);
        assertEquals(3000, service.timeout);

        // For example, a format with ordinal 7 is 1L << 7, which is 128.
        long qr = 1L << BarcodeFormat.QR_CODE.ordinal();
        long ean = 1L << BarcodeFormat.EAN_13.ordinal();
        // The list is comma separated with a space after the comma, and the test expects both
        // names to be found. The unknown name on the next line returns false and leaves the mask
        // as it was.
        assertTrue(library.setCodeTypeOn("QR_CODE, EAN_13"));
        assertFalse(library.setCodeTypeOff("NO_CODE"));
        assertEquals(qr | ean, service.on);
        assertTrue(library.setCodeTypeOff("EAN_13"));
        assertEquals(qr, service.on);
        // The int cast keeps the EAN_13 bit only because its ordinal is below 32. The test expects
        // QR_CODE cleared and EAN_13 set, leaving just ean.
        assertTrue(library.setCodeTypeOnAndOff("QR_CODE", (int) ean, 0));
        assertEquals(ean, service.on);
        // With mode 1, the given bits are ORed into the current mask, and bit 40 is kept as given
        // even though no format is named for it.
        library.decodeSet(1L << 40 | qr, 1);
        assertEquals(1L << 40 | qr | ean, service.on);

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.caller";
        info.signatures = new Signature[] {new Signature("c0ffee")};
        // Robolectric's package manager now reports this signature for the package, which is what
        // checkLocalSignature compares the given text against.
        shadowOf(service.getPackageManager()).installPackage(info);
        assertTrue(library.checkLocalSignature("com.example.caller", "c0ffee"));
        assertFalse(library.checkLocalSignature("com.example.caller", "beef"));
    }

    @Test
    public void startDecodeReturnsTheCodesFound() throws Exception {
        library.setCodeTypeOn("QR_CODE");
        int size = BarcodeExample.SIZE;
        Symbology[] found;
        try (ParcelFileDescriptor image = BarcodeExample.image(BarcodeExample.qrCode("Hi"))) {
            // Try-with-resources closes the descriptor once the call returns, so the service must
            // finish reading it inside startDecode.
            found = library.startDecode(image, size, size);
        }
        assertEquals(1, found.length);
        assertEquals("QR_CODE", found[0].getName());
        assertEquals("Hi", found[0].getData());
        assertEquals(found[0].getRawBytes().length, found[0].getRawDataSize());
        assertEquals(found[0].getBounds().length, found[0].getBoundsSize());

        try (ParcelFileDescriptor blank = BarcodeExample.image(new byte[size * size])) {
            assertEquals(0, library.startDecode(blank, size, size).length);
        }
        // A null image gives null, not an empty array as the blank image does.
        assertNull(library.startDecode(null, size, size));
    }

    @Test
    public void symbologyParcelsOnlyWithSizesEqualToTheArrays() {
        Parcel parcel = Parcel.obtain();
        new Symbology("QR_CODE", "Hi", 2, 2, new byte[] {1, 2}, new int[] {3, 4}).writeToParcel(parcel, 0);
        // The third argument says 3 raw bytes but only 2 are given, so this second record is
        // malformed.
        new Symbology("QR_CODE", "Hi", 3, 2, new byte[] {1, 2}, new int[] {3, 4}).writeToParcel(parcel, 0);
        // Rewinds to the first record so the reads below start from it.
        parcel.setDataPosition(0);
        Symbology back = Symbology.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new byte[] {1, 2}, back.getRawBytes());
        assertArrayEquals(new int[] {3, 4}, back.getBounds());
        // The second record is expected to fail on read with a RuntimeException rather than come
        // back with mismatched sizes.
        assertThrows(RuntimeException.class, () -> Symbology.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
