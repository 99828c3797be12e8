/*
 * Part of the RFID reader stand-in: the M100 frames, as RfidM100Cmd builds them and RfidM100Ack
 * parses the answers (0xBB, type, command, 16-bit length, parameters, 8-bit sum, 0x7E).
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.io.IOException;

class M100Protocol implements ReaderStandIn.Protocol {
    private static final int TYPE_ACK = 0x01;
    private static final int TYPE_NOTIFY = 0x02;
    private static final int CMD_ERROR = 0xFF;
    /** Status codes as RfidM100Err names them. */
    private static final int ERR_NO_TAG = 0x15, ERR_READ = 0x09, ERR_WRITE = 0x10, ERR_KILL = 0x12, ERR_LOCK = 0x13;

    private final ReaderStandIn reader;

    M100Protocol(ReaderStandIn reader) {
        this.reader = reader;
    }

    static byte[] frame(int type, int cmd, byte[] params) {
        byte[] buf = new byte[7 + params.length];
        buf[0] = (byte) 0xBB;
        buf[1] = (byte) type;
        buf[2] = (byte) cmd;
        buf[3] = (byte) (params.length >> 8);
        buf[4] = (byte) params.length;
        System.arraycopy(params, 0, buf, 5, params.length);
        int sum = 0;
        for (int i = 1; i < 5 + params.length; i++) sum += buf[i] & 0xFF;
        buf[5 + params.length] = (byte) sum;
        buf[6 + params.length] = 0x7E;
        return buf;
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        if ((buf[pos] & 0xFF) != 0xBB) return 0;
        if (pos + 5 > end) return -1;
        int n = (((buf[pos + 3] & 0xFF) << 8) | (buf[pos + 4] & 0xFF)) + 7;
        if (pos + n > end) return -1;
        byte[] params = new byte[n - 7];
        System.arraycopy(buf, pos + 5, params, 0, params.length);
        byte[] again = frame(buf[pos + 1], buf[pos + 2], params);
        return (again[n - 2] == buf[pos + n - 2] && buf[pos + n - 1] == 0x7E) ? n : 0;
    }

    private static void error(ReaderStandIn.Link out, int code) throws IOException {
        out.send(frame(TYPE_ACK, CMD_ERROR, new byte[]{(byte) code}));
    }

    /** UL (PC and EPC length), PC, EPC, then what the command adds. */
    private static ByteStream tagHead(ReaderStandIn.Tag tag) {
        ByteStream bs = new ByteStream(0);
        bs.put((byte) (2 + tag.epc().length));
        bs.putMsb(tag.pc());
        bs.put(tag.epc());
        return bs;
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        int cmd = frame[2] & 0xFF;
        reader.commands.add(cmd);
        ByteStream in = new ByteStream(java.util.Arrays.copyOfRange(frame, 5, frame.length - 2));
        ReaderStandIn.Tag tag = reader.target();
        switch (cmd) {
            case 0x22:
            case 0x27: {
                // the select mode RfidM100Cmd.rfid_init sets leaves inventory unfiltered
                boolean any = false;
                for (ReaderStandIn.Tag t : reader.visibleTags(false)) {
                    ByteStream bs = new ByteStream(0);
                    bs.put((byte) t.rssi);
                    bs.putMsb(t.pc());
                    bs.put(t.epc());
                    bs.put(t.banks[1][0]);
                    bs.put(t.banks[1][1]);
                    out.send(frame(TYPE_NOTIFY, 0x22, bs.getData()));
                    any = true;
                }
                if (!any) error(out, ERR_NO_TAG);
                break;
            }
            case 0x0C: {
                int bank = in.getUint8() & 0x03;
                int pointer = in.getMsb(0);
                int bits = in.getUint8() & 0xFF;
                in.getUint8();
                reader.select(bank, pointer / 8, in.getArray(bits / 8));
                out.send(frame(TYPE_ACK, cmd, new byte[]{0}));
                break;
            }
            case 0x39: {
                in.getMsb(0);
                int bank = in.getUint8();
                int word = in.getMsb((short) 0) & 0xFFFF;
                int count = in.getMsb((short) 0) & 0xFFFF;
                byte[] data = (tag == null) ? null : tag.read(bank, word * 2, count * 2);
                if (tag == null) error(out, ERR_NO_TAG);
                else if (data == null) error(out, ERR_READ);
                else {
                    ByteStream bs = tagHead(tag);
                    bs.put(data);
                    out.send(frame(TYPE_ACK, cmd, bs.getData()));
                }
                break;
            }
            case 0x49: {
                int password = in.getMsb(0);
                int bank = in.getUint8();
                int word = in.getMsb((short) 0) & 0xFFFF;
                int count = in.getMsb((short) 0) & 0xFFFF;
                byte[] data = in.getArray(count * 2);
                if (tag == null) error(out, ERR_NO_TAG);
                else if (data == null || !tag.write(password, bank, word * 2, data)) error(out, ERR_WRITE);
                else out.send(frame(TYPE_ACK, cmd, withStatus(tagHead(tag))));
                break;
            }
            case 0x82: {
                int password = in.getMsb(0);
                int code = ((in.getUint8() & 0xFF) << 16) | ((in.getUint8() & 0xFF) << 8) | (in.getUint8() & 0xFF);
                // RfidM100Cmd.rfid_lock puts the Gen2 mask above the action bits
                boolean done = tag != null && tag.lock(password, code >> 10, code);
                if (tag == null) error(out, ERR_NO_TAG);
                else if (!done) error(out, ERR_LOCK);
                else out.send(frame(TYPE_ACK, cmd, withStatus(tagHead(tag))));
                break;
            }
            case 0x65: {
                int password = in.getMsb(0);
                if (tag == null) error(out, ERR_NO_TAG);
                else if (!tag.kill(password)) error(out, ERR_KILL);
                else out.send(frame(TYPE_ACK, cmd, withStatus(tagHead(tag))));
                break;
            }
            default:
                out.send(frame(TYPE_ACK, cmd, new byte[]{0}));
                break;
        }
    }

    private static byte[] withStatus(ByteStream head) {
        head.put((byte) 0);
        return head.getData();
    }
}
