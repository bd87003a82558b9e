/*
 * Drives MainActivity's static calls, which work through the shared
 * ToystationControllerAPI.sController, against ToyStandIn devices whose GATT answers are posted to
 * the main Looper. Most tests therefore make a request, then run idleMainLooper before checking
 * what the toy received. setUp clears sController, enables the adapter and launches MainActivity.
 * connect() chains initialize, a search by name, one advertisement and an idle pass. A false from
 * a write can mean refused or merely queued behind an unanswered request, so tests count
 * mToy.writes rather than trust the return value alone.
 */
package com.lanraria.legends;

import static com.lanraria.legends.ToyStandIn.LED;
import static com.lanraria.legends.ToyStandIn.LED_VALUE;
import static com.lanraria.legends.ToyStandIn.SCANNER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Bluetooth calls and onDestroy, through MainActivity's static bridge with the toy stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest {
    private ActivityController<MainActivity> mLaunch;
    private MainActivity mActivity;
    private ToyStandIn mToy;

    @Before
    public void setUp() {
        // sController is static and outlives each test; since a second initialize keeps the
        // existing controller, a leftover one would carry the previous test's link and queue into
        // this one.
        ToystationControllerAPI.sController = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mLaunch = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mLaunch.get();
        // Battery level 87 is what refreshBatteryLevelReadsTheToysLevel expects to read back.
        mToy = new ToyStandIn("00:11:22:33:44:01", "Toy", 87);
    }

    /**
     * The search must start before advertise, which only reaches LE scans registered at that
     * moment; the idle pass then delivers the posted connection and service-discovery answers.
     */
    private void connect() {
        MainActivity.initialize(mActivity);
        MainActivity.findAndConnectToDevice("Toy");
        mToy.advertise();
        idleMainLooper();
    }

    @Test
    public void initializeAsksToTurnBluetoothOnAndCreatesOneController() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(MainActivity.readyToConnect());

        // With Bluetooth off, initialize still returns true but asks the user to enable it with
        // request code 1, and the bridge stays not ready until the adapter is on.
        assertTrue(mActivity.initialize());
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertFalse(MainActivity.readyToConnect());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(MainActivity.readyToConnect());
        ToystationController first = ToystationControllerAPI.sController;
        // Once the adapter is ready, a second initialize must reuse the controller rather than
        // replace it.
        assertTrue(MainActivity.initialize(mActivity));
        assertSame(first, ToystationControllerAPI.sController);
    }

    @Test
    public void findAndConnectToDeviceConnectsOnlyTheNamedToy() {
        ToyStandIn other = new ToyStandIn("00:11:22:33:44:02", "Other", 50);
        // A device that advertises no name must be skipped rather than matched.
        ToyStandIn nameless = new ToyStandIn("00:11:22:33:44:03", null, 50);
        MainActivity.initialize(mActivity);
        MainActivity.findAndConnectToDevice("Toy");
        assertFalse(MainActivity.isConnected());

        nameless.advertise();
        other.advertise();
        mToy.advertise();
        idleMainLooper();

        assertTrue(MainActivity.isConnected());
        // gatt stays null unless connectGatt reached that device, so only the named toy was ever
        // linked.
        assertNull(other.gatt);
        assertNull(nameless.gatt);
    }

    @Test
    public void aNameNobodyAdvertisesLeavesItUnconnected() {
        MainActivity.initialize(mActivity);
        MainActivity.findAndConnectToDevice("Nobody");
        // The toy does advertise, but its name Toy does not match, so no link may open.
        mToy.advertise();
        idleMainLooper();
        assertFalse(MainActivity.isConnected());
        assertNull(mToy.gatt);
    }

    @Test
    public void disconnectDropsTheLinkQueueAndNotificationData() {
        connect();
        MainActivity.enableNotification(SCANNER, 0xFF14);
        idleMainLooper();
        mToy.sendNotification(0xFF14, new byte[]{1});
        idleMainLooper();
        // The first write goes out at once and the toy records it during the call; the second
        // waits in the queue for the first one's answer, and the disconnect comes before that
        // answer.
        MainActivity.writeValue1(LED, LED_VALUE, 1, 1);
        MainActivity.writeValue1(LED, LED_VALUE, 2, 1);

        MainActivity.disconnectFromDevice();
        idleMainLooper();
        assertFalse(MainActivity.isConnected());
        assertTrue(shadowOf(mToy.gatt).isClosed());
        // Only the write sent before disconnecting reached the toy; the queued one was dropped.
        assertEquals(1, mToy.writes.size());

        connect();
        // After reconnecting, the stored notifications and the queue are gone: the result is just
        // the count byte 0, and a new write goes out at once, so it returns true.
        assertArrayEquals(new byte[]{0}, MainActivity.getNotificationData(0xFF14, new byte[4]));
        assertTrue(MainActivity.writeValue1(LED, LED_VALUE, 3, 1));
    }

    @Test
    public void theToyDroppingTheLinkDisconnects() {
        connect();
        // The disconnected state arrives as a posted callback, after which writes return false.
        mToy.dropLink();
        idleMainLooper();
        assertFalse(MainActivity.isConnected());
        assertFalse(MainActivity.writeValue1(LED, LED_VALUE, 1, 1));
    }

    @Test
    public void onDestroyDropsTheLink() {
        connect();
        // Destroying the activity closes the link at once, with no idle pass needed.
        mLaunch.destroy();
        assertFalse(MainActivity.isConnected());
        assertTrue(shadowOf(mToy.gatt).isClosed());
    }

    @Test
    public void writesReachTheToyInOrderOneAtATime() {
        connect();
        // 0x0102 and 5 pack little-endian as 02 01 00 00 05 00 00 00, and cutting to count 6 gives
        // {2, 1, 0, 0, 5, 0}.
        assertTrue(MainActivity.writeValue2(LED, LED_VALUE, 0x0102, 5, 6));
        // This write returns false because the first still awaits its answer; it is queued and
        // sent once the looper delivers that answer, with -1 filling its last four bytes as 0xFF.
        assertFalse(MainActivity.writeValue5(LED, LED_VALUE, 1, 2, 3, 4, -1, 20));
        assertEquals(1, mToy.writes.size());
        idleMainLooper();

        assertEquals(2, mToy.writes.size());
        assertArrayEquals(new byte[]{2, 1, 0, 0, 5, 0}, mToy.writes.get(0));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1},
                mToy.writes.get(1));
    }

    @Test
    public void badWritesGiveFalse() {
        MainActivity.initialize(mActivity);
        assertFalse(MainActivity.writeValue1(LED, LED_VALUE, 1, 1));
        connect();
        // Count 21 is over the 20 bytes that five ints fill, so the write is refused.
        assertFalse(MainActivity.writeValue3(LED, LED_VALUE, 1, 2, 3, 21));
        // 0xFF09 names no characteristic in the toy's LED service, and in the next call no service
        // at all.
        assertFalse(MainActivity.writeValue1(LED, 0xFF09, 1, 1));
        assertFalse(MainActivity.writeValue4(0xFF09, LED_VALUE, 1, 2, 3, 4, 16));
        assertTrue(MainActivity.writeValue1(LED, LED_VALUE, 1, 1));
        idleMainLooper();
        // None of the refused writes sent anything to the toy.
        assertEquals(1, mToy.writes.size());
    }

    @Test
    public void notificationsSwitchTheDescriptors() {
        connect();
        assertTrue(MainActivity.enableNotification(SCANNER, 0xFF14));
        idleMainLooper();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, mToy.descriptorValues.get(0xFF14));

        assertTrue(MainActivity.disableNotification(SCANNER, 0xFF14));
        idleMainLooper();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, mToy.descriptorValues.get(0xFF14));
        // busyRequests 0 shows each descriptor write was issued only after the previous answer
        // came.
        assertEquals(0, mToy.busyRequests);
        // The LED characteristic is write-only and has no 0x2902 descriptor, so enabling it must
        // fail.
        assertFalse(MainActivity.enableNotification(LED, LED_VALUE));
    }

    @Test
    public void notificationDataComesOldestFirstCutToTheBuffer() {
        connect();
        // Before anything arrives, the result is just the count byte 0.
        assertArrayEquals(new byte[]{0}, MainActivity.getNotificationData(0xFF15, new byte[4]));
        MainActivity.enableNotification(SCANNER, 0xFF15);
        idleMainLooper();
        mToy.sendNotification(0xFF15, new byte[]{10, 11, 12, 13, 14, 15});
        mToy.sendNotification(0xFF15, new byte[]{20, 21});
        idleMainLooper();

        // Each call returns one notification, oldest first, as a count byte and at most
        // buffer-length bytes: the 6-byte one cut to 4 gives {4, 10, 11, 12, 13}, and its last two
        // bytes are lost.
        assertArrayEquals(new byte[]{4, 10, 11, 12, 13}, MainActivity.getNotificationData(0xFF15, new byte[4]));
        // The result is sized to the data, not the buffer: two bytes give a three-byte array.
        assertArrayEquals(new byte[]{2, 20, 21}, MainActivity.getNotificationData(0xFF15, new byte[4]));
        assertArrayEquals(new byte[]{0}, MainActivity.getNotificationData(0xFF15, new byte[4]));

        mToy.sendNotification(0xFF15, new byte[]{30});
        idleMainLooper();
        // Clearing drops the pending {30} notification unread.
        MainActivity.clearNotificationData(SCANNER, 0xFF15);
        assertArrayEquals(new byte[]{0}, MainActivity.getNotificationData(0xFF15, new byte[4]));
    }

    @Test
    public void callbacksOnTheBinderThreadWaitWhileTheAppHoldsTheController() throws InterruptedException {
        connect();
        MainActivity.writeValue1(LED, LED_VALUE, 1, 1);
        MainActivity.writeValue1(LED, LED_VALUE, 2, 1);
        // A fresh characteristic whose UUID is 0xFF14 in the same base form ToyStandIn uses, so
        // the bridge can only match it by that ID; notifications were never enabled in this test.
        BluetoothGattCharacteristic tag = new BluetoothGattCharacteristic(
                UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tag.setValue(new byte[]{7});
        // A phone calls back on its binder thread, here while the app is inside writeValue or
        // getNotificationData, which hold the controller.
        for (Runnable callback : new Runnable[]{
                () -> mToy.mApp.onCharacteristicWrite(mToy.gatt, tag, BluetoothGatt.GATT_SUCCESS),
                () -> mToy.mApp.onCharacteristicChanged(mToy.gatt, tag)}) {
            Thread binder = new Thread(callback);
            // Holding sController's monitor plays the app thread in the middle of a call; the
            // binder thread must block on it, so after 300 ms it is still alive.
            synchronized (ToystationControllerAPI.sController) {
                binder.start();
                binder.join(300);
                assertTrue(binder.isAlive());
            }
            // Once the monitor is released, the callback can finish.
            binder.join();
        }
        // The write answer released the queued second write, and the change stored {7}, read back
        // as count 1 followed by 7.
        assertEquals(2, mToy.writes.size());
        assertArrayEquals(new byte[]{1, 7}, MainActivity.getNotificationData(0xFF14, new byte[4]));
    }

    @Test
    public void refreshBatteryLevelReadsTheToysLevel() {
        connect();
        // No level is known until a read completes.
        assertEquals(0, MainActivity.getLastBatteryLevel());
        MainActivity.refreshBatteryLevel();
        idleMainLooper();
        assertEquals(87, MainActivity.getLastBatteryLevel());
    }
}
