/*
 * Builds request frames and computes the checksum that NfcAck checks on replies. make_cmd wraps a
 * command code and payload as head 0xFA, payload length, command, payload and a two-byte crc. The
 * cmd_ helpers lay out each command's payload and pass it to make_cmd. Request frames carry no
 * error byte, unlike the replies NfcAck parses.
 */
package com.jalrator.rfidlib.hf;

import com.jalrator.rfidlib.bytes.ByteStream;

public class NfcCmd {
    private static final boolean DEBUG = false;
    public static final byte HF_CMD_HEAD = (byte) 0xFA;
    public static final byte HF_CMD_IDLE = 0;
    public static final byte HF_CMD_UID = 1;
    public static final byte HF_CMD_READ = 2;
    public static final byte HF_CMD_WRITE = 3;
    public static final byte HF_CMD_DECREMENT = 4;
    public static final byte HF_CMD_INCREMENT = 5;
    public static final byte HF_CMD_RESTORY = 6;
    /**
     * Same value as HF_CMD_RESTORY, so a code-6 reply is decoded as a set-value reply.
     */
    public static final byte HF_CMD_SET_VALUE = 6;
    public static final byte HF_CMD_GET_VALUE = 7;

    /**
     * 字节累加求和计算Crc
     *
     * @param data 字节数组
     * @return Crc结果
     */
    public static short make_crc16(byte[] data, int start, int length) {
        int crc16 = 0;
        for (int i = 0; i < length; i++) {
            if (start + i >= data.length) break;
            crc16 += (data[start + i] & 0xFF);
            crc16 &= 0x0000FFFFL;
        }
        return (short) (crc16 & 0xFFFF);
    }

    /**
     * 命令数据封包
     *
     * @param cmd    要发送的命令
     * @param params 要发送的数据
     * @return 封包后的数据
     */
    public static byte[] make_cmd(byte cmd, byte[] params) {
        // Only the low 8 bits of the params length go into the length byte, so params must stay
        // within 255 bytes.
        int length = 0;
        ByteStream bs = new ByteStream(0);
        if (params != null)
            length = params.length;
        bs.putMsb(HF_CMD_HEAD);
        bs.putMsb((byte) length);
        bs.putMsb(cmd);
        if (params != null) {
            bs.put(params);
        }

        byte[] dat = bs.getData();
        // crc16
        length += 2 + 1;

        short crc = make_crc16(dat, 0, length);
        // Appended after the sum is taken so the crc does not cover itself; for cmd_qid it is
        // 0x00FB.
        bs.putMsb(crc);

        dat = bs.getData();
        return dat;
    }

    /**
     * 读取随机id
     */
    public static byte[] cmd_qid() {
        return make_cmd(HF_CMD_UID, null);
    }

    /**
     * 读卡
     */
    public static byte[] cmd_read(byte[] uid, byte block, byte[] pwd) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) uid.length);
        bs.putMsb(uid);
        bs.putMsb(block);
        if (pwd != null) {
            bs.putMsb((byte) pwd.length);
            bs.putMsb(pwd);
        } else {
            bs.putMsb((byte) 0);
        }
        return make_cmd(HF_CMD_READ, bs.getData());
    }

    /**
     * 写卡
     */
    public static byte[] cmd_write(byte[] uid, byte block, byte[] pwd, byte[] dat) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) uid.length);
        bs.putMsb(uid);
        bs.putMsb(block);
        if (pwd != null) {
            bs.putMsb((byte) pwd.length);
            bs.putMsb(pwd);
        } else {
            bs.putMsb((byte) 0);
        }
        if (dat != null) {
            bs.putMsb((byte) dat.length);
            bs.put(dat);
        } else {
            bs.putMsb((byte) 0);
        }
        return make_cmd(HF_CMD_WRITE, bs.getData());
    }

    /**
     * 块数值
     */
    public static byte[] cmd_value_dec(byte[] dt, byte block) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) dt.length);
        bs.put(dt);
        bs.putMsb(block);
        return make_cmd(HF_CMD_DECREMENT, bs.getData());
    }

    public static byte[] cmd_value_inc(byte[] dt, byte block) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) dt.length);
        bs.putMsb(dt);
        bs.putMsb(block);
        return make_cmd(HF_CMD_INCREMENT, bs.getData());
    }

    /**
     * Payload is uid length, uid, value length, value.
     */
    public static byte[] cmd_set_value(byte[] uid, byte[] dt) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) uid.length);
        bs.put(uid);
        bs.putMsb((byte) dt.length);
        bs.put(dt);
        return make_cmd(HF_CMD_SET_VALUE, bs.getData());
    }

    public static byte[] cmd_get_value(byte[] uid) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) uid.length);
        bs.put(uid);
        return make_cmd(HF_CMD_GET_VALUE, bs.getData());
    }

}
