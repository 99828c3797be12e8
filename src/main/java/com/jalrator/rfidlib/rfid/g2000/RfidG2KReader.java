/*
 * Creates a G2000 reader: fills BaseReader's type, name, ack, cmd, err and set fields, then
 * registers the tag event on the new ack and stores the channel count.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

public class RfidG2KReader extends BaseReader {

    public RfidG2KReader(ITagEvent event, int channels) {
        type = EReaderType.READER_TYPE_G2000;
        name = "G2000";
        ack = new RfidG2KAck(this);
        cmd = new RfidG2KCmd(this);
        err = new RfidG2KErr();
        set = new RfidG2KSet();
        ack.setTagEvent(event);
        setChannels(channels);
    }
}
