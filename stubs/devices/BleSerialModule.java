/*
 * Stand-in for a device: a BLE serial module (an HM-10 kind of board), played on Robolectric's
 * Bluetooth shadows for the tests and the example. It advertises under a name with an RSSI; when
 * the phone's connectGatt reaches it, it offers the 0000ffe0 serial service with its 0000ffe1
 * characteristic (notify, read, write, with its 0x2902 descriptor) and connects. It shows what the
 * phone wrote and notifies bytes to the phone. Out of range, it never answers.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

public class BleSerialModule {
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic serial;
    private BluetoothGatt gatt;
    private boolean inRange = true;

    /** Starts advertising: the phone's next scan hears it. */
    public BleSerialModule(String name, String address, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        serial = new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);

        shadowOf(device).setGattConnectionInterceptor(this::answer);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    public void goOutOfRange() {
        inRange = false;
    }

    /** Offers the serial service and connects, from the main looper as the stack's callbacks come. */
    private void answer(BluetoothGatt gatt) {
        if (!inRange) return;
        this.gatt = gatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(serial);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The last bytes that the phone wrote to a characteristic or descriptor. */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sets the serial characteristic's value, as read by the phone. */
    public void setValue(byte[] value) {
        serial.setValue(value);
    }

    /** Notifies a new value of the serial characteristic to the phone. */
    public void notifyValue(byte[] value) {
        serial.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial, value);
    }
}
