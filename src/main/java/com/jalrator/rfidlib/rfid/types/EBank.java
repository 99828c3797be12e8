/*
 * Lists tag memory banks plus a BANK_UNKNOW entry.
 */
package com.jalrator.rfidlib.rfid.types;

public enum EBank {
    BANK_RFU,
    BANK_EPC,
    BANK_TID,
    BANK_USR,
    BANK_UNKNOW
}
