package com.jalrator.rfidlib.port;

/**
 * Receives a port's state changes.
 */
public interface IPortEvent {
    void OnPortEvent(EPortType type, EPortEven even, int cmd, Object obj, String txt);
}
