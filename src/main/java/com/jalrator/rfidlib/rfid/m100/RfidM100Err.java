/*
 * Turns M100 error codes into Chinese text. format first matches exact codes. Any other code is
 * grouped by its high nibble (0xa0 to 0xe0 for read, write, lock, kill and NXP errors), and
 * get_gen2_error explains its low nibble. Codes outside those groups print as two hex digits.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.based.BaseErr;

/* M100 错误码描述 */
public class RfidM100Err extends BaseErr
{
    public static final int ERR_M100_NO_ERROR	 =  0x00;

    public static final int ERR_M100_ACCESS_FAIL = 0x16;

    public static final int ERR_M100_INVENTORY_FAIL = 0x15;

    //错误码hex值
    public static final int ERR_M100_READ_FAIL = 0x09; // 读失败
    public static final int ERR_M100_WRITE_FAIL = 0x10; //写失败
    public static final int ERR_M100_LOCK_FAIL = 0x13; // 锁定失败
    public static final int ERR_M100_KILL_FAIL = 0x12; // 灭活标签失败
    public static final int ERR_M100_FHSS_FAIL = 0x20; // 信道被占用
    /**
     * 0x0F has no exact case in format, so its high nibble 0 gives the unknown-error text "0f".
     */
    public static final int ERR_M100_CODE = 0x0F;

    public static final int ERR_M100_READ_PROTECT_FAIL = 0x2A; // 增加NXP读保护失败
    public static final int ERR_M100_RESET_PROTECT_FAIL = 0x2B; // 增加NXP复位保护失败

    public static final int ERR_M100_CHANGE_EAS_FAIL = 0x1B;

    public static final int ERR_M100_COMMAND = 0x17;



    // 格式化RFID错误
    @Override
    public String format(int error)
    {
        String text = "";
        switch(error)
        {
        case ERR_M100_NO_ERROR: text = "没有错误"; break;
        case ERR_M100_INVENTORY_FAIL: text = "没有标签或者校验错误"; break;
        case ERR_M100_ACCESS_FAIL: text = "密码错误"; break;
        case ERR_M100_COMMAND: text = "命令错误"; break;

        case ERR_M100_READ_FAIL: text = "读取失败"; break;
        case ERR_M100_WRITE_FAIL: text = "写入失败"; break;
        case ERR_M100_KILL_FAIL: text = "灭活失败"; break;
        case ERR_M100_LOCK_FAIL: text = "锁定失败"; break;
        case ERR_M100_FHSS_FAIL: text = "信道被占用"; break;
        case ERR_M100_CHANGE_EAS_FAIL: text = "改变EAS失败"; break;
        case ERR_M100_READ_PROTECT_FAIL: text = "读保护失败"; break;
        case ERR_M100_RESET_PROTECT_FAIL: text = "复位保护失败"; break;

        default:
            // For example, 0xB3 has no exact case: high nibble 0xb0 picks the write prefix, and
            // low nibble 3 gives "区域或长度错误".
            switch(error & 0xf0)
            {
            case 0xa0: text = "读取错误 : " + get_gen2_error(error); break;
            case 0xb0: text = "写入错误 : " + get_gen2_error(error); break;
            case 0xc0: text = "锁定错误 : " + get_gen2_error(error); break;
            case 0xd0: text = "灭活错误 : " + get_gen2_error(error); break;
            case 0xe0: text = "NXP错误 : " + get_gen2_error(error); break;

            default:
                // For example, 0x2C gives "未知错误 : 2c".
                text = "未知错误 : " + String.format("%02x", error);
                break;
            }
            break;
        }
        return text;
    }

    /**
     * These are the texts for low nibbles 0, 3, 4, B and F.
     */
    private static final String gen2_err_code_0 = "其他未知错误";
    private static final String gen2_err_code_3 = "区域或长度错误";
    private static final String gen2_err_code_4 = "区域被锁定";
    private static final String gen2_err_code_B = "标签电能不够写";
    private static final String gen2_err_code_F = "不支持返回错误";

    /**
     * Only the low nibble is matched. Any other nibble falls back to the whole code in hex, so
     * 0xA7 gives "a7" and not "7".
     */
    public String get_gen2_error(int error)
    {
        String text = "";
        switch(error & 0xf)
        {
        case 0x00: text = gen2_err_code_0; break;
        case 0x03: text = gen2_err_code_3; break;
        case 0x04: text = gen2_err_code_4; break;
        case 0x0b: text = gen2_err_code_B; break;
        case 0x0f: text = gen2_err_code_F; break;

        default:
            text = String.format("%02x", error);
            break;
        }
        return text;
    }
    
}
