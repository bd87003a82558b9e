/*
 * Exposes a set of static entry points that pass Bluetooth-style controller operations through to
 * one shared ToystationControllerAPI instance, plus a few instance helpers on the Unity player
 * activity. Each wrapper asks SupportedPlatformCheck first and, when it passes, returns whatever
 * the API returns; otherwise it returns a fixed fallback. initialize must run before the other
 * calls, because the API only creates its controller there. onDestroy disconnects through the same
 * shared instance, so the connection state outlives any single call but not the activity.
 */
package com.lanraria.legends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity  {

    /**
     * Static, so the static wrappers and every activity instance use the same API object and
     * therefore the same controller.
     */
    static ToystationControllerAPI sToystationControllerAPI = new ToystationControllerAPI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("gamaya", "MainActivity onCreate: ");
        super.onCreate(savedInstanceState);
    }



    @Override
    protected void onDestroy() {
        // Disconnects before the Unity player is torn down, so an open device link is not left
        // behind by a destroyed activity.
        sToystationControllerAPI._disconnectFromDevice();
        super.onDestroy();
    }


    public static boolean runningWithRealHardware() {
        return SupportedPlatformCheck();
    }

    /**
     * Returns true unconditionally, so every wrapper below currently forwards to the API rather
     * than using its fallback value.
     */
    static boolean SupportedPlatformCheck()
    {
        return true;
    }


    /**
     * Instance form that passes this activity as the context; the API creates its controller only
     * on the first call, so later calls return true without re-initializing.
     */
    public boolean initialize()
    {
        Log.i("gamaya", "initialize: " + getApplicationContext());

        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._initialize(this);
        }
        return true;
    }

    public static boolean initialize(Activity activity)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._initialize(activity);
        }
        return true;
    }

    public static boolean readyToConnect()
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._readyToConnect();
        }
        return true;
    }

    public static boolean findAndConnectToDevice(String deviceName)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._findAndConnectToDevice(deviceName);
        }
        return true;
    }

    public static void disconnectFromDevice(){
        if(SupportedPlatformCheck()) {
            sToystationControllerAPI._disconnectFromDevice();
        }
    }

    public static boolean isConnected()
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._isConnected();
        }
        return true;
    }

    /**
     * The writeValueN family differ only in how many data ints they pass; byteCount and the ids
     * are forwarded unchanged and the API returns false if initialize has not run.
     */
    public static boolean writeValue1(int serviceId, int charateristicId, int data1, int byteCount)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._writeValue1( serviceId,  charateristicId,  data1,  byteCount);
        }
        return true;
    }

    public static boolean writeValue2(int serviceId, int charateristicId, int data1, int data2, int byteCount)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._writeValue2( serviceId,  charateristicId,  data1,  data2,  byteCount);
        }
        return true;
    }


    public static boolean writeValue3(int serviceId, int charateristicId, int data1, int data2, int data3, int byteCount)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._writeValue3( serviceId,  charateristicId,  data1,  data2,  data3,  byteCount);
        }
        return true;
    }

    public static boolean writeValue4(int serviceId, int charateristicId, int data1, int data2, int data3, int data4, int byteCount)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._writeValue4( serviceId,  charateristicId,  data1,  data2,  data3,  data4,  byteCount);
        }
        return true;
    }

    public static boolean writeValue5(int serviceId, int charateristicId, int data1, int data2, int data3, int data4, int data5, int byteCount)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._writeValue5( serviceId,  charateristicId,  data1,  data2,  data3,  data4,  data5,  byteCount);
        }
        return true;
    }

    public static boolean enableNotification(int serviceId, int characteristicId)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._enableNotification( serviceId,  characteristicId);
        }
        return true;
    }

    public static boolean disableNotification(int serviceId, int characteristicId)
    {
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._disableNotification( serviceId, characteristicId);
        }
        return true;
    }


    /**
     * Prefixes the copied bytes with their count, so the caller learns the length from element 0.
     * For example, if three bytes are read the result has length 4: the count 3 followed by
     * buffer[0..2]. When nothing is queued the result is a single zero byte.
     */
    public static byte[] getNotificationData(int characteristicId, byte[] buffer)
    {
        byte[] results;
        if(SupportedPlatformCheck()) {
            int bytesRead = sToystationControllerAPI._getNotificationData( characteristicId, buffer, buffer.length );
            results = new byte[bytesRead + 1];
            results[0] = (byte)bytesRead;
            System.arraycopy(buffer, 0, results, 1, bytesRead);
        }
        else
        {
            results = new byte[1];
            results[0] = 0;
        }
        return results;
    }


    /**
     * The underlying clear is keyed by characteristic id alone; serviceId is accepted only to
     * match the other calls.
     */
    public static void clearNotificationData(int serviceId, int characteristicId)
    {
        if(SupportedPlatformCheck()) {
            sToystationControllerAPI._clearNotificationData(characteristicId);
        }
    }

    public static void refreshBatteryLevel(){
        if(SupportedPlatformCheck()) {
            sToystationControllerAPI._refreshBatteryLevel();
        }
    }
    /**
     * The fallback reports 100, while the API itself returns 0 when no controller exists.
     */
    public static int getLastBatteryLevel(){
        if(SupportedPlatformCheck()) {
            return sToystationControllerAPI._getLastBatteryLevel();
        }
        return 100;
    }


    /**
     * Builds a plain-text ACTION_SEND intent carrying the subject and body and shows it through
     * the system chooser titled "Share via".
     */
    public void shareText(String subject, String text)
    {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }


    /**
     * Logs the id, the string and each byte of buff, then returns the same fixed five-byte array
     * whatever the input.
     */
    public byte[] androidBufferTest(int id, String SsID, byte[] buff )
    {

        Log.i("gamaya", String.valueOf(id));
        Log.i("gamaya", SsID);

        for (int i = 0; i < buff.length; i++)
        {

            Log.i("gamaya", String.valueOf(buff[i]));
        }

        return new byte[]{65, 66, 67, 68, 69};
    }




}
