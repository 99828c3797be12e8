/*
 * Lists sessions S0 to S3, SL and SESSION_AUTO.
 */
package com.jalrator.rfidlib.rfid.types;

public enum ESession {
	SESSION_S0,
	SESSION_S1,
	SESSION_S2,
	SESSION_S3,
	SESSION_SL,
	SESSION_AUTO
}
