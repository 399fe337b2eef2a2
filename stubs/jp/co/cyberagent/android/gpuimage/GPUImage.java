// Stand-in for the GPUImage library's GPUImage class (not served here): no GL. The filter is kept
// but not rendered; a filtered bitmap is a plain ARGB_8888 copy, the camera preview is just started
// (its mirroring kept), and saveToPictures really writes the JPEG and tells the media scanner.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImage {

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    private final Context context;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private boolean flipHorizontal;

    public GPUImage(Context context) {
        this.context = context;
    }

    /** The preview is not rendered, so the view is not kept. */
    public void setGLTextureView(GLTextureView view) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void deleteImage() {
        image = null;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        camera.startPreview();
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void saveToPictures(Bitmap bitmap, String folderName, String fileName,
            OnPictureSavedListener listener) {
        File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null, null);
        if (listener != null) {
            listener.onPictureSaved(Uri.fromFile(file));
        }
    }
}
