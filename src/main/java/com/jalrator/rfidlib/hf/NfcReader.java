/*
 * Bundles an RfidManager with new NfcCmd, NfcAck, NfcErr and NfcSet instances, passing this reader
 * into the NfcAck it creates.
 */
package com.jalrator.rfidlib.hf;

import com.jalrator.rfidlib.rfid.RfidManager;

public class NfcReader {
    public RfidManager manager;
    public NfcCmd cmd;
    public NfcAck ack;
    public NfcErr err;
    public NfcSet set;
    public String name = "Nfc-RC522";

    public NfcReader(RfidManager rfidManager) {
        manager = rfidManager;
        this.ack = new NfcAck(this);
        this.cmd = new NfcCmd();
        this.err = new NfcErr();
        this.set = new NfcSet();
    }
}
