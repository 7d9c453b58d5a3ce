package com.norretro.bluetoothunityapi.transceiver;

/**
 * Moves raw bytes to and from the connected device. Received bytes reach the listener between
 * listen() and stop(true).
 */
public interface ITransceiver {
    void listen();

    void setOnMessageReceived(OnTransceiverMessageReceived listener);

    void write(byte b);

    void write(byte[] bytes);

    /**
     * true stops delivery to the listener.
     */
    void stop(boolean stop);
}
