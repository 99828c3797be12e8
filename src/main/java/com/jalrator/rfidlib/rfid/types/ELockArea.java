/*
 * Enumerates lock areas, with LOCK_AREA_UNKNOW at ordinal zero.
 */
package com.jalrator.rfidlib.rfid.types;

public enum ELockArea {
			LOCK_AREA_UNKNOW,
			LOCK_AREA_USR,
			LOCK_AREA_TID,
			LOCK_AREA_EPC,
			LOCK_AREA_ACCESS_PWD,
			LOCK_AREA_KILL_PWD,
}
