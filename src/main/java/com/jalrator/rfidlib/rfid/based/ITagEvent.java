package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.EResponseType;

/**
 * Callbacks for inventoried tags, each with the reader command that reported it, and for bank
 * reads.
 */
public interface ITagEvent {
    void onRfidInventory(EResponseType code, int cmd, TagItem item);
    void onRfidRead(EBank bank, byte[] epc, byte[] data, int block);
}
