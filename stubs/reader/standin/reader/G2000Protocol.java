/*
 * Part of the RFID reader stand-in: the G2000 frames, as RfidG2KCmd builds them and RfidG2KAck
 * parses the answers (0x5A, 32-bit command, 16-bit length, payload, CRC-16 high byte first).
 * Tags found, and the data a read asks for, come back as tag notifications.
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;

import java.io.IOException;
import java.util.Arrays;

class G2000Protocol implements ReaderStandIn.Protocol {
    private static final int TAG_NOTIFY = 0x11200, TAG_NOTIFY_END = 0x11201;
    private static final int READ = 0x210, WRITE = 0x211, LOCK = 0x212, KILL = 0x213;
    private static final int OK = 0, FAILED = 1;

    private final ReaderStandIn reader;

    G2000Protocol(ReaderStandIn reader) {
        this.reader = reader;
    }

    /** CRC-16 (polynomial 0x1021, start 0), as RfidG2KCmd.make_crc16_msb. */
    static int crc(byte[] data, int pos, int size) {
        int crc = 0;
        for (int i = 0; i < size; i++) {
            crc ^= (data[pos + i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    static byte[] frame(int cmd, byte[] payload) {
        ByteStream bs = new ByteStream(0);
        bs.put((byte) 0x5A);
        bs.putMsb(cmd);
        bs.putMsb((short) payload.length);
        bs.put(payload);
        byte[] buf = bs.getData();
        bs.putMsb((short) crc(buf, 1, buf.length - 1));
        return bs.getData();
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        if (buf[pos] != 0x5A) return 0;
        if (pos + 7 > end) return -1;
        int n = (((buf[pos + 5] & 0xFF) << 8) | (buf[pos + 6] & 0xFF)) + 9;
        if (pos + n > end) return -1;
        int crc = crc(buf, pos + 1, n - 3);
        return ((byte) (crc >> 8) == buf[pos + n - 2] && (byte) crc == buf[pos + n - 1]) ? n : 0;
    }

    /** Takes the optional fields (id, then value) that follow a command's own fields. */
    private int options(ByteStream in, int[] read, int passwordId) {
        int password = 0;
        reader.select(EBank.BANK_EPC.ordinal(), 4, null);
        while (in.getRemainSize() > 0) {
            int id = in.getUint8();
            if (id == 1) {
                in.getMsb((short) 0);
                int bank = in.getUint8();
                int bits = in.getMsb((short) 0) & 0xFFFF;
                int length = in.getUint8() & 0xFF;
                reader.select(bank, bits / 8, in.getArray(length / 8));
            } else if (id == passwordId) {
                password = in.getMsb(0);
            } else if (read != null && id >= 2 && id <= 4) {
                // 2: TID (a mode byte, then words), 3: USR and 4: RFU (word offset, then words)
                read[0] = (id == 2) ? EBank.BANK_TID.ordinal() : (id == 3) ? EBank.BANK_USR.ordinal() : EBank.BANK_RFU.ordinal();
                if (id == 2) in.getUint8();
                read[1] = (id == 2) ? 0 : in.getMsb((short) 0);
                read[2] = in.getUint8() & 0xFF;
            }
        }
        return password;
    }

    private static byte[] notification(ReaderStandIn.Tag tag, int[] read) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((short) tag.epc().length);
        bs.put(tag.epc());
        bs.putMsb(tag.pc());
        bs.put((byte) tag.ant);
        bs.put((byte) 0x01);
        bs.put((byte) tag.rssi);
        byte[] data = (read[2] > 0) ? tag.read(read[0], read[1] * 2, read[2] * 2) : null;
        if (data != null) {
            bs.put((byte) (read[0] == EBank.BANK_TID.ordinal() ? 0x03 : read[0] == EBank.BANK_USR.ordinal() ? 0x04 : 0x05));
            bs.putMsb((short) data.length);
            bs.put(data);
        }
        return bs.getData();
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        int cmd = ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        int code = cmd & 0xFFF;
        reader.commands.add(code);
        ByteStream in = new ByteStream(Arrays.copyOfRange(frame, 7, frame.length - 2));
        int result = OK;
        if (code == READ) {
            in.getMsb(0);
            boolean once = in.getUint8() == 0;
            int[] read = new int[3];
            options(in, read, 5);
            boolean any = false;
            for (ReaderStandIn.Tag tag : reader.visibleTags(true)) {
                out.send(frame(TAG_NOTIFY, notification(tag, read)));
                any = true;
            }
            out.send(frame(TAG_NOTIFY_END, new byte[]{0}));
            result = (any || !once) ? OK : FAILED;
        } else if (code == WRITE) {
            in.getMsb(0);
            int bank = in.getUint8();
            int word = in.getMsb((short) 0) & 0xFFFF;
            byte[] data = in.getArray(in.getMsb((short) 0) & 0xFFFF);
            int password = options(in, null, 2);
            ReaderStandIn.Tag tag = reader.target();
            result = (tag != null && tag.write(password, bank, word * 2, data)) ? OK : FAILED;
        } else if (code == LOCK) {
            in.getMsb(0);
            ELockArea area = ELockArea.values()[in.getUint8()];
            ELockType type = ELockType.values()[in.getUint8()];
            int password = options(in, null, 2);
            ReaderStandIn.Tag tag = reader.target();
            result = (tag != null && tag.lock(password, area, type)) ? OK : FAILED;
        } else if (code == KILL) {
            in.getMsb(0);
            int password = in.getMsb(0);
            options(in, null, -1);
            ReaderStandIn.Tag tag = reader.target();
            result = (tag != null && tag.kill(password)) ? OK : FAILED;
        }
        out.send(frame(cmd, new byte[]{(byte) result}));
    }
}
