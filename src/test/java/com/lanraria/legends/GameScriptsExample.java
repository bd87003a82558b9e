/*
 * Plays through the plug-in calls in the order a game would use them, against one ToyStandIn named
 * Toystation with battery level 73, and prints each call with its result instead of asserting.
 * Each request that the toy answers through the main Looper is followed by idleMainLooper before
 * its effect is printed. The run ends by disconnecting and printing whether the link is closed.
 */
package com.lanraria.legends;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the game's C# scripts against the plug-in, with the toy stand-in as the device.
 * It asserts nothing; run it with mvn -q test -Dtest=GameScriptsExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {

    /**
     * Prints one line as call -> result, using the result's toString.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void play() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ToyStandIn toy = new ToyStandIn("00:11:22:33:44:01", "Toystation", 73);

        // Unity's app launches the player activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanraria.legends");
        // Builds the activity from the package's own launcher intent, as the home screen would
        // start it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("launch", activity.getClass().getName() + " \"" + activity.getTitle() + "\"");

        print("runningWithRealHardware()", MainActivity.runningWithRealHardware());
        print("initialize()", activity.initialize());
        print("readyToConnect()", MainActivity.readyToConnect());
        // The search has to be running before the toy advertises.
        print("findAndConnectToDevice(\"Toystation\")", MainActivity.findAndConnectToDevice("Toystation"));
        toy.advertise();
        idleMainLooper();
        print("isConnected()", MainActivity.isConnected());

        // 0x2080FF and 2, packed little-endian and cut to 5 bytes, print as signed values [-1,
        // -128, 32, 0, 2].
        print("writeValue2(0xFF00, 0xFF01, 0x2080FF, 2, 5)",
                MainActivity.writeValue2(0xFF00, 0xFF01, 0x2080FF, 2, 5));
        idleMainLooper();
        print("  toy received", Arrays.toString(toy.writes.get(0)));

        print("enableNotification(0xFF10, 0xFF14)", MainActivity.enableNotification(0xFF10, 0xFF14));
        idleMainLooper();
        print("  toy's 0x2902 descriptor", Arrays.toString(toy.descriptorValues.get(0xFF14)));
        // By the rule the bridge tests check, five bytes read into a 16-byte buffer come back as
        // the count followed by the data, [5, 4, 26, 43, 60, 77].
        toy.sendNotification(0xFF14, new byte[]{0x04, 0x1A, 0x2B, 0x3C, 0x4D});
        idleMainLooper();
        print("getNotificationData(0xFF14, new byte[16])",
                Arrays.toString(MainActivity.getNotificationData(0xFF14, new byte[16])));

        MainActivity.refreshBatteryLevel();
        idleMainLooper();
        print("refreshBatteryLevel(); getLastBatteryLevel()", MainActivity.getLastBatteryLevel());

        activity.shareText("Legends", "My toy found a tag!");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        print("shareText(\"Legends\", \"My toy found a tag!\")", chooser.getStringExtra(Intent.EXTRA_TITLE)
                + ": " + send.getType() + " \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");
        print("androidBufferTest(1, \"ssid\", {1, 2, 3})",
                Arrays.toString(activity.androidBufferTest(1, "ssid", new byte[]{1, 2, 3})));

        MainActivity.disconnectFromDevice();
        // disconnectFromDevice closes the link without an idle pass.
        print("disconnectFromDevice()", "toy's link closed: " + shadowOf(toy.gatt).isClosed());
        print("isConnected()", MainActivity.isConnected());
    }
}
