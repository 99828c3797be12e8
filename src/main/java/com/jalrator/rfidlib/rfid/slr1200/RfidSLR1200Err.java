/*
 * Defines the numeric status codes the SLR1200 module can report and turns each one into a
 * readable Chinese message for the `BaseErr` interface. The constants are grouped by their high
 * byte: 0x01xx for command and parameter errors, 0x02xx and 0x03xx for CRC and flash faults,
 * 0x04xx for tag protocol errors, 0x05xx for RF conditions, and 0xFFxx for module start-up
 * failures, plus 0x7F00 and 0xAA49. `format` is the only behaviour here. It switches over these
 * constants and falls back to a hex rendering for any code it does not name.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.based.BaseErr;

/**
 * Plain holder of int constants plus one override. It keeps no state, so one instance can be
 * shared by every caller.
 */
public class RfidSLR1200Err extends BaseErr {
    //
    // 命令执行消息代码
    //
    public static final int ERROR_SUCCESS = 0;// 操作成功 success
    /**
     * The 0x01xx group covers frames and commands the module rejected: length mismatch, bad
     * opcode, out-of-range power, frequency, baud rate or region.
     */
    public static final int ERROR_LENGHT_NOT_MATCH              = 0x0100; // 数据实际长度跟长度字节的值不一样
    public static final int ERROR_INVALID_COMMAND               = 0x0101; // 不可用命令
    public static final int ERROR_UNIMPLEMENTED_OPCODE = 0x0102; // 不完整指令
    public static final int ERROR_POWER_TOO_HIGH                = 0x0103; // 功率过高
    public static final int ERROR_INVALID_FREQ_RECEIVED         = 0x0104; // 无效的频率
    public static final int ERROR_INVALID_PARAM                 = 0x0105; // 不可用参数值
    public static final int ERROR_POWER_TOO_LOW = 0x0106; // 功率太低
    public static final int ERROR_UNIMPLEMENTED_FEATURE = 0x0109; // 未完成的功能
    public static final int ERROR_INVALID_BAUDRATE = 0x010A; // 不可用波特率
    public static final int ERROR_INVALID_REGION        = 0x010B; // 不可用区域选择(北美，中国，欧洲等)
    /**
     * The 0x03xx flash code is declared before the 0x02xx CRC code. Declaration order does not
     * matter, because only the values are matched in `format`.
     */
    public static final int ERROR_FLASH_ERROR            = 0x0302;// 0x0302 FLASH 未定义错误,FLASH 写入失败.
    public static final int ERROR_INVALID_CRC           = 0x0200; // 0x0200 应用层程序CRC 不正确,校验应用层程序CRC 错误。

    /*
     * 标签协议相关错误代码
     */
    public static final int ERROR_INVALID_PROTOCOL = 0x0402; // 协议不可用(GEN2 或6B什么的)
    /**
     * The 0x05xx group reports RF hardware conditions such as temperature limits or abnormal
     * reflection rather than command errors.
     */
    public static final int ERROR_INVALID_FREQ = 0x0500; // 不可用频率值
    public static final int ERROR_TEMPORATE_OVER = 0x0504; // 温度超限
    public static final int ERROR_FREQ_OVER = 0x0505; // 反射过大或射频输出异常

    /**
     * The 0xFFxx codes come from module initialization stages: OEM, timers, MAC registers, the
     * R2000 and ARM7 link, and the serial port.
     */
    public static final int ERROR_OEM_INIT_FAILED = 0xFF02; // OEM 初始化失败 OEM initialization fail
    public static final int ERROR_KILL_FAILED = 0x040C; // 不可用的KILL密码
    public static final int ERROR_LENGTH_OVER = 0x040B; // 读内存的长度值超限.(如只能读96 个字一次 ,
    public static final int ERROR_TAG_ERROR = 0x040A; // 一般标签错误(读,写,锁,杀,命令)
    public static final int ERROR_NOFOUND_TAG = 0x0400; // 未找到标签(读,写,锁,等操作失败,没找到标签)
    public static final int ERROR_MEMORY_LOCKED = 0x0424; // 内存锁定
    public static final int ERROR_MEMORY_OVERRUN_BAD_PC = 0x0423; // MEMORY OVERRUN BAD PC
    public static final int ERROR_GPIO_CONFIG = 0xFF09; // GPIO配置出错
    public static final int ERROR_GEN2_ERROR = 0x0420; // GEN2 其他错误

    public static final int ERROR_INSUFFICIENT_POWER                   = 0x042B; // INSUFFICIENT POWER
    public static final int ERROR_NON_SPECIFIC_ERR                     = 0x042F; // 非具体错误
    /**
     * 0x7F00 stands outside the grouped ranges and is described as a serious error the system
     * cannot classify.
     */
    public static final int ERROR_HARD_FAILED                          = 0x7F00; // 系统不知道的错误,严重错误
    public static final int ERROR_UNKNOW_ERROR                         = 0x0430; // 未知错误
    public static final int ERROR_API_INIT_FAILED = 0xFF03; // 模块命令接口函数初始化失败
    public static final int ERROR_INIT_TIMER = 0xFF01; // 初始化定时器,读写FLASH函数,GPIO配置函数时出错
    public static final int ERROR_MAC_RW_INIT_FILED = 0xFF04; // MAC 寄存器读写函数初始化失败
    public static final int ERROR_MAC_REG_INIT_FILED = 0xFF05; // MAC 寄存器初始化失败
    public static final int ERROR_INIT_R2000_AND_ARM7 = 0xFF06; // R2000与ARM7通信接口初始化失败
    public static final int ERROR_ARM7_AND_R2000_COMM = 0xFF07; // R2000与ARM7通信检测失败
    public static final int ERROR_ARM7_AND_R2000_COMB = 0xFF08; // R2000与ARM7通信检测失败
    public static final int ERROR_R2000_INIT = 0xFF0A; // R2000芯片寄存器初始化失败
    public static final int ERROR_EPC_SUCCESS = 0xFF0B; // EPC 协议各种函数接口初始化失败
    public static final int ERROR_OEM_MAC_FIALD = 0xFF0C; // OEM 映射MAC 寄存器初始化失败
    public static final int ERROR_SERIAL_INIT = 0xFF0D; // 串口初始化失败
    public static final int ERROR_MAIN_PORT = 0xFF0E; // 应用程序主处理函数接口出错
    /**
     * 0xAA49 is a status that is reported when a fast read stops. It sits outside the error ranges
     * above.
     */
    public static final int ERROR_STOP_FAST_READ = 0xAA49; // 停止快读。 STOP FAST READ

    @Override
    public String format(int error) {
        switch (error) {
            case ERROR_SUCCESS:
                return "操作成功";
            case ERROR_LENGHT_NOT_MATCH:
                return "数据实际长度跟长度字节的值不一样";
            case ERROR_INVALID_COMMAND:
                return "不可用命令";
            case ERROR_UNIMPLEMENTED_OPCODE:
                return "不完整指令";
            case ERROR_POWER_TOO_HIGH:
                return "功率过高";
            case ERROR_INVALID_FREQ_RECEIVED:
                return "无效的频率";
            case ERROR_INVALID_PARAM:
                return "不可用参数值";
            case ERROR_POWER_TOO_LOW:
                return "功率太低";
            case ERROR_UNIMPLEMENTED_FEATURE:
                return "未完成的功能";
            case ERROR_INVALID_BAUDRATE:
                return "不可用波特率";
            case ERROR_INVALID_REGION:
                return "不可用区域选择(北美，中国，欧洲等)";
            case ERROR_FLASH_ERROR:
                return "FLASH 未定义错误,FLASH 写入失败.";
            case ERROR_INVALID_CRC:
                return "应用层程序CRC 不正确,校验应用层程序CRC 错误。";

            case ERROR_INVALID_PROTOCOL:
                return "协议不可用(GEN2 或6B什么的)";
            case ERROR_INVALID_FREQ:
                return "不可用频率值";
            case ERROR_TEMPORATE_OVER:
                return "温度超限";
            case ERROR_FREQ_OVER:
                return "反射过大或射频输出异常";

            case ERROR_OEM_INIT_FAILED:
                return "OEM 初始化失败";
            case ERROR_KILL_FAILED:
                return "不可用的KILL密码";
            case ERROR_LENGTH_OVER:
                return "读内存的长度值超限.(如只能读96 个字一次,";
            case ERROR_TAG_ERROR:
                return "一般标签错误(读,写,锁,杀,命令)";
            case ERROR_NOFOUND_TAG:
                return "未找到标签(读,写,锁,等操作失败,没找到标签)";
            case ERROR_MEMORY_LOCKED:
                return "内存锁定";
            case ERROR_MEMORY_OVERRUN_BAD_PC:
                return "MEMORY OVERRUN BAD PC";
            case ERROR_GPIO_CONFIG:
                return "GPIO配置出错";
            case ERROR_GEN2_ERROR:
                return "GEN2 其他错误";

            case ERROR_INSUFFICIENT_POWER:
                return "INSUFFICIENT POWER";
            case ERROR_NON_SPECIFIC_ERR:
                return "NON SPECIFIC ERR";
            case ERROR_HARD_FAILED:
                return "系统不知道的错误,严重错误";
            case ERROR_UNKNOW_ERROR:
                // The module's own unknown-error code, 0x0430, returns the bare text with no hex
                // suffix. This separates it from codes that simply have no case here.
                return "未知错误";
            case ERROR_API_INIT_FAILED:
                return "模块命令接口函数初始化失败";
            case ERROR_INIT_TIMER:
                return "初始化定时器,读写FLASH函数,GPIO配置函数时出错";
            case ERROR_MAC_RW_INIT_FILED:
                return "MAC 寄存器读写函数初始化失败";
            case ERROR_MAC_REG_INIT_FILED:
                return "MAC 寄存器初始化失败";
            case ERROR_INIT_R2000_AND_ARM7:
                return "R2000与ARM7通信接口初始化失败";
            case ERROR_ARM7_AND_R2000_COMM:
                return "R2000与ARM7通信检测失败";
            case ERROR_ARM7_AND_R2000_COMB:
                return "R2000与ARM7通信检测失败";
            case ERROR_R2000_INIT:
                return "R2000芯片寄存器初始化失败";
            case ERROR_EPC_SUCCESS:
                return "EPC 协议各种函数接口初始化失败";
            case ERROR_OEM_MAC_FIALD:
                return "OEM 映射MAC 寄存器初始化失败";
            case ERROR_SERIAL_INIT:
                return "串口初始化失败";
            case ERROR_MAIN_PORT:
                return "应用程序主处理函数接口出错";
            case ERROR_STOP_FAST_READ:
                return "停止快读";
            // An unmatched code leaves the switch and reaches the generic message below.
            default:
                break;
        }
        // Codes are printed as lowercase hex padded to at least four digits. For example, 0xAB
        // becomes "未知错误 : 00ab" and 0x1234 becomes "未知错误 : 1234". A negative int would print all
        // eight hex digits.
        return "未知错误 : " + String.format("%04x", error);
    }
}
