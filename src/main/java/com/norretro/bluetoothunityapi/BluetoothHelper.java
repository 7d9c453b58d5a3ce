package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides an algorithm to interface with Bluetooth devices using either
 * Low Energy (BLE) or Classic protocol. To create an instance please use:
 * {@link BluetoothHelper#GetInstance(Context, boolean)} or {@link BluetoothHelper#GetInstance(Context, String, boolean)}.
 */
public abstract class BluetoothHelper {

    public static final String TAG = "BluetoothAPI";

    protected boolean isConnecting;

    public static abstract class BluetoothHelperException extends RuntimeException {
        BluetoothHelperException(String message) {
            super(message);
        }
    }

    public static class BlueToothNotEnabledException extends BluetoothHelperException {
        public BlueToothNotEnabledException() { super("Bluetooth is not enabled"); }
    }

    public static class BlueToothNotSupportedException extends BluetoothHelperException {
        public BlueToothNotSupportedException() { super("Bluetooth is not supported"); }
    }

    public static class BlueToothNotConnectedException extends BluetoothHelperException {
        public BlueToothNotConnectedException() { super("Bluetooth is not connected"); }
    }

    public static class BlueToothNotReadyException extends BluetoothHelperException {
        public BlueToothNotReadyException() { super("Bluetooth is not ready"); }
    }

    public static class BluetoothListeningMethodIsNotSetException extends BluetoothHelperException {
        public BluetoothListeningMethodIsNotSetException() { super("Bluetooth listening method is not set"); }
    }

    public static class ServiceNotFoundException extends BluetoothHelperException {
        public ServiceNotFoundException() {
            super("Service Not Found");
        }
    }

    public static class CharacteristicNotFoundException extends BluetoothHelperException {
        public CharacteristicNotFoundException() {
            super("Characteristic Not Found");
        }
    }

    public static class BlueToothPermissionNotGrantedException extends BluetoothHelperException {
        public BlueToothPermissionNotGrantedException() {
            super("Bluetooth permission is not granted, please call ClassicBluetoothHelper.RequestPermission();");
        }
    }

    public static class BluetoothTransmissionCharacteristicNotSetException extends BluetoothHelperException {
        public BluetoothTransmissionCharacteristicNotSetException() { super("Tx Characteristic Not Found, set it with setTxCharacteristic"); }
    }

    public static class MethodNotSupportedException extends BluetoothHelperException {
        public MethodNotSupportedException() { super("Method not supported for this platform"); }
    }

    /**
     * Each instance gets the next id from a static counter, starting at 1. The counter is not
     * synchronized.
     */
    private int id = ++identifiers;
    private static int identifiers = 0;


    protected BluetoothAdapter bluetoothAdapter;

    protected BluetoothStreamManager streamManager;

    protected LinkedList<BluetoothEventListener> listeners;

    protected boolean stopThread;

    protected String deviceName;
    protected String deviceAddress;

    protected boolean devicePaired;
    protected ScanResultBluetoothDevice bt_device;
    protected BluetoothDeviceAddress device;

    protected Context context;
    protected Handler handler;
    /**
     * Static, so the scanning flag is shared by every helper instance.
     */
    protected static boolean isScanning;

    protected boolean connected;

    /**
     * Asks for permissions before building the helper. Passing true gives a BLE helper and false
     * gives a Classic helper.
     */
    public static BluetoothHelper GetInstance(Context context, String deviceName, boolean useBluetoothLowEnergy) {
        EnablePermission(context);
        return useBluetoothLowEnergy
                        ? new BLEBluetoothHelper(context, deviceName)
                        : new ClassicBluetoothHelper(context,deviceName);
    }

    public static BluetoothHelper GetInstance(Context context, boolean useBluetoothLowEnergy) {
        return GetInstance(context, null, useBluetoothLowEnergy);
    }

    /**
     * Creates the Bluetooth helper.
     *
     * @param context              activity context.
     * @param deviceName           bluetooth device name you want to connect to.
     */
    BluetoothHelper(Context context, String deviceName) throws BluetoothHelperException {
        this.context = context;

        BTinit();
        setDeviceName(deviceName);
    }

    /**
     * Initializes the basic variables.
     */
    protected void BTinit() {

        // Callbacks are posted to the main looper of the given context.
        handler = new Handler(context.getMainLooper());

        stopThread = true;
        listeners = new LinkedList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connected = false;
        isConnecting = false;

        // Checked only after the other fields are set. A subclass catching the exception still
        // sees initialized listeners.
        if (bluetoothAdapter == null)
            throw new BlueToothNotSupportedException();
    }

    /**
     * Sets the bluetooth device name.
     *
     * @param name bluetooth name, can be null.
     */
    public void setDeviceName(String name) {
        deviceName = name;
        deviceAddress = null;
        bt_device = null;
        device = null;

        isDevicePaired();
    }

    public int getId() { return id; }

    /**
     * Sets the bluetooth address.
     *
     * @param address bluetooth address
     */
    public void setDeviceAddress(String address) {
        // Throws NullPointerException for a null address. Stored in upper case so it can be
        // compared with adapter addresses.
        deviceAddress = address.toUpperCase();
        deviceName = null;
        bt_device = null;
        device = null;

        isDevicePaired();
    }

    /**
     * Gets the device name
     *
     * @return A string containing the device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the device address.
     *
     * @return A string containing the device address.
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Gets a boolean that indicates whether the device is currently connected.
     *
     * @return true if the device is currently connected, otherwise false.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Tests if the device is paired.
     *
     * @return true if is paired, otherwise false.
     */
    public boolean isDevicePaired() {
        searchForDevice();
        return devicePaired;
    }

    /**
     * Sets the device name, searches for the device and starts the connection with it.
     *
     * @param deviceName the device name.
     */
    public void connect(String deviceName) {
        // Sets the name without clearing the address or the cached device, unlike setDeviceName.
        this.deviceName = deviceName;
        searchForDevice();
        connect();
    }

    /**
     * Set the manner the bluetooth is going to receive data, by length.
     */
    public void setLengthBasedStream() {
        // The first stream manager set wins. Later calls to any of the set methods are ignored.
        if (streamManager != null) return;

        streamManager = new BluetoothLengthStreamManager(this);
    }

    /**
     * Set the method of listening to the buffer
     *
     * @param manager the custom stream manager that handles the data
     */
    public void setCustomStreamManager(IStreamManager manager) {
        if (streamManager != null) return;

        streamManager = new BluetoothCustomStreamManager(this, manager);
    }

    /**
     * Set the manner the bluetooth is going to receive data, by terminator, keep terminator is true by default
     *
     * @param terminator the terminator
     */
    public void setTerminatorBasedStream(String terminator) {
        setTerminatorBasedStream(terminator, true);
    }

    /**
     * Set the manner the bluetooth is going to receive data, by terminator, keep terminator is true by default
     *
     * @param terminator the terminator
     */
    public void setTerminatorBasedStream(byte[] terminator) {
        setTerminatorBasedStream(terminator, true);
    }

    /**
     * Set the manner the bluetooth is going to receive data, by terminator
     *
     * @param terminator    the terminator
     * @param keepTerminator true if the created message will store the terminator and discard it otherwise.
     */
    public void setTerminatorBasedStream(String terminator, boolean keepTerminator) {
        if (streamManager != null) return;

        // Terminators of two or more characters use the multi-char manager. Null, empty or
        // one-character terminators go to the one-char manager.
        if (terminator != null && terminator.length() >= 2)
            streamManager = new BluetoothTerminatorCharStreamManager(this, terminator, keepTerminator);
        else
            streamManager = new BluetoothOneCharStreamManager(this, terminator, keepTerminator);
    }

    /**
     * Set the manner the bluetooth is going to receive data, by terminator
     *
     * @param terminator    the terminator
     * @param keepTerminator true if the created message will store the terminator and discard it otherwise.
     */
    public void setTerminatorBasedStream(byte[] terminator, boolean keepTerminator) {
        if (streamManager != null) return;

        streamManager = new BluetoothBytesStreamManager(this, terminator, keepTerminator);
    }

    /**
     * Set the manner the bluetooth is going to receive data by fixed length
     *
     * @param length the length of each segment
     */
    public void setFixedLengthBasedStream(int length) {
        if (streamManager != null) return;

        streamManager = new BluetoothFixedLengthStreamManager(this, length);
    }

    /**
     * Starts to listen data.
     *
     * @throws BlueToothNotConnectedException is thrown if the device is not connected.
     * @throws BluetoothListeningMethodIsNotSetException is thrown if the method that listens to the input stream is not set.
     */
    public void startListening() {

        // Connection is checked first, so a missing stream manager is only reported once
        // connected.
        if (!connected) throw new BlueToothNotConnectedException();

        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();

        streamManager.Listen();
    }

    /**
     * Sends data
     *
     * @param data a string containing the data to be sent
     */
    public void sendData(String data) {

        if (!connected) throw new BlueToothNotConnectedException();
        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();

        streamManager.set(data);
        streamManager.sendData();
    }

    /**
     * Sends data
     *
     * @param data a byte array containing the data
     */
    public void sendData(byte[] data) {

        // Unlike the String overload, this one also requires the device to be paired.
        if (!devicePaired || !connected) throw new BlueToothNotConnectedException();
        if (streamManager == null)
            throw new BluetoothListeningMethodIsNotSetException();

        streamManager.set(data);
        streamManager.sendData();
    }


    /**
     * Gets the paired bluetooth device (may not necessarily be connected).
     *
     * @return A reference of the bluetooth device specified by deviceName or deviceAddress
     * @throws BlueToothNotReadyException if the device is not paired.
     */
    public BluetoothDeviceAddress getBluetoothDevice() {
        if (!devicePaired)
            throw new BlueToothNotReadyException();
        // This can still be null if the search marked the device as paired without setting it.
        return device;
    }

    /**
     * Sets a listener for the data received event.
     *
     * @param listener the listener of the event.
     */
    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        listeners.add(listener);
    }


    /**
     * Call this method before any usage of this API to make sure all required permissions are enabled.
     *
     * @param context the current activity context
     */
    public static void EnablePermission(Context context) {
        // Runtime permission checks exist only from API 23 on. Earlier versions grant them at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissions = new ArrayList<>();

            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH);
            } else {
                Log.d(TAG, "Permission Granted " + Manifest.permission.BLUETOOTH);
            }

            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            } else {
                Log.d(TAG, "Permission Granted " + Manifest.permission.BLUETOOTH_ADMIN);
            }

            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Background location is requested only on API 29 and above. From API 30 the system
            // ignores a request that holds it beside foreground location, so it waits until that
            // is granted.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                    && !permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION) && !permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }

            if (permissions.size() == 0) {
                Log.d(TAG,"No permissions to request ");
                return;
            }

            ((Activity) context).requestPermissions(permissions.toArray(new String[0]), 1414);
        }
    }

    public void invokeDataReceivedEvent(CharArrayWrapper array) {

        for (BluetoothEventListener listener:
                listeners) {
            listener.OnDataReceived(array);
        }
    }

    public void invokeOnConnected() {

        Log.d(TAG, "Connected");

        // Ignores repeat connect callbacks, so listeners hear OnConnected only once per
        // connection.
        if (connected) return;

        connected = true;
        isConnecting = false;

        for (BluetoothEventListener listener:
                listeners) {
            listener.OnConnected();
        }
    }

    public void invokeOnConnectionFailed() {

        Log.d(TAG, "Failed");

        // Reports a failure only while connected or connecting, so a second failure callback is
        // not passed on.
        if (!connected && !isConnecting) return;

        connected = false;
        isConnecting = false;

        for (BluetoothEventListener listener:
                listeners) {
            listener.OnConnectionFailed();
        }
    }

    public void invokeOnScanEnded() {
        for (BluetoothEventListener listener:
                listeners) {
            // Passes the shared static list, not a copy, to every listener.
            listener.OnScanEnded(nearbyDevices);
        }
    }

    /**
     * Static, so it is shared by all helper instances and by every scan.
     */
    protected static LinkedList<BluetoothDeviceAddress> nearbyDevices = new LinkedList<>();

    public abstract boolean scanNearbyDevices();

    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);

    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, String data) {
        // Encodes with the platform default charset.
        writeCharacteristic(characteristic, data.getBytes());
    }

    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);

    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);

    public abstract void subscribe(BluetoothHelperService service);

    public abstract void disconnect();

    public abstract List<BluetoothHelperService> getGattServices();

    public abstract void connect();

    public abstract ITransceiver getTransceiver();

    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();

    protected abstract void searchForDevice();

    public void invokeOnServiceNotFound(String serviceUUID) {
        for (BluetoothEventListener listener:
                listeners) {
            listener.OnServiceNotFound(serviceUUID);
        }
    }

    public void invokeOnCharacteristicNotFound(String serviceUUID, String rx) {
        for (BluetoothEventListener listener:
                listeners) {
            listener.OnCharacteristicNotFound(serviceUUID, rx);
        }
    }

    public void invokeOnCharacteristicChanged(byte[] rawData, BluetoothHelperCharacteristic rx) {
        CharArrayWrapper array = new CharArrayWrapper(rawData);
        for (BluetoothEventListener listener:
                listeners) {
            listener.OnCharacteristicChanged(array, rx);
        }
    }

    public void invokeOnDescriptorNotFound(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        for (BluetoothEventListener listener:
                listeners) {
            listener.OnDescriptorNotFound(serviceUUID, characteristicUUID, descriptorUUID);
        }
    }

    /**
     * Turning off is done directly. Turning on needs the user, so it starts the system request
     * activity, which requires an Activity context or a new-task flag.
     */
    public void enableBluetooth(boolean enabled) {
        if (!enabled && bluetoothAdapter.isEnabled())
            bluetoothAdapter.disable();
        else if (enabled && !bluetoothAdapter.isEnabled())
        {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBluetoothIntent);
        }
    }

    public boolean isBluetoothEnabled() { return bluetoothAdapter.isEnabled(); }
}
