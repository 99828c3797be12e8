/*
 * Lists targets A and B plus TARGET_AUTO and TARGET_NULL.
 */
package com.jalrator.rfidlib.rfid.types;

public enum ETarget {
	TARGET_A,
	TARGET_B,
	TARGET_AUTO,
	TARGET_NULL
}
