/*
 * Drives one Bluetooth LE peripheral from an Android Activity: it finds the adapter, scans for
 * named devices, connects over GATT, sends writes, reads and notification toggles, and collects
 * notification payloads per characteristic. Scan results arrive through the legacy LE scan
 * callback into mDevicesFound, and a connection is opened by list index, by address, or
 * automatically when scanAndConnectToDevice's name shows up. After connecting, service discovery
 * sets the ready flag when one of three known services is present. Every GATT request goes through
 * one FIFO queue whose head is the only request in flight, and each read, write or
 * descriptor-write callback pops that head and starts the next. The queue, its busy flag and the
 * notification tables are shared between app calls and binder-thread callbacks and are guarded by
 * this controller's monitor; initialize must run before anything else, because it stores the
 * activity and the adapter.
 */
package com.lanraria.legends;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Public methods take 16-bit service and characteristic ids such as 0xFF00, which createUUID
 * expands to full UUIDs, while callbacks reduce UUIDs back to those ids with UUIDToInt.
 */
public class ToystationController {
    /**
     * Request code for the enable-Bluetooth dialog; the Activity's result handler receives it with
     * the user's answer.
     */
    private int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayList<BluetoothDevice> mDevicesFound;
    /**
     * When non-null, the scan callback connects to the first newly found device whose name equals
     * this value exactly.
     */
    private String mAutoConnectDeviceName;
    /**
     * Open GATT client, assigned inside connectToDevice's UI-thread runnable and set to null again
     * by disconnectFromDevice; the public request methods refuse to run while it is null.
     */
    private BluetoothGatt mActivePeripheral;
    /**
     * Lets the runnable posted by connectToDevice read the device after that method has returned.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Set only by onServicesDiscovered and cleared on disconnect, so isConnected stays false
     * between the link coming up and discovery finishing.
     */
    private boolean mbDeviceReady;

    /**
     * createUUID(0xFF00) gives 0000ff00-0000-1000-8000-00805f9b34fb.
     */
    private UUID mBTLEServiceLEDUUID = createUUID(0xFF00);
    private UUID mBTLEServiceScannerUUID = createUUID(0xFF10);
    /**
     * The lower 64 bits here differ from the standard base, yet compareUUID looks only at the
     * upper 32 bits, so this still matches the 0x180F battery service reported by the device.
     */
    private UUID mBTLEServiceBatteryUUID = UUID.fromString("0000180f-0000-0000-0000-000000000000");

    /**
     * Holds the last successful 0x2A19 read as an unsigned byte; it is 0 until the first read
     * completes.
     */
    int miBatteryLevel;

    /**
     * Keyed by short characteristic id (0xff14 and so on); each value is the list of payloads
     * received for that id, oldest first.
     */
    private HashMap<Integer,ArrayList<ByteArrayList>> mNotificationMap;

    private BluetoothLeScanner mLEScanner;
    private ScanSettings mScanSettings;
    private List<ScanFilter> mScanFilters;
    private ScanCallback mScanCallback;

    Activity mActivity;

    /**
     * The body is empty, so the messages built for Log throughout this class are not emitted
     * anywhere.
     */
    private void Log(String m)
    {
    }

    // Initializer
    public void initialize(Activity activity) {
        Log("Build version SDK: " + Build.VERSION.SDK_INT);
        mActivity = activity;

        // Use this check to determine whether BLE is supported on the device.
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Execution continues even without LE support; the adapter checks below and in later
            // calls decide what can run.
            Log("No BTLE feature on the device!");
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);

        // Can be null on hardware without Bluetooth, which the null checks in the scan and connect
        // methods cover.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The dialog is asynchronous: initialize does not wait for the user, so the adapter
            // may still be off when it returns, and readyToConnect reports the later state.
            mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        mbDeviceReady = false;
        // A fresh table map per initialize; disconnectFromDevice clears it rather than replacing
        // it.
        mNotificationMap = new HashMap<Integer,ArrayList<ByteArrayList>>();
        Log("BluetoothManager allocated!");
    }

    public boolean readyToConnect()
    {
        boolean bReady = true;
        // Reads the adapter initialize stored, so initialize must have found an adapter first.
        if (mBluetoothAdapter.getState() != mBluetoothAdapter.STATE_ON) {
            Log ("State = " + String.valueOf(mBluetoothAdapter.getState()));
            bReady = false;
        }
        return bReady;
    }

    // method: scanning for devices
    public boolean scanForDevices()
    {
        if (mBluetoothAdapter == null)
            return false;

        // Any current connection is dropped before scanning so that results are not mixed with a
        // live link.
        if (mActivePeripheral != null) {
            disconnectFromDevice();
        }

        if (mBluetoothAdapter.getState() != mBluetoothAdapter.STATE_ON) {
            Log("BluetoothAdapter not initialized properly!");
            Log ("State = " + String.valueOf(mBluetoothAdapter.getState()));
            return false;
        }

        // The same list object is reused, so a reference obtained earlier from getDevicesFound is
        // emptied here and then refilled by the scan.
        if (mDevicesFound == null) {
            mDevicesFound = new ArrayList<BluetoothDevice>();
        } else {
            mDevicesFound.clear();
        }

        scanForPeripheralsWithServices();

        // The result is false in every case, so it does not signal that scanning began; found
        // devices show up in getDevicesFound as the callback adds them.
        return false;
    }

    void scanForPeripheralsWithServices() {
        startScan();
    }

    private void startScan(){
        // Scanning keeps running until stopScan, which only connectToDevice calls, so the list
        // keeps growing while no connection is made.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    public boolean scanAndConnectToDevice(String deviceName){
        if (mBluetoothAdapter == null)
            return false;

        if (mActivePeripheral != null)
        {
            disconnectFromDevice();
        }

        if (mBluetoothAdapter.getState() != mBluetoothAdapter.STATE_ON) {
            Log("CoreBluetooth not initialized properly!");
            Log ("State = " + mBluetoothAdapter.getState());
            return false;
        }

        // Set before the scan starts, so didDiscoverPeripheral can connect as soon as a matching
        // name is seen.
        mAutoConnectDeviceName = deviceName;

        if (mDevicesFound == null) {
            mDevicesFound = new ArrayList<BluetoothDevice>();
        } else {
            mDevicesFound.clear();
        }

        scanForPeripheralsWithServices();

        return false;
    }

    public ArrayList<BluetoothDevice> getDevicesFound() {
        return mDevicesFound;
    }

    public boolean findAndConnectToDeviceByIndex(int peripheralIndex){

        if (mBluetoothAdapter == null)
            return false;

        if (mActivePeripheral != null)
        {
            disconnectFromDevice();
        }

        // mDevicesFound is created only by the scan methods, so one of them must have run before a
        // device can be picked by index.
        if (peripheralIndex < mDevicesFound.size())
        {
            BluetoothDevice p = mDevicesFound.get(peripheralIndex);
            String peripheralAddress = p.getAddress();
            Log("Connecting to peripheral with address : " + peripheralAddress);
            connectToDevice(p);
            return true;
        }
        return false;
    }

    public boolean findAndConnectToDevice(String deviceName){
        if (mBluetoothAdapter == null)
            return false;

        if (mActivePeripheral != null)
        {
            disconnectFromDevice();
        }

        for(int i=0;i<mDevicesFound.size(); i++)
        {
            BluetoothDevice p = mDevicesFound.get(i);
            String peripheralAddress = p.getAddress();
            // The argument is matched against each found device's address, e.g. a string such as
            // "AA:BB:CC:DD:EE:FF", with exact string equality.
            if (peripheralAddress.equals(deviceName))
            {
                Log("Connecting to peripheral with address : " + peripheralAddress);
                connectToDevice(p);
                return true;
            }
        }
        return false;
    }

    public void connectToDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
        // connectGatt runs later on the UI thread, so mActivePeripheral may still be null when
        // this method returns and request methods called at once return false.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // autoConnect is false, so this is a direct connection attempt; results arrive in
                // gattCallback's onConnectionStateChange.
                mActivePeripheral = mBluetoothDevice.connectGatt(mActivity.getApplicationContext(), false, gattCallback);
            }
        });
        // Runs at once on the calling thread, usually before the posted connectGatt call executes.
        stopScan();
    }

    /**
     * Synchronized because it clears the queue, flag and tables that callbacks touch; gattCallback
     * also calls it when the link drops.
     */
    public synchronized void disconnectFromDevice() {
        if(mBluetoothAdapter == null || mActivePeripheral == null)
            return;

        mActivePeripheral.disconnect();
        // close releases the client, so no further callbacks come for this connection.
        mActivePeripheral.close();
        mActivePeripheral = null;
        mbDeviceReady = false;

        // Pending requests target the closed client and are dropped; resetting the flag lets the
        // first request of the next connection start at once.
        mWriteValueDataQueue.clear();
        mWaitingForWriteValueResponse = false;

        // Every table is discarded, so getNotificationData returns null for each id until it is
        // enabled or received again.
        mNotificationMap.clear();

    }

    public boolean isConnected()
    {
        // Both parts are needed: the client exists from connectGatt on, but readiness waits for a
        // matching service in discovery.
        return ((mActivePeripheral != null) && mbDeviceReady);
    }

    /**
     * For 0x11223344, little endian gives 44 33 22 11 and big endian gives 11 22 33 44.
     */
    byte[] convertToBytes(int value,ByteOrder order) {
        byte[] byteArray = new byte[4];
        for (int i = 0; i < byteArray.length; i++) {
            int shift;

            // Big endian puts the most significant byte first, little endian
            // the least significant byte first.
            if (order == ByteOrder.BIG_ENDIAN) {
                shift = (byteArray.length - 1 - i) * 8;
            } else {
                shift = i * 8;
            }


            // Casting down to a byte keeps only the lowest 8 bits of the shifted value
            byteArray[i] = (byte)(value >>> shift);
        }
        return byteArray;
    }

    byte[] copyBytes(int data1,int data2,int data3,int data4,int data5,int countBytes) {
        // Payloads are capped at 20 bytes, enough for all five ints (5 × 4); a larger count
        // returns null, which the writeValue wrappers turn into false.
        if(countBytes>20)
            return null;

        // Each int is laid out least significant byte first, as the peripheral receives it.
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        int bufIdx=0;
        // countBytes must be at least 1, since a byte is stored before the length is first
        // checked.
        byte bs[] = new byte[countBytes];

        // Trace for (0x0102, 0x03, 0, 0, 0, 6): data1 gives 02 01 00 00, data2 adds 03 00, bufIdx
        // reaches 6 and bs is returned before data3 is read.
        byte data1bytes[] = convertToBytes(data1,order);
        int i;
        for(i=0;i<data1bytes.length;i++) {
            bs[bufIdx] = data1bytes[i];
            bufIdx++;
            // Stops the moment the buffer is full, so any count from 1 to 20 cuts the payload
            // mid-int if needed, e.g. count 1 keeps only the low byte of data1.
            if(bufIdx>=countBytes)
                return bs;
        }

        byte data2bytes[] = convertToBytes(data2,order);
        for(i=0;i<data2bytes.length;i++) {
            bs[bufIdx] = data2bytes[i];
            bufIdx++;
            if(bufIdx>=countBytes)
                return bs;
        }

        byte data3bytes[] = convertToBytes(data3,order);
        for(i=0;i<data3bytes.length;i++) {
            bs[bufIdx] = data3bytes[i];
            bufIdx++;
            if(bufIdx>=countBytes)
                return bs;
        }

        byte data4bytes[] = convertToBytes(data4,order);
        for(i=0;i<data4bytes.length;i++) {
            bs[bufIdx] = data4bytes[i];
            bufIdx++;
            if(bufIdx>=countBytes)
                return bs;
        }

        // Only reached for counts over 16; the last four bytes come from data5.
        byte data5bytes[] = convertToBytes(data5,order);
        for(i=0;i<data4bytes.length;i++) {
            bs[bufIdx] = data5bytes[i];
            bufIdx++;
            if(bufIdx>=countBytes)
                return bs;
        }

        // Reached only when countBytes is exactly 20 and every byte of all five ints was copied.
        return bs;
    }

    public boolean writeValue1(int serviceId, int charId, int data1, int countBytes) {
        if(mActivePeripheral == null)
            return false;
        // Unused slots are passed as 0; with data1 = 0x05 and count 2 the payload is 05 00.
        byte d[] = copyBytes(data1, 0,0,0,0, countBytes);
        if(d == null)
            return false;
        // False can also mean the request was queued behind another one still in flight; it is
        // then sent later from the callback.
        return writeValue(serviceId, charId, mActivePeripheral, d);
    }

    public boolean writeValue2(int serviceId, int charId, int data1, int data2, int countBytes) {
        if(mActivePeripheral == null)
            return false;
        // With data1 = 1, data2 = 2 and count 5 the payload is 01 00 00 00 02.
        byte d[] = copyBytes(data1, data2,0,0,0, countBytes);
        if(d == null)
            return false;
        return writeValue(serviceId, charId, mActivePeripheral, d);
    }

    public boolean writeValue3(int serviceId, int charId, int data1, int data2, int data3, int countBytes) {
        if(mActivePeripheral == null)
            return false;
        byte d[] = copyBytes(data1, data2, data3,0,0, countBytes);
        if(d == null)
            return false;
        return writeValue(serviceId, charId, mActivePeripheral, d);
    }

    public boolean writeValue4(int serviceId, int charId, int data1, int data2, int data3, int data4, int countBytes) {
        if(mActivePeripheral == null)
            return false;
        byte d[] = copyBytes(data1, data2, data3, data4,0, countBytes);
        if(d == null)
            return false;
        return writeValue(serviceId, charId, mActivePeripheral, d);
    }
    public boolean writeValue5(int serviceId, int charId,int data1, int data2, int data3, int data4, int data5, int countBytes) {
        if(mActivePeripheral == null)
            return false;
        // All five ints fill the 20-byte maximum; smaller counts truncate from the end.
        byte d[] = copyBytes(data1,data2, data3, data4, data5, countBytes);
        if(d == null)
            return false;
      return writeValue(serviceId, charId, mActivePeripheral, d);
    }

    public boolean refreshBatteryLevel() {
        if(mActivePeripheral == null)
            return false;
        // Reads the 0x2A19 battery level characteristic of service 0x180F; the value lands in
        // miBatteryLevel through onCharacteristicRead.
        readValue(0x180f,0x2a19, mActivePeripheral);
        // Always false: the read is asynchronous, so callers fetch the value later with
        // getLastBatteryLevel.
        return false;
    }

    public int getLastBatteryLevel() {
        return miBatteryLevel;
    }

    public synchronized boolean enableNotification(int serviceId, int charId) {
        if(mActivePeripheral == null)
            return false;

        // The table is created before the request, so getNotificationData returns a list even
        // while the enable request waits in the queue.
        if(!mNotificationMap.containsKey(charId)) {
            ArrayList<ByteArrayList> dataTable = new ArrayList<ByteArrayList>();
            mNotificationMap.put(charId,dataTable);
        }

        return notification(serviceId, charId, mActivePeripheral, true);
    }

    public void disableNotification(int serviceId, int charId) {
        if(mActivePeripheral == null)
            return;
        // The table for charId is left in place, so data already received stays readable.
        notification(serviceId, charId, mActivePeripheral, false);
    }

    /**
     * Returns the live list that notifications keep appending to, under this controller's lock:
     * callers hold it while they use the list. It is null for ids never enabled or received since
     * the last disconnect.
     */
    public synchronized ArrayList<ByteArrayList> getNotificationData(int charId) {
        return mNotificationMap.get(charId);
    }

    public synchronized void clearNotificationData(int charId)
    {
        ArrayList<ByteArrayList> dataTable = mNotificationMap.get(charId);
        if(dataTable == null)
            return;

        // Cleared in place rather than removed, so lists already handed out by getNotificationData
        // remain the live ones.
        dataTable.clear();
    }

    // bluetooth utils
    boolean compareUUID(UUID uuid1, UUID uuid2)
    {
        // Only the upper 32 bits take part, so two UUIDs with the same short id but different base
        // bits compare equal.
        int uuid1Int = UUIDToInt(uuid1);
        int uuid2Int = UUIDToInt(uuid2);
        return (uuid1Int == uuid2Int);
    }

    UUID createUUID(int uuidInt) {
        String hexString = Integer.toHexString(uuidInt);
        // Integer.toHexString adds no padding; an id such as 0x2902 yields
        // "00002902-0000-1000-8000-00805f9b34fb".
        return UUID.fromString("0000" + hexString + "-0000-1000-8000-00805f9b34fb");
    }

    int swap (int s){
        return s << 8 | s>>8;
    }

    // Takes the upper 32 bits of the UUID, which hold the short 16-bit id
    int UUIDToInt(UUID uuid)
    {
        long msb = uuid.getMostSignificantBits();

        // For 0000ff14-0000-1000-8000-00805f9b34fb the upper long is 0x0000ff1400001000; shifting
        // right by 32 leaves 0xff14.
        return (int)(msb >> 32);
    }

    BluetoothGattService findServiceFromUUID(UUID uuid, BluetoothGatt gatt) {
        // Looks only at the services found by discovery, so lookups fail and return null until
        // onServicesDiscovered has run.
        List<BluetoothGattService> services = gatt.getServices();
        for (int j = 0; j < services.size(); j++) {
            BluetoothGattService service = services.get(j);
            if(compareUUID(uuid,service.getUuid()))
                return service;
        }
        return null;
    }


    BluetoothGattCharacteristic findCharacteristicFromUUID(UUID uuid, BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (int j = 0; j < characteristics.size(); j++) {
            BluetoothGattCharacteristic characteristic = characteristics.get(j);
            if(compareUUID(characteristic.getUuid(),uuid))
                return characteristic;
        }
        return null;
    }


    /**
     * Tags for queued requests; checkWriteValueQueue uses them to pick which Internal method
     * replays a request.
     */
    int kWriteValueDataType_Write = 0;
    int kWriteValueDataType_Read = 1;
    int kWriteValueDataType_Notification = 2;

    /**
     * The head entry is the request in flight; entries behind it wait for the callback that
     * finishes the head.
     */
    List<WriteValueData> mWriteValueDataQueue = Collections.synchronizedList(new LinkedList<WriteValueData>());
    /**
     * True while a request is in flight; new requests are then only queued, since the GATT client
     * accepts one operation at a time.
     */
    boolean mWaitingForWriteValueResponse = false;

    public boolean writeValue(int serviceUUID, int characteristicUUID, BluetoothGatt gatt, byte[] data)
    {

        synchronized(this) {
            boolean result = false;
            WriteValueData wvd = new WriteValueData(kWriteValueDataType_Write, serviceUUID, characteristicUUID, gatt, data, false);
            // Enqueued first, so a request made while another is in flight is not lost and runs
            // from checkWriteValueQueue.
            mWriteValueDataQueue.add(wvd);
            Log("mWriteValueDataQueue writeValue add: " + mWriteValueDataQueue.size());

            // Returns false even though the write is queued and will be sent later.
            if (mWaitingForWriteValueResponse)
                return false;

            mWaitingForWriteValueResponse = true;
            result = writeValueInternal(serviceUUID, characteristicUUID, gatt, data);
            if (!result) {
                // The flag was false, so the queue held no other entry and the last one is the
                // entry just added.
                mWriteValueDataQueue.remove(mWriteValueDataQueue.size() - 1);
                Log("mWriteValueDataQueue writeValue remove dead: " + mWriteValueDataQueue.size());
            }

            // On failure the flag goes back to false so the next request can start straight away.
            mWaitingForWriteValueResponse = result;
            return result;
        }
    }

    private boolean writeValueInternal(int serviceUUID, int characteristicUUID, BluetoothGatt gatt,  byte[] data)
    {
        boolean result = false;
        UUID su = createUUID(serviceUUID);
        UUID cu = createUUID(characteristicUUID);

        BluetoothGattService service = findServiceFromUUID(su, gatt);
        if(service == null) {
            Log("Could not find service with UUID %s on peripheral with name : " + su);
            return result;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristicFromUUID(cu, service);
        if(characteristic == null) {
            Log("Could not find characteristic with UUID %s on service with UUID %s on peripheral with name " + cu + " : " + su);
            return result;
        }

        Log("*** set value : " + data.toString() + " : on : " + characteristic.getUuid());

        characteristic.setValue(data);
        // Completion is reported to onCharacteristicWrite, which advances the queue.
        result = gatt.writeCharacteristic(characteristic);

        return result;

    }



    public boolean readValue(int serviceUUID, int characteristicUUID, BluetoothGatt gatt)
    {
        synchronized(this) {
            boolean result = false;
            WriteValueData wvd = new WriteValueData(kWriteValueDataType_Read, serviceUUID, characteristicUUID, gatt, null, false);
            mWriteValueDataQueue.add(wvd);
            Log("mWriteValueDataQueue readValue add: " + mWriteValueDataQueue.size());

            if (mWaitingForWriteValueResponse)
                return false;

            mWaitingForWriteValueResponse = true;
            result = readValueInternal(serviceUUID, characteristicUUID, gatt);
            if (!result) {
                // Same removal rule as in writeValue: with the flag clear the failed entry is the
                // only one in the queue.
                mWriteValueDataQueue.remove(mWriteValueDataQueue.size() - 1);
                Log("mWriteValueDataQueue readValue remove dead: " + mWriteValueDataQueue.size());
            }

            mWaitingForWriteValueResponse = result;
            return result;
        }
    }

    private boolean readValueInternal(int serviceUUID, int characteristicUUID, BluetoothGatt gatt)
    {
        boolean result = false;
        UUID su = createUUID(serviceUUID);
        UUID cu = createUUID(characteristicUUID);

        BluetoothGattService service = findServiceFromUUID(su, gatt);
        if(service == null) {
            Log("Could not find service with UUID %s on peripheral with name : " + su);
            return result;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristicFromUUID(cu, service);
        if(characteristic == null) {
            Log("Could not find characteristic with UUID %s on service with UUID %s on peripheral with name " + cu + " : " + su);
            return result;
        }

        // The value and status arrive in onCharacteristicRead, which also advances the queue.
        result = gatt.readCharacteristic(characteristic);
        return result;

    }

    public boolean notification(int serviceUUID, int characteristicUUID, BluetoothGatt gatt, boolean on)
    {
        synchronized(this) {
            boolean result = false;
            // The on flag is stored so a queued enable or disable can be replayed later with the
            // same direction.
            WriteValueData wvd = new WriteValueData(kWriteValueDataType_Notification, serviceUUID, characteristicUUID, gatt, null, on);
            mWriteValueDataQueue.add(wvd);
            Log("mWriteValueDataQueue notification add: " + mWriteValueDataQueue.size());

            if (mWaitingForWriteValueResponse)
                return false;

            mWaitingForWriteValueResponse = true;
            result = notificationInternal(serviceUUID, characteristicUUID, gatt, on);
            if (!result) {
                mWriteValueDataQueue.remove(mWriteValueDataQueue.size() - 1);
                Log("mWriteValueDataQueue notification remove dead: " + mWriteValueDataQueue.size());
            }

            mWaitingForWriteValueResponse = result;
            return result;
        }
    }

    private boolean notificationInternal(int serviceUUID, int characteristicUUID, BluetoothGatt gatt, boolean on)
    {
        boolean result = false;
        UUID su = createUUID(serviceUUID);
        UUID cu = createUUID(characteristicUUID);

        BluetoothGattService service = findServiceFromUUID(su, gatt);
        if(service == null) {
            Log("Could not find service with UUID %s on peripheral with name : " + su);
            return result;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristicFromUUID(cu, service);
        if(characteristic == null) {
            Log("Could not find characteristic with UUID %s on service with UUID %s on peripheral with name " + cu + " : " + su);
            return result;
        }

        // enable notification
        Log("setCharacteristicNotification: " + characteristic.getUuid() + " : " + on);
        // setCharacteristicNotification only changes local routing. The descriptor write below
        // is what tells the peripheral to start or stop sending.
        result = gatt.setCharacteristicNotification(characteristic, on);
        if(result)
        {
            // One descriptor write, so one callback: a second write would be refused while the
            // first is in flight. Without a 0x2902 descriptor no callback comes, so false.
            result = false;
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            for (BluetoothGattDescriptor descriptor : descriptors)
            {
                // The client characteristic configuration descriptor (0x2902) is matched by short
                // id only.
                if(!compareUUID(descriptor.getUuid(), createUUID(0x2902)))
                    continue;
                if(on)
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                result = mActivePeripheral.writeDescriptor(descriptor);
            }
        }

        return result;

    }


    /**
     * One queued GATT request; data is used only by writes and on only by notification toggles,
     * the other fields by all types.
     */
    class WriteValueData
    {
        public int type;
        public int serviceUUID;
        public int characteristicUUID;
        public BluetoothGatt gatt;
        public byte[] data;
        public boolean on;

        public WriteValueData(int type, int serviceUUID, int characteristicUUID, BluetoothGatt gatt, byte[] data,boolean on )
        {
            this.type = type;
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.gatt = gatt;
            this.data = data;
            this.on = on;
        }
    }

    /**
     * Runs on a binder thread, not the UI thread, hence the explicit locking in the methods that
     * touch shared state.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log("onConnectionStateChange Status: " + status + " " + gatt.getDevice().getAddress());
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log("gattCallback STATE_CONNECTED");
                    // Discovery is asynchronous; onServicesDiscovered decides readiness, so
                    // isConnected is still false here.
                    gatt.discoverServices();
                    Log("Connection to peripheral with name " + "successful" + " " + gatt.getDevice().getAddress());
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log("gattCallback STATE_DISCONNECTED " + gatt.getDevice().getAddress());
                    // Any drop, whatever the status, tears down local state; a new connection must
                    // be started again by the app.
                    disconnectFromDevice();
                    break;
                default:
                    Log("gattCallback STATE_OTHER" + gatt.getDevice().getAddress());
                    break;
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log("onCharacteristicRead Status: " + characteristic.getUuid() + " s: " + status);
            // Only a successful read of 0x2A19 updates the level; other reads just complete.
            if(status == BluetoothGatt.GATT_SUCCESS && compareUUID(characteristic.getUuid(),createUUID(0x2A19)))
            {
               miBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
            }

            // Runs for every read, success or failure, so a failed read cannot stall the queue.
            checkWriteValueQueue();
        }

        // Drops the finished request and starts the next queued one, if any
        private void checkWriteValueQueue()
        {
            synchronized(ToystationController.this) {
                // Cleared first so that on an empty queue new requests start directly instead of
                // waiting.
                mWaitingForWriteValueResponse = false;
                if (mWriteValueDataQueue.size() <= 0)
                    return;

                // The head is the request whose callback just arrived, so it is removed.
                final WriteValueData wvd = mWriteValueDataQueue.remove(0);
                Log("checkWriteValueQueue remove " + wvd.type + " : " + mWriteValueDataQueue.size());
                if (mWriteValueDataQueue.size() <= 0)
                    return;

                mWaitingForWriteValueResponse = true;
                boolean result = false;

                // The next request is read without removing it, keeping it at the head while it is
                // in flight.
                final WriteValueData wvd1 = mWriteValueDataQueue.get(0);
                if (wvd1.type == kWriteValueDataType_Write)
                    result = writeValueInternal(wvd1.serviceUUID, wvd1.characteristicUUID, wvd1.gatt, wvd1.data);
                else if (wvd1.type == kWriteValueDataType_Read)
                    result = readValueInternal(wvd1.serviceUUID, wvd1.characteristicUUID, wvd1.gatt);
                else if (wvd1.type == kWriteValueDataType_Notification)
                    result = notificationInternal(wvd1.serviceUUID, wvd1.characteristicUUID, wvd1.gatt, wvd1.on);


                if (!result) {
                    Log("checkWriteValueQueue writeValue remove dead: " + mWriteValueDataQueue.size());
                    // The dead request is the head: drop it and start the one behind it.
                    checkWriteValueQueue();
                    return;
                }

                // Set only after a successful start; the failure path has already recursed and set
                // the flag itself.
                mWaitingForWriteValueResponse = result;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log("onCharacteristicWrite Status: " + characteristic.getUuid() + " s: " + status);
            // Write completion, whatever the status, frees the client for the next queued request.
            checkWriteValueQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charx) {
            Log("onCharacteristicChanged Status: " + charx.getUuid());
            // Runs on the binder thread while the app reads the tables under the same lock.
            synchronized(ToystationController.this) {
                // Holding the controller's lock keeps appends from racing with app code that reads
                // or clears the same tables.
                didUpdateValueForCharacteristic(gatt,charx,BluetoothGatt.GATT_SUCCESS);
            }
        }
        void didUpdateValueForCharacteristic(BluetoothGatt gatt,BluetoothGattCharacteristic charx,int status )
        {
            // Keyed by the short id, so the app reads data with the same 16-bit value it passed to
            // enableNotification.
            int characteristicId = UUIDToInt(charx.getUuid());
            byte[] data = charx.getValue();

            // A table is also created for ids that were never enabled, so getNotificationData
            // returns data for every id received.
            if(!mNotificationMap.containsKey(characteristicId))
            {
                ArrayList<ByteArrayList> dataTable = new ArrayList<ByteArrayList>();
                mNotificationMap.put(characteristicId,dataTable);
            }

            ArrayList<ByteArrayList> dataTable = mNotificationMap.get(characteristicId);
            ByteArrayList bytes = new ByteArrayList();
            bytes.add(data);
            // Each notification becomes its own entry, wrapped in a new ByteArrayList, appended
            // after earlier ones until cleared.
            dataTable.add(bytes);

            // These branches only log; every id, including these three, was already stored above.
            if(characteristicId == 0xff14) {
                Log("0xff14 Received tag data: " + data);
            } else if(characteristicId == 0xff15){
                Log("0xff15 Received tag data: " + data);
            } else if(characteristicId == 0xff16) {
                Log("0xff16 Received tag data: " + data);
            }

            Log("Received notification for bytes" + charx.getUuid() + " : " + data.length);


        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log("onDescriptorWrite "  + descriptor.getCharacteristic().getUuid() + " : " + status);
            // Completes the descriptor write started by notificationInternal and releases the
            // queue.
            checkWriteValueQueue();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            Log("onServicesDiscovered: " + services.toString() + " : status : " + status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                for (int i = 0; i < services.size(); i++) {
                    // get service
                    BluetoothGattService service = services.get(i);
                    // Matching uses upper 32 bits only, so these are the 0x180F, 0xFF00 and 0xFF10
                    // services.
                    if(compareUUID(service.getUuid(),mBTLEServiceBatteryUUID)
                            || compareUUID(service.getUuid(),mBTLEServiceLEDUUID)
                            || compareUUID(service.getUuid(),mBTLEServiceScannerUUID)) {
                        Log("Characteristics of service with UUID : found " + service.getUuid());
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (int j = 0; j < characteristics.size(); j++) {
                            // get characteristic
                            BluetoothGattCharacteristic c = characteristics.get(j);
                            // print UUID of characteristic discovered
                            Log("Found characteristic " + c.getUuid());
                            Log("Finished discovering characteristics");

                            // Set inside the characteristic loop, so a matching service with no
                            // characteristics does not mark the device ready.
                            mbDeviceReady = true;
                        }
                    }
                } // end for():i

            } else {
                // Readiness stays false, so isConnected keeps returning false on this connection.
                Log ("Characteristic discovery unsuccessful !");
            }
        }
    };

    /**
     * Legacy scan API: results for every advertising device come here and are filtered by name
     * afterwards.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice peripheral, int RSSI, byte[] scanRecord) {
            didDiscoverPeripheral(peripheral, RSSI, scanRecord);
        }
    };

    private void didDiscoverPeripheral(BluetoothDevice peripheral, int RSSI, byte[] scanRecord) {
        Log("didDiscoverPeripheral " + peripheral.toString() + " : " + peripheral.getName());
        String peripheralName = peripheral.getName();
        // Devices with no advertised name are skipped, so they never enter the list and cannot be
        // picked.
        if(peripheral == null || peripheralName == null || peripheralName.length() <= 0)
            return;

        // A device already in the list is ignored, so repeated advertisements neither duplicate
        // entries nor trigger a second connect; a null list means no scan method has run.
        if ( mDevicesFound != null && !mDevicesFound.contains(peripheral) )
        {
            mDevicesFound.add(peripheral);
            Log("Found device : " + peripheral.getName());
            if (mAutoConnectDeviceName != null)
            {
                // Exact, case-sensitive comparison against the name given to
                // scanAndConnectToDevice.
                if (mAutoConnectDeviceName.equals(peripheralName))
                {
                    // connectToDevice also stops the scan, so no further devices are added after
                    // this.
                    connectToDevice(peripheral);
                }
            }
        }
    }
    // test

    public byte[] androidBufferTest(int num, String subject,byte[] buff) {
        Log(String.valueOf(num));
        Log(subject);

        for(int i=0;i<buff.length;i++)
        {
            Log(String.valueOf(buff[i]));
        }
        // The returned array is a fixed five-byte value whatever the input; the arguments are only
        // passed to Log.
        return new byte[]{65,66,67,68,69};
    }

}
