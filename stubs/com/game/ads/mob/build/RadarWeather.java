// Stand-in for the ad SDK's RadarWeather (not served here): concap does nothing, no ads are shown.
package com.game.ads.mob.build;

import android.app.Activity;

public class RadarWeather {

    public static void concap(Activity activity) {
    }
}
