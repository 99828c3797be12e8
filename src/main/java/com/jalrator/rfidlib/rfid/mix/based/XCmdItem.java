/*
 * Holds one command-table entry in final fields: a numeric code, an ECmd, a display name, a
 * request serialiser and a reply parser; the referenced cmd and ack objects themselves stay
 * mutable.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.rfid.types.ECmd;

public class XCmdItem {
    public final int code;
    public final ECmd comm;
    public final String name;
    public final IToStream cmd;
    public final IFromStream ack;

    public XCmdItem(int code, ECmd comm, String name, IToStream cmd, IFromStream ack) {
        this.code = code;
        this.comm = comm;
        this.name = name;
        this.cmd = cmd;
        this.ack = ack;
    }
}
