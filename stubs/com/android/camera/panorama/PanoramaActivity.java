// Stand-in for the AOSP camera's PanoramaActivity (the panorama capture is a device module, not
// rebuilt here): a plain Activity showing the text "Panorama"; back finishes it.
package com.android.camera.panorama;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PanoramaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Panorama");
        text.setGravity(Gravity.CENTER);
        setContentView(text);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
