package com.jalrator.rfidlib.port;

/**
 * Receives the bytes a port reads and a copy of the bytes it sends.
 */
public interface IPortStream {
    void OnReceive(byte[] data);

    void OnSended(byte[] data);
}
