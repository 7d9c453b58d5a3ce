/*
 * Moves bytes between the classic helper's socket streams and a listener: listen starts one
 * background thread that polls the input stream, and the write methods send straight to the
 * helper's output stream. listen must come after the helper has connected, because it takes the
 * input stream once at that moment. The volatile stopThread flag is shared by the poll loop, the
 * write methods and stop, and errors in the loop or in write set it and report a connection
 * failure through the helper.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SocketTransceiver implements ITransceiver {
    private ClassicBluetoothHelper helper;
    private volatile boolean stopThread;
    private volatile boolean listening;

    private InputStream inputStream;
    private OnTransceiverMessageReceived listener;

    private Thread thread;

    public SocketTransceiver(ClassicBluetoothHelper helper){
        this.helper = helper;
        this.stopThread = false;
        this.listening = false;
    }

    @Override
    public void listen() {
        // Reset even when a thread is already running, so a later listen call cancels a pending
        // stop request.
        stopThread = false;

        if (this.listening){
            return;
        }
        this.listening = true;

        this.inputStream = helper.getInputStream();

         this.thread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[100];
                int size;

                while (!Thread.currentThread().isInterrupted() && !stopThread) {
                    try {
                        // Polls available() with a 10 ms sleep instead of blocking in read, so a
                        // stop request is noticed within about 10 ms while no data arrives.
                        if (inputStream.available() == 0){
                            Thread.sleep(10);
                            continue;
                        }

                        size = inputStream.read(buffer);

                        if (listener != null) {
                            Log.d("BluetoothAPI", "Received " + size);
                            // Copies only the bytes read. The 100-byte buffer is reused, so each
                            // callback carries at most 100 bytes; 250 pending bytes may arrive as
                            // 100, 100 and 50.
                            final byte[] data = Arrays.copyOfRange(buffer, 0, size);
                            listener.OnMessageReceived(data);
                        }
                    } catch (IOException | InterruptedException e1) {
                        Log.e("BluetoothAPI", e1.getMessage());
                        e1.printStackTrace();

                        if (!stopThread){
                            helper.invokeOnConnectionFailed();
                        }
                        // Set after reporting so that the loop ends and the check after it does
                        // not report a second time.
                        stopThread = true;
                    }
                }
                listening = false;

                // Leaving the loop without a stop request, for example by interrupt, also counts
                // as a lost connection.
                if (!stopThread){
                    helper.invokeOnConnectionFailed();
                }
            }
        });
        thread.start();
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    @Override
    public void write(byte b) {
        try {
            helper.getOutputStream().write(b);
        }catch (Exception e){
            // A failed write also ends the listen loop.
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    public Thread getThread(){
        return this.thread;
    }

    @Override
    public void write(byte[] data) {
        try {
            Log.d("BluetoothAPI", "Sending message");
            helper.getOutputStream().write(data);
            Log.d("BluetoothAPI", "Message sent");
        }catch (Exception e){
            Log.e("BluetoothAPI", e.getMessage());
            stopThread = true;
            helper.invokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    @Override
    public void stop(boolean stop) {
        // Passing false does not restart a finished thread; listen has to be called again.
        this.stopThread = stop;
    }
}
