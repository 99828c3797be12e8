/*
 * Decodes reply frames from a J2000 reader and passes the results to the reader's listeners.
 * findPackage scans a DataPipe one byte at a time for a frame whose trailing CRC matches.
 * checkParser reads one frame from a byte array: length, reader address, command, status, payload
 * and a two-byte CRC. parser uses the command code to pick an ack_* method, which fills one of the
 * nested Ack* holders from the payload through a ByteStream. checkParser then sends inventory tags
 * and read data to the tag listener and updates the reader's empty-inventory counter. Last, it
 * reports the reply to the RFID listener under the common ECmd from convertLocalToCommon.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * J2000 阅读器应答解析器
 */
public class RfidJ2KAck extends BaseAck {
    private static final String TAG = "RfidJ2KAck";
    /**
     * Gates the printf traces in checkParser; while false they are skipped.
     */
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;

    /**
     * J2KReader 阅读器对象应答器构造
     *
     * @param t 所属的阅读器
     */
    public RfidJ2KAck(BaseReader t) {
        super(t);
    }

    /**
     * Assumes the first byte of a frame is a length that counts the bytes after it, so a frame
     * spans len+1 bytes. The CRC low byte sits at head+len-1 and the high byte at head+len, and
     * make_crc covers the len-1 bytes from the head. Example: len 5 at index 0 gives CRC bytes
     * 0..3, CRC at 4 and 5, and posEnd 6, one past the frame.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe data_pipe, int count_rvc) {
        FindResult r = new FindResult();
        int count = count_rvc;
        // Fewer than 4 bytes can't hold a frame; callers get null, not an empty FindResult,
        // meaning nothing was found.
        if (count < 4) {
            return null;
        }
        int index = 0;

        // 逐字节查找 CRC 校验通过的数据包
        for (int i = 0; i < count; i++) {
            // Each candidate head byte is taken as the frame length; if the CRC check fails, the
            // next byte is tried, which resynchronises after stray bytes.
            int len = data_pipe.getAt(index) & 0xFF;
            int crc_index = index + len;

            short crc_low = (short) (data_pipe.getAt(crc_index - 1) & 0xFF);
            short crc_hig = (short) (data_pipe.getAt(crc_index) & 0xFF);
            // The CRC is stored low byte first, so the high byte is shifted up before comparing
            // with make_crc.
            short fam = (short) ((crc_hig << 8) | crc_low);
            int pos_end = index + len + 1;
            short crc = RfidJ2KCmd.make_crc(data_pipe, index, len - 1);
            if (crc == fam) {
                r.posHead = index;
                r.posEnd = pos_end;
                r.posLen = len;
                break;
            } else {
                index++;
            }
        }

        // After a break, index is below count; if every candidate failed, index equals count and
        // null is returned.
        if (index < count) {
            return r;
        }
        return null;
    }

    /**
     * Decodes one frame starting at position and takes every index modulo data.length, so a frame
     * may wrap past the array end as in a ring buffer. Returns 1 only when the CRC matches and the
     * reply was passed to the RFID listener with errorCode 0. It returns 0 when a guard fails,
     * when the CRC differs, or when there is no listener.
     */
    @Override
    public int checkParser(byte[] data, int position, int count) {


        int index;
        byte read_status;   // 识别状态
        int len;            // 当前数据长度
        byte[] indata = null;    // 获取的数据

        if (position + 4 >= data.length)
            return 0;
        if (position < 0)
            return 0;

        int pos = position;

        if (count < 4)
            return 0;

        if (pos + 2 >= data.length)
            return 0;
        len = data[(pos) % data.length] & 0xFF;//数据长度
        byte reader_adr = data[(pos + 1) % data.length];//阅读器地址
        byte cmd = data[(pos + 2) % data.length];//命令码
        // Header is len, reader address, command and status at offsets 0 to 3; pos moves past all
        // four, and the status is read back at pos-1, which is position+3.
        pos = pos + 4;
        read_status = data[(pos - 1) % data.length];//状态码
        if (DEBUG) System.out.printf("len=%d : reader=%02X:cmd=%02X:", len, reader_adr, cmd);

        if (len > data.length)
            return 0;

        // len counts address, command, status and two CRC bytes besides the payload, so the
        // payload is len-5 bytes. Example: len 9 gives 4 payload bytes. With len 5 or less, indata
        // stays null, and every ack_* method must accept null.
        if (len > 5) {
            indata = new byte[len - 5];
            for (index = 0; index < indata.length; index++) {
                indata[index] = data[(pos) % data.length];
                pos++;
            }
        }

        if (DEBUG) System.out.printf("status:%02X:", read_status &= 0xFF);

        if (DEBUG && indata != null) {
            System.out.printf("data:");
            for (int i = 0; i < indata.length; i++)
                System.out.printf("%02x ", indata[i] & 0xFF);
            System.out.printf(":");
        }

        short buffer_low;
        short buffer_hig;
        short fam;
        short crc;
        // After the payload loop, pos points at position+len-1, the CRC low byte, with the high
        // byte right after it.
        buffer_low = (short) (data[(pos) % data.length] & 0xFF);//校验码低位
        buffer_hig = (short) (data[(pos + 1) % data.length] & 0xFF);//校验码高位
        fam = (short) ((buffer_hig << 8) & 0xFFFF | buffer_low);
        // The CRC covers the len-1 bytes from position, which is the header plus payload without
        // the CRC itself.
        crc = RfidJ2KCmd.make_crc(data, position, len - 1);
        // 检查校验码
        if (fam != crc) {
            // On a mismatch, a message is printed to stderr whatever the debug flags are, and the
            // frame is dropped with 0, so no listener is called.
            System.err.printf("效验码不对!(%04x / %04x)\n", (fam) & 0xFFFF, crc & 0xFFFF);
            return 0;
        }
        // cmd is masked to 0..255 so that it compares equal to the int command constants.
        Object parameter = parser(cmd & 0xFF, read_status, indata);
        if (parameter instanceof TagItem) {
            if (getTagEvent() != null)
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, cmd, (TagItem) parameter);
        }
        if (parameter instanceof AckInventory) {
            AckInventory a = (AckInventory) parameter;
            // 单次标签回调
            if (getTagEvent() != null && a.tagItems != null) {
                if (a.tagItems.size() > 0) {
                    for (TagItem tag : a.tagItems)
                        getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, cmd, tag);
                    // Any tag in the reply resets the count of consecutive empty inventory
                    // replies.
                    reader.set.current_no_tag_count = 0;
                } else {
                    // Each empty reply increments the counter. Once it passes
                    // session_invert_number, invertCurrentTarget is called; with
                    // session_invert_number 3, the fourth empty reply in a row does it. The
                    // counter isn't reset here after inverting.
                    reader.set.current_no_tag_count++;
                    if (reader.set.current_no_tag_count > reader.set.session_invert_number) {
                        reader.set.invertCurrentTarget();
                    }
                }
            }
        }
        // Bank and mask come from the static fields BaseCmd.mBank and RfidJ2KCmd.mReadMask, not
        // from this reply; only the data is taken from the frame.
        if (parameter instanceof AckReadWriteLockKill && (cmd & 0xFF) == RfidJ2KCmd.CMD_J2K_READ && getTagEvent() != null) {
            getTagEvent().onRfidRead(BaseCmd.mBank, RfidJ2KCmd.mReadMask, ((AckReadWriteLockKill) parameter).readData, 0);
        }
        // parser clears errorCode on every call; the generic event gets the raw payload plus the
        // parsed object.
        if (getRfidEvent() != null && errorCode == 0) {
            if (DEBUG) System.out.println("OnRfidResponse");
            getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(cmd & 0xFF), indata, parameter);
            return 1;
        }
        return 0;

    }

    /**
     * The write and write-EPC codes both map to CMD_WRITE, and every inventory variant maps to
     * CMD_INVENTORY. Any code not listed returns CMD_UNKNOW, including several that parser
     * decodes, such as GPIO or serial number.
     */
    @Override
    public ECmd convertLocalToCommon(int cmd) {
        if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_READ) return ECmd.CMD_READ;
        else if (cmd == RfidJ2KCmd.CMD_J2K_WRITE) return ECmd.CMD_WRITE;
        else if (cmd == RfidJ2KCmd.CMD_J2K_WRITE_EPC) return ECmd.CMD_WRITE;
        else if (cmd == RfidJ2KCmd.CMD_J2K_KILL) return ECmd.CMD_KILL;
        else if (cmd == RfidJ2KCmd.CMD_J2K_LOCK) return ECmd.CMD_LOCK;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_1) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_SET_POWER) return ECmd.CMD_SET_POWER;
        else if (cmd == RfidJ2KCmd.CMD_J2K_SET_CUSTOMER_TAG) return ECmd.CMD_SET_SELECT;
        else if (cmd == RfidJ2KCmd.CMD_J2K_GET_READER_POWER) return ECmd.CMD_GET_POWER;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_MIX) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_EPC) return ECmd.CMD_INVENTORY;
        else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_QT) return ECmd.CMD_INVENTORY;

        return ECmd.CMD_UNKNOW;
    }

    /**
     * Resets errorCode to 0 for each frame, then picks the decoder by command code; codes with no
     * branch fall through to ack_normal. May return null when an inventory reply has no payload.
     */
    @Override
    public Object parser(int cmd, int status, byte[] data) {
        Object package_ack = null;
        errorCode = 0;
        if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_READ) {
            package_ack = ack_read_write_lock_kill(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_WRITE) {
            package_ack = ack_read_write_lock_kill(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_WRITE_EPC) {
            package_ack = ack_read_write_lock_kill(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_KILL) {
            package_ack = ack_read_write_lock_kill(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_LOCK) {
            package_ack = ack_read_write_lock_kill(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_IS_LOCKED) {
            package_ack = ack_get_read_protect(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_EAS_TESTING) {
            package_ack = ack_normal(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_1) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_M4QT_PARAM) {
            package_ack = ack_normal(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_BUFFER || cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_MIX || cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_EPC || cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_QT) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_INFOMATION) {
            package_ack = ack_get_information(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_GPIO) {
            package_ack = ack_get_gpio(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_SN) {
            package_ack = ack_get_sn(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_INVENTORY) {
            package_ack = ack_6b_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_nINVENTORY) {
            package_ack = ack_6b_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_READ) {
            package_ack = ack_6b_read_write_lock(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_WRITE) {
            package_ack = ack_6b_read_write_lock(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_CHECK_LOCK) {
            package_ack = ack_6b_read_write_lock(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_6B_LOCK) {
            package_ack = ack_6b_read_write_lock(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_EPC_TID_LEN) {
            package_ack = ack_get_epc_tid_len(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_BUFFER_READ) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_BUFFER_GET_COUNT) {
            package_ack = ack_get_buffer_count(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_WORK_MODE) {
            package_ack = ack_get_work_mode(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_RW_INVENTORY_TIME) {
            package_ack = ack_rw_work_mode(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_WRITE_POWER) {
            package_ack = ack_get_write_power(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_RW_WRITE_RETRY_TM) {
            package_ack = ack_rw_write_retry_tm(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_CUST_USER_PASSWORD) {
            package_ack = ack_get_user_password(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_RW_PROFILE_CMD) {
            package_ack = ack_rw_profile_cmd(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_EM4325_TEMP) {//EM4325温度传感器
            package_ack = ack_get_em4325_temp(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_EM4325_SPI_DATA) {//EM4325 SPI数据
            package_ack = ack_get_em4325_spi_data(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_RW_DRM) {
            package_ack = ack_rw_drm(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_ANTANNA_LOSS) {
            package_ack = ack_get_return_loss(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_READER_TEMP) {
            package_ack = ack_get_reader_temperature(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_GET_READER_POWER) {
            package_ack = ack_get_reader_power(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_BID) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_NXP_FAST_TID) {
            package_ack = ack_inventory(status, data);
        } else if (cmd == RfidJ2KCmd.CMD_J2K_INVENTORY_ANT_EPC) {
            package_ack = ack_inventory(status, data);
        } else package_ack = ack_normal(status, data);
        return package_ack;
    }

    /**
     * A 6B inventory payload is one antenna byte and a 10-byte UID; payloads shorter than 11 bytes
     * leave both fields at their defaults.
     */
    private Ack6BInventory ack_6b_inventory(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        Ack6BInventory ak = new Ack6BInventory();

        if (data != null && data.length >= 11) {
            ak.Ant = bs.get(ak.Ant);
            ak.UID = bs.get(ak.UID, 10); //读取 10 字节
        }
        return ak;
    }

    private Ack6BReadWriteLock ack_6b_read_write_lock(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        Ack6BReadWriteLock ak = new Ack6BReadWriteLock();
        // The whole payload is kept as raw data; a null or empty payload leaves data null.
        if (data != null && data.length > 0) {
            ak.data = bs.getData();
        }
        return ak;
    }

    private AckSetting ack_get_user_password(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.UserPwd = bs.get(ak.UserPwd);
        return ak;
    }

    private AckSetting ack_get_reader_power(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // Reads as many bytes as Pwrs holds, one per antenna.
        ak.Pwrs = bs.get(ak.Pwrs, ak.Pwrs.length);
        return ak;
    }

    private AckSetting ack_get_return_loss(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.ReturnLoss = bs.get(ak.ReturnLoss);
        return ak;
    }

    private AckSetting ack_rw_drm(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.DRMMode = bs.get(ak.DRMMode);
        return ak;
    }

    private AckSetting ack_get_em4325_spi_data(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // A reply without payload, such as an error status, carries no SPI data.
        if (data != null) ak.SpiResData = bs.get(ak.SpiResData, data.length);
        return ak;
    }

    private AckSetting ack_get_em4325_temp(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // Fields are read in stream order, a byte UID followed by two ints, so the order here must
        // match the reply layout; each get advances the stream.
        ak.UID = bs.get(ak.UID);
        ak.SensorData = bs.get(ak.SensorData);
        ak.UTC = bs.get(ak.UTC);
        return ak;
    }

    private AckSetting ack_rw_profile_cmd(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.profile = bs.get(ak.profile);
        return ak;
    }

    private AckSetting ack_rw_write_retry_tm(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.RetryTimes = bs.get(ak.RetryTimes);
        return ak;
    }

    private AckSetting ack_get_write_power(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.WritePower = bs.get(ak.WritePower);
        return ak;
    }

    private AckSetting ack_rw_work_mode(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        return ak;
    }

    private AckSetting ack_get_work_mode(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // Each get advances the stream, so these reads must follow the reply's field order
        // exactly; ReadPauseTime is read with getMsb unlike its neighbours.
        ak.ReadMode = bs.get(ak.ReadMode);
        ak.TagProtocol = bs.get(ak.TagProtocol);
        ak.ReadPauseTime = bs.getMsb(ak.ReadPauseTime);
        ak.FliterTime = bs.get(ak.FliterTime);
        ak.QValue = bs.get(ak.QValue);
        ak.Session = bs.get(ak.Session);
        ak.MaskMem = bs.get(ak.MaskMem);
        ak.MaskAddr = bs.get(ak.MaskAddr);
        ak.MaskLen = bs.get(ak.MaskLen);
        // MaskLen counts bits, so the mask takes MaskLen/8 bytes rounded up: MaskLen 16 reads 2
        // bytes. AdrTid and LenTid are read right after the mask, so this count sets where they
        // are read from.
        ak.MaskData = bs.get(ak.MaskData, ((ak.MaskLen & 0xFF) + 7) / 8);
        ak.AdrTid = bs.get(ak.AdrTid);
        ak.LenTid = bs.get(ak.LenTid);
        return ak;
    }

    private AckSetting ack_get_buffer_count(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.Count = bs.get(ak.Count);
        return ak;
    }

    private AckSetting ack_get_epc_tid_len(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.SaveLen = bs.get(ak.SaveLen);
        return ak;
    }

    private AckSetting ack_get_sn(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.SeriaNo = bs.get(ak.SeriaNo);
        return ak;
    }

    private AckSetting ack_get_gpio(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // The pin byte is read only on a success status; otherwise OutputPin stays 0.
        if (status == RfidJ2KErr.ERR_J2K_SUCCESS)
            ak.OutputPin = bs.get(ak.OutputPin);
        return ak;
    }

    private AckSetting ack_get_information(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // Fields are read only on a success status and in reply order, with Version taken as a
        // short; on any other status the AckSetting keeps all its defaults.
        if (status == RfidJ2KErr.ERR_J2K_SUCCESS) {

            ak.Version = bs.get(ak.Version);
            ak.type = bs.get(ak.type);
            ak.Tr_Type = bs.get(ak.Tr_Type);
            ak.dMaxFre = bs.get(ak.dMaxFre);
            ak.dMinFre = bs.get(ak.dMinFre);
            ak.Power = bs.get(ak.Power);
            ak.ScanTime = bs.get(ak.ScanTime);
            ak.AntCfg0 = bs.get(ak.AntCfg0);
            ak.BeepEn = bs.get(ak.BeepEn);

            ak.AntCfg1 = bs.get(ak.AntCfg1);
            ak.CheckAnt = bs.get(ak.CheckAnt);

        }
        return ak;
    }

    private AckNormal ack_normal(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckNormal ak = new AckNormal();
        // The first payload byte becomes the status; a null or empty payload leaves it 0.
        if (data != null && data.length > 0)
            ak.status = bs.get(ak.status);
        return ak;
    }

    private AckSetting ack_get_reader_temperature(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        // Two bytes are read in order with getMsb, PlusMinus first and then Temp.
        ak.PlusMinus = bs.getMsb(ak.PlusMinus);
        ak.Temp = bs.getMsb(ak.Temp);
        return ak;
    }

    private AckSetting ack_read_gpio_value(int status, byte[] data) {
        ByteStream bs = new ByteStream(data);
        AckSetting ak = new AckSetting();
        ak.OutputPin = bs.getMsb(ak.OutputPin);
        return ak;
    }

    private AckSetting ack_get_read_protect(int status, byte[] data) {
        AckSetting ak = new AckSetting();
        if (data != null) {
            ByteStream bs = new ByteStream(data);
            // One byte is read when the payload is non-empty; otherwise ReadPro stays 0.
            if (data.length > 0) ak.ReadPro = bs.getMsb(ak.ReadPro);
        }
        return ak;
    }

    private AckInventory ack_inventory(int status, byte[] data) {
        // Returning null here makes checkParser's AckInventory branch skip, so an inventory reply
        // with no payload triggers no tag events.
        if (data == null) return null;
        ByteStream bs = new ByteStream(data);

        AckInventory ak = new AckInventory();
        // With this status, the payload is a summary of antenna, read rate and total count with no
        // tag records, and tagItems stays null.
        if (status == RfidJ2KErr.ERR_J2K_TOTAL_TAG) {
            ak.Ant = bs.getMsb(ak.Ant);
            ak.ReadRate = bs.getMsb(ak.ReadRate);
            ak.TotalCount = bs.getMsb(ak.TotalCount);
        } else {
            ak.Ant = bs.getMsb(ak.Ant);
            // Num tag records follow the antenna byte; each is parsed by ack_read_epc_id and
            // stamped with this frame's antenna.
            ak.Num = bs.getMsb(ak.Num);
            if (ak.tagItems == null) ak.tagItems = new ArrayList<>();
            for (int i = 0; i < ak.Num; i++) {
                TagItem ti = ack_read_epc_id(bs);
                ti.ant = ak.Ant;
                ak.tagItems.add(ti);
            }
        }
        return ak;
    }

    /**
     * Each record starts with a length byte, whose top bit marks a 12-byte TID and whose low 7
     * bits give EPC plus TID length. Then come the EPC, the TID and one trailing byte. Example:
     * 0x98 gives total 24, so a 12-byte EPC and a 12-byte TID; 0x0C gives a 12-byte EPC and no
     * TID.
     */
    private TagItem ack_read_epc_id(ByteStream bs) {
        byte epclen = 0;
        epclen = bs.getMsb(epclen);

        // 最高位为 1 表示带 12 字节 TID
        int tidLen = ((epclen & 0x80) == 0x80) ? 12 : 0;
        epclen = (byte) (epclen & 0x7F);

        // The EPC length is the masked total minus tidLen, so with the flag set the low 7 bits
        // must be at least 12.
        byte[] epc = bs.getMsb(null, epclen - tidLen);
        byte[] tid = bs.getMsb(null, tidLen);
        byte par = 0;
        // The byte after the TID closes the record and is passed as TagItem's first constructor
        // argument.
        par = bs.getMsb(par);
        // PC and CRC are not in the record; they are computed from the EPC by TagItem.makePC and
        // makeCrc.
        short pc = TagItem.makePC(epc);
        short crc = (short) TagItem.makeCrc(pc, epc);
        TagItem ti = new TagItem(par, pc, epc, tid, crc);
        return ti;
    }

    private AckReadWriteLockKill ack_read_write_lock_kill(int status, byte[] data) {
        AckReadWriteLockKill ak = new AckReadWriteLockKill();
        if (data != null) {
            ByteStream bs = new ByteStream(data);
            if (data.length > 0) {
                // The whole payload becomes readData, which checkParser forwards to onRfidRead for
                // read replies.
                ak.readData = bs.getMsb(ak.readData, data.length);
            }
        }
        return ak;
    }

    static public class AckNormal {
        byte status;
    }

    static public class Ack6BReadWriteLock {
        byte[] data;
    }

    static public class Ack6BInventory {
        byte Ant;
        byte[] UID;
    }

    /**
     * One holder shared by all settings replies; each ack_* method fills only its own fields, and
     * the rest keep Java defaults.
     */
    static public class AckSetting {
        // 各天线功率，16 字节
        byte[] Pwrs = new byte[16];
        byte OutputPin;
        byte Power;
        short Version;
        byte type;
        byte Tr_Type;
        byte dMaxFre;
        byte dMinFre;
        byte ScanTime;
        byte BeepEn;
        int SeriaNo;
        byte Count;
        byte ReadMode;
        byte QTcontrol;
        byte UID;
        byte SaveLen;
        byte Session;
        byte AdrTid;
        byte LenTid;
        byte Reserved1;
        byte CheckAnt;
        byte RetryTimes;
        byte InlayType;
        byte Reserved2;
        byte HeartBeatTime;
        byte AntCfg0;
        byte AntCfg1;
        byte TagProtocol;
        byte lockState;
        byte ReadPro;

        byte MaxFre;
        byte MinFre;
        byte PlusMinus;
        byte Temp;
        byte DRMMode;
        byte ReturnLoss;
        byte MaskMem;      //要匹配的数据区
        byte MaskAddr;  //要匹配的位起始地址
        byte MaskLen;   //要匹配的位数
        /**
         * Sized by ack_get_work_mode from MaskLen rounded up to whole bytes.
         */
        byte[] MaskData;//要匹配的数据
        byte QValue;                 //Q 值
        int UserPwd;            //用户密码

        byte ReadPauseTime;     //读卡暂停时间
        byte FliterTime;        //相同记录过滤时间
        byte WritePower;                //写卡功率
        byte NC;
        int UTC;
        int SensorData;
        byte profile;
        byte[] SpiResData;
    }

    static public class AckReadWriteLockKill {
        byte[] readData;

    }

    /**
     * ack_inventory fills only Ant, Num and tagItems for tag replies, or Ant, ReadRate and
     * TotalCount for the total-count form.
     */
    static public class AckInventory {
        byte Ant;
        byte Num;
        int TotalCount;
        int AntStatus;

        List<TagItem> tagItems;
        int PackNo;
        List<AckPacket> PackList;
        short Count;
        short TagNum;
        short ReadRate;
        short BufferCount;
    }

    static public class AckEPCData {
        byte Len;
        byte Rssi;
        byte[] Data;

        byte Ant;//The Antenna Number

        byte Count;//Read Tag Count
    }

    static public class AckPacket {
        byte Len;
        byte PacketParam;
        byte Rssi;
        byte[] Data;
    }
}
