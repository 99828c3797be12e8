/*
 * Decodes reader reply frames made of a head byte, a length byte, address, command, payload and
 * checksum. findPackage and checkParser find a frame and check its checksum, and checkParser then
 * passes the command and payload to parser. parser sends short status replies to error handling
 * and otherwise picks an ack_ decoder by command code. The decoders fill small holder classes, and
 * several also push values into the reader's settings through PropertyChange or update reader
 * state such as tx_power, isHasBuffer and blocks. The inherited errorCode field is reset when
 * parser starts and set by its error paths, and checkParser raises its final response event only
 * while errorCode is still 0.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.BlockLevel;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.BaseSet;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import java.util.Arrays;

/**
 * Uses the reader and errorCode fields and the getTagEvent/getRfidEvent accessors inherited from
 * BaseAck. The decoders read fields at the widths of the holder class fields, through
 * ByteStream.getMsb.
 */
public class RfidR2KAck extends BaseAck {
    private static final String TAG = "RfidR2KAck";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;

    /**
     * The reader given here is the one every decoder dereferences for channel count, settings and
     * buffer state.
     */
    public RfidR2KAck(BaseReader reader) {
        super(reader);
    }

    /**
     * Scans the first size bytes of the pipe for a frame that passes its checksum and returns its
     * head position, length byte and end. Returns null when no such frame exists. It is
     * synchronized so that two callers cannot scan the same pipe at once.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe pp, int size) {
        FindResult result = new FindResult();
        int pos = 0;
        // Moves one byte at a time, so a head byte inside payload data whose checksum fails is
        // simply passed over.
        while (pos < size) {
            if (pp.getAt(pos) == (byte) RfidR2KCmd.RFID_R2K_CMD_HEAD) {
                // The length byte counts address, command, payload and checksum, so the whole
                // frame is len + 2 bytes, counting head and length.
                int len = pp.getAt(pos + 1);
                // End is exclusive. For example, a head at 3 with len 4 gives end 9, and the
                // checksum byte is at index 8.
                int end = pos + len + 2;
                // Rejects frames that would run past the data already held in the pipe; the caller
                // can retry once more bytes arrive.
                if (end > 0 && end <= pp.size()) {
                    // checksum byte sits right before the package end
                    byte checksum = pp.getAt(end - 1);
                    // The checksum covers len + 1 bytes starting at the head, meaning everything
                    // except the checksum byte itself. In the example above that is indices 3 to
                    // 7.
                    byte checksum_real = RfidR2KCmd.pipe_checksum(pp, pos, len + 1);
                    if (checksum_real == checksum) {
                        // posLen holds the raw length byte, not the total frame size; the total is
                        // posEnd - posHead.
                        result.posHead = pos;
                        result.posLen = len;
                        result.posEnd = end;
                        return result;
                    }
                }
            }
            pos++;
        }

        // Reached when no head byte in range has a valid length and checksum.
        return null;
    }

    /**
     * Decodes one frame from data starting at start_pos and dispatches it to the tag and response
     * listeners. Returns 1 only when a response listener exists and no error was recorded; every
     * rejected or failed frame returns 0. Indices are taken modulo data.length, and wp bounds the
     * search for the head byte.
     */
    @Override
    public int checkParser(byte[] data, int start_pos, int wp) {
        // Needs room for at least the head, length, address and command bytes past start_pos.
        if (start_pos + 4 >= data.length || start_pos < 0) return 0;
        // Skips bytes until a head byte is found or the write position is reached.
        while ((data[start_pos % data.length] & 0xFF) != RfidR2KCmd.RFID_R2K_CMD_HEAD && start_pos < wp) {
            start_pos += 1;
        }
        // The scan stopped at wp without finding a head, so there is no frame to decode.
        if ((data[start_pos % data.length] & 0xFF) != RfidR2KCmd.RFID_R2K_CMD_HEAD) return 0;
        start_pos += 1;
        if (start_pos + 2 >= data.length) return 0;
        // After this and the next two reads, start_pos points at the first payload byte.
        int len = data[start_pos++ % data.length] & 0xFF;
        byte address = data[start_pos++ % data.length];
        byte cmd = data[start_pos++ % data.length];
        // A length below 3 cannot hold address, command and checksum. The payload must also fit
        // within the buffer.
        if (len > 0xFF || len < 3 || start_pos + (len - 3) > data.length) {
            return 0;
        }

        // The payload is len - 3 bytes, because the length also covers address, command and
        // checksum. For example, len 5 gives a 2-byte payload.
        byte[] payload = new byte[len - 3];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = data[start_pos++ % data.length];
        }
        byte checksum_real = data[start_pos++ % data.length];
        // After the checksum read, start_pos is one past the frame, so start_pos - len - 2 is the
        // head again. For example, a head at 10 with len 5 leaves start_pos at 17, and 17 - 5 - 2
        // = 10.
        byte checksum = RfidR2KCmd.checksum(data, start_pos - len - 2, len + 1);
        if (checksum_real != checksum) {
            System.err.printf("RfidR2KAck:校验错误 : (%02x-%02x)\n", checksum_real, checksum);
            return 0;
        }
        // parser resets errorCode and may set it, and this decides whether the final response
        // event fires below.
        Object obj = parser(cmd, 0, payload);
        if (obj instanceof AckPower) {
            AckPower ap = (AckPower) obj;
            if (ap.power != null && ap.power.length > 0) {
                // Stores the first channel's power, the same value that ack_get_output_power
                // writes into the settings.
                reader.set.tx_power = ap.power[0];
                errorCode = 0;
            }
        }
        // Real-time and fast-switch inventory decoders return a TagItem, and it is forwarded to
        // the tag listener here.
        if (obj instanceof TagItem) {
            if (getTagEvent() != null)
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, cmd, (TagItem) obj);
        }
        if (obj instanceof AckReadWriteLock) {
            AckReadWriteLock d = (AckReadWriteLock) obj;
            ITagEvent event = getTagEvent();
            if (event != null) {
                // The bank comes from the static BaseCmd.mBank rather than from the frame, so it
                // reflects whatever bank that field holds when the reply is parsed. Other values
                // raise no read event.
                switch (BaseCmd.mBank) {
                    case BANK_EPC:
                        event.onRfidRead(EBank.BANK_EPC, d.epc, d.dat, 0);
                        break;
                    case BANK_TID:
                        event.onRfidRead(EBank.BANK_TID, d.epc, d.dat, 0);
                        break;
                    case BANK_RFU:
                        event.onRfidRead(EBank.BANK_RFU, d.epc, d.dat, 0);
                        break;
                    case BANK_USR:
                        event.onRfidRead(EBank.BANK_USR, d.epc, d.dat, 0);
                        break;
                }
            }
        }
        // Error paths in parser have already raised their own error event, so the response event
        // is sent only when errorCode is 0.
        if (getRfidEvent() != null && errorCode == 0) {
            getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(cmd), payload, obj);
            return 1;
        }
        return 0;
    }

    /**
     * Maps R2K command codes to the common ECmd values. The four inventory variants collapse to
     * CMD_INVENTORY, and both write forms to CMD_WRITE. Only the low byte of cmd is compared.
     */
    @Override
    public ECmd convertLocalToCommon(int cmd) {
        switch (0xff & cmd) {
            case RfidR2KCmd.CMD_R2K_INVENTORY:
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return ECmd.CMD_INVENTORY;
            case RfidR2KCmd.CMD_R2K_READ:
                return ECmd.CMD_READ;
            case RfidR2KCmd.CMD_R2K_WRITE:
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                return ECmd.CMD_WRITE;
            case RfidR2KCmd.CMD_R2K_LOCK:
                return ECmd.CMD_LOCK;
            case RfidR2KCmd.CMD_R2K_KILL:
                return ECmd.CMD_KILL;
            case RfidR2KCmd.CMD_R2K_SET_ACCESS_EPC_MATCH:
                return ECmd.CMD_SET_SELECT;
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                return ECmd.CMD_GET_SELECT;
            case RfidR2KCmd.CMD_R2K_SET_OUTPUT_POWER:
                return ECmd.CMD_SET_POWER;
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                return ECmd.CMD_GET_POWER;
            case RfidR2KCmd.CMD_R2K_SET_WORK_ANTENNA:
                return ECmd.CMD_SET_ANTENNA;
        }
        // Any code without a mapping, such as temperature or GPIO, is reported as CMD_UNKNOW.
        return ECmd.CMD_UNKNOW;
    }

    /**
     * Turns a payload into a holder object by command code. 1- and 2-byte status replies are
     * caught first by the checks below. errNo is not read here.
     */
    @Override
    public Object parser(int cmd, int errNo, byte[] payload) {
        // Resets the shared error state so that an earlier failed frame does not block the
        // response event for this one.
        errorCode = 0;
        AckDetectAnt ack = null;
        ECmd common = convertLocalToCommon(cmd);
        // A 2-byte inventory payload is first read as antenna and error code. Only error 0x22 ends
        // parsing here, with the antenna reported 1-based. Other 2-byte replies, such as
        // temperature or version, go to the command switch.
        if (payload.length == 2 && common == ECmd.CMD_INVENTORY) {
            // The first byte is a 0-based antenna and the second an error code. The event text
            // adds 1 to the antenna, so antenna byte 0 is shown as antenna 1.
            ack = ack_detect_ant(payload);
            if (ack.error == RfidR2KErr.ERR_G2K_ANTENNA_MISSING_ERROR) {
                errorCode = ack.error;
                if (getRfidEvent() != null) {
                    getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), payload, reader.err.format(ack.error) + ",天线:" + (ack.ant + 1));
                }
                return ack;
            }
        }
        // A tag access answered with one byte carries the reader's error code, not tag data.
        if (payload.length == 1 && (common == ECmd.CMD_READ || common == ECmd.CMD_WRITE || common == ECmd.CMD_LOCK || common == ECmd.CMD_KILL)) {
            return ack_check_error(cmd, payload);
        }
        // Casting to byte and masking with 0xff compares the unsigned low byte of cmd against the
        // command constants.
        switch ((byte) cmd & 0xff) {
            case RfidR2KCmd.CMD_R2K_GET_READER_IDENTIFIER:
                return ack_get_reader_identifier(payload);
            case RfidR2KCmd.CMD_R2K_INVENTORY:
                return ack_inventory(payload);
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
                return ack_get_real_time_inventory(payload);
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                return ack_fast_switch_ant_inventory(payload);
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return ack_fast_switch_ant_inventory(payload);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_INVENTORY:
                return ack_ISO18000_6b_inventory(payload);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_READ_TAG:
                return ack_ISO18000_6b_read_tag(payload);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_WRITE_TAG:
                return ack_ISO18000_6b_write_tag(payload);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_LOCK_TAG:
                return ack_ISO18000_6b_lock_tag(payload);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return ack_ISO18000_6b_query_lock_tag(payload);
            case RfidR2KCmd.CMD_R2K_READ_GPIO_VALUE:
                return ack_read_gpio_value(payload);
            case RfidR2KCmd.CMD_R2K_WRITE_GPIO_VALUE:
                return ack_write_gpio_value(payload);
            case RfidR2KCmd.CMD_R2K_GET_FIRMWARE_VERSION:
                return ack_get_firmware_version(payload);
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                return ack_get_output_power(payload);
            case RfidR2KCmd.CMD_R2K_GET_READER_TEMPERATURE:
                return ack_get_reader_temperature(payload);

            case RfidR2KCmd.CMD_R2K_READ:
                return ack_read_write_lock_kill(payload);
            case RfidR2KCmd.CMD_R2K_LOCK:
                return ack_read_write_lock_kill(payload);
            case RfidR2KCmd.CMD_R2K_KILL:
                return ack_read_write_lock_kill(payload);
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                return ack_get_access_epc_match(payload);

            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER:
                return ack_read_write_lock_kill(payload);
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                return ack_get_inventory_buffer_tag_count(payload);
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                return ack_read_write_lock_kill(payload);
        }
        // Commands without a decoder, such as write or set-power, end here. ack_check_error turns
        // a 1-byte reply into a status and returns null for any other length.
        return ack_check_error(cmd, payload);
    }

    /**
     * Reads a single status byte, records a non-success code in errorCode, and raises either an
     * error or a success event. The event text comes from reader.err.format in both cases.
     */
    private AckByte ack_check_error(int cmd, byte[] payload) {
        if (payload.length != 1) return null;
        // Returns null for the get-power command, so no status event is sent for it.
        if (cmd == RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER) return null;
        AckByte ack = ack_normal(payload);
        // Setting errorCode here makes checkParser skip its final response event and return 0.
        if (ack.code != RfidR2KErr.ERR_G2K_SUCCESS) {
            errorCode = ack.code;
            if (getRfidEvent() != null) {
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd), payload, reader.err.format(ack.code));
            }
        } else {
            if (getRfidEvent() != null) {
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_SUCCESS, convertLocalToCommon(cmd), payload, reader.err.format(ack.code));
            }
        }
        return ack;
    }

    // 0x72
    private AckVersion ack_get_firmware_version(byte[] data) {
        // Reads the major and minor version bytes in that order.
        ByteStream bs = new ByteStream(data);
        AckVersion p = new AckVersion();
        p.Major = bs.getMsb(p.Major);
        p.Minor = bs.getMsb(p.Minor);
        return p;
    }

    // 0x77
    private AckPower ack_get_output_power(byte[] data) {
        // Sizes the result by the reader's channel count and reads one byte per channel while
        // bytes remain. Missing channels stay 0. For example, with 4 channels and a 1-byte reply
        // of 30, power is [30, 0, 0, 0].
        ByteStream bs = new ByteStream(data);
        AckPower p = new AckPower();
        int channels = reader.getChannels();
        p.power = new byte[channels];
        for (int i = 0; i < channels; i++) {
            if(bs.getRemainSize() > 0) p.power[i] = bs.getMsb(p.power[i]);
        }
        if (reader != null) {
            // Only channel 0 is stored as tx_power and announced through PROF_GET_TX_POWER.
            int temp = p.power[0];
            reader.getSet().tx_power = temp;
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TX_POWER, temp));
        }
        return p;
    }

    /**
     * Reads the same per-channel byte layout as the get-power reply, but does not update the
     * reader's settings.
     */
    private AckPower ack_set_output_power(byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckPower p = new AckPower();
        int channels = reader.getChannels();
        p.power = new byte[channels];
        for (int i = 0; i < channels; i++) {
            if(bs.getRemainSize() > 0) p.power[i] = bs.getMsb(p.power[i]);
        }
        return p;
    }

    // 0x7B
    private AckTemperature ack_get_reader_temperature(byte[] data) {
        // The first byte is a sign flag and the second the magnitude. A flag of 0 with a value of
        // 26 reports 26, and any nonzero flag reports -26. The signed value goes only to the
        // PropertyChange event, while the holder keeps the raw bytes.
        ByteStream bs = new ByteStream(data);
        AckTemperature at = new AckTemperature();
        at.PlusMinus = bs.getMsb(at.PlusMinus);
        at.Temp = bs.getMsb(at.Temp);
        int temp = at.Temp;
        if (at.PlusMinus != 0x00) temp = -temp;
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TEMPERATURE, temp));
        }
        return at;
    }

    // 0x60
    private AckGpio ack_read_gpio_value(byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckGpio ag = new AckGpio();
        ag.Gpio1 = bs.getMsb(ag.Gpio1);
        ag.Gpio2 = bs.getMsb(ag.Gpio2);
        // Packs both GPIO bytes into one value with Gpio1 high. For example, Gpio1 = 1 and Gpio2 =
        // 0 gives 256.
        int temp = (ag.Gpio1 << 8) | (ag.Gpio2);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_GPIO, temp));
        }
        return ag;
    }

    // 0x61
    private AckByte ack_write_gpio_value(byte[] data) {
        // The reply carries one result byte, kept as the code.
        ByteStream bs = new ByteStream(data);
        AckByte ab = new AckByte();
        ab.code = bs.getMsb(ab.code);
        return ab;
    }

    // 0x80
    private AckInventory ack_inventory(byte[] data) {
        // Reads the antenna, tag count, read rate and total reads in that order, each at its
        // field's width.
        ByteStream bs = new ByteStream(data);
        AckInventory ai = new AckInventory();
        ai.AntID = bs.getMsb(ai.AntID);
        ai.TagCount = bs.getMsb(ai.TagCount);
        ai.ReadRate = bs.getMsb(ai.ReadRate);
        ai.TotalRead = bs.getMsb(ai.TotalRead);
        return ai;
    }

    // 0x81 0x83 0x84 0x90 0x94
    private AckReadWriteLock ack_read_write_lock_kill(byte[] data) {
        // Decodes tag access and buffer replies: tag count, data length, data bytes, read length,
        // antenna and read count.
        ByteStream bs = new ByteStream(data);
        AckReadWriteLock al = new AckReadWriteLock();
        al.TagCount = bs.getMsb(al.TagCount);
        al.DataLen = bs.getMsb(al.DataLen);
        al.Data = bs.getMsb(al.Data, al.DataLen);
        al.ReadLen = bs.getMsb(al.ReadLen);
        al.AntID = bs.getMsb(al.AntID);
        al.ReadCount = bs.getMsb(al.ReadCount);

        // Data holds PC (2 bytes), EPC, CRC (2 bytes) and ReadLen read bytes, so the EPC is
        // DataLen - 4 - ReadLen bytes. For example, DataLen 20 with ReadLen 4 gives a 12-byte EPC.
        // When the data is not longer than ReadLen + 4, or ReadLen is 0, then pc, epc, crc and dat
        // keep their defaults, and epc and dat stay null.
        if (al.DataLen > (al.ReadLen + 4) && al.ReadLen > 0) {
            bs = new ByteStream(al.Data);
            bs.reverse();
            al.pc = bs.getMsb(al.pc);
            al.epc = bs.getMsb(al.epc, al.DataLen - 4 - al.ReadLen);
            al.crc = bs.getMsb(al.crc);
            al.dat = bs.getMsb(al.dat, al.ReadLen);
        }
        // On 8-channel readers a set high bit in ReadCount moves the antenna to the upper group.
        // For example, AntID 1 becomes 5.
        if (reader.getChannels() == 8) {
            if ((al.ReadCount & 0x80) != 0) {
                al.AntID += 4;
            }
        }
        return al;
    }

    // 0x86
    private AckEpcMatch ack_get_access_epc_match(byte[] data) {
        // Reads the match status, then an EPC whose byte count is given by the preceding length
        // byte. The EPC is reported as text through PROF_GET_FILTER.
        ByteStream bs = new ByteStream(data);
        AckEpcMatch ae = new AckEpcMatch();
        ae.Status = bs.getMsb(ae.Status);
        ae.EpcLen = bs.getMsb(ae.EpcLen);
        ae.EPC = bs.getMsb(ae.EPC, ae.EpcLen);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_FILTER, SDK.dumpArray(ae.EPC)));
        }
        return ae;
    }

    // 0x92
    private AckWord ack_get_inventory_buffer_tag_count(byte[] data) {
        // The buffered tag count is a 2-byte value and is announced through PROF_GET_TAG_COUNT.
        ByteStream bs = new ByteStream(data);
        AckWord aw = new AckWord();
        aw.code = bs.getMsb(aw.code);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TAG_COUNT, aw.code));
        }
        return aw;
    }

    // 0x89
    private TagItem ack_get_real_time_inventory(byte[] data) {
        // Decodes one real-time inventory record into a TagItem. Payloads of 8 bytes or fewer
        // return null. The EPC array starts with 12 placeholder bytes, but it is replaced in every
        // path that builds a TagItem.
        ByteStream bs = new ByteStream(data);
        byte[] EPC = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        int ant = 0;
        if (data.length > 8) {
            byte FreqAnt = bs.getMsb((byte) 0);
            short PC = bs.getMsb((short) 0);
            // A PC low byte of 0xFF marks a record that ends with buffer fields. The EPC then
            // loses 4 more bytes: 1 for antenna, 2 for PC and 1 for RSSI, plus 2 for the index and
            // 2 for the counter. For example, a 20-byte payload gives a 12-byte EPC.
            if ((0xFF & PC) == 0xFF) {
                // isHasBuffer is never cleared here. Once it is set, later records read buffer
                // fields whenever bytes remain after the RSSI.
                reader.isHasBuffer = true;
                EPC = bs.getMsb(EPC, data.length - 8);
            } else {
                EPC = bs.getMsb(EPC, data.length - 4);
            }
            byte RSSI = bs.getMsb((byte) 0);
            if (!bs.isEmpty() && reader.isHasBuffer) {
                short BufferIndex = bs.getMsb((short) 0);
                short BufferTagCounter = bs.getMsb((short) 0);
                // The block tracker is created on first use and resized whenever the reader
                // reports a different buffer tag count. The current index is then recorded and
                // marked as seen.
                if (reader.blocks == null) reader.blocks = new BlockLevel(BufferTagCounter);
                if (reader.blocks.size() != BufferTagCounter) {
                    reader.blocks.resize(BufferTagCounter);
                }
                reader.blocks.index = BufferIndex;
                if (!reader.blocks.getIndex(BufferIndex)) {
                    reader.blocks.setIndex(BufferIndex, true);
                }
            }
            // On 8-channel readers the RSSI high bit moves the antenna in the low 2 bits of FreqAnt
            // to the upper group, adding 4. The bit is then cleared so it does not count toward
            // the signal level. Other readers take the antenna from the low 2 bits.
            if (reader.getChannels() == 8) {
                ant = (FreqAnt & 0x03) + ((RSSI & 0x80) != 0 ? 4 : 0);
                RSSI = (byte) (RSSI & 0x7f);
            } else {
                ant = FreqAnt & 0x03;
            }

            // Passes RSSI minus 128. For example, on an 8-channel reader with FreqAnt 0x0E and
            // RSSI 0xD0, the antenna is 2 + 4 = 6 and the RSSI value is 0x50 - 128 = -48.
            TagItem item = new TagItem(RSSI - 128, PC, EPC, TagItem.makeCrc(PC, EPC), ant);
            return item;
        }
        return null;
    }

    // 0x8A 0x8B
    private TagItem ack_fast_switch_ant_inventory(byte[] data) {
        // Handles both the 0x8A and 0x8B replies with the same layout: antenna byte, PC, an EPC of
        // the payload length minus 4, and RSSI. Payloads shorter than 8 bytes return null.
        ByteStream bs = new ByteStream(data);
        AckRealTimeInventory ar = new AckRealTimeInventory();
        if (data.length >= 8) {
            // Only the low 2 bits are kept as the antenna, and the frequency bits are dropped.
            ar.FreqAnt = (byte) (bs.getMsb(ar.FreqAnt) & 0x03);
            ar.PC = bs.getMsb(ar.PC);
            ar.EPC = bs.getMsb(ar.EPC, data.length - 4);
            ar.RSSI = bs.getMsb(ar.RSSI);
            // As in the real-time decoder, the RSSI high bit adds 4 to the antenna on 8-channel
            // readers and is then cleared. For example, antenna 3 with RSSI 0x90 gives antenna 7
            // and RSSI 0x10.
            if (reader.getChannels() == 8) {
                if ((ar.RSSI & 0x80) != 0) {
                    ar.FreqAnt = (byte) (ar.FreqAnt + 4);
                }
                ar.RSSI = (byte) (ar.RSSI & 0x7f);
            } else {
                ar.FreqAnt = (byte) (ar.FreqAnt & 0x03);
            }
            TagItem item = new TagItem(ar.RSSI - 128, ar.PC, ar.EPC, TagItem.makeCrc(ar.PC, ar.EPC), ar.FreqAnt);
            return item;
        }
        return null;
    }

    // 0xB0
    private AckIso18000_6b_inventory ack_ISO18000_6b_inventory(byte[] data) {
        // The first byte is the antenna, and all remaining bytes form the UID.
        ByteStream bs = new ByteStream(data);
        AckIso18000_6b_inventory ai = new AckIso18000_6b_inventory();
        ai.AntID = bs.getMsb(ai.AntID);
        ai.UID = bs.getMsb(ai.UID, data.length - 1);
        return ai;
    }

    // 0xB1
    private AckIso18000_6b_read ack_ISO18000_6b_read_tag(byte[] data) {
        // The first byte is the antenna, and all remaining bytes are the tag data.
        ByteStream bs = new ByteStream(data);
        AckIso18000_6b_read ar = new AckIso18000_6b_read();
        ar.AntID = bs.getMsb(ar.AntID);
        ar.Data = bs.getMsb(ar.Data, data.length - 1);
        return ar;
    }

    // 0xB2
    private AckIso18000_6b_write ack_ISO18000_6b_write_tag(byte[] data) {
        // Reads the antenna and then the count of bytes written.
        ByteStream bs = new ByteStream(data);
        AckIso18000_6b_write aw = new AckIso18000_6b_write();
        aw.AntID = bs.getMsb(aw.AntID);
        aw.WrittenCount = bs.getMsb(aw.WrittenCount);
        return aw;
    }

    // 0xB3
    private AckIso18000_6b_lock ack_ISO18000_6b_lock_tag(byte[] data) {
        // Reads the antenna and then a status byte.
        ByteStream bs = new ByteStream(data);
        AckIso18000_6b_lock al = new AckIso18000_6b_lock();
        al.AntID = bs.getMsb(al.AntID);
        al.Status = bs.getMsb(al.Status);
        return al;
    }

    // 0xB4
    private AckIso18000_6b_lock ack_ISO18000_6b_query_lock_tag(byte[] data) {
        // Uses the same antenna-plus-status layout and holder class as the lock reply.
        ByteStream bs = new ByteStream(data);
        AckIso18000_6b_lock ai = new AckIso18000_6b_lock();
        ai.AntID = bs.getMsb(ai.AntID);
        ai.Status = bs.getMsb(ai.Status);
        return ai;
    }

    // 0x68
    public AckIdentifier ack_get_reader_identifier(byte[] data) {
        // Takes the whole payload as the identifier and announces it as text through
        // PROF_GET_IDENTIFY.
        ByteStream bs = new ByteStream(data);
        AckIdentifier ai = new AckIdentifier();
        ai.Identifier = bs.getArray(data.length);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_IDENTIFY, SDK.dumpArray(ai.Identifier)));
        }
        return ai;
    }

    /**
     * Used by parser for 2-byte inventory replies. The first byte is a 0-based antenna and the
     * second an error code.
     */
    public AckDetectAnt ack_detect_ant(byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckDetectAnt ai = new AckDetectAnt();
        ai.ant = bs.getMsb(ai.ant);
        ai.error = bs.getMsb(ai.error);
        return ai;
    }

    /**
     * Reads the single status byte of a 1-byte reply for ack_check_error.
     */
    public AckByte ack_normal(byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckByte ab = new AckByte();
        ab.code = bs.getMsb(ab.code);
        return ab;
    }

    /**
     * Holds an antenna ID and a query address byte.
     */
    public static class AckIso18000_6b_query_lock {
        public byte AntID;
        public byte QueryAddress;

        @Override
        public String toString() {
            return "AckIso18000_6b_query_lock{" +
                    "AntID=" + AntID +
                    ", QueryAddress=" + QueryAddress +
                    '}';
        }
    }

    /**
     * Filled by both the 6B lock and the 6B query-lock decoders.
     */
    public static class AckIso18000_6b_lock {
        public byte AntID;
        public byte Status;

        @Override
        public String toString() {
            return "AckIso18000_6b_lock{" +
                    "AntID=" + AntID +
                    ", Status=" + Status +
                    '}';
        }
    }

    public static class AckIso18000_6b_write {
        public byte AntID;
        public byte WrittenCount;

        @Override
        public String toString() {
            return "AckIso18000_6b_write{" +
                    "AntID=" + AntID +
                    ", WrittenCount=" + WrittenCount +
                    '}';
        }
    }

    public static class AckIso18000_6b_read {
        public byte AntID;                      //  ANT ID
        public byte[] Data;

        @Override
        public String toString() {
            return "AckIso18000_6b_read{" +
                    "AntID=" + AntID +
                    ", Data=" + SDK.arrayToText(Data) +
                    '}';
        }
    }

    public static class AckIso18000_6b_inventory {
        public byte AntID;         // ANT ID
        public byte[] UID;

        @Override
        public String toString() {
            return "AckIso18000_6b_inventory{" +
                    "AntID=" + AntID +
                    ",UID=" + SDK.arrayToText(UID) +
                    '}';
        }
    }

    public static class AckRealTimeInventory {
        /**
         * The existing bit note describes the wire byte. After decoding, the field holds the
         * antenna number, 0 to 7 on 8-channel readers.
         */
        public byte FreqAnt;         //[7:2]Freq[1:0]ANT ID
        public byte FREQ;
        public short PC;
        public short Phase;
        public byte[] EPC;
        public byte[] TID;
        public byte RSSI;

        @Override
        public String toString() {
            return "AckRealTimeInventory{" +
                    "FREQ=" + FREQ +
                    ",ANT=" + FreqAnt +
                    ",Freq=" + FREQ +
                    ",PC=" + PC +
                    ",EPC=" + SDK.arrayToText(EPC) +
                    ",RSSI=" + RSSI +
                    '}';
        }
    }

    public static class AckEpcMatch {
        public byte Status;
        public byte EpcLen;
        public byte[] EPC;

        @Override
        public String toString() {
            return "AckEpcMatch{" +
                    "Status=" + Status +
                    ", EpcLen=" + EpcLen +
                    ", EPC=" + SDK.arrayToText(EPC) +
                    '}';
        }
    }

    /**
     * Result of the shared tag access decoder. pc, epc, crc and dat are filled only when Data is
     * long enough to split, and otherwise they stay 0 or null.
     */
    public static class AckReadWriteLock {
        private static final String WARP_TXT = "\n";
        public byte DataLen;
        public short TagCount;
        public byte[] Data;
        public byte ReadLen;
        public byte AntID;
        public byte ReadCount;
        public short pc;
        public byte[] epc;
        public short crc;
        public byte[] dat;

        @Override
        public String toString() {
            // Prints one field per line, with pc and crc as 4 hex digits.
            return "AckReadWriteLock{" + WARP_TXT +
                    "TagCount=" + TagCount + WARP_TXT +
                    ",DataLen=" + DataLen + WARP_TXT +
                    ",Data=" + SDK.arrayToText(Data) + WARP_TXT +
                    ",ReadLen=" + ReadLen + WARP_TXT +
                    ",AntID=" + AntID + WARP_TXT +
                    ",ReadCount=" + ReadCount + WARP_TXT +
                    ",pc=" + String.format("%04x", pc) + WARP_TXT +
                    ",epc=" + SDK.arrayToText(epc) + WARP_TXT +
                    ",crc=" + String.format("%04x", crc) + WARP_TXT +
                    ",dat=" + SDK.arrayToText(dat) + WARP_TXT +
                    '}';
        }
    }

    /**
     * Summary reply of the 0x80 inventory command: antenna, tag count, read rate and total reads.
     */
    public static class AckInventory {
        public byte AntID;
        public short TagCount;
        public short ReadRate;
        public int TotalRead;

        @Override
        public String toString() {
            return "AckInventory{" +
                    "AntID=" + AntID +
                    ",TagCount=" + TagCount +
                    ",ReadRate=" + ReadRate +
                    ",TotalRead=" + TotalRead +
                    '}';
        }
    }

    public static class AckIdentifier {
        public byte[] Identifier;

        @Override
        public String toString() {
            return "AckIdentifier{" +
                    "Identifier=" + Arrays.toString(Identifier) +
                    '}';
        }
    }

    public static class AckGpio {
        public byte Gpio1;
        public byte Gpio2;

        @Override
        public String toString() {
            return "AckGpio{" +
                    "Gpio1=" + Gpio1 +
                    ", Gpio2=" + Gpio2 +
                    '}';
        }
    }

    public static class AckTemperature {
        public byte PlusMinus;
        public byte Temp;

        @Override
        public String toString() {
            return "AckTemp{" +
                    "PlusMinus=" + PlusMinus +
                    ", Temp=" + Temp +
                    '}';
        }
    }

    /**
     * Holds one power byte per reader channel, sized by the channel count.
     */
    public static class AckPower {
        public byte power[];

        @Override
        public String toString() {
            // Builds entries such as "power[0]30," for each channel, leaving a trailing comma
            // before the closing brace.
            StringBuilder stringBuilder = new StringBuilder("AckPower{");
            if (power != null) {
                for (int i = 0; i < power.length; i++) {
                    stringBuilder.append("power[").append(i).append("]").append(power[i]).append(",");
                }
            }
            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }

    public static class AckVersion {
        public byte Major;
        public byte Minor;

        @Override
        public String toString() {
            return "AckVersion{" +
                    "Major=" + Major +
                    ",Minor=" + Minor +
                    '}';
        }
    }

    /**
     * ant is 0-based as received. parser adds 1 only in its event text.
     */
    public static class AckDetectAnt {
        public byte ant;
        public byte error;

        @Override
        public String toString() {
            return "AckDetectAnt{" +
                    "ant=" + ant +
                    ", error=" + error +
                    '}';
        }
    }

    /**
     * Holds a 2-byte value, such as the buffered tag count.
     */
    public static class AckWord {
        public short code;

        @Override
        public String toString() {
            return "AckWord{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * code is package-private, so outside the package it is visible only through toString.
     */
    public static class AckByte {
        byte code;

        @Override
        public String toString() {
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }
}
