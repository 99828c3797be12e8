/*
 * Base class for reply parsers. checkData asks the subclass, through findPackage, for a complete
 * packet in the pipe. It then drains the pipe up to that packet's end and hands the packet's span
 * to checkParser. The two listeners are only stored here, for subclasses to read through the
 * getters.
 */
package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.types.ECmd;

public abstract class BaseAck {
    protected int errorCode = 0;
    public final BaseReader reader;

    private IRfidEvent rfidEvent;
    private ITagEvent tagEvent;

    public ITagEvent getTagEvent() {return tagEvent; }
    public  IRfidEvent getRfidEvent() {
        return this.rfidEvent;
    }
    public void setTagEvent(ITagEvent actEvent) { this.tagEvent = actEvent; }
    public   void setRfidEvent(IRfidEvent ackEvent ) {
        this.rfidEvent = ackEvent;
    }
    protected BaseAck(BaseReader rdr) {
        reader = rdr;
    }

    abstract protected int checkParser(byte[]  buff, int offset, int length);
    abstract protected FindResult findPackage(DataPipe pipe, int lastLen);
    abstract public Object parser(int cmd, int errNo, byte[] data);
    abstract public ECmd convertLocalToCommon(int cmd);

    /**
     * Returns true only when findPackage returns a result. When it returns null, nothing is
     * drained. Any bytes before posHead are drained along with the packet. For example, posHead 3
     * and posEnd 10 remove 10 bytes, then call checkParser(pkg, 3, 7). The return value of
     * checkParser is ignored.
     */
    boolean checkData(DataPipe pipe) {
        boolean isOK = false;
        int checkPos = 0;
        int checkLen = pipe.size();

        FindResult item = findPackage(pipe, checkLen);


        if (item != null) {

            byte[] pkg = new byte[item.posEnd];
            pipe.pipeOut(pkg);

            checkPos = item.posHead;
            int pkgLen = item.posEnd - item.posHead;

            checkParser(pkg, checkPos, pkgLen);
            isOK = true;
        }
        return isOK;
    }

    @Override
    public String toString() {
        return "Ack{" +
                "errorCode=" + errorCode +
                '}';
    }
    /**
     * posHead and posEnd are indexes from the pipe's current start, with posEnd exclusive. posLen
     * is not read by checkData.
     */
    public static class FindResult {
        public int posHead;
        public int posEnd;
        public  int posLen;
    }
}
