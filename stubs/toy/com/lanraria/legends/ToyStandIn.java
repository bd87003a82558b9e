// Stand-in for the Bluetooth LE toy, test code only: it plays the device through Robolectric's
// Bluetooth shadows and, like a phone, delivers every GATT callback later on the main Looper.
package com.lanraria.legends;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ToyStandIn {
    public static final int BATTERY = 0x180F, BATTERY_LEVEL = 0x2A19;
    public static final int LED = 0xFF00, LED_VALUE = 0xFF01;
    public static final int SCANNER = 0xFF10;
    public static final int[] TAG_DATA = {0xFF14, 0xFF15, 0xFF16};

    public final BluetoothDevice device;
    /** The bytes of each characteristic write received, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    /** The last value written to each characteristic's 0x2902 descriptor. */
    public final Map<Integer, byte[]> descriptorValues = new HashMap<>();
    /** The GATT link the code opened to this toy, null before connectGatt. */
    public BluetoothGatt gatt;
    /** Requests the code made while an earlier one still awaited its callback; a phone refuses them. */
    public int busyRequests;

    private BluetoothGattService mScanner;
    private final Handler mPhone = new Handler(Looper.getMainLooper());
    private final int mBatteryLevel;
    private int mPending;
    /** The code's GATT callback. */
    BluetoothGattCallback mApp;

    public ToyStandIn(String address, String name, int batteryLevel) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        mBatteryLevel = batteryLevel;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** One advertisement, to every LE scan running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Sends value as a notification of the scanner characteristic charId. */
    public void sendNotification(int charId, byte[] value) {
        BluetoothGattCharacteristic c = mScanner.getCharacteristic(uuid(charId));
        mPhone.post(() -> {
            c.setValue(value);
            mApp.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** The toy drops the link from its side. */
    public void dropLink() {
        mPhone.post(() -> mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0);
        s.addCharacteristic(c);
        return c;
    }

    private void onConnect(BluetoothGatt link) {
        gatt = link;
        ShadowBluetoothGatt shadow = shadowOf(link);
        mApp = shadow.getGattCallback();

        BluetoothGattService battery = service(BATTERY);
        characteristic(battery, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{(byte) mBatteryLevel});
        BluetoothGattService led = service(LED);
        characteristic(led, LED_VALUE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadow.addDiscoverableService(battery);
        shadow.addDiscoverableService(led);
        mScanner = service(SCANNER);
        for (int id : TAG_DATA) {
            BluetoothGattCharacteristic c = characteristic(mScanner, id, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2901), BluetoothGattDescriptor.PERMISSION_READ));
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(mScanner);

        // The shadow calls this inside the code's request; the toy answers later, as a phone does.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                answer(() -> mApp.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
                answer(() -> mApp.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answer(() -> mApp.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                descriptorValues.put((int) (d.getCharacteristic().getUuid().getMostSignificantBits() >> 32), d.getValue());
                answer(() -> mApp.onDescriptorWrite(g, d, status));
            }
        });
        mPhone.post(() -> mApp.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Answers a request later, counting it as busy when an earlier answer is still due. */
    private void answer(Runnable callback) {
        if (mPending++ > 0) busyRequests++;
        mPhone.post(() -> {
            mPending--;
            callback.run();
        });
    }
}
