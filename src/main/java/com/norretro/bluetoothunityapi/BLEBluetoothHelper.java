/*
 * Implements the helper's Bluetooth Low Energy side: an 8-second scan gathers named devices into a
 * list, then a static shared list, which searchForDevice searches by name or address. connect
 * opens a GATT connection with a 10-second timeout and a two-attempt budget, after which the GATT
 * callback rebuilds the peripheral's service list, requests a larger MTU and starts subscribing.
 * Subscription follows one of two paths: queued user services are turned into a FIFO of
 * characteristics whose notify/indicate descriptors are written one at a time, each write's
 * completion starting the next; otherwise a tx/rx pair is resolved from user-set characteristics
 * or known serial services. Incoming values go either to invokeOnCharacteristicChanged or to the
 * transceiver, depending on whether streamManager is set.
 */
package com.norretro.bluetoothunityapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * Tried first by the serial fallback; its first characteristic serves as both tx and rx.
     */
    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Used as tx when the ADA service is found, without enabling notifications on it.
     */
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Subscribed as rx in the ADA fallback, through a descriptor write.
     */
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Checked only when the PORT_UUID service is absent.
     */
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor looked up on every characteristic being subscribed; writing the enable-indication
     * or enable-notification value to it turns updates on.
     */
    private final UUID ADA_CONFIG_CHAR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Last serial fallback; like PORT_UUID, its first characteristic is used for both directions.
     */
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");

    /**
     * Set by connect, replaced in onServicesDiscovered, and nulled by the timeout runnable and
     * disconnect; connect reads a non-null value as an attempt still pending.
     */
    private BluetoothGatt gatt;

    /**
     * Created in BTinit; it receives notification bytes only while streamManager is non-null.
     */
    private CharacteristicTransceiver transceiver;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * Results of the running scan, cleared when a scan starts and copied out when it stops.
     */
    private LinkedList<ScanResultBluetoothDevice> bleDevices;

    /**
     * Every service and characteristic of the connected peripheral, rebuilt on each discovery and
     * cleared on failure or disconnect; getGattServices hands out this same list.
     */
    private List<BluetoothHelperService> peripheralServices;

    /**
     * Services the caller asked for before connecting; cleared once the pending queue drains.
     */
    private LinkedList<BluetoothHelperService> services;

    /**
     * FIFO of characteristics still to subscribe; only one descriptor write is started at a time
     * and onDescriptorWrite pops the next.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;

    /**
     * Stops a repeated STATE_CONNECTED callback from starting a second discovery; reset on
     * connect, on STATE_CONNECTING and when discovery completes.
     */
    private boolean discoveringServices;

    /**
     * When either of these is set, startSubscription takes the serial path, even if services were
     * queued.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private BluetoothHelperCharacteristic cRxCharacteristic;

    /**
     * Connection attempts left; set to 2 by a fresh connect and decremented by each timeout.
     */
    private int retries;

    /**
     * Static, so a finished scan's results outlive this instance; searchForDevice only sees what
     * the last completed scan copied here.
     */
    private static LinkedList<ScanResultBluetoothDevice> sharedBleDevices = new LinkedList<>();

    @SuppressLint("MissingPermission")
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            processResult(result);
        }

        // Devices with no name are dropped. Duplicates are found with indexOf, so equality of
        // ScanResultBluetoothDevice decides identity, and the new RSSI is averaged with the stored
        // one. Example: stored -70, new -60 gives (-60 + -70) / 2 = -65. Each new reading weighs
        // half, so this is not a mean of all readings, and integer division truncates toward zero
        // (-131 / 2 = -65).
        private void processResult(ScanResult result) {
            Log.d("BluetoothAPI", "found device ...");
            BluetoothDevice device = result.getDevice();
            ScanResultBluetoothDevice bDevice = new ScanResultBluetoothDevice(device, result.getRssi());
            Log.d("BluetoothAPI", "found device [" + device.getName() + "]");

            if (device.getName() == null) {
                return;
            }

            int index = bleDevices.indexOf(bDevice);
            if (index == -1) {
                bleDevices.add(bDevice);
            }
            else {
                bleDevices.get(index).setRssi((result.getRssi() + bleDevices.get(index).getRssi()) / 2);
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d("BluetoothAPI", "onConnectionStateChange " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothAPI", "onConnectionStateChange failed");
                gatt.disconnect();
                gatt.close();

                invokeOnConnectionFailed();
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED && !discoveringServices) {
                discoveringServices = true;
                // Asks for a shorter connection interval before the discovery and subscription
                // traffic that follows.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                Log.d("BluetoothAPI", "Discovering services " + gatt.getServices().size());
                // Blocks this callback thread for 500 ms before checking for cached services. If
                // any are already present, discovery is skipped and onServicesDiscovered is called
                // directly, with status known to be GATT_SUCCESS here.
                try { Thread.sleep(500); } catch (InterruptedException e) { Log.e("BluetoothAPI", e.getMessage()); }
                if (gatt.getServices().size() != 0) {
                    onServicesDiscovered(gatt, status);
                }
                else if (!gatt.discoverServices()) {
                    Log.w("BluetoothAPI", "Unable to discover services");
                    gatt.disconnect();
                    gatt.close();

                    invokeOnConnectionFailed();
                }
                else {
                    Log.d("BluetoothAPI", "Discovering services started");
                }


            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED && (connected || isConnecting)) {
                gatt.disconnect();
                gatt.close();

                // Clears the stale service list so getGattServices does not report a peripheral
                // that is gone.
                peripheralServices.clear();
                invokeOnConnectionFailed();
            }
            else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d("BluetoothAPI", "Connecting");
                discoveringServices = false;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            BLEBluetoothHelper.this.discoveringServices = false;
            BLEBluetoothHelper.this.gatt = gatt;

            Log.d("BluetoothAPI", "onServicesDiscovered");
            peripheralServices.clear();

            if (gatt.getServices().size() == 0) {
                Log.w("BluetoothAPI", "no services discovered, disconnecting");

                if (!refreshDeviceCache(gatt)) {
                    Log.w("BluetoothAPI", "failed to refresh cache");
                }

                gatt.disconnect();
                gatt.close();

                peripheralServices.clear();
                invokeOnConnectionFailed();
                return;
            }

            for (BluetoothGattService gattService : gatt.getServices()) {
                Log.d("BluetoothAPI", gattService.getUuid().toString());

                // Only UUID strings are stored, so later lookups have to resolve them against gatt
                // again.
                BluetoothHelperService service = new BluetoothHelperService(gattService.getUuid().toString());

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    service.addCharacteristic(new BluetoothHelperCharacteristic(gattCharacteristic.getUuid().toString()));
                }

                peripheralServices.add(service);
            }

            Log.d("BluetoothAPI", "Services Count " + services.size());
            Log.d("BluetoothAPI", "Total Services Count " + peripheralServices.size());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The MTU result comes back later in onMtuChanged; the 500 ms sleep gives it
                    // time before subscription writes start, but the result is not awaited.
                    gatt.requestMtu(512);
                    Thread.sleep(500);
                } catch (InterruptedException e) { }

                startSubscription(gatt);
            }
            else {
                Log.d("BluetoothAPI", "onServicesDiscovered failed");
                gatt.disconnect();
                gatt.close();

                invokeOnConnectionFailed();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Log.d("BluetoothAPI", "CHANGED!! " + characteristic.getValue().length);
            if (streamManager==null) {
                BluetoothHelperCharacteristic blc = new BluetoothHelperCharacteristic();
                blc.setService(characteristic.getService().getUuid().toString());
                blc.setName(characteristic.getUuid().toString());
                invokeOnCharacteristicChanged(characteristic.getValue(), blc);
            } else {
                if (transceiver!= null)
                    transceiver.InvokeMessageReceived(characteristic.getValue());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothAPI", "onMtuChanged failed");
                gatt.disconnect();
                gatt.close();

                invokeOnConnectionFailed();
            }
            else {
                Log.d("BluetoothAPI", "MTU changed successfully");
            }
        }

        // Example: with one queued service and neither tx nor rx set, the queued services are
        // subscribed. If either cTx or cRx is set, or nothing was queued, the serial path is used.
        private void startSubscription(BluetoothGatt gatt) {
            Log.d("BluetoothAPI", "Ready to subscribe");
            if (services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null){
                subscribeToSelectedServices(gatt);
            }
            else {
                subscribeToSerialServices(gatt);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.d("BluetoothAPI","Characteristic read");

            BluetoothHelperCharacteristic blc = new BluetoothHelperCharacteristic();
            blc.setService(characteristic.getService().getUuid().toString());
            blc.setName(characteristic.getUuid().toString());

            invokeOnCharacteristicChanged(characteristic.getValue(), blc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("BluetoothAPI", "Subscription Completed " + status);

            subscribeSingleCharacteristics(gatt);
        }
    };

    /**
     * Runs 8 s after scanNearbyDevices. It stops the scan, flushes buffered results, replaces both
     * the static shared list and nearbyDevices with this scan's results, re-checks the target
     * device and reports that the scan ended.
     */
    private Runnable scanningRunnable = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            isScanning = false;
            Log.d("BluetoothAPI", "Stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            // Clearing first means the shared list holds only the latest scan, never a merge of
            // past ones.
            sharedBleDevices.clear();
            nearbyDevices.clear();

            sharedBleDevices.addAll(bleDevices);
            Log.d("BluetoothAPI", "found " + sharedBleDevices.size() + " devices");
            for (ScanResultBluetoothDevice d : sharedBleDevices){
                nearbyDevices.add(new BluetoothDeviceAddress(d.getName(), d.getAddress(), d.getRssi()));
            }
            isDevicePaired();
            invokeOnScanEnded();
        }
    };

    /**
     * Runs 10 s after each connect call. If still connecting, it uses up one retry and closes and
     * nulls gatt so connect's guard admits the retry. With retries starting at 2, the first
     * timeout leaves 1 and reconnects, and the second leaves 0 and reports failure: at most two
     * attempts. Any exception, such as gatt already nulled by disconnect(), is swallowed without a
     * report.
     */
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnecting) return;

            retries--;

            try {
                gatt.disconnect();
                gatt.close();

                gatt = null;

                if (retries > 0) {
                    connect();
                }
                else {
                    invokeOnConnectionFailed();
                }
            }
            catch (Exception e) {}
        }
    };

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @SuppressLint("MissingPermission")
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {
            if (cRxCharacteristic != null || cTxCharacteristic != null) {
                if (cTxCharacteristic != null) {
                    BluetoothGattService tService = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));
                    if (tService != null){
                        txCharacteristic = tService.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));
                        if (txCharacteristic == null) invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                    } else {
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                    }
                }
                if (cRxCharacteristic != null ) {
                    BluetoothGattService tService = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));
                    if (tService != null) {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, tService, GetUUIDFromString(cRxCharacteristic.getName()));
                    } else {
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                    }
                }
            } else {
                // Just Subscribe
                BluetoothGattService serialService = gatt.getService(PORT_UUID);
                if (serialService != null) {
                    txCharacteristic = serialService.getCharacteristics().get(0);
                    rxCharacteristic = txCharacteristic;

                    // Enables notifications on the local side only; no descriptor is written for
                    // this service.
                    gatt.setCharacteristicNotification(txCharacteristic, true);

                }
                else {
                    BluetoothGattService gattService = gatt.getService(ADA_SERVICE_UUID);
                    if (gattService != null) {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, gattService, ADA_DATA_IN_CHAR);
                        txCharacteristic = gattService.getCharacteristic(ADA_DATA_OUT_CHAR);
                    } else {
                        BluetoothGattService robotService = gatt.getService(DF_ROBOT_SERVICE_UUID);
                        if (robotService != null){
                            txCharacteristic = robotService.getCharacteristics().get(0);
                            rxCharacteristic = txCharacteristic;

                            gatt.setCharacteristicNotification(txCharacteristic, true);
                        } else {
                            Log.d("BluetoothAPI", "Not subscribing");
                        }
                    }
                }
            }

            // Reached even when a lookup failed or no known service matched, so callers may get
            // connected with tx or rx still null.
            invokeOnConnected();
        }
        catch (Exception e) {
            Log.d("BluetoothAPI", e.getMessage());
            gatt.disconnect();
            gatt.close();

            invokeOnConnectionFailed();
        }
    }

    /**
     * Calls a public no-argument method named refresh on the gatt object by reflection and returns
     * its boolean result. If the method is missing or the call throws, it returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e("BluetoothAPI", "An exception occurred while refreshing device", e);
            return false;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(BluetoothGatt gatt, BluetoothGattService gattService, UUID characteristicUUID){
        BluetoothGattCharacteristic c = gattService.getCharacteristic(characteristicUUID);
        if (c == null) {
            invokeOnCharacteristicNotFound(gattService.getUuid().toString(), characteristicUUID.toString());
        } else {
            gatt.setCharacteristicNotification(c, true);

            BluetoothGattDescriptor descriptor = c.getDescriptor(ADA_CONFIG_CHAR);
            if (descriptor != null) {
                int property = c.getProperties();

                if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                else if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        return c;
    }

    @SuppressLint("MissingPermission")
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        try {
            for (BluetoothHelperService service : services) {
                subscribeBleService(service);
            }

            subscribeSingleCharacteristics(gatt);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("BluetoothAPI", e.getMessage());

            gatt.disconnect();
            gatt.close();

            invokeOnConnectionFailed();
        }
    }

    /**
     * Uses the gatt field rather than a parameter, so it needs gatt set by onServicesDiscovered or
     * connect. It only adds to the pending queue; the subscribing itself happens in
     * subscribeSingleCharacteristics.
     */
    private void subscribeBleService(BluetoothHelperService service) {
        Log.d("BluetoothAPI", "Service Name : " + service.getName());
        BluetoothGattService gService = gatt.getService(GetUUIDFromString(service.getName()));
        if (gService == null){
            Log.d("BluetoothAPI", "service is null");
            invokeOnServiceNotFound(service.getName());
            return;
        }

        for (BluetoothHelperCharacteristic c : service.getCharacteristics()) {
            Log.d("BluetoothAPI", c.getName());
            BluetoothGattCharacteristic gCharacteristic = gService.getCharacteristic(GetUUIDFromString(c.getName()));
            if (gCharacteristic == null) {
                Log.d("BluetoothAPI", "characteristic is null");
                // The not-found event names the service stored on the characteristic, which can
                // differ from the service name being searched.
                invokeOnCharacteristicNotFound(c.getService(), c.getName());
            } else {
                Log.d("BluetoothAPI", "Adding " + c.getName());
                pendingCharacteristics.add(gCharacteristic);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {
        // The empty queue is the end of every chain, including a subscribe made after connecting,
        // so invokeOnConnected can run again then.
        if (pendingCharacteristics.size() == 0){
            Log.d("BluetoothAPI", "Done subscribing ... " + connected);
            services.clear();
            invokeOnConnected();
            return;
        }
        Log.d("BluetoothAPI", "Subscribing...");

        BluetoothGattCharacteristic characteristic = pendingCharacteristics.poll();

        Log.d("BluetoothAPI", "Subscribing to : " + characteristic.getUuid().toString());

        // Sets write-with-response on every characteristic subscribed through this queue.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ADA_CONFIG_CHAR);
        if (descriptor != null) {
            Log.d("BluetoothAPI", "descr uuid : " + descriptor.getUuid().toString());
            int property = characteristic.getProperties();
            if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("BluetoothAPI", "indication : " + descriptor.getUuid().toString());
            }
            else if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("BluetoothAPI", "notification : " + descriptor.getUuid().toString());
            } else {
                subscribeSingleCharacteristics(gatt);
            }
        } else {
            subscribeSingleCharacteristics(gatt);
        }
    }

    @Override
    protected void BTinit() {
        super.BTinit();
        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean scanNearbyDevices() {
        if (isScanning) return false;

        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        isScanning = true;
        Log.d("BluetoothAPI", "Preparing scanning");
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        bleDevices.clear();

        Log.d("BluetoothAPI", "Start scanning");
        bluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
        Log.d("BluetoothAPI", "Scan started");
        new Handler().postDelayed(scanningRunnable, 8000);
        return true;
    }

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        throw new MethodNotSupportedException();
    }

    @Override
    protected void searchForDevice() {
        devicePaired = false;
        device = null;

        if (deviceName == null && deviceAddress == null) return;
        if (bluetoothAdapter == null) return;

        Iterator<ScanResultBluetoothDevice> iterator = sharedBleDevices.iterator();
        ScanResultBluetoothDevice device;
        while(iterator.hasNext()) {
            device = iterator.next();

            if (deviceName != null) {
                // getName is not null here because processResult drops unnamed devices before they
                // reach the shared list.
                if (device.getName().equals(deviceName)) {
                    bt_device = device;
                    devicePaired = true;
                    break;
                }
            }
            else {
                if (device.getAddress().equals(deviceAddress)) {
                    bt_device = device;
                    devicePaired = true;
                    break;
                }
            }
        }

        if (devicePaired) this.device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
    }

    @Override
    @SuppressLint("MissingPermission")
    public void connect() {
        if (connected) return;
        // A reconnect from the timeout, which has closed the gatt, is allowed while isConnecting is
        // set and retries remain; a call while an attempt is pending is ignored, and a fresh call
        // resets the budget to 2.
        if (isConnecting && (retries <= 0 || gatt != null)) return;

        if (!isConnecting) {
            retries = 2;
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        if (!devicePaired) {
            throw new BlueToothNotReadyException();
        }

        connected = false;
        Log.d("BluetoothAPI", "Connecting " + retries);
        isConnecting = true;
        discoveringServices = false;

        // Before API 23 connectGatt has no transport argument; from then on, LE transport is
        // forced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback);
        }
        else {
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        // Every call posts a new timeout, including retries made by the timeout itself.
        new Handler().postDelayed(connectionRunnable, 10000);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void disconnect() {
        connected = false;
        peripheralServices.clear();

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            Log.d("BluetoothAPI", "Disconnected");
        }

        gatt = null;
        device = null;
        bt_device = null;
        this.deviceName = null;
        this.deviceAddress = null;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Null before a connection, after a timeout and after disconnect.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        if (!connected) {
            if (services.contains(service)) return;
            services.add(service);
        }
        else {
            subscribeBleService(service);
            subscribeSingleCharacteristics(gatt);
        }
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        // Merges into an already queued service with the same identity so its characteristics
        // build up, then subscribes the service, which queues it only once when not connected.
        BluetoothHelperService service = new BluetoothHelperService(bluetoothHelperCharacteristic.getService());
        // Reuses the queued service with the same identity so that its characteristics accumulate
        // on one object.
        if (services.contains(service)) {
            service = services.get(services.indexOf(service));
        }
        service.addCharacteristic(bluetoothHelperCharacteristic);

        subscribe(service);
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic, byte[] msg) {
        if (!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService gattService = gatt.getService(GetUUIDFromString(bluetoothHelperCharacteristic.getService()));
        if (gattService == null) throw new ServiceNotFoundException();

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GetUUIDFromString(bluetoothHelperCharacteristic.getName()));
        if (characteristic == null) throw new CharacteristicNotFoundException();

        characteristic.setValue(msg);
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.d("BluetoothAPI", "Writing failed");
        }
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        if (!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService gattService = gatt.getService(GetUUIDFromString(bluetoothHelperCharacteristic.getService()));
        if (gattService == null) throw new ServiceNotFoundException();

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(GetUUIDFromString(bluetoothHelperCharacteristic.getName()));
        if (characteristic == null) throw new CharacteristicNotFoundException();

        Log.d("BluetoothAPI", "Reading characteristic [" + bluetoothHelperCharacteristic.getName() + "]");
        if (!gatt.readCharacteristic(characteristic)) {
            Log.d("BluetoothAPI", "Reading failed");
        }
    }

    // 4-digit short UUIDs are expanded with the Bluetooth base UUID
    private static UUID GetUUIDFromString(String sUUID){
        if (sUUID == null) return null;
        String suuid = sUUID.toLowerCase();
        // Example: "2A37" becomes "2a37" and expands to "00002a37-0000-1000-8000-00805f9b34fb".
        // Any other length is parsed as a full UUID and throws IllegalArgumentException if
        // malformed; null returns null.
        if (suuid.length()==4){
            return UUID.fromString("0000"+suuid+"-0000-1000-8000-00805f9b34fb");
        } else {
            return UUID.fromString(suuid);
        }
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        this.cTxCharacteristic = bluetoothHelperCharacteristic;
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic bluetoothHelperCharacteristic) {
        this.cRxCharacteristic = bluetoothHelperCharacteristic;
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        return this.peripheralServices;
    }
}
