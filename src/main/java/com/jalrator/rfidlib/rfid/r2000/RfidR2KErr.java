package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.g2000.RfidG2KErr;

/**
 * The R2000 reader answers with the same status codes as the G2000, so it shares its table.
 */
public class RfidR2KErr extends RfidG2KErr {
}
