package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.OnTransceiverMessageReceived;

/**
 * Frames the bytes of the helper's transceiver: received chunks become messages raised through
 * {@link BluetoothHelper#invokeDataReceivedEvent(CharArrayWrapper)}, and data_out is written
 * framed by sendData.
 */
public abstract class BluetoothStreamManager implements OnTransceiverMessageReceived {

    protected BluetoothHelper helper;
    protected ITransceiver transceiver;

    protected byte[] data_out;

    public BluetoothStreamManager(BluetoothHelper helper) {
        this.helper = helper;
        // The helper must already have its transceiver, since the manager registers itself as that
        // transceiver's receiver here.
        this.transceiver = helper.getTransceiver();
        transceiver.setOnMessageReceived(this);
    }

    /**
     * Encodes with the platform default charset, as writeCharacteristic does.
     */
    public void set(String data) {
        data_out = data.getBytes();
    }

    public void set(byte[] data) {
        // Keeps the array given, not a copy.
        data_out = data;
    }

    public void Listen() {
        transceiver.listen();
    }

    /**
     * Writes data_out framed. Call set first.
     */
    public abstract void sendData();

    public void setStopThread(boolean stop) {
        // true stops received bytes from reaching this manager.
        transceiver.stop(stop);
    }

    /**
     * Boxes the first len bytes.
     */
    protected Byte[] toObject(byte[] bytes, int len) {
        Byte[] result = new Byte[len];
        for (int i = 0; i < len; i++)
            result[i] = bytes[i];
        return result;
    }
}
