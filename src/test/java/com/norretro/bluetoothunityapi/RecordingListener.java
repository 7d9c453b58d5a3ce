/*
 * Collects each listener callback as a text line in arrival order, guarded by this object's
 * monitor so callback threads and the test thread share one list. await blocks until a given line
 * has arrived or five seconds pass, and events hands back a copy.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.ArrayList;
import java.util.List;

/** Records each event as a line, since Classic events come from the helper's threads. */
class RecordingListener implements BluetoothEventListener {
    private final List<String> events = new ArrayList<>();
    List<BluetoothDeviceAddress> scanned;

    private synchronized void record(String event) {
        events.add(event);
        // Wakes any await at once so it rechecks the list instead of sleeping out its 100 ms
        // slice.
        notifyAll();
    }

    synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Waits up to five seconds for an event. */
    synchronized boolean await(String event) throws InterruptedException {
        // wait(100) releases the monitor so record can run, and the loop rechecks after each
        // wake-up until the deadline.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) wait(100);
        // Returns false on timeout rather than throwing, leaving the assertion to the caller.
        return events.contains(event);
    }

    @Override public void OnDataReceived(CharArrayWrapper data) { record("data " + new String(data.getData())); }
    @Override public void OnConnected() { record("connected"); }
    @Override public void OnConnectionFailed() { record("failed"); }
    /**
     * The list is assigned before recording, so a thread woken by "scan ended" already finds it
     * set.
     */
    @Override public void OnScanEnded(List<BluetoothDeviceAddress> devices) { scanned = new ArrayList<>(devices); record("scan ended"); }
    @Override public void OnServiceNotFound(String service) { record("service not found " + service); }
    @Override public void OnCharacteristicNotFound(String service, String characteristic) { record("characteristic not found " + service + " " + characteristic); }
    @Override public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic c) {
        record("changed " + c.getService() + " " + c.getName() + " " + new String(value.getData()));
    }
    @Override public void OnDescriptorNotFound(String service, String characteristic, String descriptor) { record("descriptor not found"); }
}
