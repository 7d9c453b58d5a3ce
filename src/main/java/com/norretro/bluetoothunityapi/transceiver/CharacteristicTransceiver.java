package com.norretro.bluetoothunityapi.transceiver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.norretro.bluetoothunityapi.BLEBluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothHelper;

/**
 * The BLE transceiver. Bytes notified on the Rx characteristic are handed in by the helper's GATT
 * callback, and writes go to the Tx characteristic.
 */
public class CharacteristicTransceiver implements ITransceiver {
    private BLEBluetoothHelper helper;
    private boolean stopThread;

    private OnTransceiverMessageReceived listener;

    public CharacteristicTransceiver(BLEBluetoothHelper helper) {
        this.helper = helper;
        // Starts stopped, so nothing reaches the listener before listen().
        this.stopThread = true;
    }

    @Override
    public void listen() {
        stopThread = false;
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    /**
     * Called from the GATT callback thread. Bytes that arrive while not listening are dropped.
     */
    public void InvokeMessageReceived(byte[] data) {
        // The listener is null until a stream manager registers.
        if (stopThread || listener == null) return;

        Log.d("BluetoothAPI", "Received " + data.length);
        listener.OnMessageReceived(data);
    }

    @Override
    public void write(byte b) {
        // A single byte goes out as a one-byte write.
        write(new byte[]{b});
    }

    @Override
    @SuppressLint("MissingPermission")
    public void write(byte[] bytes) {
        // Looked up on every write, so the characteristic found at connection is the one used.
        BluetoothGattCharacteristic characteristic = helper.getTxCharacteristic();
        // With no Tx characteristic, sendData throws, as the BLE tests check.
        if (characteristic == null) throw new BluetoothHelper.BluetoothTransmissionCharacteristicNotSetException();

        characteristic.setValue(bytes);
        // A rejected write is only logged, and no exception reaches the caller.
        if (!helper.getGatt().writeCharacteristic(characteristic)) {
            Log.d("BluetoothAPI", "Writing failed");
        }
    }

    @Override
    public void stop(boolean stop) {
        this.stopThread = stop;
    }
}
