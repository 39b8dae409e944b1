package com.pax.commonlib.utils;

/**
 * Fixed-size byte ring shared by one writer and one reader thread; reads never block.
 * Bytes that do not fit when writing are dropped.
 */
public class RingBuffer {

    private final byte[] buffer;
    private int head;
    private int count;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void write(byte[] data, int len) {
        int n = Math.min(len, buffer.length - count);
        for (int i = 0; i < n; i++) {
            buffer[(head + count + i) % buffer.length] = data[i];
        }
        count += n;
    }

    /**
     * Copies up to len pending bytes to data at off and returns how many, 0 when empty.
     */
    public synchronized int read(byte[] data, int off, int len) {
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            data[off + i] = buffer[(head + i) % buffer.length];
        }
        head = (head + n) % buffer.length;
        count -= n;
        return n;
    }

    public synchronized byte[] read() {
        byte[] data = new byte[count];
        read(data, 0, count);
        return data;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
    }
}
