package com.quatevia.barcode;

/**
 * This defines barcode decoding modes.
 */
public enum DecodeMode {
    /**
     * getVal returns the number in parentheses: 1, 2 or 3.
     */
    DECODER (1),
    DECODEF (2),
    DECODERF (3);

	private int mVal;

	DecodeMode(int val) {
		this.mVal = val;
	}

	public int getVal() {
        return mVal;
    }
}
