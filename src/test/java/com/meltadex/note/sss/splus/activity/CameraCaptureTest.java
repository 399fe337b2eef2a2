/*
 * Drives MainActivity from start to finish on the host device that Host prepares. Each test
 * launches from the manifest, acts through clicks, swipes and stepped looper time, and checks the
 * camera's parameters, the preview state, the shutter-sound count and the JPEG files in
 * Pictures/S9CameraDir. setUp only prepares the device, so a test can change permissions or
 * features first. The helpers use the controller and activity that launch sets, so launch must run
 * before any of them.
 */
package com.meltadex.note.sss.splus.activity;

import static com.meltadex.note.sss.splus.enum_.CameraMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.panorama.PanoramaActivity;
import com.meltadex.note.sss.splus.Host;
import com.meltadex.note.sss.splus.R;
import com.meltadex.note.sss.splus.enum_.CameraMode;
import com.meltadex.note.sss.splus.ultils.CameraUltils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.File;
import java.time.Duration;

/**
 * A fixed 360x760 dp screen keeps view sizes, mask heights and swipe coordinates the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CameraCaptureTest {
    private Application app;
    private ActivityController<?> controller;
    private MainActivity act;

    @Before
    public void setUp() {
        app = Host.device();
    }

    private void launch() throws Exception {
        controller = Host.launch();
        act = (MainActivity) controller.get();
        // With the Choreographer paused, frame callbacks run only when run moves the looper clock
        // forward.
        ShadowChoreographer.setPaused(true);
    }

    private static void run(long ms) throws Exception {
        // Moves 10 ms at a time, so delayed messages run at their own times in order. run(400) is
        // 40 steps.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Host.settle();
    }

    private Camera camera() {
        // Null until the app has opened the camera, which the permission test relies on.
        return act.getMCameraLoader().getMCameraInstance();
    }

    private Camera.Parameters params() {
        return camera().getParameters();
    }

    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        Host.settle();
    }

    /**
     * Opens a top-bar option popup, picks one option by its id, and gives it 400 ms of looper
     * time.
     */
    private void option(int id, int option) throws Exception {
        tap(id);
        view(R.id.option_view).findViewById(option).performClick();
        run(400);
    }

    private void swipe(float dx, CameraMode expected) throws Exception {
        long t = SystemClock.uptimeMillis();
        View v = view(R.id.focusView);
        // The finger goes down at (180, 400) on the focus view, moves halfway and lifts at 180+dx
        // within 40 ms, so a negative dx is a left swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180 + dx / 2, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 180 + dx, 400, 0));
        // 700 ms lets the mode change finish before the mode is checked.
        run(700);
        assertEquals(expected, act.getCameraMode());
    }

    private File[] photos() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "S9CameraDir").listFiles((d, n) -> n.matches("\\d{13}\\.jpg"));
        // listFiles gives null when the folder does not exist yet, which counts as no photos.
        return files == null ? new File[0] : files;
    }

    private static int shots() {
        // The shutter-click sound count stands in for the number of shots taken.
        return ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK);
    }

    private static BitmapFactory.Options bounds(File file) {
        assertTrue(file.length() > 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the width and height into outWidth and outHeight, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensThePreviewWithDeterminedSizes() throws Exception {
        launch();
        assertTrue(shadowOf(camera()).isPreviewing());
        Camera.Parameters p = params();
        CameraUltils.SizePair sizes = CameraUltils.determinSize(p);
        // The camera must have received exactly the preview and picture sizes that determinSize
        // picks from its parameters.
        assertEquals(sizes.previewSize, p.getPreviewSize());
        assertEquals(sizes.pictureSize, p.getPictureSize());
        assertEquals("continuous-picture", p.getFocusMode());
    }

    @Test
    public void asksForPermissionsThenOpensOnGrant() throws Exception {
        // With CAMERA denied at launch, the app must ask for both permissions and open no camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        launch();
        assertNull(camera());
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        run(400);
        // The camera is still not open 400 ms after the grant, but it is previewing 100 ms later,
        // so the open comes after a delay.
        assertNull(camera());
        run(100);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void noCameraDialogOkCloses() throws Exception {
        // Without the camera feature, the app shows a dialog, and its OK button finishes the
        // activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void photoIsRotatedSavedAndShownAndQuickSecondTapIgnored() throws Exception {
        launch();
        Camera.Parameters p = params();
        p.setFocusMode("auto");
        camera().setParameters(p);
        tap(R.id.imv_shot);
        assertEquals(1, shots());
        File[] saved = photos();
        assertEquals(1, saved.length);
        BitmapFactory.Options o = bounds(saved[0]);
        // Width and height swap because the back camera's orientation of 90 turns the saved photo
        // upright.
        assertEquals(p.getPictureSize().height, o.outWidth);
        assertEquals(p.getPictureSize().width, o.outHeight);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) view(R.id.imv_gallery)).getDrawable()).getBitmap();
        // Compares the two aspect ratios by cross-multiplying, so integer division cannot round
        // them apart.
        assertEquals(o.outWidth * thumb.getHeight(), o.outHeight * thumb.getWidth());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals("continuous-picture", params().getFocusMode());
        // A second tap right after a shot is ignored, while a tap 500 ms later takes another shot.
        tap(R.id.imv_shot);
        assertEquals(1, shots());
        run(500);
        tap(R.id.imv_shot);
        assertEquals(2, shots());
    }

    @Test
    public void squareModeMasksAndCropsSquare() throws Exception {
        launch();
        tap(R.id.ll_square);
        run(400);
        int mask = view(R.id.square_top_view).getLayoutParams().height;
        int free = view(R.id.fl_rootview_container).getHeight() - view(R.id.fl_top_container).getHeight()
                - view(R.id.ll_bottom_container).getHeight() - 2 * mask;
        assertTrue(mask > 0);
        assertEquals(mask, view(R.id.square_bottom_view).getLayoutParams().height);
        assertEquals(view(R.id.fl_rootview_container).getWidth(), free, 1);
        tap(R.id.imv_shot);
        BitmapFactory.Options o = bounds(photos()[0]);
        assertEquals(params().getPictureSize().height, o.outWidth);
        // The square photo's side is the picture height, which is the shorter side once the photo
        // is rotated.
        assertEquals(o.outWidth, o.outHeight);
        tap(R.id.ll_photo);
        run(400);
        // Going back to photo mode sets the masks back to zero height.
        assertEquals(0, view(R.id.square_top_view).getLayoutParams().height);
    }

    @Test
    public void timerCountsDownThenShoots() throws Exception {
        launch();
        // The second timer option is three seconds.
        option(R.id.imv_default_timer_selector, R.id.tv_option2);
        assertEquals("3s", text(R.id.tv_timer_selected));
        tap(R.id.imv_shot);
        // The countdown shows 3, 2 and 1, one second apart, and no shot is taken until it ends.
        for (String left : new String[] {"3", "2", "1"}) {
            assertEquals(left, text(R.id.tv_countdown));
            assertEquals(0, shots());
            run(1000);
        }
        assertEquals(1, shots());
        assertEquals(1, photos().length);
    }

    @Test
    public void tapDuringCountdownCancels() throws Exception {
        launch();
        option(R.id.imv_default_timer_selector, R.id.tv_option2);
        tap(R.id.imv_shot);
        run(1000);
        // A second tap one second into the countdown cancels it, so no shot follows even after
        // five more seconds, and the text is cleared.
        tap(R.id.imv_shot);
        run(5000);
        assertEquals(0, shots());
        assertEquals("", text(R.id.tv_countdown));
    }

    @Test
    public void flashModesAndVideoTorch() throws Exception {
        launch();
        option(R.id.imv_default_flash, R.id.tv_option2);
        // In photo mode the second flash option sets "on", and in video mode the same option sets
        // "torch". Leaving video mode turns the flash off.
        assertEquals("on", params().getFlashMode());
        tap(R.id.ll_video);
        run(700);
        option(R.id.ic_flash_video, R.id.tv_option2);
        assertEquals("torch", params().getFlashMode());
        tap(R.id.ll_photo);
        assertEquals("off", params().getFlashMode());
    }

    @Test
    public void tabsSwitchModesAndPanoramaReturns() throws Exception {
        launch();
        tap(R.id.ll_video);
        run(700);
        assertEquals(View.GONE, view(R.id.ll_top_photo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fl_top_video).getVisibility());
        tap(R.id.ll_portrait);
        // Portrait mode sets the zoom to 15, and square mode sets it back to 0.
        assertEquals(15, params().getZoom());
        tap(R.id.ll_square);
        run(700);
        assertEquals(View.VISIBLE, view(R.id.ll_top_photo).getVisibility());
        assertEquals(View.GONE, view(R.id.fl_top_video).getVisibility());
        assertEquals(0, params().getZoom());
        tap(R.id.ll_panorama);
        run(200);
        // The panorama activity starts between 200 and 400 ms after the tap.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        run(200);
        assertEquals(PanoramaActivity.class.getName(),
                shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause().resume();
        Host.settle();
        // After pause and resume, the app comes back in square mode, the mode before panorama,
        // with the preview running.
        assertEquals(SQUARE_MODE, act.getCameraMode());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void swipesMoveThroughModesUnlessBlocked() throws Exception {
        launch();
        // Three left swipes from photo go through portrait, square and panorama, then right swipes
        // come back and go on to video. So the mode order is video, photo, portrait, square,
        // panorama.
        CameraMode[] modes = {PORTRAIT_MODE, SQUARE_MODE, PANORAMA_MODE, SQUARE_MODE, PORTRAIT_MODE, PHOTO_MODE, VIDEO_MODE};
        for (int i = 0; i < modes.length; i++) swipe(i < 3 ? -200 : 200, modes[i]);
        // With RECORD_AUDIO granted, a shot tap in video mode blocks swipes until a second tap.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.imv_shot);
        swipe(-200, VIDEO_MODE);
        tap(R.id.imv_shot);
        swipe(-200, PHOTO_MODE);
        // An open filter panel blocks swipes, and so does a running timer countdown.
        tap(R.id.imv_filter);
        swipe(-200, PHOTO_MODE);
        tap(R.id.imv_filter);
        option(R.id.imv_default_timer_selector, R.id.tv_option2);
        tap(R.id.imv_shot);
        swipe(-200, PHOTO_MODE);
    }
}
