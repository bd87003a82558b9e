/*
 * Works a ToystationController directly, without the static bridge, initialized with a launched
 * MainActivity and linked to ToyStandIn devices. Besides scanning and choosing a device by list
 * index or address, it checks copyBytes, which packs up to five ints little-endian and cuts them
 * to a byte count. It also checks the request queue: one request goes out, and each later one
 * waits until a posted answer is delivered, so runOneTask steps through that chain one answer at a
 * time.
 */
package com.lanraria.legends;

import static com.lanraria.legends.ToyStandIn.LED;
import static com.lanraria.legends.ToyStandIn.LED_VALUE;
import static com.lanraria.legends.ToyStandIn.SCANNER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scanning and connecting by index or address, and the packing and request queue that the bridge rests on. */
@RunWith(RobolectricTestRunner.class)
public class ToystationControllerTest {
    private ToystationController mController;
    private ToyStandIn mToy;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mController = new ToystationController();
        // Each test gets a fresh controller of its own; the activity only hosts it.
        mController.initialize(Robolectric.buildActivity(MainActivity.class).setup().get());
        mToy = new ToyStandIn("00:11:22:33:44:01", "Toy", 42);
    }

    private void connect() {
        mController.scanAndConnectToDevice("Toy");
        mToy.advertise();
        idleMainLooper();
        assertTrue(mController.isConnected());
    }

    @Test
    public void scanListsNamedDevicesOnceAndConnectsByIndexOrAddress() {
        ToyStandIn other = new ToyStandIn("00:11:22:33:44:02", "Other", 50);
        ToyStandIn nameless = new ToyStandIn("00:11:22:33:44:03", null, 50);
        assertFalse(mController.scanForDevices());
        mToy.advertise();
        other.advertise();
        mToy.advertise();
        nameless.advertise();
        // The list keeps the order of first advertisement, lists the twice-advertised toy once and
        // leaves out the nameless device.
        assertEquals(Arrays.asList(mToy.device, other.device), mController.getDevicesFound());
        // Index 2 is past the two devices found.
        assertFalse(mController.findAndConnectToDeviceByIndex(2));

        assertTrue(mController.findAndConnectToDeviceByIndex(1));
        idleMainLooper();
        assertTrue(mController.isConnected());
        assertNotNull(other.gatt);
        assertNull(mToy.gatt);

        // Connecting by address while already linked closes the old link and opens the new one.
        assertTrue(mController.findAndConnectToDevice("00:11:22:33:44:01"));
        idleMainLooper();
        assertTrue(mController.isConnected());
        assertTrue(shadowOf(other.gatt).isClosed());
        assertFalse(shadowOf(mToy.gatt).isClosed());
    }

    @Test
    public void copyBytesPacksLittleEndianIntsCutToCount() {
        // Count 1 keeps only the low byte 0x78 of the first int.
        assertArrayEquals(new byte[]{0x78}, mController.copyBytes(0x12345678, 0, 0, 0, 0, 1));
        // Count 9 takes both of the first two ints, 78 56 34 12 and 09 00 00 00, then the low byte
        // of 7.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12, 9, 0, 0, 0, 7},
                mController.copyBytes(0x12345678, 9, 7, 0, 0, 9));
        // Count 21 is more than five ints hold, so the result is null.
        assertNull(mController.copyBytes(1, 2, 3, 4, 5, 21));
    }

    @Test
    public void queueSendsOneRequestAtATimeInOrder() {
        connect();
        assertTrue(mController.writeValue1(LED, LED_VALUE, 1, 1));
        // Only the first write goes out now; the battery read, the descriptor write and the second
        // write queue up behind it, which is why the last two calls return false.
        mController.refreshBatteryLevel();
        assertFalse(mController.enableNotification(SCANNER, 0xFF16));
        assertFalse(mController.writeValue1(LED, LED_VALUE, 2, 1));

        assertEquals(1, mToy.writes.size());
        // Each task delivers one answer, which sends the next queued request: the write's answer
        // sends the read, the read's answer sets level 42 and writes the descriptor, and that
        // answer sends the second write.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, mController.getLastBatteryLevel());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(42, mController.getLastBatteryLevel());
        assertNotNull(mToy.descriptorValues.get(0xFF16));
        assertEquals(1, mToy.writes.size());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, mToy.writes.size());
        assertArrayEquals(new byte[]{2}, mToy.writes.get(1));
    }

    @Test
    public void aQueuedRequestThatFailsDoesNotStopTheOnesBehindIt() {
        connect();
        mController.writeValue1(LED, LED_VALUE, 1, 1);
        // 0xFF09 is not on the toy, so this queued write fails when its turn comes, yet the write
        // after it still goes out, and a later write is sent at once.
        mController.writeValue1(LED, 0xFF09, 2, 1);
        mController.writeValue1(LED, LED_VALUE, 3, 1);
        idleMainLooper();
        assertTrue(mController.writeValue1(LED, LED_VALUE, 4, 1));
        idleMainLooper();

        // The toy received {1}, {3} and {4}, in that order.
        assertEquals(3, mToy.writes.size());
        assertArrayEquals(new byte[]{3}, mToy.writes.get(1));
        assertArrayEquals(new byte[]{4}, mToy.writes.get(2));
    }
}
