/*
 * Tests the Classic helper on Robolectric with the ClassicSerialModule device: permission
 * requests, turning Bluetooth on and off, paired-device listing, discovery, choosing a device,
 * RFCOMM connect and link loss, framed send and receive, and the exception each misuse raises.
 * Connection results come from a thread, so tests block in listener.await instead of idling the
 * looper.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassicJobsTest extends BluetoothTestBase {

    @Test
    public void getInstanceAsksForThePermissionsNotYetGranted() {
        // Pre-granting these means the request below lists only what is still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);

        assertTrue(BluetoothHelper.GetInstance(activity, CLASSIC_NAME, false) instanceof ClassicBluetoothHelper);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1414, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        // Background location is asked for on its own, once foreground location is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothHelper.GetInstance(activity, CLASSIC_NAME, false);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void bluetoothIsTurnedOffDirectlyAndOnThroughTheUser() {
        BluetoothHelper helper = helper(false);
        // Clearing here means the null check below sees only activities started by
        // enableBluetooth.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(helper.isBluetoothEnabled());

        helper.enableBluetooth(false);
        assertFalse(helper.isBluetoothEnabled());
        helper.enableBluetooth(false);
        // Turning off acts directly, and a second off starts no activity either.
        assertNull(shadowOf(activity).getNextStartedActivity());

        helper.enableBluetooth(true);
        // Turning on asks the user through the system enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pairedDevicesAreListed() {
        List<BluetoothDeviceAddress> paired = helper(false).getPairedDevicesList();

        // The classic module is the only bonded device.
        assertEquals(1, paired.size());
        assertEquals(CLASSIC_NAME, paired.get(0).getDeviceName());
        assertEquals(CLASSIC_ADDRESS, paired.get(0).getAddress());
    }

    @Test
    public void scanEndsAfterEightSecondsWithWhatDiscoveryFound() {
        BluetoothHelper helper = helper(false);
        assertTrue(helper.scanNearbyDevices());
        // A second scan while one is still running is refused.
        assertFalse(helper.scanNearbyDevices());
        classicModule.beFound((short) -47);

        idleFor(7);
        assertTrue(listener.events().isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList("scan ended"), listener.events());
        assertEquals(CLASSIC_ADDRESS, listener.scanned.get(0).getAddress());
        assertEquals(-47, listener.scanned.get(0).getRssi());
        // Discovery is cancelled when the 8-second window ends, and the RSSI comes from the
        // discovery result.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void deviceIsPickedByNameOrAddressAmongPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:55")); // bonded, its name not known yet
        shadowOf(adapter).setBondedDevices(bonded);
        BluetoothHelper helper = helper(false);
        // Matching by name gets past the bonded device with no name, and still finds the module.
        assertTrue(helper.isDevicePaired());
        assertEquals(CLASSIC_ADDRESS, helper.getBluetoothDevice().getAddress());

        helper.setDeviceName("Elsewhere");
        assertFalse(helper.isDevicePaired());
        // With no matching device, getBluetoothDevice throws instead of returning null.
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::getBluetoothDevice);

        // The address matches regardless of case.
        helper.setDeviceAddress(CLASSIC_ADDRESS.toLowerCase());
        assertTrue(helper.isDevicePaired());
        assertEquals(CLASSIC_NAME, helper.getBluetoothDevice().getDeviceName());
    }

    @Test
    public void connectsOverRfcommThenLosesTheLink() throws Exception {
        BluetoothHelper helper = helper(false);
        helper.setDeviceName(null);
        // With the stored name cleared, connect picks the device by the name it is given.
        helper.connect(CLASSIC_NAME);
        assertTrue(listener.await("connected"));
        assertTrue(helper.isConnected());

        classicModule.dropLink();
        // A dropped link raises failed after connected and clears the connected state.
        assertEquals(Arrays.asList("connected", "failed"), listener.events());
        assertFalse(helper.isConnected());
    }

    @Test
    public void connectionFailsWhenRefusedAsBluetoothGoesOff() throws Exception {
        BluetoothHelper helper = helper(false);
        // Holding keeps the connect pending while Bluetooth is turned off, so the refusal ends it
        // as failed.
        classicModule.holdConnection();
        helper.connect();
        helper.enableBluetooth(false);
        classicModule.refuseConnections();

        assertTrue(listener.await("failed"));
        assertFalse(helper.isConnected());
    }

    @Test
    public void messagesAreSentAndReceivedOverTheSocketUntilDisconnect() throws Exception {
        BluetoothHelper helper = helper(false);
        helper.setTerminatorBasedStream("\n");
        connect(helper);
        helper.startListening();

        helper.sendData("ping");
        // The terminator is appended on send.
        assertEquals("ping\n", new String(classicModule.received()));

        classicModule.send("pong\nagain\n".getBytes());
        assertTrue(listener.await("data again\n"));
        // One chunk holding two terminators yields two messages, each keeping its terminator.
        assertEquals(Arrays.asList("connected", "data pong\n", "data again\n"), listener.events());

        helper.disconnect();
        assertFalse(helper.isConnected());
        // After disconnect, sending raises the not-connected error.
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.sendData("late"));
    }

    @Test
    public void disconnectWorksWithNoStreamSet() throws Exception {
        BluetoothHelper helper = helper(false);
        connect(helper);

        // Listening needs a stream set, but disconnect does not.
        assertThrows(BluetoothHelper.BluetoothListeningMethodIsNotSetException.class, helper::startListening);
        helper.disconnect();
        assertFalse(helper.isConnected());
    }

    @Test
    public void misuseRaisesItsError() {
        BluetoothHelper helper = helper(false);
        helper.setLengthBasedStream();
        // A stream is set, so these fail on the connection check.
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, helper::startListening);
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.sendData(new byte[]{1}));
        // GATT methods are BLE-only and unsupported on the Classic helper.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getGattServices);
        assertThrows(BluetoothHelper.MethodNotSupportedException.class,
                () -> helper.readCharacteristic(new com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic("ffe1")));

        helper.setDeviceName("Elsewhere");
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::connect);

        helper.enableBluetooth(false);
        // The enabled check comes before the device check here, since Elsewhere is still set.
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::connect);
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, helper::scanNearbyDevices);
    }
}
