/*
 * Callback for a reader's response, carrying the reader, the response type, the command, the
 * payload bytes and a descriptor object.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

public interface IRfidEvent {
    void OnRfidResponse(BaseReader reader, EResponseType type, ECmd cmd, byte[] payload, Object desc);
}
