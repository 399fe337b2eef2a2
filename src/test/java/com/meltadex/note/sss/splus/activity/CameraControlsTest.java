/*
 * Drives MainActivity's camera screen under Robolectric with clicks on its views and synthetic
 * touches sent to its FocusView. It then checks the camera parameters, GPUImage fields read by
 * reflection, files under the public Pictures folder, broadcasts, sounds and view state. setUp
 * keeps the activity controller so that one test can pause and resume the same activity. Every tap
 * is followed by Host.settle before anything is asserted. record grants the microphone before it
 * switches to video and presses the shutter, so tests that need a running recording call it first.
 */
package com.meltadex.note.sss.splus.activity;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.meltadex.note.sss.splus.Host;
import com.meltadex.note.sss.splus.R;
import com.meltadex.note.sss.splus.custom.FocusView;
import com.meltadex.note.sss.splus.enum_.CameraMode;
import com.meltadex.note.sss.splus.filter.IFInkwellFilter;

import java.io.*;

import jp.co.cyberagent.android.gpuimage.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Public Pictures folder: the video test looks for its recording in the S9CameraDir subfolder,
     * and the pause test writes a JPEG straight into it.
     */
    private File pictures;
    private Application app;
    /**
     * Kept so that the pause test can drive pause and resume on this same activity.
     */
    private ActivityController<?> controller;
    private MainActivity a;
    private FocusView focus;
    /**
     * Time stamp carried across touch calls: it is reset to the current uptime on ACTION_DOWN and
     * moves forward 20 ms with every event sent.
     */
    private long t;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        controller = Host.launch();
        a = (MainActivity) controller.get();
        focus = a.findViewById(R.id.focusView);
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private void tap(int id) throws Exception {
        a.findViewById(id).performClick();
        Host.settle();
    }

    private void record() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.ll_video);
        tap(R.id.imv_shot);
    }

    /**
     * Looked up on every call rather than cached, so tests see the camera that was opened after a
     * switch or a resume.
     */
    private Camera camera() {
        return a.getMCameraLoader().getMCameraInstance();
    }

    /**
     * Reads a private field of the activity's GPUImage by name through reflection; the caller's
     * expected type fixes T, and a wrong name or type only fails at run time.
     */
    private <T> T gpu(String field) {
        return ReflectionHelpers.getField(a.getMGPUImage(), field);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric's shadow; a drawable not made from a resource reports -1.
     */
    private int image(int id) {
        return shadowOf(a.<ImageView>findViewById(id).getDrawable()).getCreatedFromResId();
    }

    /**
     * Turns x,y pairs into one multi-pointer MotionEvent, where pointer i gets id i, and
     * dispatches it to the FocusView; the integer halving drops an odd trailing value.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == ACTION_DOWN) t = SystemClock.uptimeMillis();
        // Arguments are evaluated left to right, so the down time is t before the += 20 and the
        // event time is t after it: from t = 1000 the first event gets (1000, 1020) and the next
        // gets (1020, 1040).
        focus.dispatchTouchEvent(obtain(t, t += 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Keeps one finger at (20, 200) and puts a second down at x 250. It moves the second finger
     * right in ten 20-pixel steps from 270 to 450, widening the gap from 230 to 430 pixels, then
     * lifts both. Returns the camera's zoom afterwards.
     */
    private int pinch() {
        touch(ACTION_DOWN, 20, 200);
        // (1 << 8) puts pointer index 1 in the action's pointer-index bits, marking the second
        // finger as the one going down.
        touch(ACTION_POINTER_DOWN | (1 << 8), 20, 200, 250, 200);
        for (int x = 270; x <= 450; x += 20) touch(ACTION_MOVE, 20, 200, x, 200);
        touch(ACTION_POINTER_UP | (1 << 8), 20, 200, 450, 200);
        touch(ACTION_UP, 20, 200);
        return camera().getParameters().getZoom();
    }

    /**
     * Single-finger drag from x 300 to x 50 at a fixed y; the last test uses it to try to leave
     * video mode.
     */
    private void swipeLeft() {
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_MOVE, 200, 200);
        touch(ACTION_UP, 50, 200);
    }

    @Test
    public void recordsVideoAfterAskingForTheMicrophone() throws Exception {
        tap(R.id.ll_video);
        tap(R.id.imv_shot);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(a.isRecording());
        record();
        File[] files = new File(pictures, "S9CameraDir").listFiles();
        assertEquals(1, files.length);
        // The one file must be named VID_, then eight digits, an underscore, six digits and .mp4.
        assertTrue(files[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        TextView time = a.findViewById(R.id.tv_record_time);
        assertEquals("00:00", time.getText().toString());
        // The timer text steps by one second for each 1000 ms that Host.advance moves the clock.
        Host.advance(1000);
        assertEquals("00:01", time.getText().toString());
        Host.advance(1000);
        assertEquals("00:02", time.getText().toString());
        tap(R.id.imv_shot);
        assertFalse(a.isRecording());
        // Stopping sends a media-scanner broadcast whose data is the recorded file's uri, and it
        // must be the first broadcast seen.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
    }

    @Test
    public void filterChooserPicksFilter() throws Exception {
        RecyclerView list = a.findViewById(R.id.rv_filter);
        tap(R.id.imv_filter);
        // After 300 ms the list's height must equal the height stored in its tag, and the filter
        // button shows a different drawable until the chooser closes.
        Host.advance(300);
        assertEquals(list.getTag(), list.getHeight());
        assertEquals(R.drawable.dfuyjh, image(R.id.imv_filter));
        assertEquals(18, list.getAdapter().getItemCount());
        // Position 1 is Vignette, and its thumbnail must be the very bitmap that the activity's
        // filter list holds at that index.
        MainActivity.FilterVH vh = (MainActivity.FilterVH) list.findViewHolderForAdapterPosition(1);
        assertEquals("Vignette", vh.getTv_filter_name().getText().toString());
        assertSame(a.getMFilterList().get(1).getFilterBitmap(), ((BitmapDrawable) vh.getImv_filter_type().getDrawable()).getBitmap());
        Host.touch(vh.itemView);
        assertEquals(1, a.getMFilterIndex());
        // Scrolls and settles so that position 17 has a bound holder to touch.
        list.scrollToPosition(17);
        Host.settle();
        Host.touch(list.findViewHolderForAdapterPosition(17).itemView);
        assertTrue(gpu("filter") instanceof IFInkwellFilter);
        assertEquals(17, a.getMFilterIndex());
        // Only the chosen item shows a border: for each child on screen, the border is visible
        // exactly when its adapter position is 17.
        for (int i = 0; i < list.getChildCount(); i++) {
            vh = (MainActivity.FilterVH) list.getChildViewHolder(list.getChildAt(i));
            assertEquals(vh.getAdapterPosition() == 17, vh.getImv_filter_border().getVisibility() == View.VISIBLE);
        }
        tap(R.id.imv_filter);
        Host.advance(300);
        assertEquals(0, list.getHeight());
        assertEquals(R.drawable.tygvb, image(R.id.imv_filter));
    }

    @Test
    public void videoFilterIsGroupedWithTheRecordingWriter() throws Exception {
        tap(R.id.ll_video);
        tap(R.id.imv_filter);
        a.<RecyclerView>findViewById(R.id.rv_filter).findViewHolderForAdapterPosition(2).itemView.performClick();
        record();
        GPUImageFilterGroup group = gpu("filter");
        assertTrue(group.getFilters().get(0) instanceof GPUImageGrayscaleFilter);
        assertSame(a.getMMovieWriter(), group.getFilters().get(1));
    }

    @Test
    public void tapFocusesThenAutoFocusReturnsToContinuous() throws Exception {
        touch(ACTION_DOWN, 160, 200);
        touch(ACTION_UP, 160, 200);
        assertNotNull(focus.getCurrentFocusRect());
        Camera.Parameters p = camera().getParameters();
        assertEquals(1, p.getFocusAreas().size());
        assertEquals(1, p.getMeteringAreas().size());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertNull(focus.getCurrentFocusRect());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());
    }

    @Test
    public void pinchZoomsExceptInPortrait() throws Exception {
        tap(R.id.ll_portrait);
        // The expected value is read before pinch runs, so in portrait mode the gesture must leave
        // the zoom unchanged, while in photo mode it must raise the zoom above 0.
        assertEquals(camera().getParameters().getZoom(), pinch());
        tap(R.id.ll_photo);
        assertTrue(pinch() > 0);
    }

    @Test
    public void gridButtonTogglesGrid() throws Exception {
        tap(R.id.imv_default_grid);
        assertTrue(focus.getShouldDrawGridView());
        tap(R.id.imv_default_grid);
        assertFalse(focus.getShouldDrawGridView());
    }

    @Test
    public void switchCameraCyclesAndMirrorsFront() throws Exception {
        Camera back = camera();
        tap(R.id.imv_switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(this.<Boolean>gpu("flipHorizontal"));
        tap(R.id.imv_switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(this.<Boolean>gpu("flipHorizontal"));
    }

    @Test
    public void galleryButtonOpensGalleryAndBackCloses() throws Exception {
        tap(R.id.imv_gallery);
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseStopsAndReleasesResumeReopensWithLatestPhoto() throws Exception {
        record();
        Camera before = camera();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "p.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        controller.pause();
        assertFalse(a.isRecording());
        assertTrue(shadowOf(before).isReleased());
        controller.resume();
        Host.advance(1000);
        assertEquals("00:00", a.<TextView>findViewById(R.id.tv_record_time).getText().toString());
        assertTrue(shadowOf(camera()).isPreviewing());
        // The gallery thumbnail is not drawn from a resource, so the shadow reports -1.
        assertEquals(-1, image(R.id.imv_gallery));
    }

    @Test
    public void recordingAndOpenChooserLockTheMode() throws Exception {
        record();
        tap(R.id.ll_photo);
        swipeLeft();
        assertEquals(CameraMode.VIDEO_MODE, a.getCameraMode());
        tap(R.id.imv_shot);
        tap(R.id.imv_filter);
        tap(R.id.ll_photo);
        swipeLeft();
        assertEquals(CameraMode.VIDEO_MODE, a.getCameraMode());
        tap(R.id.imv_filter);
        swipeLeft();
        assertEquals(CameraMode.PHOTO_MODE, a.getCameraMode());
    }
}
