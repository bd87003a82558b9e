/*
 * Adapts a single ToystationController, held in a static field, to the underscore-prefixed calls
 * used by MainActivity. _initialize creates and initializes the controller once; until then every
 * other method does nothing and returns false or 0. Most methods forward directly and return the
 * controller's result. _getNotificationData dequeues one queued notification per call, locking the
 * controller so that dequeuing does not interleave with incoming data.
 */
package com.lanraria.legends;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class ToystationControllerAPI {

    /**
     * Static, so all API instances share one controller; it stays null until _initialize runs.
     */
    static ToystationController sController = null;

    /**
     * Only the first call creates the controller and binds it to the given activity; later calls
     * keep the original and still return true.
     */
    public boolean _initialize(Activity activity)
    {
        if(sController == null) {
            sController = new ToystationController();
            sController.initialize(activity);
        }
        return true;
    }

    public boolean _readyToConnect()
    {
        if(sController != null)
        {
            return sController.readyToConnect();
        }

        return false;
    }

    /**
     * Returns false without scanning when no controller exists; otherwise returns the controller's
     * scan-and-connect result.
     */
    public boolean _findAndConnectToDevice(String deviceName)
    {
        boolean connected = false;
        if(sController != null)
        {
            Log.i("gamaya", "Device name passed from c# is "+deviceName);
            connected = sController.scanAndConnectToDevice(deviceName);
        }
        return connected;
    }


    public void _disconnectFromDevice(){
        if(sController != null)
        {
            sController.disconnectFromDevice();
        }
    }

    public boolean _isConnected()
    {
        if(sController != null)
        {
            return sController.isConnected();
        }

        return false;
    }



    public boolean _writeValue1(int serviceId, int charateristicId, int data1, int byteCount)
    {
        if(sController != null)
        {
            return sController.writeValue1( serviceId, charateristicId, data1, byteCount);
        }

        return false;
    }

    public boolean _writeValue2(int serviceId, int charateristicId, int data1, int data2, int byteCount)
    {
        if(sController != null)
        {
            return sController.writeValue2( serviceId,  charateristicId,  data1,  data2,  byteCount);
        }

        return false;
    }


    public boolean _writeValue3(int serviceId, int charateristicId, int data1, int data2, int data3, int byteCount)
    {
        if(sController != null)
        {
            return sController.writeValue3( serviceId,  charateristicId,  data1,  data2,  data3,  byteCount);
        }

        return false;
    }

    public boolean _writeValue4(int serviceId, int charateristicId, int data1, int data2, int data3, int data4, int byteCount)
    {
        if(sController != null)
        {
            return sController.writeValue4( serviceId,  charateristicId,  data1,  data2,  data3,  data4,  byteCount);
        }

        return false;
    }

    public boolean _writeValue5(int serviceId, int charateristicId, int data1, int data2, int data3, int data4, int data5, int byteCount)
    {
        if(sController != null)
        {
            return sController.writeValue5( serviceId,  charateristicId,  data1,  data2,  data3,  data4,  data5,  byteCount);
        }

        return false;
    }


    public boolean _enableNotification(int serviceId, int characteristicId)
    {
        if(sController != null)
        {
            return sController.enableNotification(serviceId, characteristicId);
        }
        return false;
    }

    /**
     * Reports only whether the request was passed to a controller, not whether disabling
     * succeeded.
     */
    public boolean _disableNotification(int serviceId, int characteristicId)
    {
        boolean passedOn = false;
        if(sController != null)
        {
            sController.disableNotification(serviceId, characteristicId);
            passedOn = true;
        }
        return passedOn;
    }

    /**
     * Removes the oldest entry for the characteristic and copies at most bufferLen bytes of it
     * into buffer. For example, with a 20-byte entry and bufferLen 16, 16 bytes are copied and the
     * other 4 are lost, because the entry is already removed from the queue. Returns 0 when there
     * is no controller or nothing is queued.
     */
    public int _getNotificationData(int characteristicId, byte[] buffer, int bufferLen)
    {
        int bytesRead = 0;

        // Notifications are appended on the binder thread under the controller's lock.
        if(sController != null) synchronized(sController)
        {
            ArrayList<ByteArrayList> dataTable;
            dataTable = sController.getNotificationData(characteristicId);

            if(dataTable != null && dataTable.size() > 0)
            {
                ByteArrayList dataByteArrayList =  dataTable.get(0);
                dataTable.remove(0);

                byte[] data = dataByteArrayList.getArray();
                int available = data.length;

                bytesRead    = Math.min(bufferLen, available);

                // Stages the bytes in a heap ByteBuffer sized to the caller's buffer, then reads
                // them back out from position 0 into that buffer.
                java.nio.ByteBuffer mappedMemory = java.nio.ByteBuffer.allocate(buffer.length);
                mappedMemory.put(data, 0, bytesRead);
                mappedMemory.position(0);
                mappedMemory.get(buffer, 0, bytesRead);
            }
        }
        return bytesRead;
    }


    public void _clearNotificationData(int characteristicId)
    {
        if(sController != null)
        {
            sController.clearNotificationData(characteristicId);
        }

    }

    public void _refreshBatteryLevel(){
        if(sController != null)
        {
            sController.refreshBatteryLevel();
        }
    }

    /**
     * Returns 0 when no controller exists; otherwise returns the controller's last stored level,
     * which _refreshBatteryLevel asks it to update.
     */
    public int _getLastBatteryLevel(){
        int batteryLevel = 0;
        if(sController != null)
        {
            batteryLevel = sController.getLastBatteryLevel();
        }
        return batteryLevel;
    }
}
