package com.norretro.bluetoothunityapi;

/**
 * Raises one message for each length bytes received, across chunks. Data is sent as it is.
 */
public class BluetoothFixedLengthStreamManager extends BluetoothStreamManager {

    private byte[] buffer;
    private int size;

    public BluetoothFixedLengthStreamManager(BluetoothHelper helper, int length) {
        super(helper);

        // A length of 0 leaves no room for the first byte, so length must be positive.
        this.buffer = new byte[length];
        this.size = 0;
    }

    @Override
    public void OnMessageReceived(byte[] bytes) {
        for (byte b : bytes) {
            // A partial message carries over between chunks. With length 2, the chunks "h" and "i"
            // raise "hi" once.
            buffer[size++] = b;

            if (size == buffer.length) {
                // Cloned because the buffer is refilled for the next message.
                helper.invokeDataReceivedEvent(new CharArrayWrapper(buffer.clone()));
                size = 0;
            }
        }
    }

    @Override
    public void sendData() {
        transceiver.write(data_out);
    }
}
