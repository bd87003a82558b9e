/*
 * Checks the parts of MainActivity that need no toy: the launcher entry with its title and icon,
 * the share chooser built by shareText, the fixed reply of androidBufferTest, and
 * runningWithRealHardware. Each test launches its own activity through Robolectric.
 */
package com.lanraria.legends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch, shareText, androidBufferTest and runningWithRealHardware. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithAppNameAndIcon() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.lanraria.legends");
        // The package's launcher intent must point at MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(R.drawable.app_icon, pm.getApplicationInfo("com.lanraria.legends", 0).icon);
    }

    @Test
    public void shareTextOpensShareViaChooserForPlainText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.shareText("High score", "I scored 42");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is fixed whatever subject is passed; the subject and text travel in
        // the wrapped ACTION_SEND intent.
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("High score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bufferRoundTripAndRealHardware() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] expected = {65, 66, 67, 68, 69};
        // For these arguments, both the activity and a bare ToystationController return the five
        // bytes 65 to 69.
        assertArrayEquals(expected, activity.androidBufferTest(7, "ssid", new byte[]{1, 2}));
        assertArrayEquals(expected, new ToystationController().androidBufferTest(7, "ssid", new byte[]{1, 2}));
        // The test expects true even when running under Robolectric.
        assertTrue(MainActivity.runningWithRealHardware());
    }
}
