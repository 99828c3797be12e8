/*
 * Pairs open and lock states for flash and OTP.
 */
package com.jalrator.rfidlib.rfid.types;

public enum ELockType {
	LOCK_TYPE_FLASH_OPEN,
	LOCK_TYPE_FLASH_LOCK,

	LOCK_TYPE_OTP_OPEN,
	LOCK_TYPE_OTP_LOCK
}
