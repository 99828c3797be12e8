/*
 * Turns raw reply bytes from the reader into decoded results. push appends bytes to a private
 * DataPipe and calls parser. parser uses checkData to locate a frame with head byte 0xFA and a
 * matching byte-sum crc, then decodes its data with one of the hf_ack_ methods chosen by command
 * code. It then drops everything up to the frame's end. When given a BaseReader, it reports the
 * result to that reader's tag and rfid listeners. Each parser call handles at most one frame, so
 * bytes of later frames wait in the pipe for the next call.
 */
package com.jalrator.rfidlib.hf;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import java.nio.charset.StandardCharsets;

public class NfcAck {
    private static final boolean DEBUG = false;
    /**
     * Holds received bytes not yet consumed; push appends to it, while parser and pop discard
     * bytes from its start.
     */
    private final DataPipe pipe;
    public NfcReader reader;

    public NfcAck(NfcReader reader) {
        pipe = new DataPipe(1024);
        this.reader = reader;
    }

    /**
     * Returns 0 for null or empty input without touching the pipe; otherwise returns the count
     * parser dropped, which stays 0 until a complete frame with a matching crc is buffered. No
     * reader is passed, so no listener fires from here.
     */
    public int push(byte[] data) {
        if (data == null) return 0;
        if (data.length == 0) return 0;
        pipe.pipeIn(data);
        return parser(pipe, null);
    }

    /**
     * Discards data_len bytes from the start of the pipe, just as parser does after a frame; a
     * length of 0 is ignored.
     */
    public void pop(short data_len) {
        if (data_len == 0) return;
        pipe.pipeDrop(data_len);
    }

    /**
     * Masks to the low byte so a signed byte and its int form match the same case. Code 6 is both
     * HF_CMD_SET_VALUE and HF_CMD_RESTORY, so it maps to CMD_SET_VALUE. Codes 4 and 5, like any
     * unlisted value, print a message and give CMD_UNKNOW.
     */
    public ECmd convertLocalToCommon(int cmd)
    {
        switch (cmd & 0xFF)
        {
            case NfcCmd.HF_CMD_UID:
                return ECmd.CMD_INVENTORY;
            case NfcCmd.HF_CMD_READ:
                return ECmd.CMD_READ;
            case NfcCmd.HF_CMD_WRITE:
                return ECmd.CMD_WRITE;
            case NfcCmd.HF_CMD_GET_VALUE:
                return ECmd.CMD_GET_VALUE;
            case NfcCmd.HF_CMD_SET_VALUE:
                return ECmd.CMD_SET_VALUE;
            default:
                System.err.println("转换错误 : " + cmd);
                return ECmd.CMD_UNKNOW;
        }
    }

    /**
     * Frame layout: head, length, cmd, error, data(length), crc16 (high byte first).
     * The crc is the byte sum over head..data.
     */
    public BaseAck.FindResult checkData(DataPipe pipe) {
        BaseAck.FindResult result = new BaseAck.FindResult();

        if (pipe == null) return null;
        if (pipe.size() == 0) return null;
        // Each position holding the head byte is tried in turn; a candidate whose crc does not
        // match is passed over and the scan goes on.
        for (int i = 0; i < pipe.size(); i++) {
            if (pipe.getAt(i) == NfcCmd.HF_CMD_HEAD) {
                result.posHead = i;
                // Too few bytes after this head: the search ends with null instead of trying later
                // positions, so parsing waits for more data.
                if ((i + 5) > pipe.size()) return null;
                result.posLen = (pipe.getAt(i + 1) & 0xFF);
                // A whole frame takes length + 6 bytes: four header bytes, the data and two crc
                // bytes.
                if ((i + result.posLen + 6) > pipe.size())
                    return null;

                byte[] sn = pipe.getData(i, 2 + 2 + result.posLen);
                // Example: FA 00 01 00 00 FB has length 0; the sum FA+00+01+00 is 0x00FB, equal to
                // the crc read as high 00 then low FB, so this frame is found.
                short crc = (short) (
                        ((pipe.getAt(i + 5 + result.posLen) & 0xFF)
                        | (pipe.getAt(i + 4 + result.posLen) & (short) 0xFF)<< 8) & 0xFFFF
                        );
                if (NfcCmd.make_crc16(sn, 0, sn.length) == crc)
                {
                    result.posEnd = result.posHead + result.posLen ;
                    return result;
                }
            }
        }
        return null;
    }
    /**
     * Handles at most one frame per call and returns how many bytes it dropped, or 0 when no valid
     * frame is buffered.
     */
    public int parser(DataPipe pipe, BaseReader br)
    {
        if (pipe == null) return 0;
        if (pipe.size() == 0) return 0;
        BaseAck.FindResult findResult = checkData(pipe);
        if (findResult == null) return 0;

        // These checks repeat the ones checkData already passed for this head, so they do not fail
        // for a frame it returned.
        int index = findResult.posHead;
        if (pipe.getAt(index) != NfcCmd.HF_CMD_HEAD) return 0;

        if ((index + 5) > pipe.size()) return 0;

        int length = (pipe.getAt(index + 1) & 0xFF);
        if ((index + length + 6) > pipe.size())
            return 0;

        byte cmd = pipe.getAt(index + 2);
        byte error = pipe.getAt(index + 3);
        byte[] dat = pipe.getData(index + 4, length);

        byte[] sn = pipe.getData(index, 2 + 2 + length);
        short crc = (short) (
                ((pipe.getAt(index + 5 + length) & 0xFF)
                | (pipe.getAt(index + 4 + length) & (short) 0xFF)<< 8) & 0xFFFF
                );
        if (NfcCmd.make_crc16(sn, 0, sn.length) != crc) {
            return 0;
        }

        // ret stays null for an unknown command; the frame is still dropped and still reported to
        // the rfid listener as CMD_UNKNOW.
        Object ret = null;
        switch (cmd)
        {
            case NfcCmd.HF_CMD_UID :
                ret = hf_ack_qid(error, dat);
                break;
            case NfcCmd.HF_CMD_READ :
                ret = hf_ack_read(error, dat);
                break;
            case NfcCmd.HF_CMD_WRITE :
                ret = hf_ack_write(error, dat);
                break;
            case NfcCmd.HF_CMD_SET_VALUE :
                ret = hf_ack_set_value(error, dat);
                break;
            case NfcCmd.HF_CMD_GET_VALUE :
                ret = hf_ack_get_value(error, dat);
                break;
            default:
                System.out.printf("ERROR : unknow cmd (%x)\n", cmd);
                break;
        }
        // Drops up to the frame's last crc byte, including any bytes before the head; for 00 FA 00
        // 01 00 00 FB the head is at 1 and offset is 1+4+0+2 = 7, so all seven bytes go.
        int offset = index + 2 + 2 + length;
        offset += 2;
        pipe.pipeDrop(offset);
        if (br != null)
        {
            ITagEvent tagEvent = br.ack.getTagEvent();

            // A uid reply without error yields a TagItem and a read reply an NfcTag. Each goes to
            // its own tag callback before the generic response.
            if ((ret instanceof TagItem) && (error == 0))
            {
                if (tagEvent != null) tagEvent.onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, cmd, (TagItem)ret);
            }
            if (ret instanceof NfcTag)
            {
                if (tagEvent != null) tagEvent.onRfidRead(EBank.BANK_UNKNOW, ((NfcTag)ret).uid, ((NfcTag)ret).dat, ((NfcTag) ret).block);
            }
            // Exactly one generic response is sent per frame: a normal one when error is 0,
            // otherwise an error one carrying NfcErr's text for the error taken as 0..255.
            IRfidEvent rfidEvent = br.ack.getRfidEvent();
            if ((rfidEvent != null) && (error == 0))
            {
                rfidEvent.OnRfidResponse(br, EResponseType.RESPONSE_TYPE_RESPONSE,
                        convertLocalToCommon(cmd), dat, ret);
            }
            if ((error != 0) && (rfidEvent != null))
            {
                rfidEvent.OnRfidResponse(br, EResponseType.RESPONSE_TYPE_ERROR,
                        convertLocalToCommon(cmd), dat, NfcErr.ToText(error & 0xFF));
            }
        }
        return (offset);
    }

    /**
     * Reads a uid length byte, the uid only when that signed byte is 1..127, then a 16-bit card
     * type masked to 0..65535. error is not consulted; parser applies the error check itself.
     */
    public TagItem hf_ack_qid(byte error, byte[] data) {
        NfcTag tag = new NfcTag();
        ByteStream bs = new ByteStream(data);
        byte uid_len = bs.getMsb((byte) 0);
        if (uid_len > 0)
            tag.uid = bs.getMsb(tag.uid, uid_len);
        tag.type = NfcTag.EHFCardType.value(bs.getMsb((short) 0) & 0xFFFF);
        return new TagItem(tag);
    }

    /**
     * Data reads as uid length, uid, block, data length, data; parser passes the result to
     * onRfidRead whatever the error byte.
     */
    public NfcTag hf_ack_read(byte error, byte[] data) {
        NfcTag tag = new NfcTag();
        ByteStream bs = new ByteStream(data);
        byte uid_len = bs.getMsb((byte) 0);
        if (uid_len > 0)
            tag.uid = bs.getMsb(tag.uid, uid_len);

        tag.block = bs.getMsb(tag.block);
        byte dat_len = bs.getMsb((byte) 0);
        if (dat_len > 0) tag.dat = bs.getMsb(tag.dat, dat_len);
        return tag;
    }

    /**
     * Skips the length-prefixed uid and returns the next byte sign-extended, so 0x80..0xFF come
     * back negative.
     */
    public int hf_ack_write(byte error, byte[] data) {
        ByteStream bs = new ByteStream(data);
        byte uid_len = bs.getMsb((byte) 0);
        if (uid_len > 0) {
            bs.getMsb(null, uid_len);
        }
        return bs.getMsb((byte)0);
    }

    /**
     * Skips two length-prefixed fields and returns 0, so listeners see the value only in the raw
     * data.
     */
    public int hf_ack_get_value(byte error, byte[] data) {
        ByteStream bs = new ByteStream(data);
        byte len = bs.getMsb((byte) 0);
        if (len > 0) {
            bs.get(null, len);
        }
        len = bs.getMsb((byte) 0);
        if (len > 0) {
            bs.get(null, len);
        }
        return 0;
    }

    /**
     * Skips one length-prefixed field and returns 0.
     */
    public int hf_ack_set_value(byte error, byte[] data) {
        ByteStream bs = new ByteStream(data);
        byte len = bs.getMsb((byte) 0);
        if (len > 0) {
            bs.get(null, len);
        }
        return 0;
    }

    public void hf_config(boolean mb, byte[] data, byte error) {
        String key;
        try {
            key = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        key.equals("ssid");
    }


}
