/*
 * Abstract builder of reader command packets. Subclasses turn each operation into bytes. This base
 * supplies shared defaults, helpers that adjust EPC-bank offsets and data, packing of the select
 * parameter byte, and a test routine. The test routine builds every packet from fixed arguments
 * and prints it. The static fields are shared by every instance and every reader.
 */
package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.EInventoryType;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.EReadState;
import com.jalrator.rfidlib.rfid.types.ERegion;

import java.util.List;

/**
 * 阅读器命令构造抽象类
 */
public abstract  class BaseCmd {
    /**
     * Bits per byte, for subclasses that convert byte lengths to bit lengths.
     */
    protected static final int RFID_BYTE_TO_BITS = 8;

    protected EInventoryType mInventoryType = EInventoryType.INVENTORY_TYPE_REAL;

    public final BaseReader reader;
    public BaseCmd(BaseReader reader) { this.reader = reader; }
    /* abstract */
    public abstract List<byte[]> rfid_init();
    public abstract byte[] rfid_reset();
    public abstract byte[] rfid_stop();
    public abstract byte[] rfid_inventory(int inventory_times);
    public abstract byte[] rfid_ninventory(int inventory_times);
    public abstract byte[] rfid_read(int acspwd, EBank enmbank, int wordoffset, int wordcount);
    public abstract byte[] rfid_write(int acspwd, EBank enmbank, int wordoffset, byte[] strwritedata);
    public abstract byte[] rfid_lock(int acspwd, ELockArea enmlockarea, ELockType enmlocktype);
    public abstract byte[] rfid_kill(int killpwd);
    public abstract byte[] rfid_set_select(EBank enmbank, int bitoffset, byte[] bitdata);
    public abstract byte[] rfid_set_tx_power(int nPower);
    public abstract int rfid_get_power_max();
    public abstract byte[] rfid_set_gpio(int pin, int value);
    public abstract byte[] rfid_set_antenna(int cmdAntenna);
    public abstract byte[] rfid_set_region(ERegion cmdRegion);
    /* 获取参数 */
    public abstract byte[] rfid_get_select();
    public abstract byte[] rfid_get_tx_power();
    /*获取协议错误信息*/
    public abstract String toText(int cmdId);
    /* 实现部分 */

    public static final byte mAddress = (byte) 0xFF;          /* 模块地址 */
    /**
     * These statics are shared across all command builders, so setting the bank or a password for
     * one reader changes it for all of them.
     */
    public static EBank mBank = EBank.BANK_RFU;               /* 操作区 */
    public static int mAccessPassword = 0;                    /* 标签访问密码 */
    public static int mKillPassword = 0;                      /* 标签销毁密码 */
    public static int  LastCmd=0;
    public EReadState readState = EReadState.READ_STATE_INVENTORY;       /* 读卡工作状态 */
    public static final int RFID_EPC_MAX_LEN = 60;

    /**
     * EPC区的偏移小于或等于0时，改用偏移2
     * @param outBank 指定区
     * @param wordoffset 输入偏移
     * @return 校正后的偏移
     */
    protected int checkEpcPos(EBank outBank, int wordoffset) {
        int off = wordoffset;
        if (outBank == EBank.BANK_EPC && (wordoffset <= 0))
            off = 2;
        return off;
    }
    /** 根据写入epc数据前，处理数据包内容和epc区长度*/
    protected byte[] checkEpcData(EBank outBank, int wordoffset, byte[] inputData ) {
        byte[] rstData=inputData;
        if ((outBank == EBank.BANK_EPC) && (wordoffset <= 0)) {
            // Rounds up to whole 16-bit words: 13 bytes give 14, and 12 stay 12.
            int newLen = (inputData.length+1)/2*2;
            byte[] epcData = new byte[newLen + 2];

            System.arraycopy(inputData, 0,  /* 源 */
                    epcData, 0, /* 目标 */
                    inputData.length);
            /* 数据后追加两字节的PC值 */
            epcData[newLen + 1] = (byte) (((inputData.length +1 ) / 2 << 3) | 0x04);
            epcData[newLen] = (byte) 0x00;
            rstData=epcData;
        }
        return rstData;
    }
    public String toString() {
        return "Cmd{" +
                "inventoryType=" + mInventoryType +
                ",readState=" + readState +
                '}';
    }
    /**
     * Packs target into bits 7-5, action into bits 4-2 and bank into bits 1-0. Each value is
     * masked first, so extra high bits are dropped. For example, target 4, action 0, bank 1 give
     * 0x80|0x01 = 0x81.
     */
    protected static  byte cmd_make_selParam(int target, int action, int myBank) {
        return (byte) (((((target) & 0x07) << 5) & 0xFF) | ((action & 0x07) << 2) | (myBank & 0x03));
    }

    /** 打印各命令生成的数据包 */
    public boolean test(BaseCmd cmd) {

        // 13 bytes, an odd length. A write to the EPC bank at offset 0 therefore reaches the
        // padding path of checkEpcData if the subclass uses it.
        byte[] strEpc = { 1,2,3,4,5,6,7,8,9,10,11,12,0};
        byte[] strData = { 1,2,3,4,5,6,7,8,9,10,11,12,0};
        byte[] bytCmd_Reset;
        byte[] bytCmd_Stop;
        byte[] bytCmd_Inventory;
        byte[] bytCmd_NInventory;
        byte[] bytCmd_Read;
        byte[] bytCmd_Write;
        byte[] bytCmd_Lock;
        byte[] bytCmd_Kill;
        byte[] bytCmd_Select;
        byte[] bytCmd_SetTxPower;
        byte[] bytCmd_SetGpio;
        byte[] bytCmd_SetAnt;
        byte[] bytCmd_SetRegion;
        byte[] bytCmd_GetSelect;
        byte[] bytCmd_GetTxPower;

        bytCmd_Reset = cmd.rfid_reset();
        bytCmd_Stop = cmd.rfid_stop();
        bytCmd_Inventory = cmd.rfid_inventory(0);
        bytCmd_NInventory = cmd.rfid_ninventory(0);
        bytCmd_Read = cmd.rfid_read(mAccessPassword, EBank.BANK_EPC, 0, 6);
        bytCmd_Write = cmd.rfid_write(mAccessPassword, EBank.BANK_EPC, 0, strData);
        bytCmd_Lock = cmd.rfid_lock(mAccessPassword, ELockArea.LOCK_AREA_EPC, ELockType.LOCK_TYPE_OTP_LOCK);
        bytCmd_Kill = cmd.rfid_kill(mKillPassword);
        bytCmd_Select = cmd.rfid_set_select(EBank.BANK_EPC, 0, strEpc);
        bytCmd_SetTxPower = cmd.rfid_set_tx_power( 26);
        bytCmd_SetGpio = cmd.rfid_set_gpio( 1, 1);
        bytCmd_SetAnt = cmd.rfid_set_antenna( 1);
        bytCmd_SetRegion = cmd.rfid_set_region( ERegion.REGION_CHINA_900);
        bytCmd_GetSelect = cmd.rfid_get_select();
        bytCmd_GetTxPower = cmd.rfid_get_tx_power();

        String[] strCmdName = {
                 "cmdInit",
                 "cmdReset",
                 "cmdStop",
                 "cmdInventory",
                 "cmdNInventory",
                 "cmdRead",
                 "cmdWrite",
                 "cmdLock",
                 "cmdKill",
                 "cmdSelect",
                 "cmdSetTxPower",
                 "cmdSetGpio",
                 "cmdSetAnt",
                 "cmdSetRegion",
                 "cmdGetSelect",
                 "cmdGetTxPower",
        };
        // This order must match strCmdName from its second entry onward. A new command has to be
        // added at the same place in both arrays.
        byte[][] bytCmds = {
                bytCmd_Reset,
                bytCmd_Stop,
                bytCmd_Inventory,
                bytCmd_NInventory,
                bytCmd_Read,
                bytCmd_Write,
                bytCmd_Lock,
                bytCmd_Kill,
                bytCmd_Select,
                bytCmd_SetTxPower,
                bytCmd_SetGpio,
                bytCmd_SetAnt,
                bytCmd_SetRegion,
                bytCmd_GetSelect,
                bytCmd_GetTxPower,
        };

        // The names start with cmdInit, whose packets come as a list and are not printed here, so
        // packet i carries name i + 1.
        for (int i = 0; i < bytCmds.length ; i++) {
            if (bytCmds[i] != null) {
                String cmdTXT = SDK.arrayToText(bytCmds[i]);
                // Prints the index as two digits and the name left-aligned in 16 columns.
                System.out.printf("[%02d](%-16s) - %s\n",i, strCmdName[i + 1], cmdTXT);
            } else {
                System.out.printf("[%02d](%-16s) - (null)\n",i, strCmdName[i + 1]);
            }
        }

        return false;
    }
}
