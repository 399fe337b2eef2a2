/*
 * Opens EditActivity under Robolectric on a 40x30 JPEG written into Pictures/S9CameraDir. The
 * image is passed as a GalleryActivity.ImageItem that carries both a MediaStore content uri and
 * the file path. Tests drive the filter chooser, the crop hand-off to UCrop, and the done and
 * cancel buttons. They check the shown bitmap against the activity's raw bitmap, the result code,
 * and the bytes left on disk. open must run before any helper that reads activity or rv, and
 * filtered opens a path and applies filter 2 in one step.
 */
package com.meltadex.note.sss.splus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltadex.note.sss.splus.Host;
import com.meltadex.note.sss.splus.R;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private Application app;
    private File pictures;
    private File file;
    /**
     * Built from the id in the first row that the external images query returns after the JPEG is
     * written.
     */
    private Uri uri;
    private EditActivity activity;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        file = write(new File(pictures, "S9CameraDir/e.jpg"), 40, 30);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(images, new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            uri = ContentUris.withAppendedId(images, c.getLong(0));
        }
    }

    /**
     * Creates the parent folders, writes a new w x h bitmap as a JPEG at quality 90, and returns
     * the same file so calls can be chained.
     */
    private static File write(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * The path travels apart from the uri, so a test can give the done step a path that cannot be
     * written while the image still loads from the uri.
     */
    private void open(String path) throws Exception {
        Intent intent = new Intent(app, EditActivity.class).putExtra("ImageItem", new GalleryActivity.ImageItem(uri, path));
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        rv = activity.findViewById(R.id.rv_filter);
        Host.settle();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable()).getBitmap();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each button click is followed by 300 ms of clock time before the tests look at the
        // chooser.
        Host.advance(300);
    }

    /**
     * Works only for positions that currently have a bound view holder.
     */
    private View item(int i) {
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private void tap(int i) throws Exception {
        Host.touch(item(i));
    }

    private void filtered(String path) throws Exception {
        open(path);
        click(R.id.ll_filter);
        tap(2);
    }

    private void assertBorder(int on, int off) {
        assertEquals(View.VISIBLE, item(on).findViewById(R.id.imv_filter_border).getVisibility());
        assertEquals(View.GONE, item(off).findViewById(R.id.imv_filter_border).getVisibility());
    }

    @Test
    public void opensThePhoto() throws Exception {
        open(file.getPath());
        assertSame(activity.getRawBitmap(), shown());
        assertEquals(40, shown().getWidth());
    }

    @Test
    public void filterChooserAppliesTappedFilter() throws Exception {
        open(file.getPath());
        click(R.id.ll_filter);
        assertTrue(activity.findViewById(R.id.imv_filter).isSelected());
        // The tag holds the chooser's open height, which must be positive, and opening sets the
        // layout height to it.
        assertTrue((Integer) rv.getTag() > 0);
        assertEquals(rv.getTag(), rv.getLayoutParams().height);
        assertEquals(18, rv.getAdapter().getItemCount());
        assertEquals("Vignette", ((TextView) item(1).findViewById(R.id.tv_filter_name)).getText().toString());
        ImageView t = item(1).findViewById(R.id.imv_filter_type);
        assertSame(activity.getMFilterList().get(1).getFilterBitmap(), ((BitmapDrawable) t.getDrawable()).getBitmap());
        tap(2);
        assertEquals(2, activity.getMFilterIndex());
        // Applying a filter goes through a ProgressDialog that is already dismissed here, and the
        // view now shows a new bitmap instead of the raw one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog);
        assertFalse(d.isShowing());
        assertNotSame(activity.getRawBitmap(), shown());
        assertBorder(2, 0);
        // Choosing position 0 reuses the same dialog and still shows a separate bitmap rather than
        // the raw one.
        tap(0);
        assertEquals(0, activity.getMFilterIndex());
        assertSame(d, ShadowDialog.getLatestDialog());
        assertNotSame(activity.getRawBitmap(), shown());
        assertBorder(0, 2);
        // The bitmap shown for filter 0 must survive while filter 1 is being applied, polled for
        // up to 100 rounds of 10 ms. It must be recycled only after settling.
        Bitmap none = shown();
        item(1).performClick();
        for (int i = 0; i < 100 && !none.isRecycled(); i++) Thread.sleep(10); // the filter pass, with the screen not yet drawn again
        assertFalse(none.isRecycled());
        Host.settle();
        assertTrue(none.isRecycled());
        assertBorder(1, 0);
        // Closing the chooser sets its height back to 0.
        click(R.id.ll_filter);
        assertEquals(0, rv.getLayoutParams().height);
    }

    @Test
    public void cropReplacesThePhotoAndFiltersAgain() throws Exception {
        filtered(file.getPath());
        activity.findViewById(R.id.imv_crop).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        assertEquals(uri, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri out = Uri.fromFile(new File(pictures, "cropTemp"));
        assertEquals(out, crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        write(new File(out.getPath()), 20, 15);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        Host.settle();
        assertNotSame(activity.getRawBitmap(), shown());
        assertEquals(20, shown().getWidth());
    }

    @Test
    public void doneWritesFilteredPhotoAsPng() throws Exception {
        filtered(file.getPath());
        click(R.id.tv_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A PNG file starts with one signature byte followed by the ASCII letters PNG, so the JPEG
        // has been overwritten with PNG data at the shown size.
        assertEquals("PNG", new String(bytes, 1, 3));
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(shown().getWidth(), saved.getWidth());
        assertEquals(shown().getHeight(), saved.getHeight());
    }

    @Test
    public void doneWithoutFilterLeavesFileAndErrorKeepsScreen() throws Exception {
        open(file.getPath());
        file.setLastModified(1000);
        click(R.id.tv_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1000, file.lastModified());
        filtered(new File(file, "x.png").getPath());
        click(R.id.tv_done);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error occurs, "));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        open(file.getPath());
        click(R.id.tv_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
