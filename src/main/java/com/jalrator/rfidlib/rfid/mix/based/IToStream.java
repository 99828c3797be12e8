/*
 * Implemented by types that write themselves out as a ByteStream.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.bytes.ByteStream;

public interface IToStream {
    ByteStream toStream();
}
