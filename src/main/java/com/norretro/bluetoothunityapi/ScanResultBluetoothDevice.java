/*
 * Pairs a found BluetoothDevice with a signal strength that can be updated, and compares entries
 * by address alone.
 */
package com.norretro.bluetoothunityapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A device with the RSSI it was last seen at. Two sightings of the same address are equal.
 */
public class ScanResultBluetoothDevice {
    private BluetoothDevice device;
    private int rssi;

    public ScanResultBluetoothDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        // RSSI and name are ignored. The address comparison is exact and case-sensitive, so in a
        // hash set a later sighting of the same address equals the earlier entry.
        return o instanceof ScanResultBluetoothDevice && getAddress().equals(((ScanResultBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal entries share a hash.
        return getAddress().hashCode();
    }
}
