/*
 * Part of the RFID reader stand-in: the NFC/HF module beside the reader and the card on it. It
 * answers the frames NfcCmd builds (FA, length, command, parameters, 16-bit sum) in the form
 * NfcAck parses (FA, length, command, error, data, 16-bit sum).
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.hf.NfcCmd;
import com.jalrator.rfidlib.hf.NfcErr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NfcModule implements ReaderStandIn.Protocol {
    /** Card type NfcTag reads as a Mifare One S50. */
    private static final short TYPE_S50 = 0x0400;

    /** The card's UID as it sends it, or null when no card is on the module. */
    public final byte[] uid;
    public final List<byte[]> blocks = new ArrayList<>();

    /** Spec: UID[/BLOCK...] in hex, 16 bytes a block; a card without blocks given has 64 empty ones. */
    public NfcModule(String spec) {
        String[] parts = spec.split("/");
        uid = parts[0].isEmpty() ? null : ReaderStandIn.hex(parts[0]);
        for (int i = 1; i < parts.length; i++) blocks.add(ReaderStandIn.hex(parts[i]));
        while (blocks.size() < 64 && parts.length == 1) blocks.add(new byte[16]);
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        if (buf[pos] != NfcCmd.HF_CMD_HEAD) return 0;
        if (pos + 1 >= end) return -1;
        int n = (buf[pos + 1] & 0xFF) + 5;
        if (pos + n > end) return -1;
        short sum = NfcCmd.make_crc16(buf, pos, n - 2);
        return (short) (((buf[pos + n - 2] & 0xFF) << 8) | (buf[pos + n - 1] & 0xFF)) == sum ? n : 0;
    }

    private static byte[] reply(byte cmd, int error, byte[] data) {
        ByteStream bs = new ByteStream(0);
        bs.put(NfcCmd.HF_CMD_HEAD);
        bs.put((byte) data.length);
        bs.put(cmd);
        bs.put((byte) error);
        bs.put(data);
        byte[] frame = bs.getData();
        bs.putMsb(NfcCmd.make_crc16(frame, 0, frame.length));
        return bs.getData();
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        byte cmd = frame[2];
        ByteStream in = new ByteStream(Arrays.copyOfRange(frame, 3, frame.length - 2));
        ByteStream data = new ByteStream(0);
        if (uid == null) {
            out.send(reply(cmd, NfcErr.MI_ACCESSTIMEOUT, new byte[0]));
            return;
        }
        data.put((byte) uid.length);
        data.put(uid);
        if (cmd == NfcCmd.HF_CMD_UID) {
            data.putMsb(TYPE_S50);
            out.send(reply(cmd, 0, data.getData()));
            return;
        }
        byte[] asked = in.getArray(in.getUint8() & 0xFF);
        int block = in.getUint8() & 0xFF;
        in.getArray(in.getUint8() & 0xFF);                 // key: the card takes any
        if (!Arrays.equals(asked, uid)) {
            out.send(reply(cmd, NfcErr.MI_ACCESSTIMEOUT, new byte[0]));
        } else if (block >= blocks.size()) {
            out.send(reply(cmd, NfcErr.MI_WRONG_ADDR, new byte[0]));
        } else if (cmd == NfcCmd.HF_CMD_READ) {
            data.put((byte) block);
            data.put((byte) 16);
            data.put(blocks.get(block));
            out.send(reply(cmd, 0, data.getData()));
        } else if (cmd == NfcCmd.HF_CMD_WRITE) {
            byte[] value = in.getArray(in.getUint8() & 0xFF);
            System.arraycopy(value, 0, blocks.get(block), 0, Math.min(16, value.length));
            data.put((byte) 0);
            out.send(reply(cmd, 0, data.getData()));
        }
    }
}
