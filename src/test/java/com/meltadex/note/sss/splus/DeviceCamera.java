/*
 * A Robolectric shadow of android.hardware.Camera built on ShadowCamera. getParameters adds extra
 * keys to the parameters on its first call only. takePicture renders a solid-colour bitmap at the
 * current picture size, compresses it, stops the preview, and then calls the shutter callback
 * before the JPEG callback.
 */
package com.meltadex.note.sss.splus;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera device: Robolectric's camera shadow with the parameters the camera code reads
 * (white balance, focus modes, zoom) and a shutter that hands the JPEG callback real JPEG bytes of
 * the picture size.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * The real Camera, passed to the JPEG callback as the device that took the picture.
     */
    @RealObject private Camera camera;
    private boolean configured;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Only the first read installs these values, so later reads keep what the app has set
        // since, such as a zoom of 15.
        if (!configured) {
            configured = true;
            parameters.set("whitebalance-values", "auto,daylight,twilight");
            parameters.set("whitebalance", "auto");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("zoom-supported", "true");
            // Together with zoom 0, this gives the app a zoom range of 0 to 30.
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        // The picture size is read at the shutter, so the JPEG matches whatever size the app set
        // before the shot.
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // Stops the preview, as a real camera does after a picture is taken, so the app has to
        // restart it.
        stopPreview();
        // Each callback may be null, so each one is called only when it is given.
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
