/*
 * Checks GalleryActivity's pager of photos from Pictures/S9CameraDir. setUp writes three JPEGs of
 * widths 4, 5 and 6, with modified times that rise with their index, and keeps a fourth path that
 * some tests write later. page finds the file a page shows by moving the pager, pressing edit and
 * reading the path from the started intent, so assertPages checks both the count and the order.
 * Tests cover the storage permission request, buttons before loading, sharing, deletion and
 * wallpaper through confirmation dialogs, and reloading after an edit returns.
 */
package com.meltadex.note.sss.splus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.meltadex.note.sss.splus.Host;
import com.meltadex.note.sss.splus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private Application app;
    /**
     * Index i holds p<i>.jpg; only the first three exist after setUp.
     */
    private final File[] files = new File[4];
    private GalleryActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "S9CameraDir");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) files[i] = write(new File(dir, "p" + i + ".jpg"), i);
        files[3] = new File(dir, "p3.jpg");
    }

    /**
     * Writes a (4 + i) x 4 JPEG and sets its modified time to (i + 1) million ms, so p0 gets
     * 1,000,000 and p3 gets 4,000,000. The width lets a test tell which file a uri opens, and the
     * time fixes the newest-first order.
     */
    private static File write(File f, int i) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(4 + i, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.setLastModified(1_000_000L * (i + 1));
        return f;
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        pager = activity.findViewById(R.id.viewpager);
        Host.advance(500);
    }

    /**
     * Returns the next started activity's intent, or null when the click started none.
     */
    private Intent click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Moves without smooth scrolling, presses edit and reads the real path from the ImageItem
     * extra, which takes that started intent off the queue.
     */
    private String page(int i) throws Exception {
        pager.setCurrentItem(i, false);
        GalleryActivity.ImageItem item = click(R.id.lnl_edit).getParcelableExtra("ImageItem");
        return item.getImageRealPath();
    }

    private void assertPages(int... order) throws Exception {
        assertEquals(order.length, pager.getAdapter().getCount());
        for (int i = 0; i < order.length; i++) assertEquals(files[order[i]].getPath(), page(i));
    }

    /**
     * Requires the latest alert dialog to be showing, then presses the given button and settles.
     */
    private void answer(int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    @Test
    public void browsesNewestFirst() throws Exception {
        open();
        // Newest first by modified time: p2, p1, p0.
        assertPages(2, 1, 0);
    }

    @Test
    public void asksForStorageAndLoadsWhenGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        write(files[3], 3);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(activity.getPERMISSION_REQUEST_CODE(), asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertPages(3, 2, 1, 0);
    }

    @Test
    public void buttonsWaitForPhotos() throws Exception {
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        for (int id : new int[] {R.id.lnl_share, R.id.lnl_delete, R.id.lnl_edit, R.id.lnl_screen}) assertNull(click(id));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharesCurrentPage() throws Exception {
        open();
        pager.setCurrentItem(1, false);
        Intent chooser = click(R.id.lnl_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Page 1 is p1, so the shared stream decodes to width 5.
        assertEquals(5, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri)).getWidth());
    }

    @Test
    public void deletesMiddlePageOnConfirm() throws Exception {
        open();
        pager.setCurrentItem(1, false);
        click(R.id.lnl_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(files[1].exists());
        assertPages(2, 1, 0);
        pager.setCurrentItem(1, false);
        click(R.id.lnl_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(files[1].exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[1].getPath()));
        assertEquals("Delete completed...", ShadowToast.getTextOfLatestToast());
        assertPages(2, 0);
    }

    @Test
    public void editsCurrentPageAndReloadsOnOk() throws Exception {
        open();
        pager.setCurrentItem(1, false);
        activity.findViewById(R.id.lnl_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        GalleryActivity.ImageItem item = edit.getParcelableExtra("ImageItem");
        assertEquals(files[1].getPath(), item.getImageRealPath());
        assertEquals(5, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(item.getImageUri())).getWidth());
        // p3 appears between the two results: RESULT_CANCELED keeps three pages, while RESULT_OK
        // reloads and shows four.
        write(files[3], 3);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals(3, pager.getAdapter().getCount());
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        pager.requestLayout(); // the screen lays out again on coming back
        Host.settle();
        assertPages(3, 2, 1, 0);
    }

    @Test
    public void setsCurrentPageAsWallpaper() throws Exception {
        open();
        pager.setCurrentItem(2, false);
        WallpaperManager manager = WallpaperManager.getInstance(app);
        click(R.id.lnl_screen);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        click(R.id.lnl_screen);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals("Wallpaper Set Successfully!!", ShadowToast.getTextOfLatestToast());
    }
}
