/*
 * Holds the export options: which record fields are switched on, the text placed before and after
 * a value, and the fixed line end and column separator. OnSetupUpdate passes each changeable field
 * through SetupReadWrite.readWrite under a key spelled like the field, with the current value as
 * the second argument, and stores the result back.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

public class ExportConfig implements ISettingEven {

    public boolean EXPORT_FILE_IDX = true;
    public boolean EXPORT_FILE_PC = true;
    public boolean EXPORT_FILE_EPC = true;
    public boolean EXPORT_FILE_TID = false;
    public boolean EXPORT_FILE_USR = false;
    public boolean EXPORT_FILE_CRC = false;
    public boolean EXPORT_FILE_ANT = false;
    public boolean EXPORT_FILE_RSSI = false;
    public boolean EXPORT_FILE_CNT = true;
    public boolean EXPORT_FILE_TIME = false;

    /**
     * The default prefix is an equals sign followed by a double quote, and the default ending is a
     * single double quote.
     */
    public String EXPORT_TEXT_PREFIX = "=\"";
    public String EXPORT_TEXT_ENDFIX = "\"";

    /**
     * Being final, the line end and tab are not passed to readWrite and cannot be changed by
     * settings.
     */
    public final String EXPORT_FILE_EOF = "\r\n";
    public final String EXPORT_FILE_TAB = "\t";

    @Override
    public void OnSetupUpdate(SetupReadWrite sr) {
        EXPORT_FILE_IDX = sr.readWrite("EXPORT_FILE_IDX", EXPORT_FILE_IDX);
        EXPORT_FILE_PC = sr.readWrite("EXPORT_FILE_PC", EXPORT_FILE_PC);
        EXPORT_FILE_EPC = sr.readWrite("EXPORT_FILE_EPC", EXPORT_FILE_EPC);
        EXPORT_FILE_TID = sr.readWrite("EXPORT_FILE_TID", EXPORT_FILE_TID);
        EXPORT_FILE_USR = sr.readWrite("EXPORT_FILE_USR", EXPORT_FILE_USR);
        EXPORT_FILE_CRC = sr.readWrite("EXPORT_FILE_CRC", EXPORT_FILE_CRC);
        EXPORT_FILE_ANT = sr.readWrite("EXPORT_FILE_ANT", EXPORT_FILE_ANT);
        EXPORT_FILE_RSSI = sr.readWrite("EXPORT_FILE_RSSI", EXPORT_FILE_RSSI);
        EXPORT_FILE_CNT = sr.readWrite("EXPORT_FILE_CNT", EXPORT_FILE_CNT);
        EXPORT_FILE_TIME = sr.readWrite("EXPORT_FILE_TIME", EXPORT_FILE_TIME);
        EXPORT_TEXT_PREFIX = sr.readWrite("EXPORT_TEXT_PREFIX", EXPORT_TEXT_PREFIX);
        EXPORT_TEXT_ENDFIX = sr.readWrite("EXPORT_TEXT_ENDFIX", EXPORT_TEXT_ENDFIX);
    }

}
