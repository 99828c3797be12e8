package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.EResponseType;

/**
 * Callbacks for inventoried tags and bank reads, each with its antenna.
 */
public interface ITagEvent {
    void onRfidInventory(EResponseType code, int antenna, TagItem item);
    void onRfidRead(EBank bank, byte[] pc, byte[] epc, int antenna);
}
