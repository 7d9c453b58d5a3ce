/*
 * Does the Unity script's part, in Unity's place: from an Activity it gets a helper, hands in a
 * listener that prints each event, scans, picks the module by name, sets a terminator stream,
 * connects, starts listening, sends a message, prints what comes back and disconnects; once over
 * Classic and once over BLE. Robolectric is the Android host and the stand-ins in stubs/ are the
 * modules, which echo what they get. Run it with the README's example command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothEventListener;
import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.CharArrayWrapper;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import devices.BleSerialModule;
import devices.ClassicSerialModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    /**
     * Only the event name is queued, so waitFor matches names while the details are only printed.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The game's listener, a C# proxy in Unity. */
    private final BluetoothEventListener listener = new BluetoothEventListener() {
        private void print(String event, String detail) {
            System.out.println("  " + event + detail);
            events.add(event);
        }

        @Override public void OnDataReceived(CharArrayWrapper data) { print("OnDataReceived", ": " + new String(data.getData()).trim()); }
        @Override public void OnConnected() { print("OnConnected", ""); }
        @Override public void OnConnectionFailed() { print("OnConnectionFailed", ""); }
        @Override public void OnScanEnded(List<BluetoothDeviceAddress> devices) {
            for (BluetoothDeviceAddress d : devices) print("OnScanEnded", ": " + d.getDeviceName() + " " + d.getAddress() + " " + d.getRssi() + " dBm");
        }
        @Override public void OnServiceNotFound(String service) { print("OnServiceNotFound", ": " + service); }
        @Override public void OnCharacteristicNotFound(String service, String c) { print("OnCharacteristicNotFound", ": " + c); }
        @Override public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic c) { print("OnCharacteristicChanged", ": " + c.getName()); }
        @Override public void OnDescriptorNotFound(String service, String c, String descriptor) { print("OnDescriptorNotFound", ": " + descriptor); }
    };

    /** Lets Android's main looper run, a second at a time, until the event comes. */
    private void waitFor(String event) throws InterruptedException {
        // Up to 30 rounds, each running one second of looper time and then giving other threads
        // 100 ms to deliver. A polled event that is not the awaited one is dropped.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (event.equals(events.poll(100, TimeUnit.MILLISECONDS))) return;
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ClassicSerialModule classicModule = new ClassicSerialModule("HC-05", "00:21:13:00:AB:CD");
        BleSerialModule bleModule = new BleSerialModule("HMSoft", "A4:C1:38:00:12:34", -58);

        // Classic first, then BLE, with the same Activity and listener.
        for (boolean ble : new boolean[]{false, true}) {
            System.out.println(ble ? "BLE:" : "Classic:");
            BluetoothHelper helper = BluetoothHelper.GetInstance(activity, ble);
            helper.setOnDataReceivedListener(listener);

            helper.scanNearbyDevices();
            // Only the Classic module has to be found by discovery. The BLE module is found by the
            // scan once it exists.
            if (!ble) classicModule.beFound((short) -52);
            waitFor("OnScanEnded");
            // The name picks the module among the devices that the scan found.
            helper.setDeviceName(ble ? "HMSoft" : "HC-05");
            helper.setTerminatorBasedStream("\n");
            helper.connect();
            waitFor("OnConnected");

            helper.startListening();
            helper.sendData("Hello from Unity");
            // The modules echo by hand. The BLE one notifies what was written to it, and the
            // Classic one sends back what it received.
            if (ble) bleModule.notifyValue(bleModule.written());
            else classicModule.send(classicModule.received());
            waitFor("OnDataReceived");
            helper.disconnect();
            // Prints true once the link is down.
            System.out.println("  disconnected: " + !helper.isConnected());
        }
    }
}
