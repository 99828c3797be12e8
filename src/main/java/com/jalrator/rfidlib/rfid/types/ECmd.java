/*
 * Enumerates reader commands; each trailing number equals the constant's ordinal, so inserting or
 * reordering entries shifts every later ordinal and makes those numbers wrong.
 */
package com.jalrator.rfidlib.rfid.types;

public enum ECmd {
    CMD_UNKNOW,           //0
    CMD_INIT,             //1
    CMD_RESET,            //2
    CMD_INVENTORY,        //3
    CMD_START,            //4
    CMD_STOP,             //5
    CMD_READ,             //6
    CMD_WRITE,            //7
    CMD_LOCK,             //8
    CMD_KILL,             //9
    CMD_SET_VALUE,        //10
    CMD_GET_VALUE,        //11
    CMD_SET_ANTENNA,      //12
    CMD_GET_ANTENNA,      //13
    CMD_SET_GPIO,         //14
    CMD_GET_GPIO,         //15
    CMD_SET_SELECT,       //16
    CMD_GET_SELECT,       //17
    CMD_SET_POWER,        //18
    CMD_GET_POWER,        //19
    CMD_SET_REGION,       //20
    CMD_GET_REGION,       //21
    CMD_SET_QUERY,        //22
    CMD_GET_QUERY,        //23
    CMD_SET_BEEPER,       //24

    /**
     * The blank line skips no ordinal: this constant follows CMD_SET_BEEPER at 25.
     */
    CMD_GET_TEMP,         //25
    CMD_ERROR,            //26
    CMD_UPDATE_VOLATILE,  //27
    CMD_UPDATE_TEMP_HUMI, //28
    CMD_UPDATE_TEMP,      //29
    CMD_UPDATE_HUMI,      //30
}
