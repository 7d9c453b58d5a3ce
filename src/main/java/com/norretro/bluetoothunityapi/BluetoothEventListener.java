package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/**
 * The events that a helper raises, implemented by the caller (a Unity proxy) and handed in with
 * {@link BluetoothHelper#setOnDataReceivedListener(BluetoothEventListener)}.
 */
public interface BluetoothEventListener {
    void OnDataReceived(CharArrayWrapper data);

    void OnConnected();

    void OnConnectionFailed();

    /**
     * Raised when a scan ends, with the devices it found.
     */
    void OnScanEnded(List<BluetoothDeviceAddress> devices);

    void OnServiceNotFound(String serviceName);

    /**
     * Also raised at connection for a Tx or Rx characteristic that is missing.
     */
    void OnCharacteristicNotFound(String serviceName, String characteristicName);

    /**
     * Raised both when a subscribed characteristic notifies and when a read of it returns.
     */
    void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic);

    void OnDescriptorNotFound(String serviceName, String characteristicName, String descriptorName);
}
