/*
 * Takes raw bytes from a serial port and removes battery and temperature/humidity notices and
 * configuration packets from them. The remaining bytes go through a byte pipe to the active
 * reader's parser, which reports tags back through the ITagEvent callbacks into a shared tag list.
 * Outgoing commands wait in a queue, and a background worker sends one per cycle, then polls for
 * about 300 ms for parsed replies; the blocking putCmd variants wait for that worker to flag a
 * parsed response. Changes to the tag list run under the manager's lock and most are reported to
 * the active reader's IRfidEvent. The list can be exported to UTF-16 CSV or kept in
 * SharedPreferences.
 */
package com.jalrator.rfidlib.rfid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.CmdsPipe;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.hf.NfcReader;
import com.jalrator.rfidlib.hf.NfcTag;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KReader;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KReader;
import com.jalrator.rfidlib.rfid.m100.RfidM100Reader;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Reader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EReaderType;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//读写器的管理类，管理所有的标签的内容
//读写器管理对象，作为整个标签查询的接口
public class RfidManager implements ITagEvent, IPortStream, ISettingEven {
    private static final String TAG = "RfidManager";

    private final static boolean SUPPORT_CONFIG = true;        // 是否支持配置功能
    private final static boolean SUPPORT_NFC = true;        // 是否NFC模块
    private final static boolean SUPPORT_SHOW_BATTERY = true;    // 是否显示电量值

    private final static boolean DEBUG = false;
    private final static boolean DEBUG_RFID = false;   //调试打印模式


    /**
     * Incoming bytes build up here until checkData consumes them; DoCheckPage reads its fill level
     * against half of this 8192 capacity.
     */
    private DataPipe pipe = new DataPipe(8192);//支持大包数据

    //读模块的运行线程
    private Thread thread;
    /**
     * Counted in 1 ms sleeps, so 300 gives a wait of roughly 300 ms, both in the worker's reply
     * poll and in waitResponse.
     */
    private final int DELAY_WAIT_TIME = 300;

    /**
     * Queue of outgoing frames that the worker thread drains one per cycle; putCmd fills it and
     * cleanCmd empties it.
     */
    private CmdsPipe cmdsPipe = new CmdsPipe();

    /**
     * Selects which entry of listReader getReader returns, so it decides the parser, the command
     * set and the event target used everywhere.
     */
    private EReaderType readerType;
    public RfidConfig config;                // 配置模块
    public NfcReader nfcReader;       // Nfc模块
    private PortBase port = null;
    private PortManager portManager = null;
    /**
     * One instance per supported module, all built in Init with the same channel; only the one
     * matching readerType is active at a time.
     */
    private List<BaseReader> listReader;        // 读头的实现
    private List<TagItem> listTags;           // 标签的列表

    public final ExportConfig exportConfig = new ExportConfig();

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    /**
     * Linear scan that returns the first reader whose type matches, or null when none does, for
     * example after Release has cleared the list.
     */
    public BaseReader getReader(EReaderType type) {
        for (BaseReader reader : listReader) {
            if (reader.getType() == type) return reader;
        }
        return null;
    }

    public PortBase getPort() {
        return portManager.getPort();
    }

    //加入串口后，加入事件
    public void setPort(PortBase port) {
        // Registering this manager as the stream routes every received chunk into OnReceive; the
        // worker sends through this field.
        this.port = port;
        port.setStream(this);
        // Empties the command queue so frames queued before the switch are not sent on the newly
        // attached port.
        cleanCmd();
    }

    public void setPortManager(PortManager portManager) {
        // A null manager is ignored and the earlier one, if any, is kept.
        if (portManager != null) {
            this.portManager = portManager;
            portManager.setPortStream(this);
            this.portManager.getPort().setStream(this);
        }
    }

    public List<TagItem> getList() {
        return listTags;
    }

    public void setList(List<TagItem> list) {
        listTags = list;
    }

    /**
     * Matches with isSameTag, which differs from the equal test that add and remove use, and
     * returns the first hit or null.
     */
    public synchronized TagItem findTag(TagItem src) {
        for (TagItem tag : listTags) {
            if (tag.isSameTag(src)) return tag;
        }
        return null;
    }

    public EReaderType getType() {
        return readerType;
    }

    public void setType(EReaderType type) {
        readerType = type;
    }

    public BaseReader getReader() {
        return getReader(readerType);
    }

    private Context mContext;
    private String name;

    /**
     * Every reader gets the same listener, so changing readerType later keeps events flowing
     * without calling this again.
     */
    public void setRfidEvent(IRfidEvent event) {
        for (BaseReader reader : listReader) {
            if (reader != null) {
                reader.setEvent(event);
            }
        }
    }

    // 构造函数，指定模块类型和通道
    public RfidManager(Context context, EReaderType type, int channel) {
        Init(context, type, channel);
    }

    //参数化构造函数，message为数据
    //第一个参数为名称
    //type表示模块的类型
    public RfidManager(Context context, String message) {
        // Starts as an M100 reader on channel 1; the parameters parsed below may then switch the
        // type and channel.
        Init(context, EReaderType.READER_TYPE_M100, 1);

        ParaBuilder pb = new ParaBuilder(message);
        // The message head becomes name, which setupUpdate adds to its storage key so managers
        // with different heads keep separate settings.
        name = pb.getHead();

        ParaItem item = pb.get("type");
        if (item != null) {          //获取type的参数
            for (BaseReader reader : listReader) {
                // Reader names are compared ignoring case, so "type=m100" and "type=M100" pick the
                // same module; an unknown name leaves the M100 default.
                if (reader.getName().equalsIgnoreCase(item.getTextValue())) {
                    setType(reader.getType());
                    break;
                }
            }
        } else {
            System.err.println("===> reader type is (null)");
        }
        item = pb.get("ch");
        if (item != null) {
            // Applies only to the reader chosen above, while the other readers keep channel 1 from
            // Init.
            getReader().setChannels(item.getIntValue());
        }
    }

    /**
     * Shared setup for both constructors; it builds the tag and reader lists and starts the worker
     * thread.
     */
    private void Init(Context context, EReaderType type, int channel) {
        if (nfcReader == null) {
            nfcReader = new NfcReader(this);
        }

        name = TAG;
        mContext = context;

        this.readerType = type;

        listTags = new ArrayList<>();                       //构成一个列表
        listReader = new ArrayList<>();
        // The order here sets the search order of getReader(EReaderType).
        listReader.add(new RfidM100Reader(this, channel));  //M100的读模块
        listReader.add(new RfidR2KReader(this, channel));   //R2K的读模块
        listReader.add(new RfidJ2KReader(this, channel));   //J2K的读模块
        listReader.add(new RfidG2KReader(this, channel));   //G2K的读模块
        listReader.add(new RfidSLR1200Reader(this, channel));   //SLR1200的读模块

        // The instance initializer below has already created the thread, so on the first Init it
        // exists but is not alive and gets started here; run then sets its real name.
        if (thread != null && !thread.isAlive()) {
            thread.setName("");
            thread.start();
        }

        if (SUPPORT_CONFIG) {
            config = new RfidConfig(this);
        }
    }

    private IPortStream streamHook = null;

    /**
     * Handles one received chunk: device status frames are consumed here, configuration frames are
     * dropped, and everything else is appended to the pipe for the worker to parse.
     */
    private void dataIn(byte[] data, int offsize, int length) {
        boolean isNext = true;
        //处理数据
        if (SUPPORT_SHOW_BATTERY) {
            //8或14字节的情况
            if (((data.length == 8)
                    || (data.length == 14))
                    && (data[0] & 0xFF) == 0xFF
                    && (data[2] & 0xFF) == 0xFE
                    && (data[1] & 0xFF) == 0xEE
                    && (data[3] & 0xFF) == 0xEF
            ) {
                // Type 1 frames carry the battery level in byte 5 and end with 0xFF in byte 7;
                // they are reported and then discarded instead of reaching the pipe.
                if ((data[4] & 0xFF) == 0x01
                        && (data[7] & 0xFF) == 0xFF
                ) {
                    getReader().battery = (data[5] & 0x0ff);
                    System.err.printf("", getReader().battery);
                    IRfidEvent event = getReader().getEvent();
                    if (event != null) {
                        event.OnRfidResponse(getReader(), EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_UPDATE_VOLATILE, null, getReader().battery);
                    }
                    return;
                } else if ((data[4] & 0xFF) == 0x02
                        && data.length == 14
                        && (data[13] & 0xFF) == 0xFF
                ) {
                    // Bytes 5 to 8 form a big-endian 32-bit value; for example 00 00 01 0F gives
                    // 271, which the log line divides by 10 to 27. Bytes 9 to 12 give humidity the
                    // same way.
                    getReader().temperature = ((((data[5] << 8) | (data[6] & 0xFF)) << 8) | (data[7] & 0xFF)) << 8 | (data[8] & 0xFF);
                    getReader().humidity = ((((data[9] << 8) | (data[10] & 0xFF)) << 8) | (data[11] & 0xFF)) << 8 | (data[12] & 0xFF);

                    System.err.printf("", getReader().temperature / 10);
                    System.err.printf("", getReader().humidity / 10);

                    IRfidEvent event = getReader().getEvent();
                    if (event != null) {
                        event.OnRfidResponse(getReader(), EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_UPDATE_TEMP_HUMI, null, getReader().temperature);
                    }
                    return;
                }
            }
        }
        if (SUPPORT_CONFIG && !DEBUG) {
            // When the config module recognises the chunk as its own data, isNext becomes false
            // and the bytes never reach the pipe.
            isNext = !config.findConfigData(data);  //是否没有配置数据
        }

        if (isNext) {
            pipe.pipeIn(data, offsize, length);
        }
    }

    /**
     * True once the pipe holds more than half its capacity, for example over 4096 of 8192 bytes.
     */
    private boolean isDataOverHalf() {
        return (pipe.size() > pipe.getMax() / 2);
    }

    private int dataInDelay = 0;

    /**
     * While running on a reader with an on-device buffer, every ninth chunk triggers DoCheckPage:
     * the counter goes 0 to 7 without firing and fires on the value 8, then resets.
     */
    private void dataIn(byte[] data) {
        if (isRunning) {
            if (getReader().isHasBuffer) {
                if (dataInDelay++ >= 8) {
                    dataInDelay = 0;
                    DoCheckPage();
                }
            }
        }

        dataIn(data, 0, data.length);
    }

    /**
     * 每隔若干次数据输入，检测是否还有剩余页未获取
     */
    private void DoCheckPage() {
        // Skips the page request while the pipe is more than half full, so the device is not asked
        // for more data until parsing catches up.
        if (!isDataOverHalf()) {
            BlockLevel level = getReader().blocks;
            DoUpdatePage(level.page);
            level.page++;
            // Wraps page back to 0 after the last page; the count is a ceiling division, for
            // example 70 entries at 32 per page gives (70 + 31) / 32 = 3 pages, so page runs 0, 1,
            // 2, 0.
            if (level.page >= (level.size() + BlockLevel.PAGE_ITEMS - 1) / BlockLevel.PAGE_ITEMS) {
                level.page = 0;
            }
        }
    }


    /**
     * 获取某页缓存数据
     *
     * @param page 页号
     */
    private void DoUpdatePage(short page) {
        // The frame body is the page number followed by that page's mask; when findPageMask
        // returns null nothing is queued.
        ByteStream bs = new ByteStream(0);//page + mask + 128bits
        byte[] mask = getReader().blocks.findPageMask(page);
        if (mask != null) {
            bs.put(page);
            bs.put(mask);
            byte[] data = config.mkSend(RfidConfig.CFG_TYPE_SET_BLOCK, 0, bs.getData());
            putCmd(data);
        }
    }

    /**
     * Runs one parse pass over the pipe in fixed order: config packages first, then the NFC
     * parser, then the active reader's parser if bytes remain. The reader's result tells the
     * worker whether to loop again.
     */
    private boolean checkData() {
        //没有配置信息头数据处理
        if (SUPPORT_CONFIG && !DEBUG) {
            if (config != null) {
                //此处需要进行处理
                config.findConfigPackage(pipe, pipe.size());
            }
        }

        //Nfc处理模块
        if (SUPPORT_NFC) {
            if (nfcReader != null) {
                if (nfcReader.ack != null) {
                    nfcReader.ack.parser(pipe, getReader());    //解析NFC的指令
                }
            }
        }

        if (pipe.size() > 0) {
            return getReader().checkData(pipe);  //解析专属指令
        }

        return false;
    }


    /**
     * Empties the local tag list and block cache, asks a buffering reader to clear its stored
     * tags, and then sends a NOTIFY event with no tag so listeners can refresh.
     */
    public synchronized void clear() {

        BaseReader reader = getReader();

        listTags.clear();
        reader.blocks.clean();

        if (reader.isHasBuffer) {
            ByteStream bs = new ByteStream(0);
            // The body is a single short of -1, sent by config as a frame of type 0x09.
            bs.put((short) -1);
            byte[] cmd = config.mkSend(0x09, 0, bs.getData());
            putCmd(cmd);
        }

        IRfidEvent event = reader.getEvent();
        if (event != null) {
            event.OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_NOTIFY, ECmd.CMD_INVENTORY, null, null);
        }
    }

    /**
     * Returns true only when a new tag is appended. A repeat updates antenna, RSSI, count and time
     * in place, reports a WARING event and returns false; invalid input also returns false.
     */
    public synchronized boolean add(TagItem item) {

        BaseReader reader = getReader();

        if (item == null) return false;

        // High-frequency items may have no EPC, so the EPC checks apply only to UHF tags.
        if (!item.isHF) {  //如果不是高频
            if (item.epc == null) {
                return false;
            }
            if (item.epc.length == 0)
                return false;
        }

        //检查是否存在
        for (TagItem tag : listTags) {
            // The first equal entry absorbs the read, so the list never holds two equal tags added
            // through this method.
            if (tag.equal(item)) {      //数值相同
                tag.ant = item.ant;
                tag.rssi = item.rssi;
                tag.count++;
                tag.time = System.currentTimeMillis();

                IRfidEvent event = reader.getEvent();
                if (event != null) {
                    event.OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY, null, tag);
                }
                return false;   //返回不符合要求
            }
        }
        // The timestamp is set here, so callers do not need to fill time on new items.
        item.time = System.currentTimeMillis();
        listTags.add(item);

        IRfidEvent event = reader.getEvent();
        if (event != null) {
            event.OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_INVENTORY, null, item);
        }

        return true;
    }

    //更新TID的值
    synchronized boolean updateTid(byte[] epc, byte[] tid) {

        BaseReader reader = getReader();

        if (epc == null) return false;
        if (tid == null) return false;

        TagItem ret = null;
        boolean result = false;
        //检查是否存在
        for (TagItem tag : listTags) {
            if (tag.isMatchEpc(epc)) {
                if (tag.isMatchTid(tid)) {
                    ret = tag;
                    result = true;                  //已经匹配，不进行记录
                    break;
                }
                if (tag.tid == null) {
                    tag.tid = tid.clone();
                    ret = tag;
                    result = true;
                } else if (tag.tid.length == 0) {
                    tag.tid = tid.clone();
                    ret = tag;
                    result = true;
                }
            }
        }
        if (result && reader.getEvent() != null) {
            // Fires only when some tag matched or was filled, and passes the EPC and the last
            // matched tag.
            reader.getEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, ECmd.CMD_READ, epc, ret);
        }
        return true;
    }

    /**
     * Every tag with a matching EPC gets its own copy of the user bank data; ret ends as the last
     * match, and that tag is the one reported.
     */
    synchronized boolean updateUsr(byte[] epc, byte[] data) {

        BaseReader reader = getReader();

        if (epc == null) return false;
        if (data == null) return false;
        boolean result = false;
        TagItem ret = null;
        //检查是否存在
        for (TagItem tag : listTags) {
            if (tag.isMatchEpc(epc)) {
                tag.user = data.clone();
                ret = tag;
                result = true;
            }
        }
        if (result) {
            if (reader.getEvent() != null) {
                reader.getEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_READ, data, ret);
            }
        } else {
            System.err.println("找不到标签！");
        }

        return true;
    }

    /**
     * Same pattern as updateUsr but stores the RFU bank; it returns true whenever both arguments
     * are non-null, whether or not a tag matched.
     */
    synchronized boolean updateRfu(byte[] epc, byte[] data) {

        BaseReader reader = getReader();

        if (epc == null) return false;
        if (data == null) return false;

        boolean result = false;
        TagItem ret = null;
        //检查是否存在
        for (TagItem tag : listTags) {
            if (tag.isMatchEpc(epc)) {
                tag.rfu = data.clone();
                ret = tag;
                result = true;
            }
        }
        if (result) {
            if (reader.getEvent() != null) {
                reader.getEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_READ, data, ret);
            }
        } else {
            System.err.println("找不到匹配数据!");
        }

        return true;
    }


    /**
     * Adds block blk to the memory of each HF tag whose UID matches; UHF entries are skipped
     * before nfc is touched.
     */
    synchronized boolean updateNfc(byte[] uid, int blk, byte[] data) {

        BaseReader reader = getReader();

        if (uid == null) return false;
        if (data == null) return false;

        boolean result = false;
        TagItem ret = null;
        //检查是否存在
        for (TagItem tag : listTags) {
            if (tag.isHF) {                     //首先保证数据的类型
                if (tag.nfc.isSame(uid)) {      //其次保证数据的同步性

                    tag.nfc.AddMem(new NfcTag.HFTagBlock(blk, data)); //保存为实际的数据块

                    ret = tag;
                    result = true;
                }
            }
        }
        if (result) {
            IRfidEvent event = reader.getEvent();
            if (event != null) {
                event.OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_READ, data, ret);
            }
        } else {
            System.err.println("找不到标签！");
        }

        return true;
    }

    /**
     * Returns false for invalid input and also when a tag was removed, and true only when nothing
     * matched; callers must read the result with that in mind.
     */
    public synchronized boolean remove(TagItem item) {

        BaseReader reader = getReader();

        if (item == null) {
            return false;
        }
        if (item.epc == null) {
            return false;
        }
        if (item.epc.length == 0)
            return false;

        //检查是否存在
        for (TagItem tag : listTags) {
            if (tag.equal(item)) {      //数值相同
                // Returning right after removing keeps the for-each loop from advancing over the
                // changed list.
                listTags.remove(tag);

                IRfidEvent event = reader.getEvent();
                if (event != null) {
                    event.OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_WARING, ECmd.CMD_INVENTORY, null, item);
                }
                return false;
            }
        }

        return true;

    }

    //--- 导入/导出到文件 ---//

    /**
     * 将数据按字段导出
     */
    public synchronized String exportToFile(Context context, List<TagItem> list) {
        // The name carries the time down to the second, so two exports in the same second land on
        // the same name, and the delete below replaces the older file.
        String fileName = "rfid_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + ".csv";
        File path;

        path = context.getExternalCacheDir();

        if (path != null) {

            File file = new File(path.getAbsolutePath() + "/" + fileName);
            try {
                if (file.exists()) {
                    file.delete();
                }
                if (file.createNewFile()) {

                    FileOutputStream fos = new FileOutputStream(file);

                    StringBuilder sb = new StringBuilder();

                    //创建标题
                    if (exportConfig.EXPORT_FILE_IDX) sb.append("IDX" + exportConfig.EXPORT_FILE_TAB);//编号先导出
                    if (exportConfig.EXPORT_FILE_PC) sb.append("PC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_EPC) sb.append("EPC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_TID) sb.append("TID" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_USR) sb.append("USR" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_CRC) sb.append("CRC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_ANT) sb.append("ANT" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_RSSI) sb.append("RSSI" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_CNT) sb.append("CNT" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_TIME) sb.append("TIME" + exportConfig.EXPORT_FILE_TAB);
                    sb.append(exportConfig.EXPORT_FILE_EOF);

                    int idx = 0;
                    for (TagItem ti : list) {
                        // The IDX column is a 1-based running count over this export, not a stored
                        // tag field.
                        if (exportConfig.EXPORT_FILE_IDX) sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ++idx));//编号先导出
                        if (exportConfig.EXPORT_FILE_PC)
                            sb.append(String.format("%04X" + exportConfig.EXPORT_FILE_TAB, ti.pc & 0xFFFF));
                        if (exportConfig.EXPORT_FILE_EPC)
                            sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX + exportConfig.EXPORT_FILE_TAB, ti.getTextEpc()));
                        if (exportConfig.EXPORT_FILE_TID)
                            sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX + exportConfig.EXPORT_FILE_TAB, ti.getTextTidMsb()));
                        if (exportConfig.EXPORT_FILE_USR)
                            sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX + exportConfig.EXPORT_FILE_TAB, ti.getTextUsrMsb()));
                        if (exportConfig.EXPORT_FILE_CRC)
                            sb.append(String.format("%04X" + exportConfig.EXPORT_FILE_TAB, ti.crc & 0xFFff));
                        if (exportConfig.EXPORT_FILE_ANT)
                            sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ti.ant));
                        if (exportConfig.EXPORT_FILE_RSSI)
                            sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ti.rssi));
                        if (exportConfig.EXPORT_FILE_CNT)
                            sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ti.count));
                        if (exportConfig.EXPORT_FILE_TIME)
                            sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ti.time));
                        sb.append(exportConfig.EXPORT_FILE_EOF);
                    }
                    // 0xFF 0xFE is the UTF-16 little-endian byte order mark, which matches the
                    // UTF_16LE encoding of the text that follows.
                    fos.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return file.getPath();
        }
        return null;
    }

    /**
     * 将数据按树导出数据
     */
    public synchronized String exportToFile(Context context, TagTree list) {
        // The millisecond timestamp keeps names unique across quick repeated exports.
        String fileName = "rfid_" + System.currentTimeMillis() + ".csv";
        File path;

        path = context.getExternalCacheDir();

        if (path != null) {

            File file = new File(path.getAbsolutePath() + "/" + fileName);
            try {
                if (file.exists()) {
                    file.delete();
                }
                if (file.createNewFile()) {

                    FileOutputStream fos = new FileOutputStream(file);

                    StringBuilder sb = new StringBuilder();

                    //创建标题
                    if (exportConfig.EXPORT_FILE_IDX) sb.append("IDX" + exportConfig.EXPORT_FILE_TAB);//编号先导出
                    if (exportConfig.EXPORT_FILE_PC) sb.append("PC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_EPC) sb.append("EPC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_TID) sb.append("TID" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_USR) sb.append("USR" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_CRC) sb.append("CRC" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_ANT) sb.append("ANT" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_RSSI) sb.append("RSSI" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_CNT) sb.append("CNT" + exportConfig.EXPORT_FILE_TAB);
                    if (exportConfig.EXPORT_FILE_TIME) sb.append("TIME" + exportConfig.EXPORT_FILE_TAB);
                    sb.append(exportConfig.EXPORT_FILE_EOF);


                    List<TagNode> list2 = list.doExport();
                    int idx = 0;
                    for (TagNode ti : list2) {
                        if (ti.tag instanceof TagNode) {
                            if (exportConfig.EXPORT_FILE_IDX) sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, ++idx));//编号先导出
                            // Leading empty cells shift deeper nodes to the right, so the nesting
                            // is visible as columns in a spreadsheet.
                            for (int i = 0; i < ti.level; i++) {
                                sb.append(exportConfig.EXPORT_FILE_TAB);
                            }
                            sb.append(String.format(exportConfig.EXPORT_TEXT_PREFIX + "%s" + exportConfig.EXPORT_TEXT_ENDFIX + exportConfig.EXPORT_FILE_TAB, ti.getName()));
                        }
                        if (ti.tag instanceof TagNode) {
                            TagNode tn = (TagNode) ti.tag;
                            sb.append(String.format("%d" + exportConfig.EXPORT_FILE_TAB, tn.getCount()));
                        } else if (ti.tag instanceof TagItem) {
                            sb.append("");
                        } else {
                            sb.append("");
                        }


                        if (ti.tag instanceof TagNode) {
                            sb.append(exportConfig.EXPORT_FILE_EOF);
                        }
                    }
                    fos.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return file.getAbsolutePath();
        }
        return null;
    }


    /**
     * With init true it stores the "is_system_init" flag and returns true; otherwise it reads the
     * flag, which is false until it has been stored once. A null context returns false.
     */
    public boolean isInit(Context context, boolean init) {
        boolean ret = false;
        if (context == null) return false;
        SharedPreferences pre = context
                .getSharedPreferences(getClass().getName(),	Context.MODE_PRIVATE);
        if (pre != null) {
            if (init) {
                SharedPreferences.Editor e = pre.edit();
                ret = true;
                e.putBoolean("is_system_init", true);
                e.apply();
            } else {
                ret = pre.getBoolean("is_system_init", false);
            }
        }
        return ret;
    }

    /**
     * Stores or restores the tag list in preferences named after the package: a count key plus one
     * JSON string per index.
     */
    public void dataUpdate(Context context, boolean store) {
        SharedPreferences pre = context
                .getSharedPreferences(context.getPackageName(),	Context.MODE_PRIVATE);

        if (store) {
            SharedPreferences.Editor e = pre.edit();
            // Keys from a longer earlier list stay in the file, but loading reads only up to the
            // stored count, so they are ignored.
            e.putInt("tag_item_count", listTags.size());
            for (int i = 0; i < listTags.size(); i++) {
                e.putString("tag_item_json" + i, listTags.get(i).toJSON().toString());
            }
            e.apply();
        } else {
            int count = pre.getInt("tag_item_count", 0);
            // The current list is replaced, not merged, and a missing or malformed entry throws
            // JSONException and is skipped, so fewer tags may come back than were stored.
            listTags.clear();
            for (int i = 0; i < count; i++) {
                String str = pre.getString("tag_item_json" + i, "");
                try {
                    JSONObject jo = new JSONObject(str);
                    // A blank item is built first so fromJSON can fill every field from the stored
                    // object.
                    TagItem ti = new TagItem(0, (short) 0, null, 0);
                    ti.fromJSON(jo);
                    listTags.add(ti);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onRfidInventory(EResponseType type, int cmd, TagItem item) {
        // HF reads are always recorded, while UHF inventory results count only between start and
        // stop.
        if (item.isHF) {
            add(item);
        } else {
            if (isRunning) add(item);
        }
    }

    @Override
    public void onRfidRead(EBank bank, byte[] epc, byte[] data, int block) {
        // Routes a bank read to the matching update; EPC reads are ignored because the EPC already
        // identifies the tag, and BANK_UNKNOW carries an NFC UID in epc and a block number.
        switch (bank) {
            case BANK_EPC:
                break;
            case BANK_TID:
                updateTid(epc, data);
                break;
            case BANK_USR:
                updateUsr(epc, data);
                break;
            case BANK_RFU:
                updateRfu(epc, data);
                break;
            case BANK_UNKNOW:
                updateNfc(epc, block, data);
                break;
            default:
                break;
        }
    }

    //数据流事件处理
    @Override
    public void OnReceive(byte[] data) {
        // The chunk is parsed before the hook sees it, so a hook observes traffic after any status
        // or config frames have been handled.
        dataIn(data);
        if (streamHook != null) streamHook.OnReceive(data);
    }

    @Override
    public void OnSended(byte[] data) {
        if (streamHook != null) streamHook.OnSended(data);
    }

    public void setStreamHook(IPortStream hook) {
        streamHook = hook;
    }

    //指令发送锁

    private boolean isResponse = false;
    /**
     * Set by start and cleared by stop; it gates UHF inventory recording and the buffered-page
     * polling in dataIn.
     */
    public boolean isRunning = false;
    /**
     * Once set by Release, the worker leaves its wait loop and returns; nothing clears it again.
     */
    private boolean isBreaking = false;

    /**
     * Polls in 1 ms steps for up to DELAY_WAIT_TIME steps until the worker sets isResponse after
     * parsing data. It also gives up on the 22nd interruption, because error must exceed 20 before
     * it breaks.
     */
    private void waitResponse() {
        synchronized (this) {
            isResponse = false;
        }
        int c = DELAY_WAIT_TIME;
        int error = 0;
        while (c > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {

                e.printStackTrace();
                if (error++ > 20) {
                    break;
                }
            }
            c--;
            // isResponse is only cleared at the start of a wait, so a parse that happens during
            // the wait ends it early.
            if (isResponse) {    //填充数据数值
                break;
            }
        }
    }

    /**
     * Same polling as waitResponse but with a caller-chosen number of 1 ms steps; zero or less
     * returns at once.
     */
    private void waitResponse(int ms) {
        synchronized (this) {
            isResponse = false;
        }
        int c = ms;
        int error = 0;
        while (c > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {

                e.printStackTrace();
                if (error++ > 20) {
                    break;
                }
            }
            c--;
            if (isResponse) {    //填充数据数值
                break;
            }
        }
    }

    //异步方法，指令放入队列后直接返回
    public synchronized void putCmd(byte[] cmd) {
        // When the queue has grown past 512, everything pending is dropped before the new command
        // is added, so a stalled port cannot grow the queue without limit.
        if (cmdsPipe.getSize() > 512) {
            cmdsPipe.clear();
        }
        cmdsPipe.pipeIn(cmd);
    }

    //同步方法，代码等待返回后才执行下一句
    public synchronized void putCmd(byte[] cmd, boolean delayMode) {
        // In delay mode the caller returns only after a parsed reply or the timeout, and the size
        // cap is not applied.
        if (delayMode) {
            // A reset flagged while this command was built empties the queue now, before the
            // command joins it, so the worker's reset cannot drop the commands that follow.
            applyReset();
            cmdsPipe.pipeIn(cmd);
            waitResponse();
        } else {
            if (cmdsPipe.getSize() > 512) {
                cmdsPipe.clear();
            }
            cmdsPipe.pipeIn(cmd);
        }
    }

    /**
     * A positive ms queues the command and waits that many 1 ms steps for a reply; otherwise it
     * acts like the asynchronous putCmd, including the size cap.
     */
    public synchronized void putCmd(byte[] cmd, int ms) {
        if (ms > 0) {
            cmdsPipe.pipeIn(cmd);
            waitResponse(ms);
        } else {
            if (cmdsPipe.getSize() > 512) {
                cmdsPipe.clear();
            }
            cmdsPipe.pipeIn(cmd);
        }
    }

    /**
     * Writes straight to the port and bypasses the queue, so the frame goes out ahead of anything
     * pending; nothing is sent when no port is set or it is disconnected.
     */
    public synchronized void realPutCmd(byte[] cmd) {
        if (port != null) {
            if (port.isConnected()) {
                port.sendData(cmd);
            }
        }
    }

    /**
     * Waits for a reply only if the frame was actually sent.
     */
    public synchronized void realPutCmd(byte[] cmd, int ms) {
        if (port != null) {
            if (port.isConnected()) {
                port.sendData(cmd);
                waitResponse(ms);
            }
        }
    }


    /**
     * Empties the queue when a reset is flagged. The flag is tested again under the lock that
     * putCmd holds, so the worker cannot drop a command queued after putCmd applied the reset.
     */
    private synchronized void applyReset() {
        if (getReader().isNeedReset) {
            getReader().isNeedReset = false;
            cleanCmd();
        }
    }

    /**
     * Drops every queued command; called when a port is attached, on stop and reset, and in
     * cleanCache and Release.
     */
    public void cleanCmd() {//清除指令
        synchronized (this) {
            synchronized (this) {
                cmdsPipe.clear();
            }
        }
    }

    /**
     * Only sets the flag; the caller still has to send the reader's inventory command.
     */
    public synchronized void start() {
        isRunning = true;
    }

    public synchronized void stop() {

        isRunning = false;
        // Clearing first keeps queued inventory commands from going out after the stop frame.
        cleanCmd();//停止就清除所有的指令
        // Sent directly so the stop reaches the device at once instead of waiting behind the
        // queue.
        realPutCmd(getReader().getCmd().rfid_stop());//真实发送停止指令
    }

    /**
     * Does nothing without a context; save chooses between storing and restoring, and the key
     * joins the class name with name.
     */
    public void setupUpdate(boolean save) {
        if (mContext != null) {    //不存储就恢复
            SetupReadWrite rw = new SetupReadWrite(mContext, save, getClass().getName() + name);
            OnSetupUpdate(rw);
        }
    }


    @Override
    public void OnSetupUpdate(SetupReadWrite rw) {
        // The reader type is kept as its enum ordinal, so reordering EReaderType would restore the
        // wrong type from settings stored earlier.
        int b = rw.readWrite("readerType", readerType.ordinal());
        if (!rw.isWrite()) {
            readerType = EReaderType.values()[b];
        }
        rw.readWrite("exportConfig", exportConfig);

        for (BaseReader reader : listReader) {
            // Each reader's settings are scoped under "Reader" plus its name, so readers can use
            // the same keys without clashing.
            rw.push("Reader" + reader.getName());
            reader.OnSetupUpdate(rw);
            rw.pop();
        }

    }

    public void cleanCache() {
        cleanCmd();     //清除指令缓存
        cleanData();    //清除数据缓存
    }

    private void cleanData() {
        synchronized (this) { //清理子线程数据
            synchronized (this) {//清理端口数据数据
                pipe.clear();
            }
        }
    }

    /**
     * Stops the worker and frees buffers; afterwards listReader is null, so reader lookups cannot
     * be used on this instance.
     */
    public synchronized void Release() {
        isBreaking = true;
        // Sets isResponse to true so that a wait running at the same time ends at its next check.
        isResponse = true;

        cleanCmd();
        cleanData();
        if (listReader != null) {
            listReader.clear();
            listReader = null;
        }


        if (thread != null) {
            if (thread.isAlive()) thread.interrupt();
            thread = null;
        }
    }

    //模块的工作线程
    {
        // Created in the instance initializer, which runs before the constructor body, so Init can
        // start it; each pass sends at most one queued command and then waits for replies.
        thread = new Thread() {

            @Override
            public void run() {
                setName("Thread-" + TAG);

                while (true) {
                    if (isInterrupted()) return;

                    // The flag is checked first without the lock, and applyReset checks it again
                    // under the lock before clearing.
                    if (getReader().isNeedReset) {
                        applyReset();//需要重置则清除指令
                    }

                    //发送队列中的指令
                    if (cmdsPipe != null) {
                        if (!cmdsPipe.isEmpty()) {
                            byte[] cmd = cmdsPipe.pipeOut();

                            if (port != null) {
                                if (port.isConnected()) {
                                    port.sendData(cmd);
                                }
                            }
                        }

                    }

                    // After each send the worker parses for up to about 300 ms, leaving early once
                    // a reply has been parsed or Release has begun.
                    int c = DELAY_WAIT_TIME;

                    while (c-- > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e1) {
                            break;
                        }
                        if (isBreaking) break;
                        // Loops while the parser keeps finding frames, so several replies that
                        // arrive together are all consumed in one pass.
                        while (checkData()) {
                            if (isBreaking) break;
                            synchronized (this) {    //填充数据数值
                                isResponse = true;
                            }
                        }
                        // Because only waitResponse clears isResponse, once it is set later passes
                        // leave this wait after one step until a blocking call resets it.
                        if (isResponse) break;
                    }
                    if (isBreaking) return;
                }
            }
        };
    }

}
