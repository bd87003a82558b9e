package com.lanraria.legends;

/**
 * Wrapper class for the resource IDs of the plugin.
 */
public final class R
{
    /**
     * Wrapper class for string resource IDs.
     */
    public static final class string
    {
        /**
         * Resource ID of the string named 'app_name'.
         */
        public static final int app_name = 0x7f030000;
    }

    /**
     * Wrapper class for drawable resource IDs.
     */
    public static final class drawable
    {
        /**
         * Resource ID of the drawable named 'app_icon'.
         */
        public static final int app_icon = 0x7f020000;
    }

    /**
     * Wrapper class for attribute resource IDs.
     */
    public static final class attr
    {
    }
}
