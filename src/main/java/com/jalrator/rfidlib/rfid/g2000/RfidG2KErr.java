/*
 * Turns the numeric status codes of the G2000 reader protocol into Chinese text messages. The
 * codes are grouped by range: 0x00 to 0x0A cover packet and protocol-control problems, 0x10 and
 * 0x11 give the overall command outcome, and 0x20 to 0x25 cover reader hardware. 0x31 to 0x38
 * cover tag operations, and 0x40 to 0x57 cover access, parameter and radio faults. The format
 * override switches on a code and returns a fixed string for each constant, or a hex rendering for
 * any other value. The class keeps no state, so one instance can format any number of codes.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.based.BaseErr;

/**
 * Every constant here is non-negative, so its byte value equals the int that format receives. A
 * code above 0x7F would turn negative after the (byte) cast, and its case label would then only
 * match a sign-extended argument: (byte) 0x80 matches -128, not 128.
 */
public class RfidG2KErr extends BaseErr {
    /**
     * 0x00 is a failure code in this table, not success; the success status is 0x10.
     */
    public static final byte ERR_G2K_UNSUPPORTED_PROTOCOL = (byte) 0x00;/* 不支持的协议类型号                             */

    /* 包级别错误代码*/
    public static final byte ERR_G2K_UNSUPPORTED_VERSION = (byte) 0x01; /* 不支持的协议版本号                             */
    public static final byte ERR_G2K_WRONG_TYPE = (byte) 0x02; /* 错误的类型号                                   */
    public static final byte ERR_G2K_CRC_ERROR = (byte) 0x03; /* CRC 校验错误                                   */
    public static final byte ERR_G2K_WRONG_MID = (byte) 0x04; /* 错误的MID                                      */


    //5-下面是读写器本身错误代码
    public static final byte ERR_G2K_PID_ERROR = (byte) 0x05;
    /**
     * Declared out of numeric order (0x07 before 0x06); each value is written out explicitly, so
     * declaration order has no effect.
     */
    public static final byte ERR_G2K_PIPE_FULL = (byte) 0x07;   /* 队列数据过多要溢出了                           */
    public static final byte ERR_G2K_WRONG_STATE = (byte) 0x06;/* 当前状态无法执行该指令                         */

    /* 包级别错误代码*/
    public static final byte ERR_G2K_PARAMENT_NEED = (byte) 0x08; /* 消息参数不完整                                 */
    public static final byte ERR_G2K_DATA_TOO_LONG = (byte) 0x09; /* 帧长度超过限制                                 */
    public static final byte ERR_G2K_OTHER_ERROR = (byte) 0x0A; /* 协议控制字其他错误                             */

    /***********  以下错误,没提是什么时候出现的错误,就按读写器返回           ****/
    public static final byte ERR_G2K_SUCCESS = (byte) 0x10; /* 命令成功完成                                  */
    public static final byte ERR_G2K_FAIL = (byte) 0x11; /* 命令执行失败                                   */
    public static final byte ERR_G2K_MCU_RESET_ERROR = (byte) 0x20; /* CPU 复位错误                                   */
    public static final byte ERR_G2K_CW_ON_ERROR = (byte) 0x21; /* 打开CW 错误                                    */
    public static final byte ERR_G2K_ANTENNA_MISSING_ERROR = (byte) 0x22; /* 天线未连接                                     */
    public static final byte ERR_G2K_WRITE_FLASH_ERROR = (byte) 0x23; /* 写Flash 错误                                   */
    public static final byte ERR_G2K_READ_FLASH_ERROR = (byte) 0x24; /* 读Flash 错误                                   */
    public static final byte ERR_G2K_SET_OUTPUT_POWER_ERROR = (byte) 0x25; /* 设置发射功率错误                               */

    /**
     * 0x36 means there was no tag to act on, while 0x37 means the tag was inventoried but the
     * access that followed failed, so the two codes tell absence apart from a failed operation.
     */
    public static final byte ERR_G2K_TAG_INVENTORY_ERROR = (byte) 0x31; /* 盘存标签错误                                   */
    public static final byte ERR_G2K_TAG_READ_ERROR = (byte) 0x32; /* 读标签错误                                     */
    public static final byte ERR_G2K_TAG_WRITE_ERROR = (byte) 0x33; /* 写标签错误                                     */
    public static final byte ERR_G2K_TAG_LOCK_ERROR = (byte) 0x34; /* 锁定标签错误                                   */
    public static final byte ERR_G2K_TAG_KILL_ERROR = (byte) 0x35; /* 灭活标签错误                                   */
    public static final byte ERR_G2K_NO_TAG_ERROR = (byte) 0x36; /* 无可操作标签错误                               */
    public static final byte ERR_G2K_INVENTORY_OK_BUT_ACCESS_FAIL = (byte) 0x37; /* 成功盘存但访问失败                             */
    public static final byte ERR_G2K_BUFFER_IS_EMPTY_ERROR = (byte) 0x38; /* 缓存为空                                       */

    /**
     * 0x40 covers two causes at once, a failed tag access or a wrong access password, and the code
     * alone cannot tell them apart.
     */
    public static final byte ERR_G2K_ACCESS_OR_PASSWORD_ERROR = (byte) 0x40; /* 访问标签错误或访问密码错误                     */

    /**
     * 0x41 is the generic invalid-parameter code; 0x42 to 0x4F each name the specific argument
     * that was rejected.
     */
    public static final byte ERR_G2K_PARAMETER_INVALID = (byte) 0x41; /* 无效的参数                                     */
    public static final byte ERR_G2K_PARAMETER_INVALID_WORDCNT_TOO_LONG = (byte) 0x42; /* wordCnt 参数超过规定长度                       */
    public static final byte ERR_G2K_PARAMETER_INVALID_MEMBANK_OUT_OF_RANGE = (byte) 0x43; /* MemBank 参数超出范围                           */
    public static final byte ERR_G2K_PARAMETER_INVALID_LOCK_REGION_OUT_OF_RANGE = (byte) 0x44; /* Lock 数据区参数超出范围                        */
    public static final byte ERR_G2K_PARAMETER_INVALID_LOCK_ACTION_OUT_OF_RANGE = (byte) 0x45; /* LockType 参数超出范围                          */
    public static final byte ERR_G2K_PARAMETER_READER_ADDRESS_INVALID = (byte) 0x46; /* 读写器地址无效                                 */
    public static final byte ERR_G2K_PARAMETER_INVALID_ANTENNA_ID_OUT_OF_RANGE = (byte) 0x47; /* Antenna_id 超出范围                            */
    public static final byte ERR_G2K_PARAMETER_INVALID_OUTPUT_POWER_OUT_OF_RANGE = (byte) 0x48; /* 输出功率参数超出范围                           */
    public static final byte ERR_G2K_PARAMETER_INVALID_FREQUENCY_REGION_OUT_OF_RANGE = (byte) 0x49; /* 射频规范区域参数超出范围                       */
    public static final byte ERR_G2K_PARAMETER_INVALID_BAUDRATE_OUT_OF_RANGE = (byte) 0x4a; /* 波特率参数超出范围                             */
    public static final byte ERR_G2K_PARAMETER_BEEPER_MODE_OUT_OF_RANGE = (byte) 0x4b; /* 蜂鸣器设置参数超出范围                         */
    public static final byte ERR_G2K_PARAMETER_EPC_MATCH_LEN_TOO_LONG = (byte) 0x4c; /* EPC 匹配长度越界                               */
    public static final byte ERR_G2K_PARAMETER_EPC_MATCH_LEN_ERROR = (byte) 0x4d; /* EPC 匹配长度错误                               */
    public static final byte ERR_G2K_PARAMETER_INVALID_EPC_MATCH_MODE = (byte) 0x4e; /* EPC 匹配参数超出范围                           */
    public static final byte ERR_G2K_PARAMETER_INVALID_FREQUENCY_RANGE = (byte) 0x4f; /* 频率范围设置参数错误                           */
    public static final byte ERR_G2K_FAIL_TO_GET_RN16_FROM_TAG = (byte) 0x50; /* 无法接收标签的RN16                             */
    public static final byte ERR_G2K_PARAMETER_INVALID_DRM_MODE = (byte) 0x51; /* DRM 设置参数错误                               */
    public static final byte ERR_G2K_PLL_LOCK_FAIL = (byte) 0x52; /* PLL 不能锁定                                   */
    public static final byte ERR_G2K_RF_CHIP_FAIL_TO_RESPONSE = (byte) 0x53; /* 射频芯片无响应                                 */
    public static final byte ERR_G2K_FAIL_TO_ACHIEVE_DESIRED_OUTPUT_POWER = (byte) 0x54; /* 输出达不到指定的输出功率                       */
    public static final byte ERR_G2K_COPYRIGHT_AUTHENTICATION_FAIL = (byte) 0x55; /* 版权认证未通过                                 */
    public static final byte ERR_G2K_SPECTRUM_REGULATION_ERROR = (byte) 0x56; /* 频谱规范设置错误                               */
    public static final byte ERR_G2K_OUTPUT_POWER_TOO_LOW = (byte) 0x57; /* 输出功率过低                                   */

    /**
     * Each case label is a byte constant widened to int, so format(0x36) matches
     * ERR_G2K_NO_TAG_ERROR and returns the no-operable-tag text, while format(0x99) matches
     * nothing and takes the default branch.
     */
    @Override
    public String format(int errCode) {
        // Every case returns at once, so no break is needed and nothing falls through. Two
        // constants with the same value would fail to compile here, which keeps each code unique.
        switch (errCode) {
            case ERR_G2K_UNSUPPORTED_PROTOCOL:/*       不支持的协议类型号      */
                return "不支持的协议类型号";



                /* 包级别错误代码                               */

            case ERR_G2K_UNSUPPORTED_VERSION:        /* 不支持的协议版本号                             */
                return "不支持的协议版本号";


            case ERR_G2K_WRONG_TYPE:        /* 错误的类型号                                   */
                return "错误的类型号";


            case ERR_G2K_CRC_ERROR:/* CRC 校验错误                                   */
                return "CRC校验错误";

            case ERR_G2K_WRONG_MID:   /* 错误的MID                                      */
                return "错误的MID";


                //5-下面是读写器本身错误代码

            case ERR_G2K_PID_ERROR:
                return "错误的PID";

            // 0x0A is handled ahead of 0x07 and 0x06; case order has no effect on which message is
            // returned.
            case ERR_G2K_OTHER_ERROR:
                return "协议控制字其他错误";
            /*队列数据过多要溢出了                           */
            case ERR_G2K_PIPE_FULL:
                // The text returned reads "instruction queue is full", which is stronger than the
                // constant's note of a queue about to overflow.
                return "指令队列已满";
            /* 当前状态无法执行该指令                         */
            case ERR_G2K_WRONG_STATE:/*当前状态无法执行该指令 */
                return "当前状态无法执行该指令";

                //---------------------- 包级别错误代码*---------------------

            case ERR_G2K_PARAMENT_NEED:/* 消息参数不完整*/
                return "消息参数不完整";


            case ERR_G2K_DATA_TOO_LONG:/* 帧长度超过限制*/
                return "帧长度超过限制";


                // *  * * * * * * * * *以下错误,没提是什么时候出现的错误,就按读写器返回****   */
            case ERR_G2K_FAIL:/* 命令执行失败  */
                return "命令执行失败";


            // Reached for 0x10, the success status, so callers can log a success and a failure
            // through the same method.
            case ERR_G2K_SUCCESS:/*命令成功完成  */
                return "命令成功完成";


            case ERR_G2K_MCU_RESET_ERROR:
                return "CPU 复位错误";

            case ERR_G2K_CW_ON_ERROR:/* 打开CW 错误                                    */
                return "打开CW 错误";

            case ERR_G2K_ANTENNA_MISSING_ERROR:
                return "天线未连接";

            case ERR_G2K_WRITE_FLASH_ERROR:
                return "写Flash 错误";

            case ERR_G2K_READ_FLASH_ERROR:
                return "读Flash 错误";

            case ERR_G2K_SET_OUTPUT_POWER_ERROR:
                return "设置发射功率错误";

            case ERR_G2K_TAG_INVENTORY_ERROR:
                return "盘存标签错误";

            case ERR_G2K_TAG_READ_ERROR:
                return "读标签错误";

            case ERR_G2K_TAG_WRITE_ERROR:
                return "写标签错误";

            case ERR_G2K_TAG_LOCK_ERROR:
                return "锁定标签错误";

            case ERR_G2K_TAG_KILL_ERROR:
                return "灭活标签错误";

            case ERR_G2K_NO_TAG_ERROR:/* 无可操作标签错误                               */
                return "无可操作标签错误";

            case ERR_G2K_INVENTORY_OK_BUT_ACCESS_FAIL:/* 成功盘存但访问失败                             */
                return "成功盘存但访问失败";

            case ERR_G2K_BUFFER_IS_EMPTY_ERROR:
                return "缓存为空";

            case ERR_G2K_ACCESS_OR_PASSWORD_ERROR:/* 访问标签错误或访问密码错误                     */
                return "访问标签错误或访问密码错误";


            case ERR_G2K_PARAMETER_INVALID:/* 无效的参数                                     */
                return "无效的参数";


            case ERR_G2K_PARAMETER_INVALID_WORDCNT_TOO_LONG:/* wordCnt 参数超过规定长度                       */
                return "wordCnt 参数超过规定长度";


            case ERR_G2K_PARAMETER_INVALID_MEMBANK_OUT_OF_RANGE:/* MemBank 参数超出范围 */
                return "MemBank 参数超出范围";

            case ERR_G2K_PARAMETER_INVALID_LOCK_REGION_OUT_OF_RANGE:/*Lock 数据区参数超出范围                        */
                return "Lock 数据区参数超出范围";

            case ERR_G2K_PARAMETER_INVALID_LOCK_ACTION_OUT_OF_RANGE:/*LockType 参数超出范围  */
                return "LockType 参数超出范围";


            case ERR_G2K_PARAMETER_READER_ADDRESS_INVALID: /* 读写器地址无效                                 */
                return "读写器地址无效";


            case ERR_G2K_PARAMETER_INVALID_ANTENNA_ID_OUT_OF_RANGE:/* Antenna_id 超出范围                            */
                return "Antenna_id 超出范围";


            case ERR_G2K_PARAMETER_INVALID_OUTPUT_POWER_OUT_OF_RANGE:/* 输出功率参数超出范围 */
                return "输出功率参数超出范围";


            case ERR_G2K_PARAMETER_INVALID_FREQUENCY_REGION_OUT_OF_RANGE:/* 射频规范区域参数超出范围 */
                return "射频规范区域参数超出范围";


            case ERR_G2K_PARAMETER_INVALID_BAUDRATE_OUT_OF_RANGE:/* 波特率参数超出范围                             */
                return "波特率参数超出范围";


            case ERR_G2K_PARAMETER_BEEPER_MODE_OUT_OF_RANGE:/* 蜂鸣器设置参数超出范围                         */
                return "蜂鸣器设置参数超出范围";


            case ERR_G2K_PARAMETER_EPC_MATCH_LEN_TOO_LONG:
                return "EPC 匹配长度越界";

            case ERR_G2K_PARAMETER_EPC_MATCH_LEN_ERROR:/* EPC 匹配长度错误                               */
                return "EPC 匹配长度错误";


            case ERR_G2K_PARAMETER_INVALID_EPC_MATCH_MODE:
                return "EPC 匹配参数超出范围";


            case ERR_G2K_PARAMETER_INVALID_FREQUENCY_RANGE:/* 频率范围设置参数错误 */
                return "频率范围设置参数错误";


            case ERR_G2K_FAIL_TO_GET_RN16_FROM_TAG:/* 无法接收标签的RN16 */
                return "无法接收标签的RN16";


            case ERR_G2K_PARAMETER_INVALID_DRM_MODE:/* DRM 设置参数错误  */
                return "DRM 设置参数错误";


            case ERR_G2K_PLL_LOCK_FAIL:
                return "PLL 不能锁定";


            case ERR_G2K_RF_CHIP_FAIL_TO_RESPONSE: /* 射频芯片无响应                                 */
                return "射频芯片无响应";


            case ERR_G2K_FAIL_TO_ACHIEVE_DESIRED_OUTPUT_POWER:
                return "输出达不到指定的输出功率";


            case ERR_G2K_COPYRIGHT_AUTHENTICATION_FAIL:/* 版权认证未通过 */
                return "版权认证未通过";


            case ERR_G2K_SPECTRUM_REGULATION_ERROR:/*频谱规范设置错误*/
                return "频谱规范设置错误";

            case ERR_G2K_OUTPUT_POWER_TOO_LOW:/* 输出功率过低 */
                return "输出功率过低";

            default:
                // Any code without a case, including gaps between groups such as 0x0B or 0x26, is
                // shown as the unknown-code text with its value in lowercase hex, padded to two
                // digits: 0x0c gives [0c] and 0x12 gives [12]. Integer.valueOf boxes the int for
                // the varargs call. A negative input such as -1 prints as [ffffffff], because %x
                // renders the full 32-bit two's-complement value.
                return "未知代码 : [" + String.format("%02x", Integer.valueOf(errCode)) + "]";

        }
    }
}
