/*
 * Builds an SLR1200 reader by filling the inherited `BaseReader` slots with this model's response
 * parser, command builder, error formatter and settings, then wiring the tag callback and channel
 * count.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

public class RfidSLR1200Reader extends BaseReader {

    public RfidSLR1200Reader(ITagEvent event, int channels) {
        super();
        this.type = EReaderType.READER_TYPE_SLR1200;
        this.name = "SLR1200";

        // The ack and cmd objects receive this reader, so they are created after the type and name
        // are set.
        this.ack = new RfidSLR1200Ack(this);
        this.cmd = new RfidSLR1200Cmd(this);
        this.err = new RfidSLR1200Err();
        this.set = new RfidSLR1200Set();
        // The callback can only be attached once `ack` exists, so this call must stay after its
        // construction.
        this.ack.setTagEvent(event);
        this.setChannels(channels);
    }
}
