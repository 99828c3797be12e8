/*
 * Tests Bluetooth LE scanning, connecting and inventory through RfidModule, with the test playing
 * the peripheral on Robolectric's Bluetooth shadows. advertise() hands a device to each registered
 * scan callback, and accept() answers the module's GATT with the serial service and completes the
 * connection. The ReaderStandIn set in bluetooth() is given to BleReaderGatt, the shadow
 * registered in @Config, which is reached once the link is up.
 */
package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.ble.ManagerBLE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import standin.reader.ReaderStandIn;

/**
 * Finding readers, connecting the chosen one and inventory over Bluetooth LE; the test plays the
 * peripheral on Robolectric's Bluetooth stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleReaderGatt.class)
public class RfidModuleBleTest extends ModuleHarness {

    /**
     * Two addresses, so a test can tell the chosen reader apart from the other.
     */
    static final String ADDR0 = "11:22:33:44:55:66";
    static final String ADDR1 = "AA:BB:CC:DD:EE:FF";
    private BluetoothAdapter adapter;

    @Before
    public void bluetooth() {
        Context context = RuntimeEnvironment.getApplication();
        // The LE feature flag and an enabled adapter have to be in place before the module asks
        // for the scanner.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        reader = new ReaderStandIn("R2000", Arrays.asList(RfidModuleTcpTest.EPC1));
        // Static, so BleReaderGatt sees the reader of the test now running.
        BleReaderGatt.reader = reader;
    }

    private BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Works on a copy, so a callback that starts or stops a scan does not change the list
        // being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
        return device;
    }

    /** The reader answers the connection with its serial service, characteristic 0xFFE1. */
    private void accept(BluetoothDevice device) throws Exception {
        // Waits until the module has opened a GATT to this device; the first one is the one
        // answered.
        assertTrue(waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 3000));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard client characteristic configuration descriptor, which
        // notifications need.
        serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports success; the module then discovers the service and has to report
        // PORT_EVENT_FIND_DEVICE.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_FIND_DEVICE") > 0, 3000));
    }

    @Test
    public void scanReportsTheReadersFound() throws Exception {
        // The configured address matches neither advertised reader, so nothing connects by itself
        // during the scan.
        init("Reader#type='R2000'", "BLE#dev='00:00:00:00:00:01'");
        assertEquals("success", module.rfidScanStart(callback("scan")).getString("code"));
        advertise(ADDR0, "Reader-0");
        advertise(ADDR1, "Reader-1");
        // Index 1 is the second reader advertised; each report goes both to OnPortMessage and to
        // the scan callback.
        Map<String, Object> second = find("OnPortMessage", "index", 1).get(0);
        assertEquals("Reader-1", second.get("name"));
        assertEquals(ADDR1, second.get("addr"));
        assertEquals(ADDR0, find("scan", "index", 0).get(0).get("addr"));
        module.rfidScanStop();
        assertEquals(1, count("OnPortEvent", "portEven", "PORT_EVENT_SCAN_OFF"));
    }

    @Test
    public void connectByIndexThenInventory() throws Exception {
        init("Reader#type='R2000'", "BLE#dev='00:00:00:00:00:01'");
        module.rfidScanStart(callback("scan"));
        advertise(ADDR0, "Reader-0");
        BluetoothDevice chosen = advertise(ADDR1, "Reader-1");
        // Index 1 picks ADDR1, the device then accepted.
        module.rfidConnectByIdx(1);
        accept(chosen);
        assertTrue(RfidModule.rfidSystem.getPortManager().getPort().isConnected());

        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", RfidModuleTcpTest.EPC1) > 0, 8000));
        module.rfidSystemStop();

        // the link's encoding works on a copy of what it is given to send
        ManagerBLE ble = RfidModule.rfidSystem.getPortManager().getBleManager();
        byte[] cmd = {(byte) 0xA0, 0x03, (byte) 0xFF, 0x72, (byte) 0xEC};
        ble.portWrite(cmd);
        // The command array has to stay as it was after the write.
        assertArrayEquals(new byte[]{(byte) 0xA0, 0x03, (byte) 0xFF, 0x72, (byte) 0xEC}, cmd);
        // a failed descriptor read brings no data
        BluetoothGatt gatt = shadowOf(chosen).getBluetoothGatts().get(0);
        // The test passes if this failure is handled without throwing and without data.
        shadowOf(gatt).getGattCallback().onDescriptorRead(gatt,
                new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0), BluetoothGatt.GATT_FAILURE);

        PortBase port = RfidModule.rfidSystem.getPortManager().getPort();
        port.disconnect();
        assertFalse(port.isConnected());
        // the closed link is let go, so releasing closes and reports nothing more
        RfidModule.rfidSystem.Release();
        RfidModule.rfidSystem = null;
        // Exactly one BLE disconnect event, from the disconnect call above and none from Release.
        assertEquals(1, find("OnPortEvent", "portEven", "PORT_EVENT_DISCONNECTED").stream()
                .filter(m -> "PORT_TYPE_BLE".equals(m.get("portType"))).count());
    }

    @Test
    public void configuredAddressConnectsWhenFound() throws Exception {
        // The configured address is ADDR1, so finding it connects without rfidConnectByIdx, and
        // ADDR0 is passed over.
        init("Reader#type='R2000'", "BLE#dev='" + ADDR1 + "'");
        advertise(ADDR0, "Reader-0");
        BluetoothDevice device = advertise(ADDR1, "Reader-1");
        accept(device);
        assertEquals(ADDR1, RfidModule.rfidSystem.getPortManager().getBleManager().getDevice().getAddress());

        // the reader ends the link with a failure status (19: terminated by the peer)
        shadowOf(device).simulateGattConnectionChange(19, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_DISCONNECTED") > 0, 3000));
        // After the peer's disconnect the port reports itself not connected.
        assertFalse(RfidModule.rfidSystem.getPortManager().getPort().isConnected());
    }
}
