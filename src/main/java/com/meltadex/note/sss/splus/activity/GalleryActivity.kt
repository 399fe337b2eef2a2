/*
 * Shows device images from MediaStore, newest first, one per page in a pager, with buttons to
 * share, delete, edit or set the current page as wallpaper. onCreate wires the adapter and buttons
 * and schedules readAllPhoto, which queries on a background thread and then swaps imageArr and
 * notifies the adapter on the main thread. imageArr is the shared state: the adapter sizes and
 * fills pages from it, and every action indexes it by the pager's currentItem. A granted storage
 * permission and a successful return from EditActivity both rerun readAllPhoto.
 */
package com.meltadex.note.sss.splus.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.meltadex.note.sss.splus.R
import com.meltadex.note.sss.splus.custom.BugwithPhotoViewViewPager
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GalleryActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Created in onCreate; the other uses go through ?. so a null adapter makes a notify a no-op.
     */
    private var adapter: GalleryAdapter? = null

    /**
     * Request codes matched again in onRequestPermissionsResult and onActivityResult to tell their
     * results apart.
     */
    val PERMISSION_REQUEST_CODE = 7543
    val EDIT_REQUEST_CODE = 2241

    /**
     * Replaced whole by readAllPhoto and shrunk by a delete, both on the main thread; it is empty
     * until the first load finishes.
     */
    private var imageArr: ArrayList<ImageItem> = ArrayList()

    /**
     * Pairs the content URI, used for display and sharing, with the file path, used for deleting
     * and for decoding the wallpaper; Parcelable so it can travel as an intent extra.
     */
    data class ImageItem(var imageUri: Uri, var imageRealPath: String) : Parcelable {
        // Reads the fields in the order writeToParcel writes them: URI first, then path.
        constructor(parcel: Parcel) : this(
                parcel.readParcelable(Uri::class.java.classLoader),
                parcel.readString()) {
        }

        // With a null parcel nothing is written.
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeParcelable(imageUri, flags)
            parcel?.writeString(imageRealPath)
        }

        override fun describeContents(): Int {
            return 0
        }

        // A companion object named CREATOR becomes the static CREATOR field that Parcelable needs
        // to rebuild instances.
        companion object CREATOR : Parcelable.Creator<ImageItem> {
            override fun createFromParcel(parcel: Parcel): ImageItem {
                return ImageItem(parcel)
            }

            override fun newArray(size: Int): Array<ImageItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Inner so it reads the activity's current imageArr, including after readAllPhoto swaps the
     * list.
     */
    inner class GalleryAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // The page key is the view itself, because instantiateItem returns the view it
            // inflated.
            return view === obj
        }

        override fun getCount(): Int {
            return imageArr.size
        }

        // Makes the pager rebuild every page when the data set changes
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(this@GalleryActivity).inflate(R.layout.item_gallery_layout, container, false)

            // Memory and disk caches are both skipped, so every page load reads the image anew and
            // an image rewritten under the same URI shows its new content.
            val requestManager = Glide.with(this@GalleryActivity)
                    .load(imageArr[position].imageUri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()

            requestManager.into(view.findViewById(R.id.photo_view) as PhotoView)

            // The pager only shows views that instantiateItem has attached to the container.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Detaches the view that instantiateItem attached and returned for this page.
            container.removeView(obj as View)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        adapter = GalleryAdapter()
        val viewPager = findViewById(R.id.viewpager) as BugwithPhotoViewViewPager
        viewPager.adapter = adapter
        (findViewById(R.id.lnl_share) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.lnl_delete) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.lnl_edit) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.lnl_screen) as LinearLayout).setOnClickListener(this)
        // The first load runs 500 ms after onCreate on a main-thread Handler; until then the list
        // is empty and onClick does nothing.
        Handler().postDelayed({ readAllPhoto() }, 500)
    }

    /**
     * Deletes the file, confirms it is gone, then tells the media index so the entry stops
     * appearing in later queries.
     */
    fun performDelete(context: Context, path: String) {
        File(path).delete()
        // A file that is still there after delete was not removed: the caller keeps its entry.
        if (File(path).exists()) throw IOException("Could not delete " + path)
        // Below KitKat a media-mounted broadcast for the whole external storage triggers a rescan;
        // from KitKat on, only the deleted path is scanned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } else {
            // The completion listener is empty, so the scan runs without the gallery waiting for
            // it.
            MediaScannerConnection.scanFile(context, arrayOf<String>(path), null, object : MediaScannerConnection.OnScanCompletedListener {
                override fun onScanCompleted(path: String?, uri: Uri?) {
                }
            })
        }
    }

    /**
     * Asks for confirmation; only the Delete button touches the file and the list.
     */
    fun deleteImage() {
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.app_name))
                .setMessage("Do you really want to delete this image")
                .setPositiveButton("Delete", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        val viewPager = findViewById(R.id.viewpager) as BugwithPhotoViewViewPager
                        // The page is read when Delete is pressed, so it matches what is on screen
                        // at that moment.
                        val position = viewPager.getCurrentItem();
                        try {
                            performDelete(baseContext, imageArr.get(position).imageRealPath);
                            Toast.makeText(baseContext, "Delete completed...", Toast.LENGTH_SHORT).show();
                            // The entry is removed only after performDelete returned without
                            // throwing; on failure the trace is printed and the list keeps the
                            // image.
                            imageArr.removeAt(position);
                            // Because getItemPosition returns POSITION_NONE, this rebuilds every
                            // page from the shortened list.
                            adapter?.notifyDataSetChanged();
                            di?.dismiss();
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        di?.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Reloads only when READ_EXTERNAL_STORAGE is among the returned permissions and was granted; a
     * denial changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                if (permissions[i].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    readAllPhoto()
                }
            }
        }
    }

    /**
     * Only an OK result from EditActivity reloads; a cancelled edit keeps the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            readAllPhoto()
        }
    }

    /**
     * Rebuilds imageArr from the MediaStore image table; when the permission is missing it asks
     * for it, and a later grant calls this again.
     */
    fun readAllPhoto() {
        if (ContextCompat.checkSelfPermission(baseContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf<String>(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE)
        }

        // The query and cursor walk run on an Anko background thread, and uiThread hands the
        // result back to the main thread.
        doAsync {
            val projection = arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE)
            // Sorting by DATE_TAKEN descending makes page 0 the most recently taken image; of the
            // five projected columns only _ID and DATA are read.
            val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")
            val items = ArrayList<ImageItem>()
            // DATA holds the file path that becomes imageRealPath.
            val dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            while (cursor.moveToNext()) {
                // For _ID 42 this gives EXTERNAL_CONTENT_URI with /42 appended, the URI that Glide
                // loads and that sharing sends.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)).toLong())
                val realPath = cursor.getString(dataColumnIndex)
                items.add(ImageItem(uri, realPath))
            }
            cursor.close()
            // Once the cursor has been read, the new list replaces the old one and the adapter is
            // notified, both on the main thread.
            uiThread {
                // The whole list is swapped, so a delete made while the query ran is replaced by
                // the query's result.
                imageArr = items
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onClick(v: View?) {
        // With no photo loaded yet there is no current page to share, delete, edit or set.
        if (imageArr.isEmpty()) return
        when (v?.id) {
            R.id.lnl_share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                // A wildcard image type with the content URI in EXTRA_STREAM lets any
                // image-accepting app appear in the chooser.
                sharingIntent.type = "image/*"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "My picture")

                val viewPager = findViewById(R.id.viewpager) as BugwithPhotoViewViewPager
                // currentItem is the index into imageArr, since pages and list entries share
                // positions.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, imageArr[viewPager.currentItem].imageUri);
                startActivity(Intent.createChooser(sharingIntent, "Share to..."));
            }
            R.id.lnl_delete -> deleteImage()
            R.id.lnl_edit -> {
                val intent = Intent(this, EditActivity::class.java)
                val viewPager = findViewById(R.id.viewpager) as BugwithPhotoViewViewPager
                // The item is parcelled under the key "ImageItem".
                intent.putExtra("ImageItem", imageArr[viewPager.currentItem])
                // The result comes back through onActivityResult with EDIT_REQUEST_CODE.
                startActivityForResult(intent, EDIT_REQUEST_CODE)
            }
            R.id.lnl_screen -> {
                AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.app_name))
                        .setMessage("Set this image as wallpaper")
                        .setPositiveButton("Set", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                val viewPager = findViewById(R.id.viewpager) as BugwithPhotoViewViewPager
                                val position = viewPager.getCurrentItem();

                                // decodeFile returns null when the path cannot be decoded, hence
                                // the nullable type.
                                val realImage: Bitmap? =
                                        BitmapFactory.decodeFile(imageArr[position].imageRealPath);
                                val manager: WallpaperManager =
                                        WallpaperManager.getInstance(this@GalleryActivity);
                                try {
                                    // A null bitmap is turned into an IOException so that it
                                    // reaches the same failure toast as an error from setBitmap.
                                    manager.setBitmap(realImage ?: throw IOException("Cannot decode " + imageArr[position].imageRealPath));
                                    Toast.makeText(this@GalleryActivity, "Wallpaper Set Successfully!!",
                                            Toast.LENGTH_SHORT).show();
                                } catch (e: IOException) {
                                    Toast.makeText(this@GalleryActivity, "Setting WallPaper Failed!!",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Later", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                // Later closes the dialog and leaves the wallpaper as it is.
                                di?.dismiss()
                            }
                        })
                        .create().show()
            }
        }
    }
}
