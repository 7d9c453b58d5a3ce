/*
 * Implements the helper for classic Bluetooth. It finds the target among the adapter's bonded
 * devices, scans for nearby devices, and opens an RFCOMM socket whose streams feed a
 * SocketTransceiver. BTinit must run first: it creates the transceiver and runs searchForDevice,
 * and connect refuses to proceed unless that search marked the device as paired. Scanning
 * registers a receiver that fills tempList, then after eight seconds copies it into nearbyDevices
 * and fires the scan-ended callback. Connecting runs on a background thread, and disconnect closes
 * and clears the socket and streams, while the GATT methods throw MethodNotSupportedException.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ClassicBluetoothHelper extends BluetoothHelper {
    /**
     * Used only by the first connection attempt through createRfcommSocketToServiceRecord; the
     * reflection path connects by channel number instead.
     */
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//Serial Port Service ID
    /**
     * Assigned by the connect thread and cleared by disconnect, so these are null before a
     * connection succeeds and after disconnect; SocketTransceiver reads the streams through the
     * getters below.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Guards the one-time registration of the stateChanged receiver in connect; BTinit resets it
     * to false.
     */
    private boolean initializedIntent;

    private SocketTransceiver transceiver;

    /**
     * Exposes the inherited stopThread flag; this class itself never assigns it.
     */
    public boolean isStopThread() {
        return stopThread;
    }

    ClassicBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @Override
    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        // Adds to the inherited listeners collection instead of replacing a single listener.
        listeners.add(listener);
    }

    @Override
    protected void BTinit() throws BluetoothHelperException {
        super.BTinit();

        initializedIntent = false;


        // The transceiver keeps this helper and only fetches the input stream when listen is
        // called, so it can be built before any connection exists.
        transceiver = new SocketTransceiver(this);
        searchForDevice();
    }

    @Override
    protected void searchForDevice() {

        // Cleared first so that a skipped or unmatched search leaves the helper unpaired, which
        // makes connect throw BlueToothNotReadyException.
        devicePaired = false;
        device = null;

        // With neither a name nor an address set there is nothing to match against.
        if (this.deviceName == null && this.deviceAddress == null) {
            return;
        }
        if (bluetoothAdapter == null) {
            return;
        }

        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Log.d("BluetoothAPI", "Bonded devices [" + pairedDevices.size() + "]");

        for (BluetoothDevice bt : pairedDevices) {
            Log.d("BluetoothAPI", "Checking device [" + bt.getName() + "] against [" + this.deviceName + "] [" + this.deviceAddress + "]");

            // The name takes priority: when deviceName is set the address is never compared, and
            // the first bonded device whose name matches wins. For example, with deviceName "Pad"
            // and any deviceAddress, only names are checked.
            if (deviceName != null) {
                if (deviceName.equals(bt.getName())) {
                    // Bonded devices found this way carry no signal reading, so 0 is stored as the
                    // RSSI.
                    bt_device = new ScanResultBluetoothDevice(bt, 0);
                    devicePaired = true;
                    break;
                }
            } else {
                if (bt.getAddress().equals(deviceAddress)) {
                    bt_device = new ScanResultBluetoothDevice(bt, 0);
                    devicePaired = true;
                    break;
                }
            }
        }

        Log.d("BluetoothAPI", "Device paired [" + devicePaired + "]");


        if (devicePaired) {
            // device is filled with a name/address/RSSI copy of bt_device only when a match was
            // found.
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
        }
    }


    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // Lists every bonded device whatever deviceName is, with RSSI fixed at 0.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        ArrayList<BluetoothDeviceAddress> result = new ArrayList<>();

        for (BluetoothDevice bt : pairedDevices) {
            result.add(new BluetoothDeviceAddress(bt.getName(), bt.getAddress(), 0));
        }

        return result;
    }

    @Override
    public void subscribe(BluetoothHelperService gattService) {
        // RFCOMM sockets have no GATT services or characteristics, so this and the following GATT
        // methods throw MethodNotSupportedException unconditionally.
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic, byte[] value) {
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        throw new BluetoothHelper.MethodNotSupportedException();
    }


    /**
     * Active only during a scan: it is registered in scanNearbyDevices and unregistered by the
     * delayed task, or right away when startDiscovery fails. No de-duplication is done, so a
     * device reported twice appears twice in tempList.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("BluetoothAPI", "action [" + action + "]");

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Get the "RSSI" to get the signal strength as integer,
                // but should be displayed in "dBm" units
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // Short.MIN_VALUE marks a missing RSSI extra, and the name may be null for devices
                // that report none.
                BluetoothDeviceAddress found = new BluetoothDeviceAddress(device.getName(), device.getAddress(), rssi);

                tempList.add(found);


                Log.d("BluetoothAPI", "Found device [" + found.getDeviceName() + "]");
            }
        }
    };

    /**
     * Holds the results of the scan in progress; this class only replaces nearbyDevices once the
     * scan ends, so a partial list is never copied there.
     */
    private List<BluetoothDeviceAddress> tempList = new LinkedList<>();

    @Override
    public boolean scanNearbyDevices() {
        Log.d("BluetoothAPI", "Scan to be started");
        // Returns false instead of starting a second, overlapping discovery.
        if (isScanning) {
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BluetoothHelper.BlueToothNotEnabledException();
        }

        IntentFilter btFilter = new IntentFilter();
        tempList.clear();

        btFilter.addAction(BluetoothDevice.ACTION_FOUND);

        // Registered before startDiscovery so that no ACTION_FOUND broadcast is missed.
        context.registerReceiver(bReceiver, btFilter);

        if (bluetoothAdapter.startDiscovery()) {
            isScanning = true;

            // Handler() binds to the calling thread's Looper, so this method must be called on a
            // thread that has one, and the task runs there after 8 * 1000 = 8000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("BluetoothAPI", "Scan completed [" + tempList.size() + "]");

                    // Discovery is stopped at the fixed 8000 ms mark whether or not the adapter
                    // has finished on its own.
                    bluetoothAdapter.cancelDiscovery();

                    context.unregisterReceiver(bReceiver);

                    // Cleared before the callback, so a listener may start a new scan from within
                    // invokeOnScanEnded.
                    isScanning = false;

                    nearbyDevices.clear();
                    nearbyDevices.addAll(tempList);
                    invokeOnScanEnded();
                }
            }, 8 * 1000);
            Log.d("BluetoothAPI", "Scan started");

            return true;
        }
        // When discovery cannot start, the receiver is removed at once and isScanning stays false.
        context.unregisterReceiver(bReceiver);
        return false;
    }

    /**
     * Filtered to ACTION_ACL_DISCONNECTED at registration. Broadcasts for other devices, or
     * arriving before bt_device is set, are ignored; a match reports a connection failure and
     * clears connected.
     */
    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null || bt_device == null) {
                return;
            }

            if (!device.getAddress().equals(bt_device.getAddress())) {
                return;
            }

            Log.d("BluetoothAPI", "State Changed! " + action);

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("BluetoothAPI", "DISCONNECTED");
            }

            invokeOnConnectionFailed();
            connected = false;
        }
    };

    @Override
    public void connect() {
        // Ignored while an attempt is running or a connection is already up.
        if (isConnecting || connected) {
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BluetoothHelper.BlueToothNotEnabledException();
        }

        if (!devicePaired) {
            throw new BluetoothHelper.BlueToothNotReadyException();
        }

        if (!initializedIntent) {
            initializedIntent = true;


            // The flag keeps this receiver from being registered again on every connect call.
            context.registerReceiver(this.stateChanged, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }

        connected = false;
        // Set before the thread starts so a second connect call returns early; the thread clears
        // it when either path finishes.
        isConnecting = true;

        // socket.connect blocks, so it runs on a new thread, and invokeOnConnected or
        // invokeOnConnectionFailed are fired from that thread, not the caller's.
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket = bt_device.getBluetoothDevice().createRfcommSocketToServiceRecord(PORT_UUID);
                    socket.connect();

                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();

                    invokeOnConnected();
                } catch (Exception e0) {
                    Log.e("BluetoothAPI", String.valueOf(e0.getMessage()));
                    e0.printStackTrace();
                    // Fall back to the hidden createRfcommSocket method on channel 1
                    try {
                        // A failed first attempt is only logged; invokeOnConnectionFailed fires
                        // only if this second attempt throws as well.
                        Method createRfcommSocket = bt_device.getBluetoothDevice().getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) createRfcommSocket.invoke(bt_device.getBluetoothDevice(), 1);
                        socket.connect();

                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        invokeOnConnected();
                    } catch (Exception e1) {
                        Log.e("BluetoothAPI", String.valueOf(e1.getMessage()));
                        e1.printStackTrace();
                        invokeOnConnectionFailed();
                    }
                }
                // Reached after success and after both failures, because every exception is caught
                // above.
                isConnecting = false;
            }
        }).start();
    }

    @Override
    public void disconnect() {
        connected = false;

        try {
            // Asks the inherited streamManager to stop before the socket is closed.
            if (streamManager != null) streamManager.setStopThread(true);
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e2) {

        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e1) {
        }

        // Closes inputStream again so it is still closed when outputStream.close throws in the
        // block above.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
        }

        // Nulled so the getters return null until the next successful connect.
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. Each missing
     * permission is requested separately with request code 1, and below API level M nothing is
     * checked, since those permissions are granted at install time.
     */
    public static void EnablePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Runtime Permission check is required for Devices running on Android M and Above .
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);
            }

            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }

            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
            }
        }
    }
}
