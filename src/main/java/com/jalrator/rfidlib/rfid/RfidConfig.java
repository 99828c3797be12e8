/*
 * Builds and parses configuration frames laid out as header FF EE FB BF, type, code, an unsigned
 * length byte, the payload and a 2-byte checksum. mkSend builds a frame. findConfigData checks a
 * byte array that holds exactly one frame, and findConfigPackage searches a DataPipe for a frame.
 * A frame that passes its checks goes to onEven, which copies read replies into the current
 * reader's BaseSet and then hands every frame to the IConfigEvent given to setEven. The high bit
 * of the type marks a read, and the low 7 bits select the setting.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidConfig {

    // ************************************************************
    // 配置
    // ************************************************************
    private IConfigEvent even;
    private final RfidManager rfidMan;

    // ************************************************************
    // 函数
    // ************************************************************

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_CONFIG = false;

    private static final byte CFG_HEAD_D1 = (byte) 0xFF;
    private static final byte CFG_HEAD_D2 = (byte) 0xEE;
    private static final byte CFG_HEAD_D3 = (byte) 0xFB;
    private static final byte CFG_HEAD_D4 = (byte) 0xBF;

    /**
     * onEven tests this bit and masks the type with 0x7f to pick the setting.
     */
    public static final byte CFG_TYPE_READ = (byte) 0x80; // 1000 0000 //读取

    public static final byte CFG_TYPE_SET_BEEPER = 0;
    public static final byte CFG_TYPE_SET_POWER = 1;
    public static final byte CFG_TYPE_SET_AUTO = 2;
    public static final byte CFG_TYPE_SET_MODE = 3;
    public static final byte CFG_TYPE_SET_SSID = 4;
    public static final byte CFG_TYPE_SET_PWD = 5;
    public static final byte CFG_TYPE_SET_HOST = 6;
    public static final byte CFG_TYPE_SET_PORT = 7;
    public static final byte CFG_TYPE_SET_BLOCK = 8;
    public static final byte CFG_TYPE_SET_RANGE = 9;
    public static final byte CFG_TYPE_SET_CON_TYPE = 10;
    public static final byte CFG_TYPE_SET_APN_NAME = 11;
    public static final byte CFG_TYPE_SET_DEV_NAME = 12;
    public static final byte CFG_TYPE_SET_BUFFER_START = 13;
    public static final byte CFG_TYPE_SET_BUFFER_STOP = 14;
    public static final byte CFG_TYPE_SET_BUFFER_CLEAR = 15;
    public static final byte CFG_TYPE_SET_BUFFER_TEST = 16;
    public static final byte CFG_TYPE_SET_DATE_TIME = 17;

    public static final byte CFG_TYPE_SET_POST_URL = 18;
    public static final byte CFG_TYPE_SET_POST_DELAY = 19;
    public static final byte CFG_TYPE_SET_POST_RADAR = 20;

    public static final byte CFG_TYPE_GET_DEVICE_SN = 21;
    public static final byte CFG_TYPE_GET_DEVICE_AP_IP = 22;
    public static final byte CFG_TYPE_GET_DEVICE_ST_IP = 23;

    /**
     * 0xFF & 0x7F is 0x7F (127), the largest setting number below the read bit.
     */
    public static final byte CFG_TYPE_SET_RESET = (byte) 0xFF & 0x7F;

    // ************************************************************
    // CRC校验函数：
    // ************************************************************

    private static short mk_crc(final byte[] p, final int offset, final int length) {
        // Adds up to min(length, p.length) bytes starting at offset, as unsigned values, and keeps
        // the sum within 16 bits.
        int c = 0;
        for (int i = 0; i < p.length; i++) {
            if (i >= length) {
                break;
            }
            c += (p[i + offset] & 0xff);
            c &= 0xffff;
        }
        return (short) (c & 0xffff);
    }

    private static short mk_crc16(final byte[] p, final int offset, final int length) {
        // XORs the bytes as little-endian 16-bit words: bytes at even positions go into the low
        // byte and bytes at odd positions into the high byte. Bytes at or past length are skipped.
        // For example, 01 02 03 gives 0x0201 ^ 0x0003 = 0x0202.
        int crc = 0x0;
        for (int i = 0; i < p.length; i++) {
            if (i < length) {
                crc ^= (p[offset + i] & 0xff);
            }
            i++;
            if (i < length) {
                crc ^= (p[i + offset] & 0xff) << 8;
            }
            crc &= 0xffff;
        }
        return (short) (crc & 0xffff);
    }

    private static short mk_crc(final DataPipe p, final int offset, final int length) {
        // Same byte sum as the array version, reading through DataPipe.getAt.
        int c = 0;
        for (int i = 0; i < p.size(); i++) {
            if (i >= length) {
                break;
            }
            c += (p.getAt(i + offset) & 0xff);
            c &= 0xffff;
        }
        return (short) (c & 0xffff);
    }

    private static short mk_crc16(final DataPipe p, final int offset, final int length) {
        // Same XOR as the array version. The loop bound is p.size(), while reads start at offset,
        // so length alone sets how many bytes count.
        int crc = 0x0;
        for (int i = 0; i < p.size(); i++) {
            if (i < length) {
                crc ^= (p.getAt(i + offset) & 0xff);
            }
            i++;
            if (i < length) {
                crc ^= ((p.getAt(i + offset) & 0xff) << 8) & 0xffff;
            }
            crc &= 0xffff;
        }
        return (short) (crc & 0xffff);
    }

    // ************************************************************
    // 打包函数
    // ************************************************************
    private static byte[] mk_pack(final byte type, final byte cmd, final byte[] payload) {

        // A null payload is treated as empty, which gives a 9-byte frame.
        final int payloadLength = (payload != null) ? payload.length : 0;

        // 9 = 4 header bytes + type + code + length + 2 checksum bytes.
        final byte[] p = new byte[9 + payloadLength];

        p[0] = CFG_HEAD_D1;
        p[1] = CFG_HEAD_D2;
        p[2] = CFG_HEAD_D3;
        p[3] = CFG_HEAD_D4;

        p[4] = type;
        p[5] = cmd;

        // The length takes one byte, so only payloads of up to 255 bytes have their length stored
        // exactly.
        p[6] = (byte) ((payloadLength) & 0xff);

        int offset = 7;
        if (payload != null) {
            for (int i = 0; i < payloadLength; i++) {
                p[offset++] = payload[i];
            }
        }

        // The checksum covers the header through the last payload byte and is stored high byte
        // first. For example, mkSend(0x80, 0, null) XORs EEFF, BFFB, 0080 and 0000 to get 0x5184,
        // so the frame is FF EE FB BF 80 00 00 51 84.
        final short crc = mk_crc16(p, 0, payloadLength + 7);

        p[offset++] = (byte) ((crc >> 8) & 0xFF);
        p[offset++] = (byte) (crc & 0xFF);

        return p;
    }

    // ************************************************************
    // 构造函数
    // ************************************************************

    public RfidConfig(final RfidManager rfidMan) {
        this.rfidMan = rfidMan;
    }

    public void setEven(final IConfigEvent even) {
        this.even = even;
    }

    public RfidManager getManager() {
        return rfidMan;
    }

    // ************************************************************
    // 打包函数
    // ************************************************************

    public byte[] mkSend(final int id, final int cmd, final byte[] payload) {
        // Only the low byte of id and of cmd is kept; id becomes the type byte, so setting
        // CFG_TYPE_READ in it marks a read.
        return mk_pack((byte) (id & 0xff), (byte) (cmd & 0xff), payload);
    }

    // ************************************************************
    // 解析函数
    // ************************************************************

    boolean findConfigData(final byte[] bytes) {

        // first to get bytes:
        final byte[] data = ManagerBLE.checkBmwDataStream(bytes);

        // Fewer than 9 bytes cannot hold even an empty frame.
        if (data.length < 9) {
            return false;
        }

        // The frame must start at byte 0; unlike findConfigPackage, this method does not search
        // for the header.
        if (data[0] != CFG_HEAD_D1 || data[1] != CFG_HEAD_D2 || data[2] != CFG_HEAD_D3 || data[3] != CFG_HEAD_D4) {
            return false;
        }

        final byte type = data[4];
        final byte code = data[5];
        // The length byte is unsigned, as mk_pack writes payloads of up to 255 bytes.
        final int length = data[6] & 0xff;

        // The array must be exactly one frame, so extra trailing bytes also cause a rejection.
        if (length != data.length - 9) {
            System.err.printf("#ERROR:(len=%d,l=%d)\n", length, data.length);
            return false;
        }

        final byte[] payload = new byte[length];

        int id = 7;
        for (int i = 0; i < length; i++) {
            payload[i] = data[id++];
        }

        // The checksum is read high byte first, matching the order mk_pack writes it.
        int checksum = ((data[id++] & 0xff) << 8) | (data[id] & 0xff);
        checksum &= 0xffff;
        final int check = mk_crc16(data, 0, 7 + length) & 0xffff;
        if (checksum != check) {
            System.err.printf("校验码错误!(%02x,%02x)", checksum, check);
            System.err.println("数据:" + SDK.arrayToText(data));
            return false;
        }

        // onEven runs only after the header, length and checksum have all matched.
        onEven(type, code, payload);

        return true;
    }

    private void onEven(final byte type, final byte code, final byte[] payload) {
        // Settings are written straight into the BaseSet of the reader that rfidMan currently
        // returns.
        final BaseSet set = rfidMan.getReader().set;
        final boolean read = (type & CFG_TYPE_READ) != 0;

        // Only the type selects the case; the code byte is just passed on to the listener.
        switch (type & 0x7f) {
        case CFG_TYPE_SET_BEEPER:
            if (read) {
                // The one-byte settings read payload[0], so their read replies need at least one
                // payload byte.
                set.set_beeper = (payload[0] != 0);
            }
            break;
        case CFG_TYPE_SET_POWER:
            if (read) {
                set.set_power_save = (payload[0] != 0);
            }
            break;
        case CFG_TYPE_SET_MODE:
            if (read) {
                set.set_mode = payload[0];
            }
            break;
        case CFG_TYPE_SET_SSID:
            set.set_wifi_ssid.getBytes();
            if (read) {
                set.set_wifi_ssid = StringUtils.makeStringNoZero(payload);
            }
            break;
        case CFG_TYPE_SET_PWD:
            if (read) {
                set.set_wifi_pwd = StringUtils.makeStringNoZero(payload);
            }
            break;
        case CFG_TYPE_SET_HOST:
            if (read) {
                // Copies only as many bytes as both arrays have; host bytes past a short payload
                // keep their old values.
                for (int i = 0; i < payload.length && i < set.set_wifi_host.length; i++) {
                    set.set_wifi_host[i] = payload[i];
                }
            }
            break;
        case CFG_TYPE_SET_CON_TYPE:
            if (read) {
                set.set_con_type = StringUtils.makeStringNoZero(payload);
            }
            break;
        case CFG_TYPE_SET_APN_NAME:
            if (read) {
                set.set_apn_name = StringUtils.makeStringNoZero(payload);
            }
            break;
        case CFG_TYPE_SET_DEV_NAME:
            if (read) {
                set.set_dev_name = StringUtils.makeStringNoZero(payload);
            }
            break;

        case CFG_TYPE_GET_DEVICE_SN:
            if (read) {
                // clone gives the setting its own array, separate from the payload handed to the
                // listener.
                set.set_device_id = payload.clone();
            }
            break;
        case CFG_TYPE_GET_DEVICE_AP_IP:
            if (read) {
                set.set_device_ap_ip = payload.clone();
            }
            break;
        case CFG_TYPE_GET_DEVICE_ST_IP:
            if (read) {
                set.set_device_st_ip = payload.clone();
            }
            break;

        // These types, and any type not listed, leave the settings unchanged but still reach the
        // listener.
        case CFG_TYPE_SET_AUTO:
        case CFG_TYPE_SET_PORT:
        case CFG_TYPE_SET_BLOCK:
        case CFG_TYPE_SET_RANGE:

            break;
        }
        // The listener gets every verified frame, whether a read or a write reply.
        if (even != null) {
            even.OnConfigEvent(this, type, code, payload);
        } else {
            System.err.println("even is (null)");
        }
    }

    void findConfigPackage(final DataPipe pipe, final int old_size) {

        // With fewer than 9 bytes buffered, no complete frame can be present.
        if (old_size < 9) {
            return;
        }

        // Each header position is tried in order; a checksum mismatch moves on to the next
        // position, so a damaged frame is passed over.
        for (int i = 0; i < old_size; i++) {

            if (pipe.getAt(i) == CFG_HEAD_D1 && pipe.getAt(i + 1) == CFG_HEAD_D2 && pipe.getAt(i + 2) == CFG_HEAD_D3
                    && pipe.getAt(i + 3) == CFG_HEAD_D4) {

                int id = i + 4;

                final byte type = pipe.getAt(id++);
                final byte code = pipe.getAt(id++);

                final int length = (pipe.getAt(id++)) & 0xff;
                int word = 0;
                // A frame that would end past old_size ends the scan and consumes nothing.
                if (length > old_size - i - 9) {
                    // header (4)+type(1)+code(1)+length(1) + checksum(2) =9
                    return;
                }
                final byte[] payload = new byte[length];
                for (int k = 0; k < length; k++) {
                    payload[k] = pipe.getAt(id++);
                }
                word = ((pipe.getAt(id++) & 0xff) << 8) | (pipe.getAt(id++) & 0xff);
                word &= 0xffff;

                // The checksum covers from the header at i through the payload, the same span
                // mk_pack uses.
                final int check = mk_crc16(pipe, i, 7 + length) & 0xffff;
                if (word == check) {
                    onEven(type, code, payload);
                    // id counts from position 0 of the pipe, so the array also spans any bytes
                    // before the header. For example, a header at i=2 with a 3-byte payload gives
                    // id = 2 + 9 + 3 = 14.
                    pipe.pipeOut(new byte[id]);
                    // At most one frame is handled per call.
                    return;
                }

            }
        }

    }

}
