/*
 * Parcelable result for one decoded barcode: the symbology name, the decoded text, the raw bytes
 * and an int array of bounds, each array with its own size field. writeToParcel and the Parcel
 * constructor must handle fields in the same order. The constructor uses the size fields to
 * allocate the arrays before filling them. CREATOR is what IServerLibrary uses to rebuild returned
 * arrays.
 */
package com.quatevia.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Symbology implements Parcelable {

    /**
     * Parcelable requires this public static field; it is assigned in the static block at the end
     * of the class.
     */
    public static final Parcelable.Creator<Symbology> CREATOR;
    private String _name;
    private String _data;
    /**
     * Kept apart from the arrays, and the setters do not sync them, so whoever sets an array must
     * also set its size.
     */
    private int _rawDataSize;
    private int _boundsSize;
    private byte[] _rawBytes;
    private int[] _bounds;


    public Symbology(String symName, String symData, int symRawDataSize, int symBoundsSize, byte[] symBytes, int[] symBounds) {
        this._name = symName;
        this._data = symData;
        this._rawDataSize = symRawDataSize;
        this._boundsSize = symBoundsSize;
        this._rawBytes = symBytes;
        this._bounds = symBounds;
    }

    public Symbology() {
    }

    protected Symbology(Parcel in) {
        this._name = in.readString();
        this._data = in.readString();
        this._rawDataSize = in.readInt();
        this._boundsSize = in.readInt();
        // readByteArray and readIntArray fill these preallocated arrays and throw when the written
        // length differs, e.g. _rawDataSize 4 with 6 bytes written.
        this._rawBytes = new byte[this._rawDataSize];
        this._bounds = new int[this._boundsSize];
        in.readByteArray(this._rawBytes);
        in.readIntArray(_bounds);
    }


    public void setName(String val) {
        this._name = val;
    }

    public String getName() {
        return this._name;
    }

    public void setData(String val) {
        this._data = val;
    }

    public String getData() {
        return this._data;
    }

    public void setRawDataSize(int val) {
        this._rawDataSize = val;
    }

    public int getRawDataSize() {
        return this._rawDataSize;
    }

    public void setRawBytes(byte[] val) {
        this._rawBytes = val;
    }

    public byte[] getRawBytes() {
        return this._rawBytes;
    }

    public int getBoundsSize() {
        return this._boundsSize;
    }

    public void setBoundsSize(int size) {
        this._boundsSize = size;
    }

    public int[] getBounds() {
        return this._bounds;
    }

    public void setBounds(int[] val) {
        _bounds = val;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match the Parcel constructor exactly.
        dest.writeString(_name);
        dest.writeString(_data);
        dest.writeInt(_rawDataSize);
        dest.writeInt(_boundsSize);
        dest.writeByteArray(_rawBytes);
        dest.writeIntArray(_bounds);
    }

    public int describeContents() {
        // Zero means no file descriptors are held inside this object.
        return 0;
    }

    static {
        CREATOR = new Parcelable.Creator<Symbology>() {
            // createFromParcel and newArray below simply delegate to these two helpers.
            public Symbology createSymbology(Parcel in) {
                return new Symbology(in);
            }

            public Symbology[] newSymbologyArray(int size) {
                return new Symbology[size];
            }

            @Override
            public Symbology createFromParcel(Parcel source) {
                return createSymbology(source);
            }

            @Override
            public Symbology[] newArray(int size) {
                return newSymbologyArray(size);
            }
        };
    }
}
