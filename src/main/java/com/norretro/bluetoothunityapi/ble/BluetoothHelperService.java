package com.norretro.bluetoothunityapi.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Names a GATT service by UUID string and holds the characteristics chosen in it. Two services
 * with the same name are equal, so queued subscriptions to one service merge.
 */
public class BluetoothHelperService {
    private String name;
    /**
     * getCharacteristics returns this list itself, so changes to it show here.
     */
    private List<BluetoothHelperCharacteristic> characteristics;

    public BluetoothHelperService(String name) {
        this.name = name;
        this.characteristics = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    /**
     * Also records this service on the characteristic.
     */
    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Overwrites any service the characteristic named before.
        characteristic.setService(name);
        characteristics.add(characteristic);
    }

    public List<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name is compared, and the characteristics are ignored. Two null names are
        // equal.
        return o instanceof BluetoothHelperService && Objects.equals(name, ((BluetoothHelperService) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
