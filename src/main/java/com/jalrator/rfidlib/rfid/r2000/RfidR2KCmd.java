/*
 * Builds the byte frames a reader expects on its serial link, and maps BaseCmd's generic rfid_*
 * operations onto those frames. Every cmd_* builder assembles its payload with ByteStream in the
 * order the device reads the fields, then passes it to make_cmd. make_cmd adds the 0xA0 head, a
 * length byte, the static reader address, the command code and a trailing checksum. The rfid_*
 * overrides choose a builder from the inherited mInventoryType and from the attached reader's
 * settings and channel count. When no reader is attached, they fall back to single-antenna frames.
 * FreqToIndex and FreqFromIndex convert between frequency values and the 0 to 59 channel indexes.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.DefRegion;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.EInventoryType;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.ERegion;
import com.jalrator.rfidlib.rfid.types.ESession;
import com.jalrator.rfidlib.rfid.types.ETarget;

import java.util.ArrayList;
import java.util.List;

public class RfidR2KCmd extends BaseCmd {
    private static final boolean DEBUG = false;
    private static final String TAG ="RfidR2KCmd";
    private static final int RFID_BLOCK_SIZE=32;
    /**
     * Antenna number written into a fast-switch inventory list for a slot that should not be used;
     * rfid_inventory uses it for unchecked antennas and rfid_stop fills every slot with it.
     */
    private static final int RFID_INVALID_ANT=63;
    /**
     * Returns the two's-complement negation of the byte sum, so the covered bytes plus the result
     * add up to 0 modulo 256. Example: A0 03 01 70 sum to 0x114, whose low byte 0x14 negates to
     * 0xEC.
     */
    static byte checksum(byte[] buf, int start,int size) {
        int i;
        byte checksum = 0;
        for (i = 0; i < size; i++)
        {
            // A size that runs past the buffer end is cut short, so only the bytes that exist are
            // summed.
            if(start+i>=buf.length){
                break;
            }
            checksum += buf[start+i];
        }
        return (byte)(-checksum&0xff);
    }
    /**
     * Same sum-and-negate rule as checksum, but read through a DataPipe and bounded by
     * pipe.size(). Recomputing it over every byte of a frame except the last should give that last
     * byte.
     */
    static byte pipe_checksum(DataPipe pipe, int start,int size) {
        int i;
        byte checksum = 0;
        for (i = 0; i < size; i++)
        {
            if(start+i>=pipe.size()){
                break;
            }
            checksum += pipe.getAt(start+i);
        }
        return (byte)(-checksum&0xff);
    }
    /**
     * First byte of every frame built by make_cmd.
     */
    static final int RFID_R2K_CMD_HEAD= 0xa0;
    static final int CMD_R2K_ISO18000_6B_INVENTORY= 0xB0;
    static final int CMD_R2K_ISO18000_6B_READ_TAG= 0xB1;
    static final int CMD_R2K_ISO18000_6B_WRITE_TAG= 0xB2;
    static final int CMD_R2K_ISO18000_6B_LOCK_TAG= 0xB3;
    static final int CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG= 0xB4;
    /*User Operation Command*/
    static final int CMD_R2K_READ_GPIO_VALUE= 0x60;
    static final int CMD_R2K_WRITE_GPIO_VALUE= 0x61;
    static final int CMD_R2K_SET_ANT_CONNECTION_DETECTOR= 0x62;
    static final int CMD_R2K_GET_ANT_CONNECTION_DETECTOR= 0x63;
    static final int CMD_R2K_SET_TEMPORARY_OUTPUT_POWER= 0x66;
    static final int CMD_R2K_SET_READER_IDENTIFIER= 0x67;
    static final int CMD_R2K_GET_READER_IDENTIFIER= 0x68;
    static final int CMD_R2K_SET_RF_LINK_PROFILE= 0x69;
    static final int CMD_R2K_GET_RF_LINK_PROFILE= 0x6A;
    /**
     * Shared scratch buffer that cmd_set_access_epc_match uses to cut an over-long EPC down to
     * RFID_BLOCK_SIZE bytes; its contents are overwritten on each such call.
     */
    private static final byte[] shortBlockEpc = new byte[RFID_BLOCK_SIZE];
    /*Reader Setting Command*/
    static final int CMD_R2K_RESET= 0x70;
    static final int CMD_R2K_SET_UART_BAUDRATE= 0x71;
    static final int CMD_R2K_GET_FIRMWARE_VERSION= 0x72;
    static final int CMD_R2K_SET_READER_ADDRESS= 0x73;
    static final int CMD_R2K_SET_WORK_ANTENNA= 0x74;
    static final int CMD_R2K_GET_WORK_ANTENNA= 0x75;
    static final int CMD_R2K_SET_OUTPUT_POWER= 0x76;
    static final int CMD_R2K_GET_OUTPUT_POWER= 0x77;
    static final int CMD_R2K_SET_FREQUENCY_REGION= 0x78;
    static final int CMD_R2K_GET_FREQUENCY_REGION= 0x79;
    static final int CMD_R2K_SET_BEEPER_MODE= 0x7A;
    static final int CMD_R2K_GET_READER_TEMPERATURE= 0x7B;
    static final int CMD_R2K_GET_RF_PORT_RETURN_LOSS= 0x7E;

    /*Inventory Command*/
    static final int CMD_R2K_INVENTORY= 0x80;
    static final int CMD_R2K_READ= 0x81;
    static final int CMD_R2K_WRITE= 0x82;
    static final int CMD_R2K_LOCK= 0x83;
    static final int CMD_R2K_KILL= 0x84;
    static final int CMD_R2K_SET_ACCESS_EPC_MATCH= 0x85;
    static final int CMD_R2K_GET_ACCESS_EPC_MATCH= 0x86;
    static final int CMD_R2K_REAL_TIME_INVENTORY= 0x89;
    static final int CMD_R2K_FAST_SWITCH_ANT_INVENTORY= 0x8A;
    static final int CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY= 0x8B;

    /**
     * Value reported by rfid_get_power_max.
     */
    public static final int LIMIT_POWER_MAX=33;

    static final int CMD_R2K_SET_IMPINJ_FAST_TID= 0x8C;
    static final int CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID= 0x8D;
    static final int CMD_R2K_GET_IMPINJ_FAST_TID= 0x8E;

    /*Buffer Command*/
    static final int CMD_R2K_GET_INVENTORY_BUFFER= 0x90;
    static final int CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER= 0x91;
    static final int CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT= 0x92;
    static final int CMD_R2K_RESET_INVENTORY_BUFFER= 0x93;
    static final int CMD_R2K_BLOCK_WRITE= 0x94;

    /**
     * The reader may be null, as main passes it; every method that checks reader then takes its
     * single-antenna branch. Fast-switch is the default inventory mode until mInventoryType is
     * changed.
     */
    public RfidR2KCmd(BaseReader reader) {
        super(reader);
        mInventoryType=EInventoryType.INVENTORY_TYPE_FAST_SWITCH;
    }

    /**
     * Frame layout: head, length, address, command, length payload bytes, checksum, so the array
     * is 5+length long. The length byte counts address, command, payload and checksum, which is
     * 3+length.
     */
    private static byte[] make_cmd(byte address,byte cmd,byte[] block, int offset,int length){
        byte[] buf=new byte[5+length];
        buf[0]= (byte) RFID_R2K_CMD_HEAD;
        buf[1]= (byte)(3+length);
        buf[2]=address;
        buf[3]=cmd;
        int i;
        int j=4;
        // With a null block the payload slots stay zero; the other overloads pass length 0 in that
        // case, so none are written.
        if(block!=null){
            for (i = 0; i < length; i++) {
                if(offset+i>=block.length){
                    break;
                }
                buf[j++]=block[offset+i];
            }
        }
        // The checksum covers the head through the last payload byte. When the whole payload was
        // copied, j is 4+length here, which is the final slot.
        buf[j]= checksum(buf,0,4+length);
        return buf;
    }
    /**
     * Uses the static mAddress, so every frame built in this class carries the same reader
     * address, and the payload's full length.
     */
    private static byte[] make_cmd(int cmd, byte[] block){
        if(block!=null){
            return make_cmd(mAddress,(byte) (cmd&0xff),block,0,block.length);
        }else {
            return make_cmd(mAddress,(byte) (cmd&0xff),null,0,0);
        }
    }
    private static byte[] make_cmd(int cmd){
        return make_cmd(mAddress,(byte) (cmd&0xff),null,0,0);
    }
    /**
     * With address 0x01 this yields A0 03 01 70 EC.
     */
    public static byte[] cmd_reset(){
        return make_cmd(CMD_R2K_RESET);
    }
    public static byte[] cmd_set_uart_baudrate(int rate){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)rate);
        return make_cmd(CMD_R2K_SET_UART_BAUDRATE,stream.getData());
    }
    public static byte[] cmd_get_firmware_version(){
        return make_cmd(CMD_R2K_GET_FIRMWARE_VERSION);
    }
    public static byte[] cmd_set_reader_address(int addr){
        byte buf[]=new byte[1];
        buf[0]=(byte)addr;
        return make_cmd(CMD_R2K_SET_READER_ADDRESS,buf);
    }
    public static byte[] cmd_set_work_antenna(int ant){
        byte buf[]=new byte[1];
        buf[0]=(byte)ant;
        return make_cmd(CMD_R2K_SET_WORK_ANTENNA,buf);
    }
    public static byte[] cmd_get_work_antenna(){

        return make_cmd(CMD_R2K_GET_WORK_ANTENNA);
    }
    /**
     * Writes one byte per entry, keeping only the low 8 bits of each power; an empty array gives a
     * frame with no payload.
     */
    public static byte[] cmd_set_output_power(int[] power){
        byte[] buf=null;
        int cnt=power.length;
        buf=new byte[cnt];
        for(int i=0;i<cnt;i++){
            buf[i]=(byte)(power[i]&0xff);
        }
        return make_cmd(CMD_R2K_SET_OUTPUT_POWER,buf);
    }
    public static byte[] cmd_get_output_power(){
        return make_cmd(CMD_R2K_GET_OUTPUT_POWER);
    }
    public static byte[] cmd_set_frequency_region(int mode,int start,int end){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)mode);
        stream.putMsb((byte)start);
        stream.putMsb((byte)end);
        return make_cmd(CMD_R2K_SET_FREQUENCY_REGION,stream.getData());
    }
    /**
     * Sends mode, steps and count as single bytes, then start as three big-endian bytes. Example:
     * start 902000 is 0x0DC370, sent as 0D C3 70.
     */
    public static byte[] cmd_set_frequency_cust(int mode,int steps,int max,int start){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)mode);
        stream.putMsb((byte)steps);
        stream.putMsb((byte)max);
        stream.putMsb((byte)((start>>16)&0xff));
        stream.putMsb((byte)((start>>8)&0xff));
        stream.putMsb((byte)((start)&0xff));
        return make_cmd(CMD_R2K_SET_FREQUENCY_REGION,stream.getData());
    }
    public static byte[] cmd_set_beeper_mode(int mode){
        byte buf[]=new byte[1];
        buf[0]=(byte)mode;
        return make_cmd(CMD_R2K_SET_BEEPER_MODE,buf);
    }
    public static byte[] cmd_get_reader_temperature(){

        return make_cmd(CMD_R2K_GET_READER_TEMPERATURE);
    }
    public static byte[] cmd_read_gpio_value(){
        return make_cmd(CMD_R2K_READ_GPIO_VALUE);
    }
    /**
     * Payload is the GPIO number followed by the level, one byte each.
     */
    public static byte[] cmd_write_gpio_value(int gpio,int level){
        byte buf[]=new byte[2];
        buf[0]=(byte)gpio;
        buf[1]=(byte)level;
        return make_cmd(CMD_R2K_WRITE_GPIO_VALUE,buf);
    }
    //设置天线连接的检测器的状态
    public static byte[] cmd_set_ant_connection_detector(int level){
        byte buf[]=new byte[1];
        buf[0]=(byte)level;
        return make_cmd(CMD_R2K_SET_ANT_CONNECTION_DETECTOR,buf);
    }
    //设置读写器临时射频输出功率
    public static byte[] cmd_set_temporary_output_power(int power){
        byte buf[]=new byte[1];
        buf[0]=(byte)power;
        return make_cmd(CMD_R2K_SET_TEMPORARY_OUTPUT_POWER,buf);
    }
    //设置读写器的识别码
    public static byte[] cmd_set_reader_identifier(byte[] codes){
        // The identifier bytes are sent unchanged as the payload; a null array gives a frame with
        // no payload.
        return make_cmd(CMD_R2K_SET_READER_IDENTIFIER,codes);
    }
    //读取读写器的识别码
    public static byte[] cmd_get_reader_identifier(){
        return make_cmd( CMD_R2K_GET_READER_IDENTIFIER,null);
    }

    //设置射频链路的通讯速率
    public static byte[] cmd_set_rf_link_profile(int profile){
        byte buf[]=new byte[1];
        buf[0]=(byte)profile;
        return make_cmd(CMD_R2K_SET_RF_LINK_PROFILE,buf);
    }
    //读取射频链路的通讯速率
    public static byte[] cmd_get_rf_link_profile(){
        return make_cmd( CMD_R2K_GET_RF_LINK_PROFILE,null);
    }

    //测量天线端口的回波损耗
    public static byte[] cmd_get_rf_port_return_loss(){
        return make_cmd(CMD_R2K_GET_RF_PORT_RETURN_LOSS,null);
    }
    //提取标签数据保留缓存备份
    public static byte[] cmd_get_inventory_buffer(int mode){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)mode);
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER,stream.getData());
    }
    //读标签
    public static byte[] cmd_read(int password,EBank area,byte startWordAddr,byte length){
        // The bank goes first as its enum ordinal, then the start word and the word count, and the
        // password last.
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)area.ordinal());
        stream.putMsb(startWordAddr);
        stream.putMsb(length);
        stream.putMsb(password);
        return make_cmd(CMD_R2K_READ,stream.getData());
    }
    //写标签
    public static byte[] cmd_write(int password,EBank area,byte startWordAddr,byte length,byte[] data){
        // Unlike cmd_read, the password leads here, followed by the bank ordinal, start word, word
        // count and the data bytes.
        ByteStream stream=new ByteStream(0);
        stream.putMsb(password);
        stream.putMsb((byte)area.ordinal());
        stream.putMsb(startWordAddr);
        stream.putMsb(length);
        stream.putMsb(data);
        return make_cmd(CMD_R2K_WRITE,stream.getData());
    }
    //锁定标签
    public static byte[] cmd_lock(int password,ELockArea lockArea,ELockType lockType){
        ByteStream stream=new ByteStream(0);
        stream.putMsb(password);
        stream.putMsb((byte)lockArea.ordinal());
        stream.putMsb((byte)lockType.ordinal());
        return make_cmd(CMD_R2K_LOCK,stream.getData());
    }
    //灭活标签
    public static byte[] cmd_kill(int password){
        ByteStream stream=new ByteStream(0);
        stream.putMsb(password);
        return make_cmd(CMD_R2K_KILL,stream.getData());
    }

    //匹配ACCESS操作的EPC号
    public static byte[] cmd_set_access_epc_match(byte epcMatch,byte[] epc){
        // Payload is the match byte, an EPC length byte and the EPC. A null EPC sends the match
        // byte with length 0 and no EPC.
        ByteStream stream=new ByteStream(0);
        if(epc!=null){
            // An EPC longer than 32 bytes keeps only its first 32 bytes, and the length byte then
            // reads 32.
            if(epc.length>shortBlockEpc.length){
                System.arraycopy(epc,0,shortBlockEpc,0,shortBlockEpc.length);
                epc=shortBlockEpc;
            }
            stream.putMsb(epcMatch);
            stream.putMsb((byte)(epc.length&0xff));
            stream.putMsb(epc);
        }else {
            stream.putMsb(epcMatch);
            stream.putMsb((byte) 0);
        }
        return make_cmd(CMD_R2K_SET_ACCESS_EPC_MATCH,stream.getData());
    }
    //查询匹配的EPC状态
    public static byte[] cmd_get_access_epc_match(){
        return make_cmd( CMD_R2K_GET_ACCESS_EPC_MATCH,null);
    }
    //实时盘存
    public static byte[] cmd_real_time_inventory(int repeat){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)repeat);
        return make_cmd(CMD_R2K_REAL_TIME_INVENTORY,stream.getData());
    }
    //快速轮询多个天线盘存标签
    private static byte[] cmd_fast_switch_ant_inventory(int[] ants,int[] times, int interval, int repeats){
        // Payload is ant/times pairs followed by interval and repeats.
        ByteStream stream=new ByteStream(0);
        int i=0;
        // Pairs are written only up to the shorter of the two arrays, so extra entries in either
        // array are dropped.
        for(i=0;i<ants.length&&i<times.length;i++){
            stream.putMsb((byte)ants[i]);
            stream.putMsb((byte)times[i]);
        }
        // The interval and repeat count are each truncated to one byte.
        stream.putMsb((byte)interval);
        stream.putMsb((byte)repeats);
        return make_cmd(CMD_R2K_FAST_SWITCH_ANT_INVENTORY,stream.getData());
    }
    //自定义session和target盘存
    private static byte[] cmd_customized_session_target_inventory(ESession session,ETarget target, int repeats){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)session.ordinal());
        stream.putMsb((byte)target.ordinal());
        stream.putMsb((byte)repeats);
        return make_cmd(CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY,stream.getData());
    }

    //设置Monza标签快速读TID(不保存)
    public static byte[] cmd_set_impinj_fast_tid(boolean on){
        ByteStream stream=new ByteStream(0);
        // Turning the feature on sends 0x8d and turning it off sends 0x00, always as one payload
        // byte.
        if(on){
            stream.putMsb((byte)0x8d);
        }else {
            stream.putMsb((byte)0x00);
        }
        return make_cmd(CMD_R2K_SET_IMPINJ_FAST_TID,stream.getData());
    }
    //设置Monza标签快速读TID
    public static byte[] cmd_set_and_save_impinj_fast_tid(int mode){
        ByteStream stream=new ByteStream(0);
        stream.putMsb((byte)mode);
        return make_cmd(CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID,stream.getData());
    }
    //查询当前的快速TID设置
    public static byte[] cmd_get_impinj_fast_tid(){

        return make_cmd(CMD_R2K_GET_IMPINJ_FAST_TID);
    }
    //盘存18000-6B标签
    public static byte[] cmd_iso18000_6b_inventory(){
        return make_cmd(CMD_R2K_ISO18000_6B_INVENTORY);
    }
    //读18000-6B标签
    public static byte[] cmd_iso18000_6b_read(byte[] uid,int addr,int rlen){
        // The uid bytes go first as given, then the address and length as 16-bit values.
        ByteStream stream=new ByteStream(0);
        stream.putMsb(uid);
        stream.putMsb((short)addr);
        stream.putMsb((short)rlen);
        return make_cmd(CMD_R2K_ISO18000_6B_READ_TAG,stream.getData());
    }
    //写18000-6B标签
    public static byte[] cmd_iso18000_6b_write(byte[] uid,int addr,int wlen,byte[] data){
        ByteStream stream=new ByteStream(0);
        stream.putMsb(uid);
        stream.putMsb((short)addr);
        stream.putMsb((short)wlen);
        stream.putMsb(data);
        return make_cmd(CMD_R2K_ISO18000_6B_WRITE_TAG,stream.getData());
    }
    //锁定18000-6B标签
    public static byte[] cmd_iso18000_6b_lock(byte[] uid,int addr){
        ByteStream stream=new ByteStream(0);
        stream.putMsb(uid);
        stream.putMsb((short)addr);
        return make_cmd(CMD_R2K_ISO18000_6B_LOCK_TAG,stream.getData());
    }
    //查询18000-6B标签锁定状态
    public static byte[] cmd_iso18000_6b_query_lock(byte[] uid,int addr){
        ByteStream stream=new ByteStream(0);
        stream.putMsb(uid);
        stream.putMsb((short)addr);
        return make_cmd(CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG,stream.getData());
    }
    //提取标签数据保留缓存备份
    public static byte[] cmd_get_inventory_buffer(){
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER,null);
    }
    //提取标签数据并删除缓存
    public static byte[] cmd_get_and_reset_inventory_buffer(){
        return make_cmd( CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER,null);
    }
    //查询缓存中已读标签个数
    public static byte[] cmd_get_inventory_buffer_tag_count(){
        return make_cmd(CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT,null);
    }
    //清空标签数据缓存
    public static byte[] cmd_reset_inventory_buffer(){
        return make_cmd(CMD_R2K_RESET_INVENTORY_BUFFER,null);
    }
    //RFIDR2000频率配置 index 0-59
    int FreqToIndex(int freq){
       // Indexes 0 to 6 cover 865000 to 868000 in steps of 500, and indexes 7 to 59 start at
       // 902000 in steps of 500. Values at or below 865000 give 0, values at or above 928000 give
       // 59, and values inside the gap between 868000 and 902000 give 7. Example: 866500 gives 3,
       // and 915000 gives 7+26=33.
       if(freq<=865000){
           return 0;
       }else if(freq>=928000){
           return 59;
       }else if(freq>868000&&freq<902000){
           return 7;
       }else if(freq<=868000){
           return (freq-865000)/500;
       }else if(freq>=902000){
           return 7+(freq-902000)/500;
       }else {
           return 0;
       }
    }
    @Override
    public String toText(int label){
        // Maps a command code to its display label; codes not listed, including
        // CMD_R2K_INVENTORY's neighbours without a case, fall through to the unknown-operation
        // label.
        switch (label) {
            case CMD_R2K_INVENTORY:
                return "盘存标签";
            case CMD_R2K_READ:
                return "读标签";
            case CMD_R2K_LOCK:
                return "锁定标签";
            case CMD_R2K_KILL:
                return "灭活标签";
            case CMD_R2K_SET_ACCESS_EPC_MATCH:
                return "匹配ACCESS操作的EPC号";
            case CMD_R2K_GET_ACCESS_EPC_MATCH:
                return "查询匹配的EPC状态";
            case CMD_R2K_REAL_TIME_INVENTORY:
                return "实时盘存标签";
            case CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                return "快速轮询多个天线盘存标签";
            case CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return "自定义Session和Target盘存";
            case CMD_R2K_SET_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID(不保存)";
            case CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID";
            case CMD_R2K_GET_IMPINJ_FAST_TID:
                return "查询当前的快速TID设置";
            case CMD_R2K_GET_INVENTORY_BUFFER:
                return "提取标签数据保留缓存备份";
            case CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER:
                return "提取标签数据并删除缓存";
            case CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                return "查询缓存中已读标签个数";
            case CMD_R2K_RESET_INVENTORY_BUFFER:
                return "清空标签数据缓存";
            case CMD_R2K_GET_RF_PORT_RETURN_LOSS:
                return "测量天线端口的回波损耗";
            case CMD_R2K_BLOCK_WRITE:
                return "写标签";
            //UserCommand
            case CMD_R2K_SET_RF_LINK_PROFILE:
                return "设置射频链路的通讯速率";
            case CMD_R2K_GET_RF_LINK_PROFILE:
                return "读取射频链路的通讯速率";
            case CMD_R2K_READ_GPIO_VALUE:
                return "读取GPIO电平";
            case CMD_R2K_WRITE_GPIO_VALUE:
                return "设置GPIO电平";
            case CMD_R2K_SET_ANT_CONNECTION_DETECTOR:
                return "设置天线连接检测器状态";
            case CMD_R2K_GET_ANT_CONNECTION_DETECTOR:
                return "读取天线连接检测器状态";
            case CMD_R2K_SET_TEMPORARY_OUTPUT_POWER:
                return "设置读写器临时射频输出功率";

            case CMD_R2K_ISO18000_6B_READ_TAG:
                return "读18000-6B标签";
            case CMD_R2K_ISO18000_6B_WRITE_TAG:
                return "写18000-6B标签";
            case CMD_R2K_ISO18000_6B_INVENTORY:
                return "盘存18000-6B标签";
            case CMD_R2K_ISO18000_6B_LOCK_TAG:
                return "锁定18000-6B标签";
            case CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return "查询18000-6B标签";
            //ReaderSettingCommand
            case CMD_R2K_RESET:
                return "复位读写器";
            case CMD_R2K_GET_FREQUENCY_REGION:
                return "查询读写器工作频率范围";
            case CMD_R2K_GET_FIRMWARE_VERSION:
                return "读取读写器固件版本";
            case CMD_R2K_SET_UART_BAUDRATE:
                return "设置串口通讯波特率";
            case CMD_R2K_SET_READER_ADDRESS:
                return "设置读写器地址";
            case CMD_R2K_SET_WORK_ANTENNA:
                return "设置读写器工作天线";
            case CMD_R2K_GET_WORK_ANTENNA:
                return "查询当前天线工作天线";
            case CMD_R2K_SET_OUTPUT_POWER:
                return "设置读写器射频输出功率";
            case CMD_R2K_GET_OUTPUT_POWER:
                return "查询读写器当前输出功率";
            case CMD_R2K_SET_FREQUENCY_REGION:
                return "设置读写器工作频率范围";
            case CMD_R2K_SET_BEEPER_MODE:
                return "设置蜂鸣器状态";
            case CMD_R2K_GET_READER_TEMPERATURE:
                return "查询当前设备的工作温度";
            case CMD_R2K_SET_READER_IDENTIFIER:
                return "设置读写器识别码";
            case CMD_R2K_GET_READER_IDENTIFIER:
                return "读取读写器识别码";
            default:
                break;
        }
        return "未知操作";
    }

    /**
     * Returns two frames in send order: a baud-rate code of 4, then the antenna connection
     * detector set to 0.
     */
    @Override
    public List<byte[]> rfid_init() {
        List<byte[]> cmds=new ArrayList<>();
        cmds.add(RfidR2KCmd.cmd_set_uart_baudrate(4));
        cmds.add(RfidR2KCmd.cmd_set_ant_connection_detector(0));
        return cmds;
    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    @Override
    public byte[] rfid_inventory(int round) {
        // Chooses the inventory frame from mInventoryType; round becomes the repeat byte of
        // whichever frame is built.
        switch (mInventoryType){
            case INVENTORY_TYPE_REAL:
                return cmd_real_time_inventory(round);
            case INVENTORY_TYPE_BUFFER:
                return cmd_get_and_reset_inventory_buffer();
            // This branch reads reader.set without a null check, so it needs an attached reader.
            case INVENTORY_TYPE_SESSION:
                return cmd_customized_session_target_inventory(reader.set.session_mode,reader.set.session_target, round);
            // With a multi-channel reader, every channel gets a slot in one fast-switch frame. A
            // single-channel reader uses session inventory when session_onoff is set and real-time
            // inventory otherwise.
            case INVENTORY_TYPE_FAST_SWITCH:{
                if(reader!=null){
                    int sn=reader.set.inventory_times;
                    int an=reader.getChannels();
                    if(reader.getChannels()>1) {
                        int[] ants = new int[an];
                        int[] sns = new int[an];
                        for (int i = 0; i < an; i++) {
                            // Channels that fail checkAntennas get antenna 63. Example: four
                            // channels with 0 and 2 checked and inventory_times 1 give pairs
                            // (0,1), (63,1), (2,1), (63,1).
                            ants[i] = reader.checkAntennas(i)?i:RFID_INVALID_ANT;
                            sns[i] = sn;
                        }
                        return cmd_fast_switch_ant_inventory(ants, sns,reader.set.sw_interval, round);
                    }else if(reader.set.session_onoff) {
                        return cmd_customized_session_target_inventory(reader.set.session_mode,reader.set.session_target, round);
                    }else {
                        return cmd_real_time_inventory(round);
                    }
                }else {
                    // No attached reader means no channel count or settings, so plain real-time
                    // inventory is used.
                    return cmd_real_time_inventory(round);
                }
            }
            default:
                return cmd_real_time_inventory(round);
        }
    }

    @Override
    public byte[] rfid_ninventory(int round) {
        return rfid_inventory(round);
    }

    @Override
    public byte[] rfid_stop() {
        // Real, buffer and session modes stop by resetting the reader; fast-switch mode instead
        // sends a fast-switch or real-time frame.
        switch (mInventoryType){
            case INVENTORY_TYPE_REAL:
            case INVENTORY_TYPE_BUFFER:
            case INVENTORY_TYPE_SESSION:
                return cmd_reset();
            case INVENTORY_TYPE_FAST_SWITCH:{
                if(reader!=null){
                    int sn=reader.set.inventory_times;
                    int an=reader.getChannels();
                    if(reader.getChannels()>1) {
                        int[] ants = new int[an];
                        int[] sns = new int[an];
                        // Every slot is antenna 63 with one pass, and the repeat count is 1. The
                        // interval byte is taken from inventory_times.
                        for (int i = 0; i < an; i++) {
                            ants[i] = RFID_INVALID_ANT;
                            sns[i] = 1;
                        }
                        return cmd_fast_switch_ant_inventory(ants, sns,sn, 1);
                    }
                }
                // Single-channel or reader-less fast-switch mode ends with a real-time inventory
                // frame whose repeat byte is 255.
                return cmd_real_time_inventory(255);
            }
            default:
                return cmd_reset();
        }
    }

    @Override
    public byte[] rfid_set_select(EBank bank, int pos, byte[] data) {
        // Only an EPC-bank selection with data sets a match, using match byte 0. Any other bank,
        // or null data, sends match byte 1 with no EPC.
        if(bank==EBank.BANK_EPC &&data!=null){
            return  cmd_set_access_epc_match((byte) 0,data);
        }
        return  cmd_set_access_epc_match((byte) 1,null);
    }

    @Override
    public byte[] rfid_get_select() {
        return cmd_get_access_epc_match();
    }

    @Override
    public byte[] rfid_read(int password,EBank bank, int addr_bytes, int size_bytes) {
        // Stores the bank being read in the inherited mBank field.
        mBank=bank;
        // Byte offsets and sizes become word counts by halving, so odd values round down: address
        // 5 and size 9 become word 2 and 4 words. Results above 255 wrap when cast to byte.
        return cmd_read(password,bank, (byte) (addr_bytes/2),(byte) (size_bytes/2));
    }

    @Override
    public byte[] rfid_write(int password,EBank bank, int pos_bytes, byte[] data) {
        // Null data yields no frame at all, so callers must handle a null return.
        if(data==null){
            return null;
        }
        // checkEpcData receives the position before checkEpcPos adjusts it, so these two calls
        // must keep this order. The word count sent is then the adjusted data length halved.
        data=checkEpcData(bank,pos_bytes,data);
        pos_bytes=checkEpcPos(bank,pos_bytes);
        return cmd_write(password,bank, (byte) (pos_bytes/2),(byte) (data.length/2),data);
    }

    @Override
    public byte[] rfid_lock(int password,ELockArea lockArea, ELockType lockType) {
        return cmd_lock(password,lockArea,lockType);
    }

    @Override
    public byte[] rfid_kill(int password) {
        return cmd_kill(password);
    }

    /**
     * Sends the same power for every channel. Example: four channels at 30 give the payload 1E 1E
     * 1E 1E, while a missing reader gives a single entry.
     */
    @Override
    public byte[] rfid_set_tx_power( int pwr) {
        int[] ls;
        int an;
        if(reader!=null){
            an=reader.getChannels();
        }else {
            an=1;
        }
        ls=new int[an];
        int i;
        for(i=0;i<ls.length;i++){
            ls[i]=pwr;
        }
        return cmd_set_output_power(ls);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_output_power();
    }

    @Override
    public byte[] rfid_set_gpio(int sn, int lev) {
        return cmd_write_gpio_value(sn,lev);
    }

    @Override
    public byte[] rfid_set_region(ERegion region) {
        int mode;
        int freq_min;
        int freq_max;
        // The chosen region is saved in the reader's settings before the frame is built, even
        // though the frame still has to be sent.
        if(reader!=null){
            reader.getSet().region=region;
        }
        // DefRegion supplies the start and end values used by regions without a fixed index range.
        DefRegion def=new DefRegion(region);
        System.err.printf("min:%d,max:%d\n",def.freqStart,def.freqEnd);
        // predefined regions use fixed frequency indexes
        switch (region){
            // USA covers indexes 7 to 59, matching the upper band in FreqToIndex.
            case REGION_USA:
                mode=0x01;
                freq_min=7;
                freq_max=59;
                break;
            case REGION_EROUP:
                mode=0x02;
                freq_min=0;
                freq_max=6;
                break;
            case REGION_CHINA_900:
                mode=0x03;
                freq_min=43;
                freq_max=53;
                break;
            // Uses the same mode as China 900 but the lower index range 0 to 6.
            case REGION_CHINA_800:
                mode=0x03;
                freq_min=0;
                freq_max=6;
                break;
            // Any other region sends mode 0x04, with its DefRegion bounds scaled by 1000 and used
            // as frequency values instead of indexes.
            default:
                mode=0x04;
                freq_min=def.freqStart*1000;
                freq_max=def.freqEnd*1000;
                break;
        }
        System.err.printf("min:%d,max:%d\n",freq_min,freq_max);
        if(mode==0x04){
            // The count byte is the number of 500-wide steps between the bounds. Example: bounds
            // 920 and 925 become 920000 and 925000, giving a count of 10 and a start of 920000.
            return cmd_set_frequency_cust(mode, 50, (freq_max-freq_min)/500, freq_min);
        }else {
            return cmd_set_frequency_region(mode,freq_min,freq_max);
        }
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        return cmd_set_work_antenna(ant);
    }
    /**
     * Runs the inherited test routine on this instance and always returns false, whatever that
     * routine does.
     */
    public boolean test(){
        test(this);
        return false;
    }
    /**
     * Builds the command set with no reader, so reader-dependent overrides use their fallback
     * branches.
     */
    public static void main(String[] args){
        RfidR2KCmd reader=new RfidR2KCmd(null);
        reader.test();
    }
@Override
    public int rfid_get_power_max() {
    return LIMIT_POWER_MAX;
    }
    /**
     * Reverses FreqToIndex for indexes 0 to 59. Example: 3 gives 866500 and 33 gives 915000.
     * Negative indexes give 0.
     */
    private static int FreqFromIndex(int i){
        if(i>=0&&i<=6){
            return 865000+i*500;
        }
        if(i>=7&&i<=59){
            return 902000+(i-7)*500;
        }
        if(i<0){
            return 0;
        }
        // Indexes above 59 return the number 59 rather than a frequency value.
        if(i>59){
            return 59;
        }
        return 0;
    }
}
