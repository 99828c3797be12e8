/*
 * Part of the RFID reader stand-in: the R2000 frames, as RfidR2KCmd builds them and RfidR2KAck
 * parses the answers (head 0xA0, length, address, command, payload, checksum).
 */
package standin.reader;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KErr;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;

import java.io.IOException;

class R2000Protocol implements ReaderStandIn.Protocol {
    private static final int INVALID_ANT = 63;
    private static final int STOP_ROUND = 255;

    private final ReaderStandIn reader;

    R2000Protocol(ReaderStandIn reader) {
        this.reader = reader;
    }

    /** Two's complement of the byte sum, as RfidR2KCmd.checksum. */
    static byte checksum(byte[] buf, int start, int size) {
        int sum = 0;
        for (int i = 0; i < size; i++) sum += buf[start + i];
        return (byte) -sum;
    }

    static byte[] frame(int cmd, byte[] payload) {
        byte[] buf = new byte[5 + payload.length];
        buf[0] = (byte) 0xA0;
        buf[1] = (byte) (3 + payload.length);
        buf[2] = (byte) 0xFF;
        buf[3] = (byte) cmd;
        System.arraycopy(payload, 0, buf, 4, payload.length);
        buf[buf.length - 1] = checksum(buf, 0, buf.length - 1);
        return buf;
    }

    @Override
    public int frameLength(byte[] buf, int pos, int end) {
        if ((buf[pos] & 0xFF) != 0xA0) return 0;
        if (pos + 1 >= end) return -1;
        int n = (buf[pos + 1] & 0xFF) + 2;
        if (pos + n > end) return -1;
        return checksum(buf, pos, n - 1) == buf[pos + n - 1] ? n : 0;
    }

    @Override
    public void answer(byte[] frame, ReaderStandIn.Link out) throws IOException {
        byte[] payload = new byte[frame.length - 5];
        System.arraycopy(frame, 4, payload, 0, payload.length);
        answer(frame[3] & 0xFF, payload, out);
    }

    private void status(ReaderStandIn.Link out, int cmd, int code) throws IOException {
        out.send(frame(cmd, new byte[]{(byte) code}));
    }

    private void answer(int cmd, byte[] payload, ReaderStandIn.Link out) throws IOException {
        reader.commands.add(cmd);
        ByteStream in = new ByteStream(payload);
        switch (cmd) {
            case 0x89:
            case 0x8B: {
                int round = payload[payload.length - 1] & 0xFF;
                if (round != STOP_ROUND) inventory(cmd, null, out);
                break;
            }
            case 0x8A: {
                // (antenna, count) pairs, then interval and repeats
                boolean[] ants = new boolean[INVALID_ANT];
                boolean any = false;
                for (int i = 0; i + 1 < payload.length - 2; i += 2) {
                    int ant = payload[i] & 0xFF;
                    if (ant < INVALID_ANT) ants[ant] = any = true;
                }
                if (any) inventory(cmd, ants, out);
                break;
            }
            case 0x85: {
                byte match = in.getMsb((byte) 0);
                int len = in.getMsb((byte) 0) & 0xFF;
                reader.select(EBank.BANK_EPC.ordinal(), 4, (match == 0 && len > 0) ? in.getArray(len) : null);
                status(out, cmd, RfidR2KErr.ERR_G2K_SUCCESS);
                break;
            }
            case 0x81: {
                int bank = in.getMsb((byte) 0);
                int word = in.getMsb((byte) 0) & 0xFF;
                int count = in.getMsb((byte) 0) & 0xFF;
                ReaderStandIn.Tag tag = reader.target();
                byte[] data = (tag == null) ? null : tag.read(bank, word * 2, count * 2);
                if (tag == null) status(out, cmd, RfidR2KErr.ERR_G2K_NO_TAG_ERROR);
                else if (data == null) status(out, cmd, RfidR2KErr.ERR_G2K_TAG_READ_ERROR);
                else out.send(frame(cmd, accessReply(tag, data)));
                break;
            }
            case 0x82:
            case 0x94: {
                int password = in.getMsb(0);
                int bank = in.getMsb((byte) 0);
                int word = in.getMsb((byte) 0) & 0xFF;
                int count = in.getMsb((byte) 0) & 0xFF;
                byte[] data = in.getArray(count * 2);
                ReaderStandIn.Tag tag = reader.target();
                if (tag == null) status(out, cmd, RfidR2KErr.ERR_G2K_NO_TAG_ERROR);
                else if (data == null || !tag.write(password, bank, word * 2, data)) status(out, cmd, RfidR2KErr.ERR_G2K_TAG_WRITE_ERROR);
                else out.send(frame(cmd, accessReply(tag, new byte[0])));
                break;
            }
            case 0x83: {
                int password = in.getMsb(0);
                int area = in.getMsb((byte) 0);
                int type = in.getMsb((byte) 0);
                ReaderStandIn.Tag tag = reader.target();
                if (tag == null) status(out, cmd, RfidR2KErr.ERR_G2K_NO_TAG_ERROR);
                else if (!tag.lock(password, ELockArea.values()[area], ELockType.values()[type])) status(out, cmd, RfidR2KErr.ERR_G2K_TAG_LOCK_ERROR);
                else out.send(frame(cmd, accessReply(tag, new byte[0])));
                break;
            }
            case 0x84: {
                int password = in.getMsb(0);
                ReaderStandIn.Tag tag = reader.target();
                if (tag == null) status(out, cmd, RfidR2KErr.ERR_G2K_NO_TAG_ERROR);
                else if (!tag.kill(password)) status(out, cmd, RfidR2KErr.ERR_G2K_TAG_KILL_ERROR);
                else out.send(frame(cmd, accessReply(tag, new byte[0])));
                break;
            }
            default:
                status(out, cmd, RfidR2KErr.ERR_G2K_SUCCESS);
                break;
        }
    }

    /** One frame per tag (FreqAnt, PC, EPC, RSSI), then the end of the round. */
    private void inventory(int cmd, boolean[] ants, ReaderStandIn.Link out) throws IOException {
        int count = 0;
        for (ReaderStandIn.Tag tag : reader.visibleTags(true)) {
            if (ants != null && (tag.ant >= ants.length || !ants[tag.ant])) continue;
            ByteStream bs = new ByteStream(0);
            bs.put((byte) tag.ant);
            bs.putMsb(tag.pc());
            bs.put(tag.epc());
            bs.put((byte) tag.rssi);
            out.send(frame(cmd, bs.getData()));
            count++;
        }
        // 7 bytes, shorter than any tag frame: antenna, tag count, total read
        ByteStream end = new ByteStream(0);
        end.put((byte) 0);
        end.putMsb((short) count);
        end.putMsb(count);
        out.send(frame(cmd, end.getData()));
    }

    /** TagCount, DataLen, PC + EPC + CRC + data, ReadLen, AntID, ReadCount. */
    private static byte[] accessReply(ReaderStandIn.Tag tag, byte[] data) {
        byte[] epcBank = tag.banks[1];
        ByteStream body = new ByteStream(0);
        body.putMsb(tag.pc());
        body.put(tag.epc());
        body.put(epcBank[0]);
        body.put(epcBank[1]);
        body.put(data);
        byte[] block = body.getData();
        ByteStream bs = new ByteStream(0);
        bs.putMsb((short) 1);
        bs.put((byte) block.length);
        bs.put(block);
        bs.put((byte) data.length);
        bs.put((byte) tag.ant);
        bs.put((byte) 1);
        return bs.getData();
    }
}
