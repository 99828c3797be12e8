/*
 * Part of the RFID reader stand-in: the J2000 frames, as RfidJ2KCmd builds them (length, address,
 * command, data, CRC-16 low byte first) and RfidJ2KAck parses the answers (with a status byte
 * after the command).
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class J2000Protocol implements ReaderStandIn.Protocol {
    private static final int OK = 0x00, INVENTORY_DONE = 0x01, NO_TAG = 0xFB, ACCESS_FAILED = 0xFC;
    /** Lock areas by the code RfidJ2KCmd.cmd_lock gives them. */
    private static final ELockArea[] AREA_BY_CODE = {ELockArea.LOCK_AREA_KILL_PWD, ELockArea.LOCK_AREA_ACCESS_PWD,
            ELockArea.LOCK_AREA_EPC, ELockArea.LOCK_AREA_TID, ELockArea.LOCK_AREA_USR};

    private final ReaderStandIn reader;

    J2000Protocol(ReaderStandIn reader) {
        this.reader = reader;
    }

    /** CRC-16 (polynomial 0x8408 reflected, start 0xFFFF), as RfidJ2KCmd.make_crc. */
    static int crc(byte[] data, int index, int size) {
        int crc = 0xFFFF;
        for (int k = 0; k < size; k++) {
            crc ^= data[index + k] & 0xFF;
            for (int i = 0; i < 8; i++) crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0x8408 : crc >> 1;
        }
        return crc;
    }

    static byte[] frame(int cmd, int status, byte[] data) {
        byte[] buf = new byte[6 + data.length];
        buf[0] = (byte) (5 + data.length);
        buf[1] = (byte) 0xFF;
        buf[2] = (byte) cmd;
        buf[3] = (byte) status;
        System.arraycopy(data, 0, buf, 4, data.length);
        int crc = crc(buf, 0, buf.length - 2);
        buf[buf.length - 2] = (byte) crc;
        buf[buf.length - 1] = (byte) (crc >> 8);
        return buf;
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        int n = (buf[pos] & 0xFF) + 1;
        if (n < 5) return 0;
        if (pos + n > end) return -1;
        int crc = crc(buf, pos, n - 2);
        return ((byte) crc == buf[pos + n - 2] && (byte) (crc >> 8) == buf[pos + n - 1]) ? n : 0;
    }

    /**
     * Selects the tag an access command names (its EPC, or the mask after the command's own
     * fields) and returns those fields.
     */
    private byte[] selectAndFields(ByteStream in, int fields) {
        int enumWords = in.getUint8() & 0xFF;
        byte[] epc = (enumWords == 0xFF) ? null : in.getArray(enumWords * 2);
        byte[] own = in.getArray(fields);
        if (in.getRemainSize() > 4) {
            byte[] rest = in.getArray(in.getRemainSize());
            // mask: bank, bit address, bit count, data
            int bank = rest[0];
            int bits = (rest[1] & 0xFF) << 8 | (rest[2] & 0xFF);
            byte[] mask = Arrays.copyOfRange(rest, 4, 4 + (rest[3] & 0xFF) / 8);
            // an EPC mask counts from the EPC itself, other banks from their start
            reader.select(bank, bits / 8 + (bank == EBank.BANK_EPC.ordinal() ? 4 : 0), mask);
        } else {
            reader.select(EBank.BANK_EPC.ordinal(), 4, epc);
        }
        return own;
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        int cmd = frame[2] & 0xFF;
        reader.commands.add(cmd);
        ByteStream in = new ByteStream(Arrays.copyOfRange(frame, 3, frame.length - 2));
        switch (cmd) {
            case 0x01: {
                List<ReaderStandIn.Tag> tags = reader.visibleTags(false);
                if (tags.isEmpty()) {
                    out.send(frame(cmd, NO_TAG, new byte[0]));
                    break;
                }
                for (ReaderStandIn.Tag tag : tags) {
                    // Ant, Num, then a record: length, EPC, RSSI
                    ByteStream bs = new ByteStream(0);
                    bs.put((byte) tag.ant);
                    bs.put((byte) 1);
                    bs.put((byte) tag.epc().length);
                    bs.put(tag.epc());
                    bs.put((byte) tag.rssi);
                    out.send(frame(cmd, INVENTORY_DONE, bs.getData()));
                }
                break;
            }
            case 0x02: {
                byte[] fieldsRead = selectAndFields(in, 7);
                ReaderStandIn.Tag tag = reader.target();
                int bank = fieldsRead[0];
                byte[] data = (tag == null) ? null : tag.read(bank, (fieldsRead[1] & 0xFF) * 2, (fieldsRead[2] & 0xFF) * 2);
                if (tag == null) out.send(frame(cmd, NO_TAG, new byte[0]));
                else if (data == null) out.send(frame(cmd, ACCESS_FAILED, new byte[0]));
                else out.send(frame(cmd, OK, data));
                break;
            }
            case 0x03: {
                int words = in.getUint8() & 0xFF;
                byte[] fieldsRead = selectAndFields(in, 2 + words * 2 + 4);
                ReaderStandIn.Tag tag = reader.target();
                int bank = fieldsRead[0];
                int password = ReaderStandIn.word32(fieldsRead, 2 + words * 2);
                byte[] data = Arrays.copyOfRange(fieldsRead, 2, 2 + words * 2);
                boolean done = tag != null && tag.write(password, bank, (fieldsRead[1] & 0xFF) * 2, data);
                out.send(frame(cmd, tag == null ? NO_TAG : done ? OK : ACCESS_FAILED, new byte[0]));
                break;
            }
            case 0x05:
            case 0x06: {
                byte[] fieldsRead = selectAndFields(in, cmd == 0x05 ? 4 : 6);
                ReaderStandIn.Tag tag = reader.target();
                boolean done = tag != null && (cmd == 0x05
                        ? tag.kill(ReaderStandIn.word32(fieldsRead, 0))
                        : tag.lock(ReaderStandIn.word32(fieldsRead, 2), AREA_BY_CODE[fieldsRead[0]], ReaderStandIn.Tag.TYPE_BY_ACTION[fieldsRead[1]]));
                out.send(frame(cmd, tag == null ? NO_TAG : done ? OK : ACCESS_FAILED, new byte[0]));
                break;
            }
            default:
                out.send(frame(cmd, OK, new byte[0]));
                break;
        }
    }
}
