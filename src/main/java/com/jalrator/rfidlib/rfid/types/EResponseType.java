/*
 * Orders response kinds from success through notify and warning to error.
 */
package com.jalrator.rfidlib.rfid.types;

// Response index
public enum EResponseType {
	RESPONSE_TYPE_SUCCESS,
	RESPONSE_TYPE_RESPONSE,
	RESPONSE_TYPE_NOTIFY,
	RESPONSE_TYPE_WARING,
	RESPONSE_TYPE_ERROR,
}
