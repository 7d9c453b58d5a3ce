package com.norretro.bluetoothunityapi;

/**
 * The caller's own framing, handed in with
 * {@link BluetoothHelper#setCustomStreamManager(IStreamManager)}.
 */
public interface IStreamManager {
    /**
     * Takes the bytes as they arrive.
     *
     * @return the whole messages that they complete, none or several.
     */
    byte[][] OnDataReceived(byte[] bytes);

    /**
     * @return the bytes to write for one outgoing message.
     */
    byte[] FormatDataToSend(byte[] data);
}
