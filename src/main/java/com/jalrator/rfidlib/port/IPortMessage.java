package com.jalrator.rfidlib.port;

/**
 * Receives a port manager's messages, such as the list of devices a scan found.
 */
public interface IPortMessage {
    void OnPortMessage(int even, Object obj);
}
