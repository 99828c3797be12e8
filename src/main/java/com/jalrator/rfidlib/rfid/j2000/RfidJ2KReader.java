/*
 * Builds a J2000 reader by giving BaseReader the J2000 ack parser, command builder, error
 * formatter and settings, then sets the channel count and turns on antenna switching.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

public class RfidJ2KReader extends BaseReader {
    public RfidJ2KReader(ITagEvent tagEvent, int num_of_port) {
        super();

        type = EReaderType.READER_TYPE_J2000;
        name = "J2000";
        ack = new RfidJ2KAck(this);
        cmd = new RfidJ2KCmd(this);
        err = new RfidJ2KErr();
        set = new RfidJ2KSet();

        // Runs after ack is assigned, because the tag listener is stored on that object.
        ack.setTagEvent(tagEvent);
        setChannels(num_of_port);

        isNeedSwitchAnt = true;
    }

}
