package jalrator.rfid.uniplugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.Arrays;

import standin.reader.ReaderStandIn;

/**
 * The peripheral side of the BLE link: what the library writes to the characteristic reaches the
 * reader stand-in, and its answers come back as notifications of 20 bytes at most. Both ways pass
 * through ManagerBLE's substitution tables, as the reader's BLE module does.
 */
@Implements(BluetoothGatt.class)
public class BleReaderGatt extends ShadowBluetoothGatt {
    static ReaderStandIn reader;
    private static final String TABLES = "com.jalrator.rfidlib.port.ble.ManagerBLE";

    @RealObject
    private BluetoothGatt gatt;
    private ReaderStandIn.Framer framer;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        int[] lock = ReaderStandIn.table(TABLES, "tab_dolock");
        int[] unlock = ReaderStandIn.table(TABLES, "tab_unlock");
        if (framer == null) framer = reader.new Framer();
        byte[] data = characteristic.getValue().clone();
        for (int i = 0; i < data.length; i++) data[i] = (byte) unlock[data[i] & 0xFF];
        try {
            framer.receive(data, data.length, frame -> {
                for (int off = 0; off < frame.length; off += 20) {
                    byte[] part = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20));
                    for (int i = 0; i < part.length; i++) part[i] = (byte) lock[part[i] & 0xFF];
                    characteristic.setValue(part);
                    getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            });
        } catch (IOException e) {
            return false;
        }
        getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        return true;
    }
}
