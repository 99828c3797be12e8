/*
 * Parameter store for one reader. Public fields hold inventory, session and device network
 * settings. A list of named values is updated by PropertyChange and reported through varEvent.
 * checkData clamps the fields into range, and OnSetupUpdate loads or saves them. Other code reads
 * and writes the fields directly, so checkData must be called after such writes to restore the
 * ranges.
 */
package com.jalrator.rfidlib.rfid.based;

import android.content.Context;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.types.ERegion;
import com.jalrator.rfidlib.rfid.types.ESession;
import com.jalrator.rfidlib.rfid.types.ETarget;

import java.util.ArrayList;
import java.util.List;

public class BaseSet  implements ISettingEven {
    /* [读写器参数] */
    public int sw_interval = 5;                                    /* 读轮询间隔 */
    public int antennas_switch_times = 32;                          /* 轮询*/
    public int inventory_times = 10;                                /* 循环读次数 */
    public int scan_times = 10;                                     /* 最大读取轮次 */
    public int inventory_Q = 6;                                     /* Q start 0 to 15*/
    public int tx_power = 30;                                       /* 发射功率 */
    public int rx_power = 30;                                       /* 接收功率 */
    public ERegion region = ERegion.REGION_CHINA_900;               /* 当前频段 */
    public boolean inventoryWithTid=false;

    /* [基本操作] */
    public boolean session_onoff = true;                            /* 数据S0 - S1开关 */
    public ESession session_mode = ESession.SESSION_S1;            /* S0 - S1 */
    public ETarget session_target = ETarget.TARGET_A;               /* 目标A B */
    public int session_scan_time = 5;                               /* session扫描次数*/
    /**
     * When true, getCurrentTarget returns the toggling current_target_set rather than the fixed
     * session_target.
     */
    public boolean session_invert_enable = true;                    /* 是否启用目标反转 */
    public int session_invert_number = 10;                          /* 反转目标B/A的次数 */
    /**
     * invertCurrentTarget resets this to 0 each time it flips the target.
     */
    public int current_no_tag_count = 0;                            /* 当前连续无卡次数 */
    /* 实时变量 */
    public ETarget current_target_set = ETarget.TARGET_A;           /* target_A or target_B */

    public byte set_mode=0;                                         /* 工作模式 */
    public boolean set_power_save = false;                          /* 是否进入休眠模式 */
    public boolean set_beeper = false;                              /* 蜂鸣器 */
    public boolean set_auto_read = false;                           /* 开机自动读取 */
    public String set_wifi_ssid = "ssid name";                      /* 无线名字 */
    public String set_wifi_pwd = "password";                        /* 无线密码 */
    /**
     * Four address bytes. OnSetupUpdate stores them as text through StringUtils.
     */
    public byte [] set_wifi_host=new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF,(byte)0xFF};  /* 服务器地址 */
    public int set_wifi_port = 7000;                                /* 服务器端口 */
    public String set_con_type = "GPRS";                            /* 提交类型 */
    public String set_apn_name = "DNMS";                            /* GPRS APN服务商 */
    public String set_dev_name = "DOOR-01";                         /* 设备名字 */
    public String set_post_url = "http://www.website.com";          /* POST提交URL */
    public short set_post_delay = 100;                              /* POST数据延时 */
    public short set_post_radar = 120;
    /**
     * This array and the two after it are handed to the values list at construction. Assigning a
     * new array to the field later, as OnSetupUpdate does, does not change the list entry.
     */
    public byte [] set_device_id=new byte[12];                      /* 设备编码 */
    public byte [] set_device_ap_ip=new byte[4];                    /* AP IP */
    public byte [] set_device_st_ip=new byte[4];                    /* ST IP */

    /* 获取相关值 GetValue*/
    public static final String PROF_GET_TX_POWER = "TX_POWER";
    public static final String PROF_GET_RX_POWER = "RX_POWER";
    public static final String PROF_GET_REGION = "REGION";
    public static final String PROF_GET_GPIO = "GPIO";
    public static final String PROF_GET_ANTANNA = "ANTANNA";
    public static final String PROF_GET_RETURN_LOSS = "RETURN_LOSS";
    public static final String PROF_GET_TEMPERATURE = "TEMPERATURE";
    public static final String PROF_GET_FAST_TID = "FAST_TID";
    public static final String PROF_GET_VERSION = "VERSION";
    public static final String PROF_GET_IDENTIFY = "IDENTIFY";
    public static final String PROF_GET_DETECT_ANT = "DETECT_ANT";
    public static final String PROF_GET_RF_PROFILE = "RF_PROFILE";
    public static final String PROF_GET_FILTER = "FILTER";
    public static final String PROF_GET_TAG_COUNT = "TAG_COUNT";
    public static final String PROF_GET_DEVICE_ID = "DEVICE_ID";
    public static final String PROF_GET_DEVICE_AP_IP = "DEVICE_AP_IP";
    public static final String PROF_GET_DEVICE_ST_IP = "DEVICE_ST_IP";

    /* 变量更新监视器 */
    public IVarEvent varEvent;

    /**
     * Named values that are updated from readings. Their order is the order of the constructor's
     * adds, and the first name match wins.
     */
    private final List<ByteObject> values = new ArrayList<>();
    public BaseSet(){
        // tx_power and rx_power are ints copied at construction, so later changes to the fields do
        // not reach these entries.
        values.add(new ByteObject(PROF_GET_TX_POWER, tx_power));
        values.add(new ByteObject(PROF_GET_RX_POWER, rx_power));
        values.add(new ByteObject(PROF_GET_REGION, 0));
        values.add(new ByteObject(PROF_GET_GPIO, 0));
        values.add(new ByteObject(PROF_GET_ANTANNA, 0));
        values.add(new ByteObject(PROF_GET_RETURN_LOSS, 0));
        values.add(new ByteObject(PROF_GET_TEMPERATURE, 0));     /* 模组温度 */
        values.add(new ByteObject(PROF_GET_FAST_TID, 0));
        values.add(new ByteObject(PROF_GET_VERSION, 0));
        values.add(new ByteObject(PROF_GET_IDENTIFY, 0));
        values.add(new ByteObject(PROF_GET_DETECT_ANT, 0));
        values.add(new ByteObject(PROF_GET_DEVICE_ID, set_device_id));
        values.add(new ByteObject(PROF_GET_DEVICE_AP_IP, set_device_ap_ip));
        values.add(new ByteObject(PROF_GET_DEVICE_ST_IP, set_device_st_ip));
    }

    /**
     * Ranges: inventory_times 1..255, scan_times 1..1000, sw_interval 0..10000,
     * antennas_switch_times 1..200, session_scan_time 0..200, inventory_Q 0..15. For example,
     * inventory_times 300 becomes 255, and 0 becomes 1. tx_power, rx_power and
     * session_invert_number are not clamped.
     */
    public void checkData() {
        if (inventory_times < 1)
            inventory_times = 1;
        else if (inventory_times > 255)
            inventory_times = 255;

        if (scan_times < 1)
            scan_times = 1;
        else if (scan_times > 1000)
            scan_times = 1000;

        if (sw_interval < 0)
            sw_interval = 0;
        else if (sw_interval > 10000)
            sw_interval = 10000;

        if (antennas_switch_times < 1)
            antennas_switch_times = 1;
        else if (antennas_switch_times > 200)
            antennas_switch_times = 200;

        if (session_scan_time < 0)
            session_scan_time = 0;
        else if (session_scan_time > 200)
            session_scan_time = 200;

        if (inventory_Q < 0)
            inventory_Q = 0;
        else if (inventory_Q > 15)
            inventory_Q = 15;
    }
    public ETarget getCurrentTarget() {
        return this.session_invert_enable ? this.current_target_set : this.session_target;
    }
    /**
     * Any target other than TARGET_A becomes TARGET_A, so repeated calls alternate A, B, A.
     */
    public void invertCurrentTarget() {
        current_no_tag_count = 0;
        if (current_target_set == ETarget.TARGET_A)
            current_target_set = ETarget.TARGET_B;
        else
            current_target_set = ETarget.TARGET_A;
    }

    /**
     * Acts only when isWriteMode is false. The first entry whose name matches gets the incoming
     * value, and varEvent receives the stored entry plus the incoming object. After a match it
     * returns at once. In write mode, or when no name matches, it falls through to the not-found
     * message. In write mode that means two messages are printed.
     */
    public  void PropertyChange(boolean isWriteMode, ByteObject fieldValue ){
        if(!isWriteMode){
            // lookup all values, if equals the object name, set its value and trigger the varEvent
            for(ByteObject it:values){
                if(it.getName().equalsIgnoreCase(fieldValue.getName())){
                    it.setValue(fieldValue.getValue());
                    if(varEvent!=null)
                        varEvent.OnValueChangeEvent(this,isWriteMode,it,fieldValue);
                    else {
                        System.err.println("varEvent is (null)");
                    }
                    return;
                }
            }
        }
        else{
            System.err.println("isSet : "+isWriteMode);
        }
        System.err.println( "No Find Var Name : " +fieldValue.getName());
    }
    /**
     * The key is always BaseSet's own class name, so every subclass instance shares one store.
     */
    public void setupReadWrite(Context context, boolean isWriteMode) {
        OnSetupUpdate(new SetupReadWrite(context, isWriteMode, BaseSet.class.getName()));
    }
    @Override
    public void OnSetupUpdate(SetupReadWrite prof) {
        try {
            inventoryWithTid = prof.readWrite("inventoryWithTid", inventoryWithTid);
            inventory_times = prof.readWrite("inventory_times", inventory_times);
            inventory_Q = prof.readWrite("inventory_Q", inventory_Q);
            scan_times = prof.readWrite("scan_times", scan_times);
            sw_interval = prof.readWrite("sw_interval", sw_interval);
            tx_power = prof.readWrite("tx_power", tx_power);
            session_onoff = prof.readWrite("session_onoff", session_onoff);
            // For example, a stored value of 1 selects ESession.values()[1].
            session_mode = ESession.values()[prof.readWrite("session_mode",  session_mode.ordinal())];
            session_target = ETarget.values()[prof.readWrite("session_target",  session_target.ordinal())];
            session_scan_time = prof.readWrite("session_scan_time", session_scan_time);
            session_invert_enable = prof.readWrite("session_invert_enable", session_invert_enable);
            session_invert_number = prof.readWrite("session_invert_number", session_invert_number);
            // The key is spelled "antanna_switch_times". Renaming it would stop values saved under
            // that key from loading.
            antennas_switch_times = prof.readWrite("antanna_switch_times", antennas_switch_times);
            set_mode = prof.readWrite("set_mode", set_mode);
            set_beeper = prof.readWrite("set_beeper", set_beeper);
            set_wifi_ssid = prof.readWrite("set_wifi_ssid", set_wifi_ssid);
            set_wifi_pwd = prof.readWrite("set_wifi_pwd", set_wifi_pwd);
            // The host is turned into text for the store and parsed back into bytes from the
            // result.
            set_wifi_host = StringUtils.IpFromString(prof.readWrite("set_wifi_host", StringUtils.IpToString(set_wifi_host)));
            set_wifi_port = prof.readWrite("set_wifi_port",set_wifi_port);
            set_con_type = prof.readWrite("set_con_type",  set_con_type);
            set_apn_name = prof.readWrite("set_apn_name", set_apn_name);
            set_dev_name = prof.readWrite("set_dev_name", set_dev_name);
            set_post_url  = prof.readWrite("set_post_url", set_post_url);
            set_post_delay = prof.readWrite("set_post_delay", set_post_delay);
            set_post_radar = prof.readWrite("set_post_radar", set_post_radar);
            region = ERegion.values()[prof.readWrite("region",region.ordinal())];

            set_device_id = prof.readWrite("set_device_id", set_device_id);
            set_device_ap_ip = prof.readWrite("set_device_ap_ip", set_device_ap_ip);
            set_device_st_ip = prof.readWrite("set_device_st_ip", set_device_st_ip);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public String toString() {
        return "Set{" +
                "sw_interval=" + sw_interval +
                ",inventory_times=" + inventory_times +
                ",antanna_switch_times=" + antennas_switch_times +
                ",inventory_Q=" + inventory_Q +
                ",scan_times=" + scan_times +
                ",tx_power=" + tx_power +
                ",session_onoff=" + session_onoff +
                ",session_mode=" + session_mode +
                ",session_target=" + session_target +
                ",session_scan_time=" + session_scan_time +
                ",session_invert_enable=" + session_invert_enable +
                ",session_invert_number=" + session_invert_number +
                ",current_no_tag_count=" + current_no_tag_count +
                ",current_target_set=" + current_target_set +
                ",set_mode=" + set_mode +
                ",set_beeper=" + set_beeper +
                ",set_power_save=" + set_power_save +
                ",set_auto_read=" + set_auto_read +
                ",set_con_type='" + set_con_type + '\'' +
                ",set_apn_name='" + set_apn_name + '\'' +
                ",set_dev_name='" + set_dev_name + '\'' +
                ",set_wifi_ssid='" + set_wifi_ssid + '\'' +
                ",set_wifi_pwd='" + set_wifi_pwd + '\'' +
                ",set_wifi_host=" + SDK.arrayToText(set_wifi_host) +
                ",set_wifi_port=" + set_wifi_port +
                ",set_device_id=" + SDK.arrayToText(set_device_id) +
                ",set_device_ap_ip=" + SDK.arrayToText(set_device_ap_ip) +
                ",set_device_st_ip=" + SDK.arrayToText(set_device_st_ip) +
                '}';
    }
}
