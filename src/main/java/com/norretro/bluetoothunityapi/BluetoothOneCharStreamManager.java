package com.norretro.bluetoothunityapi;

/**
 * Ends each message with a terminator of one character, or none (null or empty): then each chunk
 * received is one message.
 */
public class BluetoothOneCharStreamManager extends BluetoothBytesStreamManager {

    public BluetoothOneCharStreamManager(BluetoothHelper helper, String terminator, boolean keepTerminator) {
        // Null stays null, and the base class then frames nothing. The string is encoded with the
        // platform default charset.
        super(helper, terminator == null ? null : terminator.getBytes(), keepTerminator);
    }
}
