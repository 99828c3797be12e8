/*
 * Configures a BaseReader as the R2000 type by installing its own ack, cmd, err and set objects,
 * then applying the tag listener and channel count.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

public class RfidR2KReader extends BaseReader {
    public RfidR2KReader(ITagEvent tagEvent, int channels) {
        type = EReaderType.READER_TYPE_R2000;
        name = "R2000";
        ack = new RfidR2KAck(this);
        cmd = new RfidR2KCmd(this);
        err = new RfidR2KErr();
        set = new RfidR2KSet();
        // ack must already be assigned here, which is why this call follows its construction.
        ack.setTagEvent(tagEvent);
        setChannels(channels);
    }
}
