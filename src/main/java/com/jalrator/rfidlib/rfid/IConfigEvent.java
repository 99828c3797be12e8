package com.jalrator.rfidlib.rfid;

/**
 * Receives each config frame RfidConfig finds in the reader's data.
 */
public interface IConfigEvent {
    void OnConfigEvent(RfidConfig config, byte type, byte code, byte[] payload);
}
