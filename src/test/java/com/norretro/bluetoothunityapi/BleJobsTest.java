/*
 * Tests the BLE helper against the BleSerialModule device on Robolectric: scanning, GATT
 * connection, timeout and retry, choosing Tx and Rx characteristics, subscriptions, and reporting
 * of missing services. Timed steps run only when idleFor advances the main looper, so each test
 * moves the clock by whole seconds and checks the events recorded in between.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import devices.BleSerialModule;

import org.junit.Test;

import java.util.Arrays;

public class BleJobsTest extends BluetoothTestBase {
    /**
     * Full UUID strings. The events and service lists report these even when a request named
     * four-digit forms such as ffe0.
     */
    private static final String SERVICE = BleSerialModule.SERIAL_SERVICE.toString();
    private static final String CHARACTERISTIC = BleSerialModule.SERIAL_CHARACTERISTIC.toString();

    /**
     * Sets the service directly, without BluetoothHelperService.addCharacteristic.
     */
    private static BluetoothHelperCharacteristic characteristic(String service, String name) {
        BluetoothHelperCharacteristic c = new BluetoothHelperCharacteristic(name);
        c.setService(service);
        return c;
    }

    @Test
    public void scanEndsAfterEightSecondsAndMatchesTheNamedModule() {
        // Adds a second module at the base's address, which is already at -60. The asserts expect
        // one scanned device, reported at -65.
        new BleSerialModule(BLE_NAME, BLE_ADDRESS, -70);
        BluetoothHelper helper = helper(true);
        assertTrue(helper.scanNearbyDevices());

        // No event appears at 7 seconds and scan ended appears at 8, which pins the scan window to
        // 8 seconds.
        idleFor(7);
        assertTrue(listener.events().isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList("scan ended"), listener.events());
        assertEquals(1, listener.scanned.size());
        assertEquals(-65, listener.scanned.get(0).getRssi());
        // A completed scan is enough to pick the module named BLE_NAME.
        assertTrue(helper.isDevicePaired());
        assertEquals(BLE_ADDRESS, helper.getBluetoothDevice().getAddress());
    }

    @Test
    public void connectsOverGattAndListsTheModuleServices() throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        connect(helper);

        assertEquals(1, helper.getGattServices().size());
        assertEquals(SERVICE, helper.getGattServices().get(0).getName());
        assertEquals(CHARACTERISTIC, helper.getGattServices().get(0).getCharacteristics().get(0).getName());

        helper.disconnect();
        assertFalse(helper.isConnected());
        // Disconnecting also clears the discovered service list.
        assertTrue(helper.getGattServices().isEmpty());
    }

    @Test
    public void connectionTimesOutRetriesOnceThenFails() {
        // No answer comes, so nothing happens by 10 seconds and failed appears only by 20, which
        // matches one timeout plus one retry.
        bleModule.goOutOfRange();
        BluetoothHelper helper = scannedBleHelper();
        helper.connect();

        idleFor(10);
        assertEquals(Arrays.asList("scan ended"), listener.events());
        idleFor(10);
        assertEquals(Arrays.asList("scan ended", "failed"), listener.events());
    }

    @Test
    public void chosenTxAndRxCharacteristicsCarryTheStream() throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        // Tx is given in short uppercase form and Rx in full form with lowercase ffe1. Both
        // resolve to the same characteristic.
        helper.setTxCharacteristic(characteristic("FFE0", "FFE1"));
        helper.setRxCharacteristic(characteristic(SERVICE, "ffe1"));
        helper.setFixedLengthBasedStream(2);
        connect(helper);
        // 01 00 is the standard notification-enable value, written to the Rx characteristic's
        // descriptor during connect.
        assertArrayEquals(new byte[]{1, 0}, bleModule.written());
        helper.startListening();

        helper.sendData("ok");
        // The fixed-length stream writes data unframed. Two-byte "hi" below completes exactly one
        // message.
        assertArrayEquals("ok".getBytes(), bleModule.written());
        bleModule.notifyValue("hi".getBytes());
        assertTrue(listener.events().contains("data hi"));
    }

    @Test
    public void sendDataWithoutATxCharacteristicFails() throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        helper.setTxCharacteristic(characteristic("ffe0", "ffe9"));
        helper.setRxCharacteristic(characteristic("ffe5", "ffe1"));
        helper.setTerminatorBasedStream("\n");
        connect(helper);

        // Both missing pieces are reported before connected, and the connection still succeeds.
        assertEquals(Arrays.asList("scan ended", "characteristic not found ffe0 ffe9", "service not found ffe5", "connected"),
                listener.events());
        // The Tx characteristic was not found, so the transceiver's write throws.
        assertThrows(BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException.class, () -> helper.sendData("lost"));
    }

    @Test
    public void subscribedCharacteristicsAreReadWrittenAndNotified() throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        BluetoothHelperService service = new BluetoothHelperService("ffe0");
        service.addCharacteristic(new BluetoothHelperCharacteristic("ffe1"));
        helper.subscribe(service);
        connect(helper);
        // A subscription enables notifications during connect, like an Rx characteristic.
        assertArrayEquals(new byte[]{1, 0}, bleModule.written());

        bleModule.notifyValue("21.5".getBytes());
        helper.writeCharacteristic(characteristic("ffe0", "ffe1"), "on");
        assertArrayEquals("on".getBytes(), bleModule.written());
        bleModule.setValue("42".getBytes());
        helper.readCharacteristic(characteristic("ffe0", "ffe1"));

        // A notification and a read both arrive as changed events carrying the full UUIDs.
        assertEquals(Arrays.asList("scan ended", "connected",
                "changed " + SERVICE + " " + CHARACTERISTIC + " 21.5",
                "changed " + SERVICE + " " + CHARACTERISTIC + " 42"), listener.events());
    }

    @Test
    public void missingServicesAndCharacteristicsAreReported() throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        // Subscriptions made before connect are queued and checked once connected.
        helper.subscribe(characteristic("ffe0", "ffe9"));
        helper.subscribe(new BluetoothHelperService("ffe5"));
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.readCharacteristic(characteristic("ffe0", "ffe1")));
        connect(helper);

        // After connect, a subscription to an absent service is reported at once.
        helper.subscribe(new BluetoothHelperService("180f"));
        assertEquals(Arrays.asList("scan ended", "characteristic not found ffe0 ffe9", "service not found ffe5", "connected",
                "service not found 180f"), listener.events());
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.readCharacteristic(characteristic("180f", "2a19")));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.writeCharacteristic(characteristic("ffe0", "ffe9"), "x"));
    }
}
