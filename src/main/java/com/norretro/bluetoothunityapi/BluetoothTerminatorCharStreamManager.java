package com.norretro.bluetoothunityapi;

/**
 * Ends each message with a terminator of two or more characters.
 */
public class BluetoothTerminatorCharStreamManager extends BluetoothBytesStreamManager {

    public BluetoothTerminatorCharStreamManager(BluetoothHelper helper, String terminator, boolean keepTerminator) {
        // Unlike the one-character variant, the terminator must not be null here.
        super(helper, terminator.getBytes(), keepTerminator);
    }
}
