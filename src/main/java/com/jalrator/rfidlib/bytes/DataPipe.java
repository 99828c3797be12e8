/*
 * Holds a fixed-capacity circular byte queue, synchronized on the instance, that producers append
 * to with pipeIn and consumers remove from with pipeOut or pipeDrop. posInp is the next write
 * index and posOut the next read index. Both are reduced modulo the buffer length after each call,
 * and equal indices mean empty, so at most length - 1 bytes are held at once. getAt and getData
 * peek relative to posOut without removing anything.
 */
package com.jalrator.rfidlib.bytes;

import java.util.Arrays;

public class DataPipe {
    private static final String TAG = "DataPipe";
    private static final boolean DEBUG = false;

    private static final boolean DEBUG_INOUT = false;
    private final byte[] buffer;
    private int errorCount = 0;
    /**
     * Both stay in [0, buffer.length) between calls; size() derives the fill level from their
     * difference.
     */
    private int posInp, posOut;

    public DataPipe(int size) {
        posInp = posOut = 0;
        buffer = new byte[size];
    }

    /**
     * Accepts all len bytes or none: the copy runs only if the new fill stays below the buffer
     * length, else it returns -1. Example: with length 8, empty at posInp 6, len 4 writes slots 6,
     * 7, 0, 1 and returns 2.
     */
    public synchronized int pipeIn(byte[] s, int off, int len) {
        if (this.size() + len < buffer.length) {
            int i;
            for (i = 0; i < len; i++) {
                buffer[posInp++ % buffer.length] = s[i + off];
            }
            posInp %= buffer.length;
            return posInp;
        } else
            return -1;
    }

    public synchronized int pipeIn(byte[] s) {
        return pipeIn(s, 0, s.length);
    }

    /**
     * Copies len bytes from the front only when that many are queued; otherwise it returns -1 and
     * copies nothing.
     */
    private synchronized int pipeOut(byte[] s, int off, int len) {
        if (this.size() >= len) {
            int i;
            for (i = 0; i < len; i++) {
                s[i + off] = buffer[posOut % buffer.length];
                // 已取出的位置填充 0x77 作为标记
                buffer[posOut % buffer.length] = 0x77;
                posOut++;
            }
            posOut %= buffer.length;
            return posOut;
        } else
            return -1;
    }

    /**
     * Discards len bytes from the front; asking for more than are queued does nothing.
     */
    public synchronized void pipeDrop(int len) {
        if (this.size() >= len) {
            for (int i = 0; i < len; i++) {
                buffer[posOut % buffer.length] = 0x77;
                posOut++;
            }
            posOut %= buffer.length;
        }
    }

    /**
     * The result is discarded, so when fewer than s.length bytes are queued, s is left untouched
     * and the caller cannot tell.
     */
    public synchronized void pipeOut(byte[] s) {
        pipeOut(s, 0, s.length);
    }

    /**
     * pos counts from the oldest queued byte; outside 0 to size()-1 it returns 0.
     */
    public synchronized byte getAt(int pos) {
        byte s = 0;
        if (pos >= 0 && pos < this.size())
            s = buffer[(posOut + pos) % buffer.length];
        return s;
    }

    /**
     * When the write index has wrapped below the read index, the length is added back: with length
     * 8, posInp 2 and posOut 6 give 4.
     */
    public synchronized int size() {
        int s = 0;
        if (posInp >= posOut) {
            s = posInp - posOut;
        } else {
            s = posInp + buffer.length - posOut;
        }
        return s;
    }

    public synchronized byte[] getData() {
        byte[] p = new byte[size()];
        for (int i = 0; i < size(); i++) {
            p[i] = getAt(i);
        }
        return p;
    }

    /**
     * Slots past the queued data stay 0 rather than shortening the result.
     */
    public synchronized byte[] getData(int start, int len) {
        byte[] p = new byte[len];
        for (int i = 0; i < len; i++) {
            if (i + start >= size() )
                break;
            p[i] = getAt(i + start);
        }
        return p;
    }


    public int getMax() {
        return buffer.length;
    }

    /**
     * Matches pipeIn's limit of length - 1 queued bytes.
     */
    public boolean isFull() {
        return size() >= buffer.length - 1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public synchronized void clear() {
        posOut = posInp = 0;
        Arrays.fill(buffer, (byte) 0x00);
    }
    private void dump()
    {
        int i;
        System.out.printf("Pipe[%d]{in:%d,out:%d}={",size(), posInp, posOut);
        for(i = 0;i<size();i++)
            System.out.printf("%02x,", getAt(i));
        System.out.print("}\n");
    }
}
