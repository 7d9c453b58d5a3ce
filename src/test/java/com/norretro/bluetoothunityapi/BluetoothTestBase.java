package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import devices.BleSerialModule;
import devices.ClassicSerialModule;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** An Activity in Unity's place, Bluetooth on, and both modules in range of the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class BluetoothTestBase {
    static final String CLASSIC_NAME = "HC-05";
    static final String CLASSIC_ADDRESS = "00:21:13:00:AB:CD";
    static final String BLE_NAME = "HMSoft";
    static final String BLE_ADDRESS = "A4:C1:38:00:12:34";

    Activity activity;
    ClassicSerialModule classicModule;
    BleSerialModule bleModule;
    final RecordingListener listener = new RecordingListener();

    @Before
    public void startPhone() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        classicModule = new ClassicSerialModule(CLASSIC_NAME, CLASSIC_ADDRESS);
        // Every test starts with this module in range. Tests may build more.
        bleModule = new BleSerialModule(BLE_NAME, BLE_ADDRESS, -60);
    }

    BluetoothHelper helper(boolean ble) {
        // The helper picks its device by this name.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, ble ? BLE_NAME : CLASSIC_NAME, ble);
        helper.setOnDataReceivedListener(listener);
        return helper;
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A BLE helper that has found its module by a scan, as it must before it connects. */
    BluetoothHelper scannedBleHelper() {
        BluetoothHelper helper = helper(true);
        assertTrue(helper.scanNearbyDevices());
        // Eight seconds is long enough for a scan to end.
        idleFor(8);
        return helper;
    }

    /** Connects and waits for OnConnected: the module answers on the main looper (BLE) or a thread (Classic). */
    void connect(BluetoothHelper helper) throws InterruptedException {
        helper.connect();
        // Runs the GATT callbacks posted to the main looper. For Classic, await waits for the
        // connecting thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.await("connected"));
    }
}
