package com.meltadex.note.sss.splus.ultils;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class Ultility {

    private static final String TAG = "StrangeCamera";

    /**
     * Converts dp to pixels with the screen density, rounded: 1dp on a 2.625 density gives 3px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Formats a duration as minutes and seconds, "mm:ss": 65000 gives "01:05".
     */
    public static String getTimeInStr(int millis) {
        int totalSeconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
