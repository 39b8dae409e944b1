// Stand-in for the barcode decoding service (another app, not rebuilt here) that callers bind for
// IServerLibrary. It keeps the decode mode, the timeout and which symbologies are on, checks a
// package's signature with PackageManager and decodes luminance images with zxing.
// A symbology is a zxing BarcodeFormat: by name (several split by commas), or as bit
// 1 << ordinal in the masks of setCodeTypeOnAndOff and decodeSet.
package com.quatevia.barcode;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BarcodeService extends Service {

    int mode = DecodeMode.DECODER.getVal();
    int timeout;
    long on;

    @Override
    public IBinder onBind(Intent intent) {
        return new IServerLibrary.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void setDecodeMode(int mode) {
                BarcodeService.this.mode = mode;
            }

            @Override
            public int getDecodeMode() {
                return mode;
            }

            @Override
            public boolean checkLocalSignature(String packageName, String packageSignature) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    for (Signature signature : info.signatures) {
                        if (signature.toCharsString().equals(packageSignature)) {
                            return true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
                return false;
            }

            @Override
            public boolean setCodeTypeOn(String symbologyName) {
                long bits = bits(symbologyName);
                on |= bits;
                return bits != 0;
            }

            @Override
            public boolean setCodeTypeOff(String symbologyName) {
                long bits = bits(symbologyName);
                on &= ~bits;
                return bits != 0;
            }

            // Turns on the symbologies of the first mask, then off those of the second mask and
            // those named.
            @Override
            public boolean setCodeTypeOnAndOff(String symbologyToTurnOff, int symbologyToTurnOnType, int symbologyToTurnOffType) {
                long bits = bits(symbologyToTurnOff);
                on = (on | symbologyToTurnOnType) & ~symbologyToTurnOffType & ~bits;
                return bits != 0;
            }

            @Override
            public void decodeSet(long tyToChg, int onOffState) {
                on = onOffState != 0 ? on | tyToChg : on & ~tyToChg;
            }

            @Override
            public void setDecodeTimeout(int timeOut) {
                timeout = timeOut;
            }

            @Override
            public Symbology[] startDecode(ParcelFileDescriptor fdFile, int pictHeight, int pictWidth) throws RemoteException {
                if (fdFile == null) {
                    return null;
                }
                byte[] luminance = new byte[pictHeight * pictWidth];
                try (DataInputStream in = new DataInputStream(new ParcelFileDescriptor.AutoCloseInputStream(fdFile))) {
                    in.readFully(luminance);
                } catch (IOException e) {
                    throw new RemoteException(e.getMessage());
                }
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                        luminance, pictWidth, pictHeight, 0, 0, pictWidth, pictHeight, false)));
                List<Symbology> found = new ArrayList<>();
                try {
                    for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
                        if ((on >> result.getBarcodeFormat().ordinal() & 1) == 0) {
                            continue;
                        }
                        byte[] raw = result.getRawBytes() != null ? result.getRawBytes() : new byte[0];
                        ResultPoint[] points = result.getResultPoints();
                        int[] bounds = new int[points.length * 2];
                        for (int i = 0; i < points.length; i++) {
                            bounds[2 * i] = (int) points[i].getX();
                            bounds[2 * i + 1] = (int) points[i].getY();
                        }
                        found.add(new Symbology(result.getBarcodeFormat().name(), result.getText(),
                                raw.length, bounds.length, raw, bounds));
                    }
                } catch (NotFoundException e) {
                }
                return found.toArray(new Symbology[0]);
            }
        };
    }

    // The bits of the symbologies named, or 0 when a name is no BarcodeFormat.
    private static long bits(String names) {
        long bits = 0;
        for (String name : names.split(",")) {
            try {
                bits |= 1L << BarcodeFormat.valueOf(name.trim()).ordinal();
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        return bits;
    }
}
