/*
 * Sends and parses length-prefixed frames: two 0x55 marker bytes, a big-endian 16-bit length, then
 * that many payload bytes. OnMessageReceived runs a byte-level state machine whose state, length,
 * remaining count and buffer persist between calls, so a frame may arrive split across several
 * chunks. Each complete payload goes to the helper's data-received event. sendData wraps data_out
 * in the same header before writing it to the transceiver.
 */
package com.norretro.bluetoothunityapi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothLengthStreamManager extends BluetoothStreamManager {

    /**
     * States follow the header order: first marker, second marker, high length byte, low length
     * byte, payload.
     */
    private enum STATE {
        PRE1,
        PRE2,
        LENGTH1,
        LENGTH2,
        DATA
    }

    private STATE state;

    private int length;
    private int remaining;

    private List<Byte> messageBuffer;

    public BluetoothLengthStreamManager(BluetoothHelper helper) {
        super(helper);

        this.state = STATE.PRE1;
        this.length = 0;
        this.remaining = 0;
        this.messageBuffer = new ArrayList<>();
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    /**
     * Returns at most len bytes starting at index, clipped to the buffer's end; e.g. buffer length
     * 10, index 7, len 5 yields 3 bytes. A count of zero raises NullPointerException through throw
     * null.
     */
    private byte[] read(byte[] buffer, int index, int len) throws NullPointerException {
        int maxLen = buffer.length - index;
        int lenRead = len;

        if (lenRead >= maxLen)
            lenRead = maxLen;

        if (lenRead == 0)
            throw null;

        return Arrays.copyOfRange(buffer, index, index + lenRead);
    }

    @Override
    public void OnMessageReceived(byte[] bytes) {

        int index = 0;
        byte[] tmp_info = null;

        while(index < bytes.length) {
            try {
                switch (state) {
                    case PRE1:
                        tmp_info = read(bytes, index, 1);

                        // Any other byte leaves the state at PRE1, so bytes before a frame are
                        // skipped one at a time.
                        if (tmp_info[0] == 0x55)
                            state = STATE.PRE2;

                        Log.d(BluetoothHelper.TAG, "State 1 read " + tmp_info[0]);
                        break;
                    case PRE2:
                        tmp_info = read(bytes, index, 1);

                        // On a mismatch the byte is consumed, not retested as a first marker.
                        if (tmp_info[0] == 0x55)
                            state = STATE.LENGTH1;
                        else
                            state = STATE.PRE1;

                        Log.d(BluetoothHelper.TAG, "State 2 read " + tmp_info[0]);
                        break;
                    case LENGTH1:
                        tmp_info = read(bytes, index, 1);

                        // The mask drops the sign extension of a negative byte; e.g. high 0x01 and
                        // low 0x2C give 300.
                        length = (tmp_info[0]<< 8) & 0xff00;
                        state = STATE.LENGTH2;

                        Log.d(BluetoothHelper.TAG, "State 3 " + tmp_info[0]);
                        break;
                    case LENGTH2:
                        tmp_info = read(bytes, index, 1);
                        length |= (tmp_info[0] & 0xff);
                        state = STATE.DATA;

                        remaining = length;

                        messageBuffer.clear();

                        Log.d(BluetoothHelper.TAG, "length read " + length);

                        // A zero-length frame raises no event and returns to marker search.
                        if (this.length == 0)
                            state = STATE.PRE1;
                        break;

                    case DATA:
                        // This may take fewer than remaining bytes when the chunk ends; the rest
                        // is read on later calls.
                        tmp_info = read(bytes, index, remaining);
                        remaining -= tmp_info.length;
                        messageBuffer.addAll(Arrays.asList(toObject(tmp_info, tmp_info.length)));

                        if (remaining == 0) {
                            Log.d(BluetoothHelper.TAG, "Invoking data received");
                            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                            state = STATE.PRE1;
                        }

                        break;
                }

                // Advances by the bytes the current state consumed.
                if (tmp_info != null)
                    index += tmp_info.length;

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendData() {

        int len = data_out.length;

        byte[] aux = new byte[data_out.length + 4];

        aux[0] = 0x55;
        aux[1] = 0x55;
        // High byte first, matching the LENGTH1/LENGTH2 order the parser expects.
        aux[2] = (byte) ((len & 0xff00) >> 8);
        aux[3] = (byte) (len & 0xff);

        System.arraycopy(data_out,0,aux,4,data_out.length);

        transceiver.write(aux);
    }

}
