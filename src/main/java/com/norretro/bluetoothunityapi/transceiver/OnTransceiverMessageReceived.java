package com.norretro.bluetoothunityapi.transceiver;

/**
 * Receives the bytes that a transceiver reads, chunk by chunk as they arrive.
 */
public interface OnTransceiverMessageReceived {
    /**
     * A chunk may hold part of a message or several messages. Framing them is the stream manager's
     * job.
     */
    void OnMessageReceived(byte[] bytes);
}
