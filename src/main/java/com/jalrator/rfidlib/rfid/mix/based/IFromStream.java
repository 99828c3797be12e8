/*
 * Implemented by types that fill their fields from a ByteStream.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IFromStream {
    int fromStream(ByteStream stream);
}
