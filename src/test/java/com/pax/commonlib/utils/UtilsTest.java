/*
 * Checks a byte ring buffer and two IP address helpers. The ring tests cover reads that cross the
 * wrap, reads into an offset, reading it empty, reset and overflow. The IP tests expect leading
 * zeros dropped from each dotted part, a host name passed through unchanged, and a dotted IPv4
 * string turned into four bytes.
 */
package com.pax.commonlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void ringBufferReadsAcrossTheWrapAndInParts() {
        RingBuffer ring = new RingBuffer(4);
        byte[] out = new byte[4];
        ring.write(new byte[] {1, 2, 3}, 3);
        assertEquals(2, ring.read(out, 0, 2));
        // Only the first 3 of the 4 bytes are written; with 3 left from before, the ring now holds
        // 3, 4, 5, 6 in all 4 slots across the wrap.
        ring.write(new byte[] {4, 5, 6, 7}, 3);
        assertEquals(3, ring.read(out, 1, 3));
        // out[0] still holds 1 from the first read, and the second read put 3, 4, 5 at index 1
        // onward.
        assertArrayEquals(new byte[] {1, 3, 4, 5}, out);
        assertArrayEquals(new byte[] {6}, ring.read());
        assertEquals(0, ring.read(out, 0, 4));
        ring.write(new byte[] {8, 9, 10, 11, 12}, 5);
        ring.reset();
        assertEquals(0, ring.read().length);
    }

    @Test
    public void ringBufferKeepsWhatFitsWhenFull() {
        RingBuffer ring = new RingBuffer(2);
        // Capacity is 2, so the test expects 1 and 2 kept and 3 dropped.
        ring.write(new byte[] {1, 2, 3}, 3);
        assertArrayEquals(new byte[] {1, 2}, ring.read());
    }

    @Test
    public void ipAddressForms() {
        assertEquals("192.168.1.10", CommonUtils.formatIpAddress("192.168.001.010"));
        assertEquals("10.0.0.1", CommonUtils.formatIpAddress("10.000.0.01"));
        assertEquals("host.example", CommonUtils.formatIpAddress("host.example"));
        // 192 and 168 do not fit a signed byte, so the expected values are cast and wrap to
        // negative bytes.
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, 10}, CommonUtils.ipv4String2ByteArray("192.168.1.10"));
    }
}
