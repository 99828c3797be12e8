/*
 * Assembles an M100 reader. The constructor sets its type and name, creates the M100 Ack, Cmd, Err
 * and Set objects, hands tag_event to the ack handler and sets the channel count from ant_cnt.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

public class RfidM100Reader extends BaseReader 
{
    public RfidM100Reader(ITagEvent tag_event, int ant_cnt)
    {
        super();
        this.type = EReaderType.READER_TYPE_M100;
        this.name = "M100";
        this.ack = new RfidM100Ack(this);
        this.cmd = new RfidM100Cmd(this);
        this.err = new RfidM100Err();
        this.set = new RfidM100Set();
        ack.setTagEvent(tag_event);
        setChannels(ant_cnt);
        this.isNeedSwitchAnt = true;
    }
}
