/*
 * Converts an object to and from a ByteStream, through fromStream and toStream.
 */
package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IByteStream {
    void fromStream(ByteStream stream);
    public ByteStream toStream();
}
