/*
 * Static helpers that describe the display of a given context: its size class from the
 * configuration, and its diagonal in inches, found by dividing pixel counts by the reported dots
 * per inch on each axis. The three diagonal methods differ only in which pixel dimensions they
 * use. GetScreenInches uses the current display metrics, GetScreenInchesNew uses the display's
 * real size, and GetPhysicalScreenSize uses the largest physical mode the display supports. Each
 * applies Pythagoras to width and height in inches.
 */
package com.dalrizo.deviceutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils
{
    public static String GetScreenLayout( Context context )
    {
        // Masking keeps only the size bits of screenLayout; any value other than the four named
        // sizes, including the undefined size, falls through to "undefined".
        int screenLayoutMask = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch( screenLayoutMask )
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            {
                return "small";
            }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            {
                return "normal";
            }
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            {
                return "large";
            }
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            {
                return "xlarge";
            }
        }
        return "undefined";
    }
    public static double GetScreenInches( Context context )
    {
        Display display = ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics( dm );
        // An int divided by a float dpi gives float inches. For example, 1080 px at 400 xdpi is
        // 2.7 in and 2400 px at 400 ydpi is 6.0 in, so the diagonal is sqrt(7.29 + 36) ≈ 6.58.
        // getMetrics reports the area available to the app, which can leave out system
        // decorations.
        double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
        double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
        double screenInches = Math.sqrt( x + y );

        return screenInches;
    }

    public static double GetScreenInchesNew( Context context )
    {
        Display display = ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics( dm );

        // Size
        Point size = new Point();
        // getRealSize includes the areas used by system bars, so the result covers the whole panel
        // at its current resolution.
        display.getRealSize( size );

        double x = Math.pow( size.x / dm.xdpi, 2 );
        double y = Math.pow( size.y / dm.ydpi, 2 );
        double screenInches = Math.sqrt( x + y );

        return screenInches;
    }

    public static double GetPhysicalScreenSize( Context context )
    {
        Display display = ( (WindowManager) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics( dm );

        // Size in pixel
        Point size = DeviceUtils.GetNativeResolution( display );
        // Native-mode pixel counts are divided by the dpi reported in the current metrics.
        double widthInches = size.x / dm.xdpi;
        double heightInches = size.y / dm.ydpi;
        double screenInches = Math.sqrt( widthInches * widthInches + heightInches * heightInches );

        return screenInches;
    }

    /**
     * Picks the supported mode with the largest physical width, breaking ties by height; for
     * example, between 1080x2400 and 1440x3200 it returns 1440x3200. It starts from modes[0], and
     * only a strictly larger mode replaces the current choice, so among modes of equal size the
     * earliest one in the array wins.
     */
    private static Point GetNativeResolution( Display display )
    {
        Point nativeResolution = new Point();

        Display.Mode[] modes = display.getSupportedModes();
        Display.Mode bestMode = modes[0];

        for ( Display.Mode mode : modes )
        {
            // 如果物理宽度更大，使用更大的那个分辨率
            if ( mode.getPhysicalWidth() > bestMode.getPhysicalWidth() ||
                    // 如果物理宽度一致，使用物理分辨率高度更大的那个分辨率
                    ( mode.getPhysicalWidth() == bestMode.getPhysicalWidth() &&
                      mode.getPhysicalHeight() > bestMode.getPhysicalHeight() ))
            {
                bestMode = mode;
            }
        }

        nativeResolution.set(
                bestMode.getPhysicalWidth(),
                bestMode.getPhysicalHeight() );

        return nativeResolution;
    }

}
