package com.lanraria.legends;

import java.io.ByteArrayOutputStream;

/**
 * Growing list of bytes: add appends, in order, and getArray returns them all.
 */
public class ByteArrayList {
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public void add(byte[] data)
    {
        mBytes.write(data, 0, data.length);
    }

    public byte[] getArray()
    {
        return mBytes.toByteArray();
    }
}
