// Stand-in for the rate-prompt SDK's RateRadarWeather (not served here): showRate shows no prompt
// and returns false, so the caller goes on.
package com.game.ads.mob.build;

import android.app.Activity;

public class RateRadarWeather {

    private RateRadarWeather() {
    }

    public static RateRadarWeather build(Activity activity) {
        return new RateRadarWeather();
    }

    public boolean showRate() {
        return false;
    }
}
