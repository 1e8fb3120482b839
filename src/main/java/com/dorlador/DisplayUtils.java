package com.dorlador;

import android.content.Context;

public final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /**
     * A tablet is a device whose smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Width of the display in pixels.
     */
    public static int getDisplayWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
