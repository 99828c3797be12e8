package com.jalrator.rfidlib.data;

/**
 * Receives each item added to a DataInOutList, and null when the list is cleared.
 */
public interface IDataInOutEvent {
    void OnDataInOut(DataInOutItem item);
}
