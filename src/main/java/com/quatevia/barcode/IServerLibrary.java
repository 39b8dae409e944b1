/*
 * Binder interface to a barcode decode service, laid out the way AIDL generates one. On the
 * service side, Stub.onTransact unpacks each incoming transaction and calls the matching method on
 * the local implementation. On the caller side, Stub.Proxy packs the arguments into a Parcel and
 * sends them to the remote binder. The two sides agree on the descriptor token, the transaction
 * codes and the exact order each argument is written and read. Every reply begins with exception
 * status, followed by any result.
 */
package com.quatevia.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IServerLibrary extends IInterface {
    void setDecodeMode(int mode) throws RemoteException;

    int getDecodeMode() throws RemoteException;

    // Check if the specified app matches App signature.
    boolean checkLocalSignature(String packageName, String packageSignature) throws RemoteException;

    /**
     * Enables a symbology or symbologies
     */
    boolean setCodeTypeOn(String symbologyName) throws RemoteException;

    /**
     * Disables a symbology or symbologies
     */
    boolean setCodeTypeOff(String symbologyName) throws RemoteException ;

    /**
     * The purpose of this function is to allow an application to turn on a set of Symbologies
     * and off a set of Symbologies to decode using just one call.
     */
    boolean setCodeTypeOnAndOff(String symbologyToTurnOff, int symbologyToTurnOnType, int symbologyToTurnOffType) throws RemoteException;

    /**
     * The purpose of this function is to set a symbology to a particular level.
     */
    void decodeSet(long tyToChg, int onOffState) throws RemoteException;

    void setDecodeTimeout(int timeOut) throws RemoteException;

    /**
     * fdFile may be null; it travels behind a presence flag, and the returned array is rebuilt
     * element by element through Symbology.CREATOR.
     */
    Symbology[] startDecode(ParcelFileDescriptor fdFile, int pictHeight, int pictWidth) throws RemoteException;

    abstract class Stub extends Binder implements IServerLibrary {
        /**
         * Written at the start of every request and checked by enforceInterface; caller and
         * service must use the same string.
         */
        private static final String DESCRIPTOR = "com.quatevia.barcode.IServerLibrary";
        /**
         * These codes identify each method on the wire. Their numbering does not follow
         * declaration order, since SetCodeTypeOnAndOff is 8. Changing any value breaks agreement
         * with peers built on these numbers.
         */
        static final int TRANSACTION_SetDecodeMode = 1;
        static final int TRANSACTION_GetDecodeMode = 2;
        static final int TRANSACTION_CheckSignature = 3;
        static final int TRANSACTION_SetCodeTypeOn = 4;
        static final int TRANSACTION_SetCodeTypeOff = 5;
        static final int TRANSACTION_DecodeSet = 6;
        static final int TRANSACTION_SetDecodeTimeout = 7;
        static final int TRANSACTION_SetCodeTypeOnAndOff = 8;
        static final int TRANSACTION_StartDecode = 9;

        /**
         * Cast an IBinder object into an IServerLibrary interface,
         * generating a proxy if needed.
         */
        public static IServerLibrary asInterface (IBinder obj) {
            // A null binder yields null rather than a proxy.
            if (obj == null) {
                return null;
            }
            // In the same process this returns the real implementation, so calls skip parceling
            // entirely; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IServerLibrary) {
                return (IServerLibrary) iin;
            }
            return new IServerLibrary.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read its arguments in exactly the order the matching Proxy method
            // writes them.
            switch (code) {
                // Standard code that asks a binder for its descriptor; the reply is just the
                // string, with no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_SetDecodeMode: {
                    // enforceInterface throws SecurityException when the token read does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.setDecodeMode(data.readInt());
                    // Status is written before the result because the Proxy calls readException
                    // before reading any value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GetDecodeMode:{
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDecodeMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_CheckSignature: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first string read is
                    // packageName and the second is packageSignature, matching the Proxy.
                    boolean _result = this.checkLocalSignature(data.readString(),data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(_result?1:0);
                    return true;
                }
                case TRANSACTION_SetCodeTypeOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.setCodeTypeOn(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result?1:0);
                    return true;
                }
                case TRANSACTION_SetCodeTypeOff: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.setCodeTypeOff(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result?1:0);
                    return true;
                }
                case TRANSACTION_DecodeSet: {
                    data.enforceInterface(DESCRIPTOR);
                    this.decodeSet(data.readLong(),data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SetDecodeTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setDecodeTimeout(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SetCodeTypeOnAndOff: {
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation reads the string, then the turn-on type, then the
                    // turn-off type, the same order setCodeTypeOnAndOff writes them.
                    boolean _result = this.setCodeTypeOnAndOff(data.readString(),data.readInt(),data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result?1:0);
                    return true;
                }
                case TRANSACTION_StartDecode: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // A flag of 0 means the caller sent a null descriptor; any other value means
                    // the descriptor follows.
                    if (0 != data.readInt()) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Height is read before width, mirroring the Proxy's write order.
                    Symbology[] _result = this.startDecode(_arg0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    // writeTypedArray writes the length and then each element behind a null
                    // marker; the flag tells elements they are a return value.
                    reply.writeTypedArray(_result,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            // Codes not listed here, such as unknown ones, fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServerLibrary {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() { return this.remote; }

            @Override
            public void setDecodeMode(int mode) throws RemoteException {
                // Both parcels come from a shared pool; the finally block returns them on every
                // path, including a thrown RemoteException.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    // Flags 0 make the call synchronous: transact blocks until the service has
                    // filled _reply.
                    remote.transact(TRANSACTION_SetDecodeMode, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDecodeMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GetDecodeMode, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, because the result follows the status header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean checkLocalSignature(String packageName, String packageSignature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(packageSignature);
                    remote.transact(TRANSACTION_CheckSignature, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setCodeTypeOn(String symbologyName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(symbologyName);
                    remote.transact(TRANSACTION_SetCodeTypeOn, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setCodeTypeOff(String symbologyName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(symbologyName);
                    remote.transact(TRANSACTION_SetCodeTypeOff, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void decodeSet(long symbology, int onOffState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(symbology);
                    _data.writeInt(onOffState);
                    remote.transact(TRANSACTION_DecodeSet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDecodeTimeout(int timeOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeOut);
                    remote.transact(TRANSACTION_SetDecodeTimeout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setCodeTypeOnAndOff(String symbologyToTurnOff, int symbologyToTurnOnType, int symbologyToTurnOffType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(symbologyToTurnOff);
                    _data.writeInt(symbologyToTurnOnType);
                    _data.writeInt(symbologyToTurnOffType);
                    remote.transact(TRANSACTION_SetCodeTypeOnAndOff, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Symbology[] startDecode(ParcelFileDescriptor fdFile, int pictHeight, int pictWidth) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same presence flag that onTransact checks before reading a
                    // descriptor.
                    if ((fdFile != null)) {
                        _data.writeInt(1);
                        fdFile.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(pictHeight);
                    _data.writeInt(pictWidth);
                    remote.transact(TRANSACTION_StartDecode, _data, _reply, 0);
                    _reply.readException();
                    // Builds each element with Symbology.CREATOR; the array is null if the service
                    // wrote a null array.
                    return _reply.createTypedArray(Symbology.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
