/*
 * Part of the RFID reader stand-in: the SLR1200 frames, as RfidSLR1200Cmd builds them and
 * RfidSLR1200Ack parses the answers (0xFF, length, command, [16-bit status,] payload, CRC-16).
 * Inventory is its fast read: once started, the reader keeps sending the tags it sees until it
 * is told to stop.
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.types.EBank;

import java.io.IOException;
import java.util.Arrays;

class SLR1200Protocol implements ReaderStandIn.Protocol {
    private static final int EX_CMD = 0xAA, READ = 0x28, WRITE = 0x24, LOCK = 0x25, KILL = 0x26;
    private static final int FAST_READ_START = 0xAA48, FAST_READ_STOP = 0xAA49;
    private static final int OK = 0, NO_TAG = 0x0400, TAG_ERROR = 0x040A;
    private static final byte[] MODULETECH = "Moduletech".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private final ReaderStandIn reader;
    private volatile boolean streaming;

    SLR1200Protocol(ReaderStandIn reader) {
        this.reader = reader;
    }

    /** CRC-16 shifting each data bit in (polynomial 0x1021, start 0xFFFF), as RfidSLR1200Cmd. */
    static int crc(byte[] buf, int off, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            for (int flag = 0x80; flag != 0; flag >>= 1) {
                int top = crc & 0x8000;
                crc = ((crc << 1) & 0xFFFF) | (((buf[off + i] & flag) != 0) ? 1 : 0);
                if (top != 0) crc ^= 0x1021;
            }
        }
        return crc;
    }

    static byte[] frame(int cmd, int status, byte[] payload) {
        byte[] buf = new byte[7 + payload.length];
        buf[0] = (byte) 0xFF;
        buf[1] = (byte) payload.length;
        buf[2] = (byte) cmd;
        buf[3] = (byte) (status >> 8);
        buf[4] = (byte) status;
        System.arraycopy(payload, 0, buf, 5, payload.length);
        int crc = crc(buf, 1, payload.length + 4);
        buf[buf.length - 2] = (byte) (crc >> 8);
        buf[buf.length - 1] = (byte) crc;
        return buf;
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        if (buf[pos] != (byte) 0xFF) return 0;
        if (pos + 2 > end) return -1;
        int n = (buf[pos + 1] & 0xFF) + 5;
        if (pos + n > end) return -1;
        int crc = crc(buf, pos + 1, n - 3);
        return ((byte) (crc >> 8) == buf[pos + n - 2] && (byte) crc == buf[pos + n - 1]) ? n : 0;
    }

    /** A fast-read tag: meta flags (RSSI, antenna), RSSI, antenna, EPC length + 4, PC, EPC, CRC. */
    private static byte[] tagReport(ReaderStandIn.Tag tag) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((short) 0x0006);
        bs.put((byte) tag.rssi);
        bs.put((byte) tag.ant);
        bs.put((byte) (tag.epc().length + 4));
        bs.putMsb(tag.pc());
        bs.put(tag.epc());
        bs.put(tag.banks[EBank.BANK_EPC.ordinal()][0]);
        bs.put(tag.banks[EBank.BANK_EPC.ordinal()][1]);
        return bs.getData();
    }

    private void stream(ReaderStandIn.Link out) {
        Thread t = new Thread(() -> {
            try {
                while (streaming) {
                    for (ReaderStandIn.Tag tag : reader.visibleTags(false)) out.send(frame(EX_CMD, OK, tagReport(tag)));
                    Thread.sleep(150);
                }
            } catch (IOException | InterruptedException e) {
                streaming = false;
            }
        }, "stand-in fast read");
        t.setDaemon(true);
        t.start();
    }

    /** The select that ends a tag command: bank by option (EPC 4, TID 2, USR 3, RFU 5), bit address, bit length, data. */
    private void select(int option, ByteStream in) {
        if (option == 0) {
            reader.select(EBank.BANK_EPC.ordinal(), 4, null);
            return;
        }
        int selectBank = new int[]{0, 0, 2, 3, 1, 0}[option & 0x07];
        int bits = in.getMsb(0);
        int length = ((option & 0x20) != 0) ? in.getMsb((short) 0) & 0xFFFF : in.getUint8() & 0xFF;
        reader.select(selectBank, bits / 8, in.getArray(length / 8));
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        int cmd = frame[2] & 0xFF;
        reader.commands.add(cmd);
        ByteStream in = new ByteStream(Arrays.copyOfRange(frame, 3, frame.length - 2));
        if (cmd == EX_CMD) {
            in.getArray(MODULETECH.length);
            int seq = in.getMsb((short) 0) & 0xFFFF;
            ByteStream bs = new ByteStream(0);
            bs.put(MODULETECH);
            bs.putMsb((short) seq);
            out.send(frame(cmd, OK, bs.getData()));
            if (seq == FAST_READ_START && !streaming) {
                streaming = true;
                stream(out);
            } else if (seq == FAST_READ_STOP) {
                streaming = false;
            }
        } else if (cmd == READ) {
            in.getMsb((short) 0);
            int option = in.getUint8() & 0xFF;
            int bank = in.getUint8();
            int word = in.getMsb(0);
            int count = in.getUint8() & 0xFF;
            if (option != 0) in.getMsb(0);
            select(option, in);
            ReaderStandIn.Tag tag = reader.target();
            byte[] data = (tag == null) ? null : tag.read(bank, word * 2, count * 2);
            if (data == null) {
                out.send(frame(cmd, NO_TAG, new byte[0]));
            } else {
                ByteStream bs = new ByteStream(0);
                bs.put((byte) 0);
                bs.put(data);
                out.send(frame(cmd, OK, bs.getData()));
            }
        } else if (cmd == WRITE || cmd == LOCK || cmd == KILL) {
            // fields as RfidSLR1200Cmd.cmd_write, cmd_lock and cmd_kill put them
            in.getMsb((short) 0);
            int option = in.getUint8() & 0xFF;
            int word = 0, bank = 0, password = 0, mask = 0, value = 0;
            if (cmd == WRITE) {
                word = in.getMsb(0);
                bank = in.getUint8();
            }
            if (cmd != WRITE || option != 0) password = in.getMsb(0);
            if (cmd == LOCK) {
                mask = in.getMsb((short) 0) & 0xFFFF;
                value = in.getMsb((short) 0) & 0xFFFF;
            } else if (cmd == KILL) {
                in.getUint8();
            }
            select(option, in);
            ReaderStandIn.Tag tag = reader.target();
            boolean done = tag != null;
            if (done && cmd == WRITE) done = tag.write(password, bank, word * 2, in.getArray(in.getRemainSize()));
            if (done && cmd == LOCK) done = tag.lock(password, mask, value);
            if (done && cmd == KILL) done = tag.kill(password);
            out.send(frame(cmd, tag == null ? NO_TAG : done ? OK : TAG_ERROR, new byte[0]));
        } else {
            // settings, and sub-commands, whose answer starts with an empty select option
            out.send(frame(cmd, OK, cmd == 0x2D ? new byte[1] : new byte[0]));
        }
    }
}
