/*
 * Lists the port kinds and maps each one to its position in a private array kept in declaration
 * order; toValue gives -1 when nothing matches, for example null.
 */
package com.jalrator.rfidlib.port;

public enum EPortType {
    PORT_TYPE_UART,
    PORT_TYPE_BLE,
    PORT_TYPE_UDP,
    PORT_TYPE_TCP,
    PORT_TYPE_USB,
    PORT_TYPE_STREAM;

    private static final EPortType array[] = {
            PORT_TYPE_UART,
            PORT_TYPE_BLE,
            PORT_TYPE_UDP,
            PORT_TYPE_TCP,
            PORT_TYPE_USB,
            PORT_TYPE_STREAM
    };

    public static int toValue(EPortType port){
        for(int i = 0; i < array.length; ++i){
            if(array[i] == port) return i;
        }
        return -1;
    }

    public static EPortType fromValue(int value){
        // The modulo wraps large values, so 7 gives PORT_TYPE_BLE; a negative value gives a
        // negative index and throws.
        return array[value % array.length];
    }


}
