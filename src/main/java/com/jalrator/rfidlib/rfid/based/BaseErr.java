package com.jalrator.rfidlib.rfid.based;

/**
 * Subclasses map a reader error code to display text through format.
 */
public abstract  class BaseErr {
    public abstract String format(int errCode);

    @Override
    public String toString() {
        return  "Err{" + '}';
    }
}
