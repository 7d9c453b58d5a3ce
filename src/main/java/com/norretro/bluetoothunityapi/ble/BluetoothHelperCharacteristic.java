package com.norretro.bluetoothunityapi.ble;

/**
 * Names a GATT characteristic and its service by UUID strings, full or 4-digit.
 */
public class BluetoothHelperCharacteristic {
    private String name;
    /**
     * Null until setService, or until BluetoothHelperService.addCharacteristic sets it.
     */
    private String service;

    public BluetoothHelperCharacteristic() {
    }

    public BluetoothHelperCharacteristic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
