package com.jalrator.rfidlib.bytes;

/**
 * Implemented by objects that save and restore their fields through a ByteFile.
 */
public interface IByteReadWrite {
    void OnReadWrite(ByteFile byteFile);
}
