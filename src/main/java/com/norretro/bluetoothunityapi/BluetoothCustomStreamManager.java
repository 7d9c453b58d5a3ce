/*
 * Hands framing to the caller's IStreamManager in both directions, and raises one data event for
 * each message it returns.
 */
package com.norretro.bluetoothunityapi;

/**
 * Leaves the framing to the caller's {@link IStreamManager}.
 */
public class BluetoothCustomStreamManager extends BluetoothStreamManager {

    private IStreamManager manager;

    public BluetoothCustomStreamManager(BluetoothHelper helper, IStreamManager manager) {
        super(helper);
        this.manager = manager;
    }

    @Override
    public void OnMessageReceived(byte[] bytes) {
        // Messages are raised in array order. An empty array raises no event.
        for (byte[] message : manager.OnDataReceived(bytes))
            helper.invokeDataReceivedEvent(new CharArrayWrapper(message));
    }

    @Override
    public void sendData() {
        transceiver.write(manager.FormatDataToSend(data_out));
    }
}
