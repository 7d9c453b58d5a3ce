package com.norretro.bluetoothunityapi;

/**
 * One message handed to the listeners.
 */
public class CharArrayWrapper {
    private byte[] data;

    public CharArrayWrapper(byte[] data) {
        // Keeps the array given, not a copy.
        this.data = data;
    }

    /**
     * Takes a message collected as Byte objects.
     */
    public CharArrayWrapper(Object[] bytes) {
        data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (Byte) bytes[i];
    }

    public byte[] getData() {
        return data;
    }
}
