/*
 * Splits received bytes into messages that end in a terminator byte sequence, and appends that
 * terminator to each message sent. Incoming bytes are copied one at a time into a growing buffer.
 * After each byte the tail of the buffer is compared with the terminator, so a terminator split
 * across chunks is still found. Each complete message goes to helper.invokeDataReceivedEvent.
 */
package com.norretro.bluetoothunityapi;

import java.util.Arrays;

/**
 * Ends each message with a terminator, which may arrive split across chunks. With no terminator
 * (null or empty) each chunk received is one message.
 */
public class BluetoothBytesStreamManager extends BluetoothStreamManager {

    private byte[] terminator;
    private boolean keepTerminator;

    private byte[] buffer;
    private int size;

    public BluetoothBytesStreamManager(BluetoothHelper helper, byte[] terminator, boolean keepTerminator) {
        super(helper);

        // A null terminator becomes an empty array, so the empty check below covers both cases and
        // sendData appends nothing.
        this.terminator = terminator == null ? new byte[0] : terminator;
        this.keepTerminator = keepTerminator;
        this.buffer = new byte[64];
        this.size = 0;
    }

    @Override
    public void OnMessageReceived(byte[] bytes) {
        if (terminator.length == 0) {
            helper.invokeDataReceivedEvent(new CharArrayWrapper(bytes));
            return;
        }

        for (byte b : bytes) {
            // The buffer doubles when full, for example 64 to 128 bytes, so a message of any
            // length fits.
            if (size == buffer.length)
                buffer = Arrays.copyOf(buffer, size * 2);
            buffer[size++] = b;

            if (endsWithTerminator()) {
                // With terminator "\r\n" and no keep, the chunks "ab\r" then "\n" give size 4 and
                // the message "ab".
                byte[] message = Arrays.copyOf(buffer, keepTerminator ? size : size - terminator.length);
                // Only the count is reset, so the grown buffer is reused for the next message.
                size = 0;
                helper.invokeDataReceivedEvent(new CharArrayWrapper(message));
            }
        }
    }

    private boolean endsWithTerminator() {
        if (size < terminator.length) return false;

        for (int i = 0; i < terminator.length; i++) {
            if (buffer[size - terminator.length + i] != terminator[i]) return false;
        }
        return true;
    }

    @Override
    public void sendData() {
        byte[] aux = Arrays.copyOf(data_out, data_out.length + terminator.length);
        System.arraycopy(terminator, 0, aux, data_out.length, terminator.length);

        transceiver.write(aux);
    }
}
