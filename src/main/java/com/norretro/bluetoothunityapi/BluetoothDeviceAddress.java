/*
 * Holds a Bluetooth device's name, address and RSSI as passed to the constructor and returns them
 * through getters; no member changes them after construction.
 */
package com.norretro.bluetoothunityapi;

/**
 * Bluetooth wrapper
 */
public final class BluetoothDeviceAddress {

    private String deviceName;
    private String deviceAddress;
    private final int rssi;

    public BluetoothDeviceAddress(String deviceName, String deviceAddress, int rssi) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.rssi = rssi;
    }

    public String getAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gives only the name, without the address, and returns null when the device was built with a
     * null name.
     */
    @Override
    public String toString() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }
}
