/*
 * Maps the numeric status codes from the J2000 reader to short Chinese messages for callers of the
 * BaseErr format method. The code constants are declared after the method, and each one has its
 * own case in the switch. Any code without a case gets a fallback message that includes the code
 * in hex.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.based.BaseErr;

public class RfidJ2KErr extends BaseErr {
    /**
     * Each case label is one of the constants below, and Java needs case labels to be distinct.
     * Adding a constant that reuses an existing value as a new case would stop the switch from
     * compiling.
     */
    @Override
    public String format(int code) {
        switch (code) {
            case ERR_J2K_SUCCESS:
                return "成功";
            case ERR_J2K_RETURN:
                return "返回";
            case ERR_J2K_TIMEOUT:
                return "超时";
            case ERR_J2K_NOT_END:
                return "未结束";
            case ERR_J2K_MEMORY_FULL:
                return "内存已满";
            case ERR_J2K_ACCESS_PWD_WRONG:
                return "访问密码错误";
            case ERR_J2K_KILL_TAG_FAILED:
                return "灭活标签失败";
            case ERR_J2K_UNKNOW_CMD:
                return "未知命令";
            case ERR_J2K_ACCESS_PWD_IS_ZERO:
                return "访问密码为0";
            case ERR_J2K_READ_PROTECT:
                return "读保护";
            case ERR_J2K_KILL_PWD_IS_ZERO:
                return "灭活密码为0";
            case ERR_J2K_UNLOCK_FAILED:
                return "解锁失败";
            case ERR_J2K_LOCK_FAILED:
                return "锁定失败";
            case ERR_J2K_WRITE_ON_MEM_LOCK:
                return "内存锁定，无法写入";
            case ERR_J2K_LOCK_AREADY:
                return "已经锁定";
            case ERR_J2K_SAVE_FAILED:
                return "保存失败";
            case ERR_J2K_SETTING_FAILED:
                return "设置失败";
            case ERR_J2K_6B_RETURN:
                return "6B返回";
            case ERR_J2K_6B_TIMEOUT:
                return "6B超时";
            case ERR_J2K_6B_NOT_END:
                return "6B未结束";
            case ERR_J2K_6B_MEMORY_FULL:
                return "6B内存已满";
            case ERR_J2K_EAS_UNKNOW_CMD:
                return "EAS未知命令";
            case ERR_J2K_CUSTOMER_CMD_ERROR:
                return "自定义命令错误";
            case ERR_J2K_HEART_PACKET:
                return "心跳包";
            case ERR_J2K_TOTAL_TAG:
                return "标签总数";
            case ERR_J2K_WRONG_PARAMENT:
                return "参数错误";
            case ERR_J2K_WRONG_COMMAND:
                return "命令错误";
            case ERR_J2K_LENGTH_ERROR:
                return "长度错误";
            case ERR_J2K_ERROR_CODE:
                return "错误码";
            case ERR_J2K_NO_FOUND_TAG:
                return "未找到标签";
            case ERR_J2K_COMMUNICATION_FAILED:
                return "通讯失败";
            case ERR_J2K_CMD_RUN_ERROR:
                return "运行错误";
            case ERR_J2K_DETECT_ANTANA:
                return "天线监测";
            default:
                // Catches every unlisted value, such as 6, 7, 8, 15, 27 to 37, 39 and 41 to 247.
                // With "%02x", 7 prints as "07" and 300 prints as "12c". A negative int prints as
                // its two's-complement hex, so -1 gives "ffffffff".
                return "未知代码 : [" + String.format("%02x", code) + "]";
        }
    }

    public static final int ERR_J2K_SUCCESS = 0;
    public static final int ERR_J2K_RETURN = 1;
    /**
     * 超时
     */
    public static final int ERR_J2K_TIMEOUT = 2;
    public static final int ERR_J2K_NOT_END = 3;
    public static final int ERR_J2K_MEMORY_FULL = 4;
    /**
     * 读/写/锁操作,密码验证错误
     */
    public static final int ERR_J2K_ACCESS_PWD_WRONG = 5;
    /**
     * The values are not declared in ascending order. Here 10 comes after 13, and 17 comes before
     * 16, so check for existing values before choosing a new one.
     */
    public static final int ERR_J2K_KILL_TAG_FAILED = 9;
    public static final int ERR_J2K_UNKNOW_CMD = 11;
    public static final int ERR_J2K_ACCESS_PWD_IS_ZERO = 12;
    public static final int ERR_J2K_READ_PROTECT = 13;
    public static final int ERR_J2K_KILL_PWD_IS_ZERO = 10;
    public static final int ERR_J2K_UNLOCK_FAILED = 14;
    public static final int ERR_J2K_LOCK_FAILED = 17;
    /**
     * 内存锁定,不能写
     */
    public static final int ERR_J2K_WRITE_ON_MEM_LOCK = 16;
    /**
     * 已经锁定
     */
    public static final int ERR_J2K_LOCK_AREADY = 18;
    public static final int ERR_J2K_SAVE_FAILED = 19;
    public static final int ERR_J2K_SETTING_FAILED = 20;
    /**
     * 6B,返回
     */
    public static final int ERR_J2K_6B_RETURN = 21;
    /**
     * 6B,超时
     */
    public static final int ERR_J2K_6B_TIMEOUT = 22;
    /**
     * 6B,未结束
     */
    public static final int ERR_J2K_6B_NOT_END = 23;
    /**
     * 6B,内存已满
     */
    public static final int ERR_J2K_6B_MEMORY_FULL = 24;
    /**
     * EAS命令未知
     */
    public static final int ERR_J2K_EAS_UNKNOW_CMD = 25;
    /**
     * 自定义命令错误
     */
    public static final int ERR_J2K_CUSTOMER_CMD_ERROR = 26;

    /**
     * Codes 38 and 40 sit apart from the low block, which runs 0 to 26.
     */
    public static final int ERR_J2K_HEART_PACKET = 40;
    public static final int ERR_J2K_TOTAL_TAG = 38;
    /**
     * This block counts down from 255 to 248, so every value still fits in one unsigned byte.
     */
    public static final int ERR_J2K_WRONG_PARAMENT = 255;
    public static final int ERR_J2K_WRONG_COMMAND = 254;
    public static final int ERR_J2K_LENGTH_ERROR = 253;
    public static final int ERR_J2K_ERROR_CODE = 252;
    public static final int ERR_J2K_NO_FOUND_TAG = 251;
    public static final int ERR_J2K_COMMUNICATION_FAILED = 250;
    public static final int ERR_J2K_CMD_RUN_ERROR = 249;
    public static final int ERR_J2K_DETECT_ANTANA = 248;


}
