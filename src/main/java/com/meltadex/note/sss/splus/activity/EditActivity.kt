/*
 * Lets the user edit one gallery image: the image named by the intent's ImageItem is loaded into
 * rawBitmap and shown, and can then be cropped with UCrop or passed through one of a list of
 * GPUImage filters picked from a collapsible horizontal chooser. Filter previews are rendered in
 * the background from a template drawable and shown in the chooser once ready. Picking a filter,
 * or returning from a crop, calls switchFilter, which builds filteredBitmap from rawBitmap and
 * displays it. Done writes filteredBitmap as a PNG over the image's real path and finishes with
 * RESULT_OK. Bitmaps are recycled when replaced and in onDestroy.
 */
package com.meltadex.note.sss.splus.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.meltadex.note.sss.splus.R
import com.meltadex.note.sss.splus.filter.IFAmaroFilter
import com.meltadex.note.sss.splus.filter.IFBrannanFilter
import com.meltadex.note.sss.splus.filter.IFEarlybirdFilter
import com.meltadex.note.sss.splus.filter.IFHefeFilter
import com.meltadex.note.sss.splus.filter.IFInkwellFilter
import com.meltadex.note.sss.splus.filter.IFLomoFilter
import com.meltadex.note.sss.splus.filter.IFNashvilleFilter
import com.meltadex.note.sss.splus.filter.IFSierraFilter
import com.meltadex.note.sss.splus.filter.IFWaldenFilter
import com.github.chrisbanes.photoview.PhotoView
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.yalantis.ucrop.UCrop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter

import kotlinx.android.synthetic.main.activity_edit.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class EditActivity : AppCompatActivity() {
    /**
     * Unfiltered source image, set by the first Glide load and replaced by each crop result; it is
     * the input to every filter run.
     */
    var rawBitmap: Bitmap? = null
    /**
     * What Done saves; it stays null until switchFilter has run, and then Done finishes without
     * writing anything.
     */
    var filteredBitmap: Bitmap? = null

    /**
     * Position in mFilterList of the current filter; 0 is "None". The adapter reads it to place
     * the selection border.
     */
    var mFilterIndex: Int = 0
    /**
     * Starts false to match the chooser being collapsed in onCreate; only switchFilterChooser
     * changes it.
     */
    var isFilterChooserShow = false

    /**
     * Built in onCreate before the adapter is attached; its order fixes the indexes used by the
     * adapter and switchFilter.
     */
    lateinit var mFilterList: ArrayList<FilterEntity>

    /**
     * Non-null while a height animation runs; onStop clears it, so a second show or hide first
     * cancels the one in progress.
     */
    private var filterAnimator: ViewAnimator? = null

    /**
     * Collapses the chooser to height 0 over 250 ms, starting from its current height so that
     * reversing mid-animation carries on from where it was.
     */
    private fun hideFilterChooser() {
        if (filterAnimator != null) {
            filterAnimator!!.cancel()
        }

        filterAnimator = ViewAnimator.animate(rv_filter)
                .height(rv_filter.height.toFloat(), 0f)
                .duration(250)
                .onStop(object : AnimationListener.Stop {
                    override fun onStop() {
                        filterAnimator = null
                    }
                }).start()
    }

    private fun showFilterChooser() {
        if (filterAnimator != null) {
            filterAnimator!!.cancel()
        }
        // Relies on the tag holding an Int; the post block in onCreate stores the chooser's full
        // laid-out height there.
        val height = rv_filter.tag as Int
        filterAnimator = ViewAnimator.animate(rv_filter)
                .height(rv_filter.height.toFloat(), height.toFloat())
                .duration(250)
                .onStop(object : AnimationListener.Stop {
                    override fun onStop() {
                        filterAnimator = null
                    }
                }).start()

    }

    private fun switchFilterChooser() {
        isFilterChooserShow = !isFilterChooserShow

        if (isFilterChooserShow) {
            showFilterChooser()
        } else {
            hideFilterChooser()
        }

        // The filter button's selected state mirrors the flag so it looks active while the chooser
        // is open.
        imv_filter.isSelected = isFilterChooserShow
    }

    /**
     * An inner class so it can read mFilterList and mFilterIndex and call switchFilter; it serves
     * as the click listener for every row it binds.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterVH>(), View.OnClickListener {
        override fun onClick(view: View?) {
            val newFilterIndex = rv_filter.getChildAdapterPosition(view)

            // Rebinds the previously selected row so its border is hidden; nothing is notified if
            // mFilterIndex is outside the list.
            for (index in 0 until mFilterList.size) {
                if (index == mFilterIndex) {
                    rv_filter.adapter.notifyItemChanged(index)
                    break
                }
            }

            // switchFilter sets mFilterIndex at once, so the rebind below draws the border on the
            // new row. Example: with row 0 selected, tapping row 3 rebinds row 0 without a border,
            // sets mFilterIndex to 3, then rebinds row 3 with one.
            switchFilter(newFilterIndex)

            rv_filter.adapter.notifyItemChanged(newFilterIndex)

        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FilterVH {
            // attachToRoot is false because the RecyclerView adds the view itself; the parent
            // still supplies the layout params.
            val itemView = LayoutInflater.from(baseContext).inflate(R.layout.item_filter, parent, false)
            return FilterVH(itemView)
        }

        override fun getItemCount(): Int = mFilterList.size

        override fun onBindViewHolder(holder: FilterVH?, position: Int) {
            holder?.itemView?.setOnClickListener(this)

            holder?.tv_filter_name?.text = mFilterList[position].name
            // Until the background preview task fills filterBitmap, the row shows the plain
            // template drawable.
            if (mFilterList[position].filterBitmap == null) {
                Glide.with(baseContext).load(R.drawable.jgbebw).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder?.imv_filter_type)
            } else {
                holder?.imv_filter_type?.setImageBitmap(mFilterList[position].filterBitmap)
            }

            if (mFilterIndex == position) {
                holder?.imv_filter_border?.visibility = View.VISIBLE
            } else {
                holder?.imv_filter_border?.visibility = View.GONE
            }
        }
    }

    class FilterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imv_filter_type = itemView.findViewById<CircleImageView>(R.id.imv_filter_type)
        val tv_filter_name = itemView.findViewById<TextView>(R.id.tv_filter_name)
        val imv_filter_border = itemView.findViewById<ImageView>(R.id.imv_filter_border)
    }

    /**
     * filterBitmap is null until the preview task in onCreate fills it; filterType is the filter
     * used only for that preview.
     */
    data class FilterEntity(var name: String, var filterBitmap: Bitmap?, var filterType: GPUImageFilter?)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /**
         * Only a successful crop is handled; a cancelled crop or any other request leaves the
         * current image unchanged.
         */
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val uri = UCrop.getOutput(data!!)
            Glide.with(this).load(uri).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                    // The old source is recycled before being replaced, then the current filter is
                    // re-applied so the view shows the cropped image with the same filter; with
                    // Sepia (index 12) selected, the crop is filtered at index 12 again.
                    if (rawBitmap != null) {
                        if (!rawBitmap!!.isRecycled) {
                            rawBitmap!!.recycle()
                        }
                    }
                    rawBitmap = resource
                    switchFilter(mFilterIndex)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        // Index 0, "None", is special-cased in switchFilter, which copies rawBitmap without any
        // GPU pass.
        mFilterList = arrayListOf(FilterEntity("None", null, GPUImageFilter()),
                FilterEntity("Vignette", null, GPUImageVignetteFilter(PointF(0.5f, 0.5f),
                        floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.75f)),
                FilterEntity("Gray scale", null, GPUImageGrayscaleFilter()),
                FilterEntity("Amaro", null, IFAmaroFilter(baseContext)),
                FilterEntity("Brannan", null, IFBrannanFilter(baseContext)),
                FilterEntity("Sierra", null, IFSierraFilter(baseContext)),
                FilterEntity("Earlybird", null, IFEarlybirdFilter(baseContext)),
                FilterEntity("Hefe", null, IFHefeFilter(baseContext)),
                FilterEntity("Lomo", null, IFLomoFilter(baseContext)),
                FilterEntity("Nashville", null, IFNashvilleFilter(baseContext)),
                FilterEntity("Start", null, GPUImageColorInvertFilter()),
                FilterEntity("Walden", null, IFWaldenFilter(baseContext)),
                FilterEntity("Sepia", null, GPUImageSepiaFilter()),
                FilterEntity("Distortion", null, GPUImageBulgeDistortionFilter()),
                FilterEntity("Toon", null, GPUImageToonFilter()),
                FilterEntity("Sketch", null, GPUImageSketchFilter()),
                FilterEntity("Dilation", null, GPUImageDilationFilter()),
                FilterEntity("Inkwell", null, IFInkwellFilter(baseContext)))

        // The item supplies imageUri for loading and cropping and imageRealPath as the file Done
        // overwrites.
        val imageItemData = intent.getParcelableExtra<GalleryActivity.ImageItem>("ImageItem")

        // Only rawBitmap is set here, so filteredBitmap stays null until a filter is chosen or a
        // crop returns.
        Glide.with(this).load(imageItemData.imageUri).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                rawBitmap = resource
                photo_view.setImageBitmap(rawBitmap)
            }
        })

        imv_crop.setOnClickListener({
            // Each crop writes to "cropTemp" in the public Pictures directory and always starts
            // from the original imageUri, not from an earlier crop.
            val destinationFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cropTemp")

            UCrop.of(imageItemData.imageUri, Uri.fromFile(destinationFile))
                    .start(this@EditActivity)

        })

        ll_filter.setOnClickListener({
            switchFilterChooser()
        })

        tv_done.setOnClickListener({
            if (filteredBitmap != null) {
                val progressDialog = ProgressDialog(this).apply {
                    setMessage("Saving change ...")
                    setTitle("Save")
                }
                progressDialog.show()

                // The file is written off the main thread; the dialog is dismissed and the
                // activity finished on the UI thread only after success, while a failure dismisses
                // it and shows a toast, leaving the editor open.
                doAsync {
                    val realFile = File(imageItemData.imageRealPath)
                    try {
                        val outputStream = FileOutputStream(realFile)
                        realFile.parentFile.mkdirs()

                        // PNG is lossless, so the quality value of 100 is ignored.
                        filteredBitmap?.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                        outputStream.close()

                        uiThread {
                            progressDialog.dismiss()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        uiThread {
                            progressDialog.dismiss()
                            toast("Error occurs, " + e.message)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        uiThread {
                            progressDialog.dismiss()
                            toast("Error occurs, " + e.message)
                        }
                    }

                }
            } else {
                // With nothing filtered there is nothing to write, so the activity simply reports
                // success.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

        tv_cancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        rv_filter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_filter.adapter = FilterAdapter()

        // Remember the full height of the chooser, then collapse it
        rv_filter.post {
            // Runs after the first layout, so height is the measured full height that
            // showFilterChooser later animates back to.
            rv_filter.tag = rv_filter.height

            (rv_filter.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                // The margin is cleared too so the collapsed chooser takes up no space; assigning
                // layoutParams again triggers a new layout.
                bottomMargin = 0
            }.run {
                rv_filter.layoutParams = this
            }
        }

        // The template is decoded once on the main thread; one GPUImage then renders it through
        // each entry's filter in turn, storing each result as that entry's preview before
        // rebinding every row.
        val templateBitmap = BitmapFactory.decodeResource(resources, R.drawable.jgbebw)
        doAsync {
            val gpuImage = GPUImage(this@EditActivity)
            for (entry in mFilterList) {
                gpuImage.setFilter(entry.filterType)
                gpuImage.setImage(templateBitmap)
                entry.filterBitmap = gpuImage.bitmapWithFilterApplied
            }
            uiThread {
                rv_filter.adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Recycles both bitmaps unless already recycled, so their pixel memory is freed with the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (rawBitmap != null) {
            if (!rawBitmap!!.isRecycled) {
                rawBitmap!!.recycle()
            }
        }

        if (filteredBitmap != null) {
            if (!filteredBitmap!!.isRecycled) {
                filteredBitmap!!.recycle()
            }
        }
    }

    /**
     * The lock covers only the synchronous part; the filtering task runs later on another thread.
     * Example: index 0 updates the view immediately, while any other index shows a non-cancelable
     * dialog until the background result arrives.
     */
    @Synchronized
    fun switchFilter(filterIndex: Int) {
        mFilterIndex = filterIndex

        if (filterIndex == 0) {
            if (filteredBitmap != null) {
                if (!filteredBitmap!!.isRecycled) {
                    filteredBitmap!!.recycle()
                }
            }
            // A mutable ARGB_8888 copy keeps filteredBitmap separate from rawBitmap, so recycling
            // one never frees the other; a null rawBitmap leaves filteredBitmap null.
            filteredBitmap = rawBitmap?.copy(Bitmap.Config.ARGB_8888, true)
            photo_view.setImageBitmap(filteredBitmap)
        } else {
            val progressDialog = ProgressDialog(this@EditActivity).apply {
                setMessage("Please wait ...")
                setTitle("Image Processing")
                setCancelable(false)
            }
            progressDialog.show()
            doAsync {
                val gpuImage = GPUImage(this@EditActivity).apply {
                    // The filter comes from getFilterFromFilterList for the value mFilterIndex
                    // holds when the task runs.
                    setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
                }
                val newFilteredBitmap = gpuImage.getBitmapWithFilterApplied(rawBitmap)
                // Frees the image GPUImage kept once the result bitmap has been produced.
                gpuImage.deleteImage()
                uiThread {
                    progressDialog.dismiss()
                    // The old result is recycled on the main thread, only after the photo view
                    // shows the new one.
                    val oldFilteredBitmap = filteredBitmap
                    filteredBitmap = newFilteredBitmap
                    photo_view.setImageBitmap(filteredBitmap)
                    if (oldFilteredBitmap != null) {
                        if (!oldFilteredBitmap.isRecycled) {
                            oldFilteredBitmap.recycle()
                        }
                    }
                }
            }
        }
    }
}
