/*
 * Checks each framing mode from both sides: the bytes that sendData("hi") leaves on the module,
 * and the messages delivered when the module notifies given chunks. listening picks the stream on
 * a scanned helper, then connects and starts listening. receive pushes chunks through the module
 * and reads the messages back from the shared listener, so the events of one test accumulate in
 * one list.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Each stream manager frames what the BLE module notifies in chunks, through the helper's
 * CharacteristicTransceiver, and what sendData writes to the module.
 */
public class StreamFramingTest extends BluetoothTestBase {

    private BluetoothHelper listening(Consumer<BluetoothHelper> setStream) throws Exception {
        BluetoothHelper helper = scannedBleHelper();
        setStream.accept(helper);
        connect(helper);
        helper.startListening();
        return helper;
    }

    private List<String> receive(byte[]... chunks) {
        for (byte[] chunk : chunks) bleModule.notifyValue(chunk);
        List<String> messages = new ArrayList<>();
        // The listener records all events, including "connected". Only the "data " lines are kept,
        // with that five-character prefix stripped.
        for (String event : listener.events())
            if (event.startsWith("data ")) messages.add(event.substring(5));
        return messages;
    }

    private List<String> receive(String... chunks) {
        byte[][] bytes = new byte[chunks.length][];
        // The chunks here are ASCII, so each char becomes one byte.
        for (int i = 0; i < chunks.length; i++) bytes[i] = chunks[i].getBytes();
        return receive(bytes);
    }

    @Test
    public void lengthHeaderFramesAcrossChunksAfterAFalseStart() throws Exception {
        BluetoothHelper helper = listening(BluetoothHelper::setLengthBasedStream);

        helper.sendData("hi");
        // The frame is two 0x55 sync bytes, a two-byte big-endian length (0, 2), then the payload.
        assertArrayEquals(new byte[]{0x55, 0x55, 0, 2, 'h', 'i'}, bleModule.written());
        // In the first chunk, 0x55 followed by 0x00 is not a header. The next 0x55 0x55 is, and
        // its length spans chunks: 0x00 then 0x03 gives 3, so "ab" plus "c" makes "abc". Then 0x55
        // 0x55 0 0 frames an empty payload that yields no message, and 0x55 0x55 0 1 'd' gives
        // "d".
        assertEquals(Arrays.asList("abc", "d"), receive(
                new byte[]{0x55, 0x00, 0x55, 0x55, 0x00},
                new byte[]{0x03, 'a', 'b'},
                new byte[]{'c', 0x55, 0x55, 0, 0, 0x55, 0x55, 0, 1, 'd'}));
    }

    @Test
    public void oneCharTerminatorIsKeptByDefault() throws Exception {
        BluetoothHelper helper = listening(h -> h.setTerminatorBasedStream("\n"));

        helper.sendData("hi");
        assertArrayEquals("hi\n".getBytes(), bleModule.written());
        // "cd" stays pending after the first chunk until the second chunk's leading "\n" completes
        // it. Each message keeps its terminator.
        assertEquals(Arrays.asList("ab\n", "cd\n", "e\n"), receive("ab\ncd", "\ne\n"));
    }

    @Test
    public void withNoTerminatorEachChunkIsAMessage() throws Exception {
        BluetoothHelper helper = listening(h -> h.setTerminatorBasedStream((String) null));

        helper.sendData("hi");
        assertArrayEquals("hi".getBytes(), bleModule.written());
        // With no terminator, sent data is written unchanged, and each chunk is delivered whole. A
        // "\n" inside a chunk is plain data.
        assertEquals(Arrays.asList("ab", "c\n"), receive("ab", "c\n"));
    }

    @Test
    public void longTerminatorSplitAcrossChunksIsDropped() throws Exception {
        BluetoothHelper helper = listening(h -> h.setTerminatorBasedStream("\r\n", false));

        helper.sendData("hi");
        assertArrayEquals("hi\r\n".getBytes(), bleModule.written());
        // The trailing "\r" of the first chunk is held until the next chunk's "\n" completes
        // "\r\n". The lone "\r" inside "a\rb" stays in the message, and the terminator is dropped.
        assertEquals(Arrays.asList("a\rb", "c"), receive("a\rb\r", "\nc\r\n"));
    }

    @Test
    public void byteTerminatorIsKeptByDefault() throws Exception {
        BluetoothHelper helper = listening(h -> h.setTerminatorBasedStream(new byte[]{'#', 0}));

        helper.sendData("hi");
        assertArrayEquals(new byte[]{'h', 'i', '#', 0}, bleModule.written());
        // The two-byte terminator is split between chunks, with '#' ending the first chunk and 0
        // starting the second.
        assertEquals(Arrays.asList("a#\0", "b#\0"), receive(new byte[]{'a', '#'}, new byte[]{0, 'b', '#', 0}));
    }

    @Test
    public void fixedLengthFramesAcrossChunks() throws Exception {
        BluetoothHelper helper = listening(h -> h.setFixedLengthBasedStream(3));

        helper.sendData("hi");
        assertArrayEquals("hi".getBytes(), bleModule.written());
        // "ab" plus "cdefg" yields "abc" and "def" with "g" left over, and "hi" completes "ghi".
        // Sending writes "hi" as is, without padding to 3.
        assertEquals(Arrays.asList("abc", "def", "ghi"), receive("ab", "cdefg", "hi"));
    }

    @Test
    public void customManagerFramesBothWays() throws Exception {
        BluetoothHelper helper = listening(h -> h.setCustomStreamManager(new IStreamManager() {
            private String pending = "";

            @Override
            public byte[][] OnDataReceived(byte[] bytes) {
                // The limit -1 keeps a trailing empty part, so the last element is always the
                // unterminated remainder carried into the next call.
                String[] parts = (pending + new String(bytes)).split(";", -1);
                pending = parts[parts.length - 1];
                byte[][] messages = new byte[parts.length - 1][];
                for (int i = 0; i < messages.length; i++) messages[i] = parts[i].getBytes();
                return messages;
            }

            @Override
            public byte[] FormatDataToSend(byte[] data) {
                return ("<" + new String(data) + ">").getBytes();
            }
        }));

        helper.sendData("hi");
        assertArrayEquals("<hi>".getBytes(), bleModule.written());
        // "a;b" emits "a" and keeps "b". The empty chunk emits nothing. ";c;" turns "b;c;" into
        // "b" and "c", leaving "" pending.
        assertEquals(Arrays.asList("a", "b", "c"), receive("a;b", "", ";c;"));
    }
}
