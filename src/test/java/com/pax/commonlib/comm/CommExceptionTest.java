/*
 * Checks that a CommException's message pairs the code's text with its signed hex value, and that
 * unknown codes get generic text.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommExceptionTest {

    @Test
    public void messageIsTheCodesTextWithItsHexValue() {
        CommException e = new CommException(-131073);
        assertEquals("comm connect error(-0x20001)", e.getMessage());
        assertEquals(-131073, e.getExceptionCode());
        assertEquals("unknown error(-0x1a)", new CommException(-26).getMessage());
    }
}
