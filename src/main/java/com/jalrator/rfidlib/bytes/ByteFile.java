package com.jalrator.rfidlib.bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves and restores values by position, in the manner of SetupReadWrite: the mode is fixed
 * here. In write mode every readWrite call stores its argument and returns it. Otherwise it
 * returns the next stored value, or the argument when nothing more is stored.
 */
public class ByteFile {

    private final boolean write;
    private List<ByteObject> list = new ArrayList<>();
    private int index = 0;

    public ByteFile(boolean write) {
        this.write = write;
    }

    public boolean isWrite() {
        return write;
    }

    /**
     * Every value stored so far, encoded as one ByteObject list.
     */
    public byte[] getBytes() {
        return new ByteObject(list).toBytes();
    }

    /**
     * Takes bytes made by getBytes; reading starts again at the first value.
     */
    public void setBytes(byte[] data) {
        List<ByteObject> values = new ByteObject(data, 0).getList();
        list = (values != null) ? values : new ArrayList<ByteObject>();
        index = 0;
    }

    private ByteObject next(ByteObject value) {
        if (write) {
            list.add(value);
            return value;
        }
        return (index < list.size()) ? list.get(index++) : null;
    }

    public boolean readWrite(boolean x) {
        ByteObject o = next(new ByteObject(x));
        return (o != null) ? o.getBool() : x;
    }

    public short readWrite(short x) {
        ByteObject o = next(new ByteObject(x));
        return (o != null) ? o.getShort() : x;
    }

    public int readWrite(int x) {
        ByteObject o = next(new ByteObject(x));
        return (o != null) ? o.getInt() : x;
    }

    public long readWrite(long x) {
        ByteObject o = next(new ByteObject(x));
        return (o != null) ? o.getLong() : x;
    }

    /**
     * A flag saying whether the array exists comes first, so a null array reads back as null.
     */
    public byte[] readWrite(byte[] x) {
        if (!readWrite(x != null)) return null;
        ByteObject o = next(new ByteObject(x));
        return (o != null) ? o.getByteArray() : x;
    }
}
