/*
 * Covers the static helpers from CameraUltils, FileUltils and MainActivityKt. These are camera
 * lookup before and after Host.device is called, choosing preview and picture sizes from parameter
 * strings, naming output media files, picking a supported mode with fallbacks, and finding the
 * newest image in Pictures.
 */
package com.meltadex.note.sss.splus.ultils;

import static android.hardware.Camera.CameraInfo.*;
import static com.meltadex.note.sss.splus.activity.MainActivityKt.*;
import static com.meltadex.note.sss.splus.ultils.CameraUltils.*;
import static com.meltadex.note.sss.splus.ultils.FileUltils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Environment;

import com.meltadex.note.sss.splus.Host;

import java.io.File;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UltilsTest {
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Test
    public void cameraIds() {
        assertEquals(-1, getCameraId(CAMERA_FACING_BACK));
        assertFalse(hasCamera(CAMERA_FACING_FRONT) || checkCameraHardware(RuntimeEnvironment.getApplication()));
        Application app = Host.device();
        assertEquals(1, getCameraId(CAMERA_FACING_FRONT));
        assertTrue(hasCamera(CAMERA_FACING_BACK) && checkCameraHardware(app));
        assertEquals(CAMERA_FACING_BACK, getLastCameraId(app));
        setLastCameraId(app, 1);
        assertEquals(1, getLastCameraId(app));
    }

    /**
     * Overrides camera 0's size lists with comma-separated WxH strings and returns the chosen
     * preview width and picture width as "preview/picture".
     */
    private String size(String previews, String pictures) {
        Camera.Parameters p = Camera.open(0).getParameters();
        p.set("preview-size-values", previews);
        p.set("picture-size-values", pictures);
        SizePair pair = determinSize(p);
        return pair.previewSize.width + "/" + pair.pictureSize.width;
    }

    @Test
    public void sizes() {
        String sizes = "640x480,1920x1080,1280x720,1600x800";
        assertEquals("1280/1280", size(sizes, sizes));
        assertEquals("640/1280", size("1280x720,640x480", "1920x1080,1280x960"));
        assertEquals("1920/1920", size("1600x800,1920x1080", "1920x1080,1600x800"));
    }

    @Test
    public void outputMediaFile() {
        File dir = new File(pictures, "MyCameraApp");
        String names = getOutputMediaFile(MEDIA_TYPE_IMAGE) + " " + getOutputMediaFile(MEDIA_TYPE_VIDEO);
        assertTrue(names.matches(dir + "/IMG_\\d{8}_\\d{6}\\.jpg " + dir + "/VID_\\d{8}_\\d{6}\\.mp4"));
        assertNull(getOutputMediaFile(3));
    }

    @Test
    public void modeIsSupported() {
        assertNull(checkModeIsSupported(null, "a", "a"));
        assertNull(checkModeIsSupported(asList("a"), "a", "a"));
        List<String> abc = asList("a", "b", "c");
        assertEquals("b", checkModeIsSupported(abc, "b", "c").selected_value);
        assertEquals("c", checkModeIsSupported(abc, "x", "c").selected_value);
        assertEquals("a", checkModeIsSupported(abc, "x", "y").selected_value);
    }

    @Test
    public void latestImage() throws Exception {
        Application app = Host.device();
        assertEquals("", getLatestImage(app));
        pictures.mkdirs();
        File older = new File(pictures, "a.jpg"), newer = new File(pictures, "b.jpg");
        assertTrue(older.createNewFile() && newer.createNewFile() && older.setLastModified(1000) && newer.setLastModified(2000));
        assertEquals(newer.getAbsolutePath(), getLatestImage(app));
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("", getLatestImage(app));
    }
}
