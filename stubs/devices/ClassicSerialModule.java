/*
 * Stand-in for a device: a Bluetooth Classic serial module (an SPP board such as the HC-05 kind),
 * played on Robolectric's Bluetooth shadows for the tests and the example. It is bonded to the
 * phone under a name and an address, is found by a running discovery, answers the RFCOMM
 * connection, reads what the phone writes, sends bytes back and can drop the link.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class ClassicSerialModule {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;

    public ClassicSerialModule(String name, String address) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** While the phone discovers, announces this module as the stack does, with the RSSI heard. */
    public void beFound(short rssi) {
        if (!adapter.isDiscovering()) return;
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** Drops the link: the stack tells the phone that the ACL connection is gone. */
    public void dropLink() {
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the phone's RFCOMM connect waiting, as a page that is not yet answered. */
    public void holdConnection() throws IOException {
        socket().blockConnect();
    }

    /**
     * Refuses the phone's RFCOMM connection. Robolectric lets the phone's fallback socket
     * (createRfcommSocket on a channel) connect to nothing while Bluetooth is on.
     */
    public void refuseConnections() throws IOException {
        socket().setConnectException(new IOException("Connection refused"));
        device.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
    }

    /** What the phone has written since the last call. */
    public byte[] received() throws IOException {
        InputStream in = socket().getOutputStreamSink();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    public void send(byte[] bytes) throws IOException {
        socket().getInputStreamFeeder().write(bytes);
    }

    /** Robolectric hands out one RFCOMM socket, the phone's end and this module's end alike. */
    private ShadowBluetoothSocket socket() throws IOException {
        return Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
    }
}
