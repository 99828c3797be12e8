/*
 * Maps the status byte of a reader reply to a Chinese description. NfcAck calls ToText with the
 * error masked to 0..255, and format gives code holding a BaseErr the same text.
 */
package com.jalrator.rfidlib.hf;

import com.jalrator.rfidlib.rfid.based.BaseErr;

public class NfcErr extends BaseErr {
    /**
     * Every code lies in 0x80..0xFF, which as a Java byte is negative, so callers must mask with
     * 0xFF before ToText or no case matches.
     */
    public final static int MI_RESIDUAL_BIT_ERR = 0x80;        // 位错误
    public final static int MI_CONTINUE_ERR = 0x81;            // 连续错误
    public final static int MI_FATAL_ERR = 0x82;               // 致命错误
    public final static int MI_COM_ERR = 0x83;                 // 通讯错误
    public final static int MI_VALERR = 0x84;                  // 钱包错误
    public final static int MI_WRONG_VALUE = 0x85;             // 错误值
    public final static int MI_MFRC_RESET = 0x86;              // 芯片复位
    public final static int MI_INVALID_BASE = 0x87;            // 无效的基准
    public final static int MI_COMM_ABORT = 0x88;              // 通讯中断
    public final static int MI_TOC_ERROR = 0x89;               // TOC错误
    public final static int MI_TEST_FAILED = 0x8A;             // 测试失败
    public final static int MI_WRONG_TEST_MODE = 0x8B;         // 错误测试模式
    /**
     * Values between listed ones, such as 0x8C and 0x8D, are undefined and fall through to the
     * unknown-code text.
     */
    public final static int MI_WRONG_SEL_CNT = 0x8E;           // 错误选择数量

    /**
     * Declaration order does not follow the values, e.g. 0x93 before 0x92; only the value matters
     * to the switch.
     */
    public final static int MI_DESKEYLOAD_FAILED = 0x91;       // 解密秘钥加载错误
    public final static int MI_FIFOERR = 0x93;                 // 缓存队列错误
    public final static int MI_WRONG_ADDR = 0x92;              // 错误地址
    public final static int MI_MKLOAD_FAILED = 0x94;           // 生成加载错误
    public final static int MI_WRONG_DESKEY = 0x95;            // 错误解密秘钥
    public final static int MI_WRONG_LOAD_MODE = 0x96;         // 错误加载模式
    public final static int MI_HOST_AUTH_FAILED = 0x98;        // 主机认证失败
    public final static int MI_WRONG_DES_MODE = 0x99;          // 错误解密模式
    public final static int MI_MFRC_NOTAUTH = 0x9A;            // 芯片未授权
    public final static int MI_NO_MFRC = 0x9B;                 // 芯片错误
    public final static int MI_NY_IMPLEMENTED = 0x9C;          // NY继承错误
    public final static int MI_BREAK = 0x9D;                   // 跳出

    public final static int MI_WRONG_PARAMETER_VALUE = 0xC4;   // 错误参数值
    public final static int MI_SAME_BAUDRATE_REQUIRED = 0xC9;  // 相同波特率请求
    public final static int MI_BAUDRATE_NOT_SUPPORTED = 0xCA;  // 不支持的波特率
    public final static int MI_SENDBUF_OVERFLOW = 0xCB;        // 发送缓存溢出
    public final static int MI_SENDBYTENR = 0xCD;              // 发送数据尾部端错
    public final static int MI_RECBUF_OVERFLOW = 0xCE;         // 缓存溢出

    /**
     * In this group the values run down from 0xE8 to 0xE4, and the pairs 0xFB, 0xFA and 0xFE, 0xFD
     * appear swapped; listing order has no effect.
     */
    public final static int MI_QUIT = 0xE2;                    // 退出
    public final static int MI_COLLERR = 0xE8;                 // 碰撞错误
    public final static int MI_RESETERR = 0xE7;                // 复位错误
    public final static int MI_INTERFACEERR = 0xE6;            // 接口错误
    public final static int MI_ACCESSTIMEOUT = 0xE5;           // 访问超时
    public final static int MI_NOBITWISEANTICOLL = 0xE4;       // 防碰撞错误
    public final static int MI_UNKNOWN_COMMAND = 0xE9;         // 未知命令
    public final static int MI_ACCESSERR = 0xEA;               // 访问错误
    public final static int MI_FRAMINGERR = 0xEB;              // 碎片错误
    public final static int MI_POLLING = 0xEC;                 // 循环中
    public final static int MI_OVFLERR = 0xED;                 // 溢出错误
    public final static int MI_READERR = 0xEE;                 // 读取错误
    public final static int MI_DECRERR = 0xEF;                 // 减少错误
    public final static int MI_INCRERR = 0xF0;                 // 增加错误
    public final static int MI_WRITEERR = 0xF1;                // 写入错误
    public final static int MI_TRANSERR = 0xF2;                // 传输错误
    public final static int MI_IDLE = 0xF3;                    // 空闲
    public final static int MI_BYTECOUNTERR = 0xF4;            // 字节数错误
    public final static int MI_BITCOUNTERR = 0xF5;             // 位数量错误
    public final static int MI_NOTAUTHERR = 0xF6;              // 没有认证错误
    public final static int MI_KEYERR = 0xF7;                  // 密码错误
    public final static int MI_SERNRERR = 0xF8;                // 尾端错误
    public final static int MI_PARITYERR = 0xFB;               // 奇偶校验错误
    public final static int MI_CODEERR = 0xFA;                 // 代码错误
    public final static int MI_AUTHERR = 0xFC;                 // 认证失败
    public final static int MI_CRCERR = 0xFE;                  // 校验码错误
    public final static int MI_EMPTY = 0xFD;                   // 没有数据
    public final static int MI_NOTAGERR = 0xFF;                // 无标签卡错误

    /**
     * 将错误代码转换为文本
     *
     * @param err 错误代码
     * @return 错误描述
     */
    public static String ToText(int err) {
        switch (err) {
            case MI_RESIDUAL_BIT_ERR:
                return "位错误";
            case MI_CONTINUE_ERR:
                return "连续错误";
            case MI_FATAL_ERR:
                return "致命错误";
            case MI_COM_ERR:
                return "通讯错误";
            case MI_VALERR:
                return "钱包错误";
            case MI_WRONG_VALUE:
                return "错误值";
            case MI_MFRC_RESET:
                return "芯片复位";
            case MI_INVALID_BASE:
                return "无效的基准";
            case MI_COMM_ABORT:
                return "通讯中断";
            case MI_TOC_ERROR:
                return "TOC错误";
            case MI_TEST_FAILED:
                return "测试失败";
            case MI_WRONG_TEST_MODE:
                return "错误测试模式";
            case MI_SAME_BAUDRATE_REQUIRED:
                return "相同波特率请求";
            case MI_BAUDRATE_NOT_SUPPORTED:
                return "不支持的波特率";
            case MI_SENDBUF_OVERFLOW:
                return "发送缓存溢出";
            case MI_RECBUF_OVERFLOW:
                return "缓存溢出";
            case MI_SENDBYTENR:
                return "发送数据尾部端错";
            case MI_MKLOAD_FAILED:
                return "生成加载错误";
            case MI_FIFOERR:
                return "缓存队列错误";
            case MI_WRONG_ADDR:
                return "错误地址";
            case MI_WRONG_LOAD_MODE:
                return "错误加载模式";
            case MI_WRONG_DESKEY:
                return "错误解密秘钥";
            case MI_DESKEYLOAD_FAILED:
                return "解密秘钥加载错误";
            case MI_HOST_AUTH_FAILED:
                return "主机认证失败";
            case MI_WRONG_DES_MODE:
                return "错误解密模式";
            case MI_MFRC_NOTAUTH:
                return "芯片未授权";
            case MI_NO_MFRC:
                return "芯片错误";
            case MI_NY_IMPLEMENTED:
                return "NY继承错误";
            case MI_WRONG_SEL_CNT:
                return "错误选择数量";
            case MI_BREAK:
                return "跳出";

            // Case order differs from declaration order; since every label is a distinct constant,
            // the order changes no result.
            case MI_UNKNOWN_COMMAND:
                return "未知命令";
            case MI_QUIT:
                return "退出";
            case MI_ACCESSERR:
                return "访问错误";
            case MI_FRAMINGERR:
                return "碎片错误";
            case MI_RESETERR:
                return "复位错误";
            case MI_INTERFACEERR:
                return "接口错误";
            case MI_ACCESSTIMEOUT:
                return "访问超时";
            case MI_POLLING:
                return "循环中";
            case MI_OVFLERR:
                return "溢出错误";
            case MI_READERR:
                return "读取错误";
            case MI_DECRERR:
                return "减少错误";
            case MI_INCRERR:
                return "增加错误";
            case MI_WRITEERR:
                return "写入错误";
            case MI_TRANSERR:
                return "传输错误";
            case MI_IDLE:
                return "空闲";
            case MI_BITCOUNTERR:
                return "位数量错误";
            case MI_BYTECOUNTERR:
                return "字节数错误";
            case MI_NOTAUTHERR:
                return "没有认证错误";
            case MI_KEYERR:
                return "密码错误";
            case MI_SERNRERR:
                return "尾端错误";
            case MI_CODEERR:
                return "代码错误";
            case MI_PARITYERR:
                return "奇偶校验错误";
            case MI_NOTAGERR:
                return "无标签卡错误";
            case MI_EMPTY:
                return "没有数据";
            case MI_COLLERR:
                return "碰撞错误";
            case MI_NOBITWISEANTICOLL:
                return "防碰撞错误";
            case MI_CRCERR:
                return "校验码错误";
            case MI_AUTHERR:
                return "认证失败";
            case MI_WRONG_PARAMETER_VALUE:
                return "错误参数值";
        }
        // Any other value gives the unknown prefix and the code in uppercase hex of at least two
        // digits: 0x07 gives 07, while an unmasked -2 would give FFFFFFFE.
        return "未知错误:" + String.format("%02X", err);
    }

    @Override
    public String format(int err) {
        // Lets code that holds a BaseErr get the same text as ToText.
        return ToText(err);
    }
}
