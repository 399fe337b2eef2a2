/*
 * Runs a full-screen camera screen that shows a filtered live preview, takes stills in photo,
 * square and portrait modes, records filtered video, and hands panorama capture to
 * PanoramaActivity. Camera work is posted to one background handler thread owned by CameraLoader,
 * so opening, configuring and preview setup run in the order they are posted. The cameraMode field
 * drives the screen: changeCameraMode swaps labels, square masks, zoom and the GPUImage filter,
 * and updateUI redraws icons from the mode, timer, flash and recording flags. A shutter tap goes
 * through an optional countdown to takePhoto, which rotates, crops, shows a thumbnail and saves a
 * filtered copy.
 */
package com.meltadex.note.sss.splus.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.camera.panorama.PanoramaActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.game.ads.mob.build.RadarWeather
import com.game.ads.mob.build.RateRadarWeather
import com.github.florent37.viewanimator.ViewAnimator
import com.github.florent37.viewanimator.ViewAnimator.animate
import com.meltadex.note.sss.splus.R
import com.meltadex.note.sss.splus.camera.CameraOrientationListener
import com.meltadex.note.sss.splus.custom.FocusView
import com.meltadex.note.sss.splus.custom.OptionView
import com.meltadex.note.sss.splus.custom.OptionView.OPTION_VIEW_TYPE
import com.meltadex.note.sss.splus.enum_.CameraMode
import com.meltadex.note.sss.splus.filter.IFAmaroFilter
import com.meltadex.note.sss.splus.filter.IFBrannanFilter
import com.meltadex.note.sss.splus.filter.IFEarlybirdFilter
import com.meltadex.note.sss.splus.filter.IFHefeFilter
import com.meltadex.note.sss.splus.filter.IFInkwellFilter
import com.meltadex.note.sss.splus.filter.IFLomoFilter
import com.meltadex.note.sss.splus.filter.IFNashvilleFilter
import com.meltadex.note.sss.splus.filter.IFSierraFilter
import com.meltadex.note.sss.splus.filter.IFWaldenFilter
import com.meltadex.note.sss.splus.gpuimage.CameraHelper
import com.meltadex.note.sss.splus.models.SupportedValues
import com.meltadex.note.sss.splus.ultils.CameraUltils
import com.meltadex.note.sss.splus.ultils.Ultility
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Countdown seconds indexed by timerIndex: 0 shoots at once, 1 waits 3 and 2 waits 5;
 * TIMER_LEFT_TEXT holds the label for the same index.
 */
val TIMER_LEFT = arrayOf(0, 3, 5)
val TIMER_LEFT_TEXT = arrayOf("Off", "3s", "5s")
/**
 * Labels in the same order as flashIndex in changePhotoFlashMode: 0 is auto, 1 is on and 2 is off.
 */
val FLASH_TEXT = arrayOf("Auto", "On", "Off")

/**
 * Check a camera hardware is present on device or not
 * @param context
 * @return True if device has a camera, otherwise false
 */
internal fun checkCameraHardware(context: Context): Boolean {
    // Asks the package manager only and opens no camera, so a camera held by another app still
    // counts as present.
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
}

/**
 * Check a mode is supported by the camera device or not
 *
 * @param values supported values of the camera device
 * @param value the value need to check is supported by the camera device or not
 * @param default_value the default value of camera parameter
 * @return Null if values is unusable, otherwise returns a SupportedValues object
 */
internal fun checkModeIsSupported(values: MutableList<String>?, value: String,
                                  default_value: String): SupportedValues? {
    // A list with one entry offers no choice, so one or zero values return null, the same as a
    // missing list.
    if (values == null || values.size <= 1)
        return null
    var currentValue = value
    // Falls back first to default_value, then to the first listed value. Example: values [on,
    // off], value torch and default auto: neither is listed, so the result is on.
    currentValue = if (values.contains(currentValue)) {
        currentValue
    } else {
        if (values.contains(default_value))
            default_value else values[0]
    }
    return SupportedValues(values, currentValue)
}

/**
 * Get filter type from the filter list
 *
 * @param context
 * @param filterIndex index of the selected filter
 * @return The selected GPUImageFilter
 */
internal fun getFilterFromFilterList(context: Context, filterIndex: Int): GPUImageFilter? {
    //List of filters
    val filterList = arrayListOf(
            MainActivity.FilterEntity("None", null, GPUImageFilter()),
            MainActivity.FilterEntity("Vignette", null,
                    GPUImageVignetteFilter(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f),
                            0.3f, 0.75f)),
            MainActivity.FilterEntity("Gray scale", null, GPUImageGrayscaleFilter()),
            MainActivity.FilterEntity("Amaro", null, IFAmaroFilter(context)),
            MainActivity.FilterEntity("Brannan", null, IFBrannanFilter(context)),
            MainActivity.FilterEntity("Sierra", null, IFSierraFilter(context)),
            MainActivity.FilterEntity("Earlybird", null, IFEarlybirdFilter(context)),
            MainActivity.FilterEntity("Hefe", null, IFHefeFilter(context)),
            MainActivity.FilterEntity("Lomo", null, IFLomoFilter(context)),
            MainActivity.FilterEntity("Nashville", null, IFNashvilleFilter(context)),
            MainActivity.FilterEntity("Start", null, GPUImageColorInvertFilter()),
            MainActivity.FilterEntity("Walden", null, IFWaldenFilter(context)),
            MainActivity.FilterEntity("Sepia", null, GPUImageSepiaFilter()),
            MainActivity.FilterEntity("Distortion", null, GPUImageBulgeDistortionFilter()),
            MainActivity.FilterEntity("Toon", null, GPUImageToonFilter()),
            MainActivity.FilterEntity("Sketch", null, GPUImageSketchFilter()),
            MainActivity.FilterEntity("Dilation", null, GPUImageDilationFilter()),
            MainActivity.FilterEntity("Inkwell", null, IFInkwellFilter(context))
    )
    // List position is the filter index: 0 is "None", 17 is "Inkwell". An index outside 0..17
    // throws IndexOutOfBoundsException. Every call builds all eighteen filters again.
    return filterList[filterIndex].filterType
}

/**
 * Get latest image path from the Images folder in the device
 *
 * @param context
 * @return Absolute image path
 */
fun getLatestImage(context: Context): String {
    // Stays empty when the permission is missing or no image rows exist; updateLatestCapturedImage
    // treats the empty result as no image.
    var path = ""
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) { //Don't permit READ_EXTERNAL_STORAGE
        return ""
    }
    val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE)
    // Rows come newest first by DATE_TAKEN, so the first row is the latest image.
    val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_TAKEN + " DESC")

    if (cursor.moveToFirst()) {
        // Column 1 is DATA in the projection above, the file path of the image.
        path = cursor.getString(1)
    }
    cursor.close()
    return path
}

/**
 * Handles its own clicks in onClick by switching on the view id. The flags cameraMode,
 * isRecording, isCapturing, timeLeftToCapture and isFilterChooserShow gate mode changes, swipes
 * and the shutter.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared by both permission requests (camera with storage, and audio), so
     * onRequestPermissionsResult tells them apart by permission name.
     */
    private val PERMISSION_REQUEST_CODE = 7543
    /**
     * Recognises the return from PanoramaActivity in onActivityResult.
     */
    private val PANORAMA_REQUEST_CODE = 5463

    /**
     * Holds the running countdown animation so a new tick or a cancel from the shutter can stop
     * it.
     */
    private var tvTimerViewAnimator: ViewAnimator? = null
    /**
     * Seconds left in the photo countdown; 0 means none is running, and any other value blocks
     * mode taps and swipes.
     */
    var timeLeftToCapture = 0
    /**
     * Set when takePicture is issued and cleared 500 ms after the picture callback, so shutter
     * taps in between are ignored.
     */
    var isCapturing = false

    var cameraMode = CameraMode.PHOTO_MODE
    /**
     * The mode before the latest changeCameraMode call; it drives leaving portrait (zoom restore),
     * panorama (preview restart) and video (top bar swap), and CameraLoader.onResume returns to it
     * from panorama.
     */
    var previousCameraMode = CameraMode.PHOTO_MODE
    /**
     * Each animator field holds its running animation so the next start can cancel it first, and
     * is cleared in its onStop.
     */
    private var changeCameraModeViewAnimator: ViewAnimator? = null
    private var filterAnimator: ViewAnimator? = null
    private var cameraModeAnimator: ViewAnimator? = null

    /**
     * Created with the activity but opens no camera until setupPreviewWithGPUImage is called.
     */
    val mCameraLoader = CameraLoader()
    /**
     * Created on first use, which is setGLTextureView in onCreate; it renders the live preview
     * into cameraPreview.
     */
    val mGPUImage: GPUImage by lazy { GPUImage(baseContext) }
    val mCameraHelper: CameraHelper by lazy { CameraHelper(baseContext) }
    private var squareAnimator: ViewAnimator? = null

    var isFilterChooserShow = false
    /**
     * Position in mFilterList and in getFilterFromFilterList, which list the filters in the same
     * order.
     */
    var mFilterIndex = 0
    /**
     * Holds names and thumbnails for the filter strip; its filter objects only render thumbnails,
     * while the preview and captures get fresh filters from getFilterFromFilterList.
     */
    lateinit var mFilterList: ArrayList<FilterEntity>

    /**
     * flashIndex sets the photo flash mode and videoFlashIndex the torch in video mode; both run 0
     * to 2 and are kept apart so each mode keeps its own choice.
     */
    var flashIndex = 0
    var timerIndex = 0
    var videoFlashIndex = 0

    var isRecording = false
    /**
     * Replaced by a new writer in recordVideo and stopRecording; in video mode it sits in the
     * preview's filter chain.
     */
    var mMovieWriter: GPUImageMovieWriter = GPUImageMovieWriter()
    private var recordingHandler: Handler = Handler()
    /**
     * Lazy so the runnable can post itself again; each run adds one second and reschedules 1000 ms
     * later until stopRecording or onPause removes it.
     */
    private val recordingRunnable: Runnable by lazy {
        Runnable {
            recordingTime += 1
            updateRecordUI()
            recordingHandler.postDelayed(recordingRunnable, 1000)
        }
    }
    /**
     * Whole seconds since the current recording started.
     */
    private var recordingTime = 0
    /**
     * File from getOutputMediaFile for the recording in progress; stopRecording hands it to the
     * media scanner.
     */
    private var currentRecordFile: File? = null

    /**
     * A second GPUImage used only to draw filter thumbnails, so rendering them leaves the live
     * preview's filter alone.
     */
    private val filterGPUImage: GPUImage by lazy { GPUImage(baseContext) }
    /**
     * Supplies rememberedNormalOrientation to getPhotoRotation; enabled in onCreate.
     */
    private val mOrientationListener: CameraOrientationListener by lazy { CameraOrientationListener(baseContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        RadarWeather.concap(this)
        // Built in the same order as getFilterFromFilterList, so an index into this list selects
        // the matching filter there.
        mFilterList = arrayListOf(
                FilterEntity("None", null, GPUImageFilter()),
                FilterEntity("Vignette", null, GPUImageVignetteFilter(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.75f)),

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
                FilterEntity("Inkwell", null, IFInkwellFilter(baseContext))
        )

        // Binds the preview view now, before any camera is set up on the camera thread.
        mGPUImage.setGLTextureView(cameraPreview)
        mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))

        // Without camera hardware the dialog finishes the activity, and no listeners or camera
        // setup are installed.
        if (!checkCameraHardware(baseContext)) {
            // display error state to the user
            AlertDialog.Builder(this)
                    .setTitle("No Camera")
                    .setMessage("This device has no camera")
                    .setCancelable(false)
                    .setPositiveButton("OK", { dialogInterface, i ->
                        finish()
                    }).create().show()
        } else {
            // When CAMERA is not yet granted, camera setup waits for onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
            } else {
                // Storage is asked for together with the camera so the gallery thumbnail can load.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
            }

            imv_switch_camera.setOnClickListener(this)
            ll_video.setOnClickListener(this)

            ll_photo.setOnClickListener(this)
            ll_square.setOnClickListener(this)
            ll_portrait.setOnClickListener(this)
            imv_filter.setOnClickListener(this)
            imv_shot.setOnClickListener(this)

            imv_default_flash.setOnClickListener(this)
            imv_default_timer_selector.setOnClickListener(this)
            ic_flash_video.setOnClickListener(this)
            imv_gallery.setOnClickListener(this)

            imv_default_grid.setOnClickListener(this)
            ll_panorama.setOnClickListener(this)
            // Posted so the bottom bar is measured; the lower square mask is then lifted to sit
            // just above it.
            ll_bottom_container.post {
                val params = square_bottom_view.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = ll_bottom_container.height
                square_bottom_view.layoutParams = params
            }

            updateLatestCapturedImage()

            // FocusView gets the loader and reports taps, pinches and swipes back through
            // swipeListener.
            focusView?.cameraLoader = mCameraLoader
            focusView?.swipeListener = object : FocusView.SwipeListener {
                override fun onManualFocus(localFocusRect: Rect, localMeteringRect: Rect) {
                    manualFocus(localFocusRect, localMeteringRect)
                }

                override fun onScale(zoomLevel: Int) {
                    // Pinch zoom is ignored in portrait mode, which holds the middle zoom level
                    // set by changeCameraMode.
                    if (cameraMode != CameraMode.PORTRAIT_MODE)
                        zoomCamera(zoomLevel)
                }

                override fun onSwipeLeft() {
                    // Swipe left walks video, photo, portrait, square, panorama; swipe right walks
                    // back. Panorama has no left step and video no right step. Swipes are ignored
                    // while the filter strip is open, recording runs or a countdown is pending.
                    if (!isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                        when (cameraMode) {
                            CameraMode.VIDEO_MODE -> {
                                changeCameraMode(CameraMode.PHOTO_MODE)
                                updateUI()
                            }
                            CameraMode.SQUARE_MODE -> {
                                changeCameraMode(CameraMode.PANORAMA_MODE)
                                updateUI()
                            }
                            CameraMode.PHOTO_MODE -> {
                                changeCameraMode(CameraMode.PORTRAIT_MODE)
                                updateUI()
                            }
                            CameraMode.PORTRAIT_MODE -> {
                                changeCameraMode(CameraMode.SQUARE_MODE)
                                updateUI()
                            }
                            else -> {
                            }
                        }
                    }
                }

                override fun onSwipeRight() {
                    if (!isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                        when (cameraMode) {
                            CameraMode.PHOTO_MODE -> {
                                changeCameraMode(CameraMode.VIDEO_MODE)
                                updateUI()
                            }
                            CameraMode.SQUARE_MODE -> {
                                changeCameraMode(CameraMode.PORTRAIT_MODE)
                                updateUI()
                            }
                            CameraMode.PORTRAIT_MODE -> {
                                changeCameraMode(CameraMode.PHOTO_MODE)
                                updateUI()
                            }
                            CameraMode.PANORAMA_MODE -> {
                                changeCameraMode(CameraMode.SQUARE_MODE)
                                updateUI()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }

            // setup recyclerview
            rv_filter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rv_filter.adapter = FilterAdapter()
            // After layout, the full measured height is kept in the tag for showFilterChooser and
            // the strip collapses to 0. Example: a 300 px bottom bar and an 80 px mode row give a
            // 220 px bottom margin.
            rv_filter.post {
                rv_filter.tag = rv_filter.height
                val params = rv_filter.layoutParams as FrameLayout.LayoutParams
                params.height = 0

                params.bottomMargin = ll_bottom_container.height - ll_camera_mode_container.height
                rv_filter.layoutParams = params
            }


            // One source image is run through each entry's filter in turn to make its thumbnail.
            val thumbImage = BitmapFactory.decodeResource(resources, R.drawable.jgbebw)
            // Rendering runs off the UI thread; until notifyDataSetChanged runs, the adapter shows
            // the plain source image for entries whose bitmap is still null.
            doAsync {
                for (filterEntity in mFilterList) {
                    filterGPUImage.setFilter(filterEntity.filterType)
                    filterGPUImage.setImage(thumbImage)
                    filterEntity.filterBitmap = filterGPUImage.bitmapWithFilterApplied
                }
                uiThread {
                    rv_filter.adapter.notifyDataSetChanged()
                }
            }

            mOrientationListener.enable()

            // Options 1, 2 and 3 set index 0, 1 and 2 of whichever setting the option view was
            // opened for. In video mode only option 2 turns the torch on and the others turn it
            // off; in other modes the index goes to the photo flash mode.
            option_view.onOptionClick = object : OptionView.OnOptionClick {
                override fun onCloseClick() {
                    option_view.hideOptionView()
                }

                override fun onOption1Click() {
                    when (option_view.optionViewType) {
                        OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> if (this@MainActivity.cameraMode == CameraMode.VIDEO_MODE) {
                            videoFlashIndex = 0
                            startFlashLight(false, mCameraLoader.mCameraInstance)
                        } else {
                            flashIndex = 0
                            changePhotoFlashMode()
                        }
                        // Only the index changes here; the countdown length is read from
                        // TIMER_LEFT when the shutter is pressed.
                        OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 0
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }

                override fun onOption2Click() {
                    when (option_view.optionViewType) {
                        OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> if (this@MainActivity.cameraMode == CameraMode.VIDEO_MODE) {
                            videoFlashIndex = 1
                            startFlashLight(true, mCameraLoader.mCameraInstance)
                        } else {
                            flashIndex = 1
                            changePhotoFlashMode()
                        }
                        OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 1
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }

                override fun onOption3Click() {
                    when (option_view.optionViewType) {
                        OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> if (this@MainActivity.cameraMode == CameraMode.VIDEO_MODE) {
                            videoFlashIndex = 2
                            startFlashLight(false, mCameraLoader.mCameraInstance)
                        } else {
                            flashIndex = 2
                            changePhotoFlashMode()
                        }
                        OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 2
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }
            }

            // Posted so both bars are measured; the countdown text is fitted between the top and
            // bottom bars.
            tv_countdown.post {
                val countdownParams = tv_countdown.layoutParams as FrameLayout.LayoutParams
                countdownParams.topMargin = fl_top_container.height
                countdownParams.bottomMargin = ll_bottom_container.height
                tv_countdown.layoutParams = countdownParams
            }
            updateUI()
            // This is deferred until after layout, so the container heights used by changeCameraMode
            // are measured.
            ll_camera_mode_container.post {
                changeCameraMode(CameraMode.PHOTO_MODE)
            }
        }
    }

    /**
     * recordingTime is in seconds and is passed to the formatter in milliseconds, e.g. 65 s
     * becomes 65000.
     */
    fun updateRecordUI() {
        Ultility.log("updateRecordUI $recordingTime")
        tv_record_time.text = Ultility.getTimeInStr(recordingTime * 1000)
    }

    fun updateUI() {
        // In video mode the shutter icon follows isRecording; in other modes it changes only while
        // a countdown runs with the timer on.
        when (cameraMode) {
            CameraMode.VIDEO_MODE -> if (!isRecording) {
                imv_shot.setImageResource(R.drawable.b2)
            } else {
                imv_shot.setImageResource(R.drawable.b5)
            }
            else -> if (timerIndex == 0) {
                imv_shot.setImageResource(R.drawable.a8)
            } else {
                if (timeLeftToCapture != 0) {
                    imv_shot.setImageResource(R.drawable.a5)
                } else {
                    imv_shot.setImageResource(R.drawable.a8)
                }
            }
        }

        if (isFilterChooserShow) {
            imv_filter.setImageResource(R.drawable.dfuyjh)
        } else
            imv_filter.setImageResource(R.drawable.tygvb)

        // Video mode uses the same gray with alpha 0xB3, about 70% opaque, so the bars are partly
        // transparent.
        val defaultColor = if (this.cameraMode == CameraMode.VIDEO_MODE) Color.parseColor("#B3222222") else Color.parseColor("#222222")
        fl_top_container.setBackgroundColor(defaultColor)
        rv_filter.setBackgroundColor(defaultColor)
        ll_bottom_container.setBackgroundColor(defaultColor)
        when (timerIndex) {
            0 -> imv_default_timer_selector.setImageResource(R.drawable.ujhfvibjklj)
            1, 2 -> imv_default_timer_selector.setImageResource(R.drawable.ygcvjhweb)
        }
        when (flashIndex) {
            0 -> imv_default_flash.setImageResource(R.drawable.tfcwebw)
            1 -> imv_default_flash.setImageResource(R.drawable.jkwhekjgweh)
            2 -> imv_default_flash.setImageResource(R.drawable.fhjvhjndyt)
        }
        imv_default_timer_selector.setImageResource(if (timerIndex == 0) R.drawable.dfgijkewrbh else R.drawable.ygcvjhweb)
        // The timer label is empty when the timer is off, otherwise 3s or 5s from TIMER_LEFT_TEXT.
        tv_timer_selected.text = if (timerIndex == 0) "" else TIMER_LEFT_TEXT[timerIndex]

        when (videoFlashIndex) {
            0 -> ic_flash_video.setImageResource(R.drawable.tfcwebw)
            1 -> ic_flash_video.setImageResource(R.drawable.jkwhekjgweh)
            2 -> ic_flash_video.setImageResource(R.drawable.fhjvhjndyt)
        }

        // The grid button shows as selected while FocusView draws its grid.
        imv_default_grid.isSelected = focusView.shouldDrawGridView
    }

    /**
     * Each tick fades the number out over 600 ms, decrements it, then fades back in over 400 ms
     * and starts the next tick. With a 3 s timer the text reads 3, 2, 1, and takePhoto runs after
     * the third fade-out, 3 × 600 + 2 × 400 = 2600 ms after the tap.
     */
    private fun doACountDown() {
        // Cancelling first keeps only one countdown chain alive.
        tvTimerViewAnimator?.cancel()
        tvTimerViewAnimator = animate(tv_countdown)
                .alpha(1.0f, 0.0f)
                .duration(600)
                .onStop {
                    timeLeftToCapture--
                    if (timeLeftToCapture == 0) {
                        updateUI()
                        tv_countdown.text = ""
                        takePhoto()
                    } else {
                        tv_countdown.text = "$timeLeftToCapture"
                    }
                }
                .thenAnimate(tv_countdown)
                .alpha(0.0f, 1.0f)
                .duration(400)
                .onStop {
                    tvTimerViewAnimator = null
                    // A shutter tap that cancels sets timeLeftToCapture to 0, so no further tick
                    // starts here.
                    if (timeLeftToCapture != 0) {
                        doACountDown()
                    }
                }
                .start()
    }

    /**
     * Builds the path only and creates no file. Returns null when the folder cannot be made or
     * type matches neither media constant.
     */
    private fun getOutputMediaFile(type: Int): File? {
        // Files go into CAMERA_DIR under the public Pictures folder, the same folder takePhoto
        // saves into.
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), CAMERA_DIR)

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Ultility.log("failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var mediaFile: File? = null
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = File(mediaStorageDir.path + File.separator +
                    "IMG_" + timeStamp + ".jpg")
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = File(mediaStorageDir.path + File.separator +
                    "VID_" + timeStamp + ".mp4")
        }

        return mediaFile
    }

    /**
     * In the picture callback: decode, rotate, crop to a square in square mode, show a filtered
     * thumbnail in imv_gallery, restart the preview and its focus mode, then save the full bitmap
     * with the selected filter applied.
     */
    private fun takePhoto() {
        isCapturing = true
        var rotation = getPhotoRotation()
        // The callback can run off the UI thread, so view updates below go through runOnUiThread.
        mCameraLoader.mCameraInstance?.takePicture(null, null, Camera.PictureCallback { bytes, _ ->

            runOnUiThread(TakePhotoSound)

            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Rotate photo
            val angle = mCameraHelper.getCameraDisplayOrientation(this@MainActivity, mCameraLoader.mCurrentCameraId)

            // The display orientation is added and 90 taken off. Example: getPhotoRotation gives
            // 90 and the display orientation is 90, so 90 + 90 - 90 = 90 degrees.
            rotation = rotation + angle - 90
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                val bMap = bitmap
                bitmap = Bitmap.createBitmap(bMap, 0, 0, bMap.width, bMap.height, matrix, false)
                // The source is recycled once the rotated copy exists, so only one full-size
                // bitmap is kept.
                bMap.recycle()
            }

            // Square mode keeps the centred square. Example: a 3000 × 4000 bitmap becomes 3000 ×
            // 3000 starting at y = (4000 - 3000) / 2 = 500.
            if (cameraMode == CameraMode.SQUARE_MODE) {
                val size = if (bitmap.width < bitmap.height) bitmap.width else bitmap.height
                if (bitmap.width != bitmap.height) {
                    bitmap = if (bitmap.width < bitmap.height) {
                        val bMap = bitmap
                        val cropped = Bitmap.createBitmap(bMap, 0, (bMap.height - bMap.width) / 2, size, size)
                        bMap.recycle()
                        cropped
                    } else {
                        val bMap = bitmap
                        val cropped = Bitmap.createBitmap(bMap, (bMap.width - bMap.height) / 2, 0, size, size)
                        bMap.recycle()
                        cropped
                    }
                }
            }

            var height = bitmap.height
            // Picks a power-of-two sample size, doubling while both half sizes still reach the
            // view. Example: 3000 × 4000 with a 100 × 100 view: at 8 both 250 and 187 reach 100,
            // so it doubles to 16, where 1500 / 16 = 93 falls short and the loop stops.
            val thumbSize = if (height <= imv_gallery.width && bitmap.width <= imv_gallery.height) 1 else {
                var inSampleSize = 1
                val halfHeight: Int = height / 2
                val halfWidth: Int = bitmap.width / 2
                while (halfHeight / inSampleSize >= imv_gallery.height && halfWidth / inSampleSize >= imv_gallery.width) {
                    inSampleSize *= 2
                }
                inSampleSize
            }
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = thumbSize
            // The thumbnail is decoded again from the JPEG bytes, so it is not square-cropped and
            // needs the same rotation.
            var previewBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options2)
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                val bMap = previewBmp
                previewBmp = Bitmap.createBitmap(bMap, 0, 0, bMap.width, bMap.height, matrix, false)
                bMap.recycle()
            }

            // A separate GPUImage with a fresh filter renders the thumbnail, leaving the preview's
            // filter in place.
            var filteredBmp: Bitmap? = GPUImage(baseContext)
                    .apply {
                        setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
                    }
                    .getBitmapWithFilterApplied(previewBmp)

            if (previewBmp.isRecycled == false)
                previewBmp.recycle()

            runOnUiThread {
                imv_gallery.setImageBitmap(filteredBmp)
            }

            // The preview stops after takePicture, so it is restarted and focus set back to
            // continuous picture, or auto when only that is supported.
            mCameraLoader.mCameraInstance?.cancelAutoFocus()
            mCameraLoader.startCameraPreview()
            val cameraParam = mCameraLoader.mCameraInstance?.getParameters()!!
            if (cameraParam.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParam.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else if (cameraParam.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParam.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            mCameraLoader.mCameraInstance?.parameters = cameraParam

            Handler().postDelayed({
                isCapturing = false
            }, 500)

            Ultility.log("capture bmp width = ${bitmap.width} - ${bitmap.height}")

            // The name uses milliseconds; the parent folder is made first so CAMERA_DIR exists
            // before saving.
            val fileName = "${System.currentTimeMillis()}.jpg"
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "$CAMERA_DIR/$fileName")
            file.parentFile.mkdirs()
            // The full-size bitmap is saved with a fresh copy of the selected filter;
            // TakePhotoSavedListener receives the save notice.
            GPUImage(baseContext)
                    .apply {
                        setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
                    }
                    .saveToPictures(bitmap, CAMERA_DIR, fileName, TakePhotoSavedListener)
        })
    }

    /**
     * Records the old mode, restyles the mode row, animates the square masks, then sets preview
     * filter, zoom, preview state and top bar from old and new mode. Calling it with the current
     * mode still redoes styling and masks, but the panorama, video and preview branches need a
     * real change.
     */
    fun changeCameraMode(cameraMode: CameraMode) {
        previousCameraMode = this.cameraMode
        this.cameraMode = cameraMode

        // All five labels and icons go back to the idle look before the selected one is
        // highlighted.
        tv_photo.setTextColor(Color.WHITE)
        tv_video.setTextColor(Color.WHITE)
        tv_square.setTextColor(Color.WHITE)
        tv_portrait.setTextColor(Color.WHITE)
        tv_panorama.setTextColor(Color.WHITE)

        imv_photo.setImageResource(R.drawable.o_2)
        imv_video.setImageResource(R.drawable.fjklhjbk)
        imv_square.setImageResource(R.drawable.square1)
        imv_portrait.setImageResource(R.drawable.fui)
        imv_panorama.setImageResource(R.drawable.dfg8uik)

        when (cameraMode) {
            CameraMode.PHOTO_MODE -> {
                tv_photo.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
                imv_photo.setImageResource(R.drawable.a1)
            }
            CameraMode.SQUARE_MODE -> {
                tv_square.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
                imv_square.setImageResource(R.drawable.square2)
            }
            CameraMode.VIDEO_MODE -> {
                tv_video.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
                imv_video.setImageResource(R.drawable.gkjnvjn)
            }
            CameraMode.PORTRAIT_MODE -> {
                tv_portrait.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
                imv_portrait.setImageResource(R.drawable.gjkv)
            }
            CameraMode.PANORAMA_MODE -> {
                tv_panorama.setTextColor(ContextCompat.getColor(this, R.color.main_text_color))
                imv_panorama.setImageResource(R.drawable.yghvkj)
            }
        }

        squareAnimator?.cancel()
        squareAnimator = null

        when (cameraMode) {
            CameraMode.SQUARE_MODE -> {
                // The masks trim the space between the bars to a square as wide as the screen.
                // Example: root 1920, top bar 150 and bottom bar 330 leave 1440; with a 1080
                // screen each mask is (1440 - 1080) / 2 = 180 high.
                val fullHeight = fl_rootview_container.height - fl_top_container.height - ll_bottom_container.height
                val verticalMargin: Float = if (fullHeight > Ultility.getScreenWidth(baseContext))
                    (fullHeight - Ultility.getScreenWidth(baseContext).toFloat()) / 2
                else
                    0f

                squareAnimator = animate(square_bottom_view, square_top_view)
                        .duration(300)
                        .height(verticalMargin)
                        .onStop { squareAnimator = null }
                        .start()
            }
            CameraMode.PHOTO_MODE, CameraMode.PORTRAIT_MODE, CameraMode.VIDEO_MODE, CameraMode.PANORAMA_MODE -> {

                // Other modes collapse both masks to 0 height.
                squareAnimator = animate(square_bottom_view, square_top_view)
                        .duration(300)
                        .height(square_bottom_view.height.toFloat(), 0f)
                        .onStop {
                            squareAnimator = null
                            // PanoramaActivity starts only after the masks finish collapsing.
                            if (cameraMode == CameraMode.PANORAMA_MODE && cameraMode != previousCameraMode) {
                                val startIntent = Intent(this@MainActivity, PanoramaActivity::class.java)
                                startActivityForResult(startIntent, PANORAMA_REQUEST_CODE)
                                Ultility.log("mode change : $previousCameraMode to PANORAMA")
                            }
                        }
                        .start()
            }
        }

        // Video mode sets only the movie writer here; recordVideo later groups the selected filter
        // with it through switchFilter.
        if (cameraMode == CameraMode.VIDEO_MODE)
            mGPUImage.setFilter(mMovieWriter)
        else
            mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))

        // zoomCamera saves the current level before changing it, so entering portrait saves the
        // old zoom and leaving restores it. Example: zoom 5 with maxZoom 60 goes to 30 in
        // portrait, then back to 5.
        if (cameraMode == CameraMode.PORTRAIT_MODE) {
            zoomToMiddleLevelCamera()
        } else if (previousCameraMode == CameraMode.PORTRAIT_MODE) {
            zoomCamera(previousZoomLevel)
        }

        // The preview stops while PanoramaActivity does the capture; leaving panorama stops it and
        // runs a full setup again.
        if (cameraMode == CameraMode.PANORAMA_MODE && cameraMode != previousCameraMode) {
            mCameraLoader.stopCameraPreview()
            Ultility.log("mode change : $previousCameraMode to PANORAMA")
        } else if (previousCameraMode == CameraMode.PANORAMA_MODE && cameraMode != previousCameraMode) {
            mCameraLoader.stopCameraPreview()
            mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
            Ultility.log("mode change : PANORAMA TO $cameraMode")
        }

        // Crossfades from the video top bar to the photo one over 300 + 300 ms and closes any open
        // option view.
        if (previousCameraMode == CameraMode.VIDEO_MODE && cameraMode != previousCameraMode) {
            changeCameraModeViewAnimator?.cancel()
            changeCameraModeViewAnimator = animate(fl_top_video)
                    .alpha(1f, 0f)
                    .duration(300)
                    .onStop { fl_top_video.visibility = View.GONE }
                    .thenAnimate(ll_top_photo)
                    .alpha(0f, 1f)
                    .duration(300)
                    .onStart { ll_top_photo.visibility = View.VISIBLE }
                    .onStop { changeCameraModeViewAnimator = null }

                    .start()

            if (option_view.isShow)
                option_view.hideOptionView()
            // Leaving video turns the torch off if it was on; videoFlashIndex keeps its value.
            if (videoFlashIndex == 1) {
                startFlashLight(false, mCameraLoader.mCameraInstance)
            }
        } else if (cameraMode == CameraMode.VIDEO_MODE && cameraMode != previousCameraMode) {
            changeCameraModeViewAnimator?.cancel()
            changeCameraModeViewAnimator = animate(ll_top_photo)
                    .alpha(1f, 0f)
                    .duration(300)
                    .onStop { ll_top_photo.visibility = View.GONE }
                    .thenAnimate(fl_top_video)
                    .alpha(0f, 1f)
                    .duration(300)
                    .onStart { fl_top_video.visibility = View.VISIBLE }
                    .onStop { changeCameraModeViewAnimator = null }
                    .start()
            if (option_view.isShow)
                option_view.hideOptionView()
        }
    }

    /**
     * Combines the remembered device orientation with the sensor orientation. Back camera: (sensor
     * + device) mod 360, e.g. 90 + 90 = 180. Front camera: (sensor - device + 360) mod 360 plus
     * 180, e.g. 270 becomes 450; takePhoto passes the sum to postRotate without reducing it again.
     */
    private fun getPhotoRotation(): Int {
        var rotation = mOrientationListener.rememberedNormalOrientation
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(mCameraLoader.mCurrentCameraId, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - rotation + 360) % 360
            rotation += 180 // mirror the photo
        } else {  // back-facing camera
            rotation = (info.orientation + rotation) % 360
        }
        return rotation
    }

    /**
     * With no camera open, params is null and each call in the chain is skipped. Index values
     * outside 0..2 leave the flash mode as it was.
     */
    fun changePhotoFlashMode() {
        val params = mCameraLoader.mCameraInstance?.parameters
        when (flashIndex) {
            0 -> params?.flashMode = Camera.Parameters.FLASH_MODE_AUTO //flash auto case
            1 -> params?.flashMode = Camera.Parameters.FLASH_MODE_ON //flash on case
            2 -> params?.flashMode = Camera.Parameters.FLASH_MODE_OFF //flash off case
        }
        mCameraLoader.mCameraInstance?.parameters = params
    }

    /**
     * Maps view coordinates onto a 0..1000 scale of the preview size. Example: on a 1080-wide
     * preview a rect at x 540 with width 108 becomes left 500, right 600.
     */
    fun manualFocus(localFocusRect: Rect, localMeteringRect: Rect) {
        try {

            if (mCameraLoader.mCameraInstance != null) {
                // Auto focus mode is set so the autoFocus call below runs one focus pass on the
                // chosen area.
                mCameraLoader.mCameraInstance!!.getParameters().apply {
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    }
                }.also { cameraParam ->

                    val ratioWidth = 1000f / cameraPreview.width
                    val ratioHeight = 1000f / cameraPreview.height

                    val left = (localFocusRect.left * ratioWidth).toInt()
                    val top = (localFocusRect.top * ratioHeight).toInt()
                    val right = (left + localFocusRect.width() * ratioWidth).toInt()
                    val bottom = (top + localFocusRect.height() * ratioHeight).toInt()

                    val focusRect = Rect(left, top, right, bottom)

                    val meteringRect = Rect((localMeteringRect.left * ratioWidth).toInt(),
                            (localMeteringRect.top * ratioHeight).toInt(),
                            ((localMeteringRect.left * ratioWidth).toInt() + localMeteringRect.width() * ratioWidth).toInt(),
                            ((localMeteringRect.top * ratioHeight).toInt() + localMeteringRect.height() * ratioHeight).toInt())

                    // Set region focusArea
                    cameraParam.focusAreas = arrayListOf(Camera.Area(focusRect, 1000))

                    // Set region metering Area
                    if (cameraParam.maxNumMeteringAreas > 0) {
                        // Metering areas are set only when the camera reports it supports at least
                        // one.
                        cameraParam.meteringAreas = arrayListOf(Camera.Area(meteringRect, 1000))
                    }

                    // Set parameter for camera
                    mCameraLoader.mCameraInstance?.setParameters(cameraParam)

                    // Set UI
                    focusView?.onAutoFocusBegin(localFocusRect)

                    // Set auto focus to camera
                    mCameraLoader.mCameraInstance?.autoFocus { success, camera ->
                        Ultility.log("onAutoFocus success = $success")
                        // After the pass the callback restores continuous picture focus, or auto
                        // when continuous is not supported.
                        runOnUiThread { focusView?.onAutoFocusComplete() }
                        val params = mCameraLoader.mCameraInstance!!.getParameters().apply {
                            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                            }
                        }
                        mCameraLoader.mCameraInstance?.setParameters(params)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the camera calls is printed and swallowed; steps already done
            // stay in effect.
            e.printStackTrace()
        }
    }

    /**
     * Grants are matched by permission name, since the two requests ask for different sets.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                if (permissions[i] == Manifest.permission.CAMERA && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Setup runs 500 ms after the grant, posted on the main looper.
                    Handler().postDelayed({
                        mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
                    }, 500)

                } else if (permissions[i] == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    updateLatestCapturedImage()

                } else if (permissions[i] == Manifest.permission.RECORD_AUDIO && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                }

            }
        }
    }

    /**
     * Counts resumes so the first onResume, right after onCreate has set up the camera, does not
     * set it up again.
     */
    private var resumeTime = 0
    override fun onResume() {
        super.onResume()
        if (focusView != null && focusView.currentFocusRect != null)
            focusView?.onAutoFocusComplete()

        if (resumeTime != 0)
            mCameraLoader.onResume()
        resumeTime = (resumeTime + 1) % 1000

        // Refreshes the thumbnail in case images changed while the screen was away.
        updateLatestCapturedImage()
    }

    override fun onPause() {
        // Recording is stopped and its timer cleared before the camera is released.
        if (isRecording) {
            isRecording = false
            mMovieWriter.stopRecording()
            recordingHandler.removeCallbacks(recordingRunnable)
            recordingTime = 0
            updateRecordUI()
        }
        mCameraLoader.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the thumbnail bitmaps made in onCreate.
        for (currentFilter in mFilterList) {
            currentFilter.filterBitmap?.recycle()
            currentFilter.filterBitmap = null
        }
    }

    override fun onBackPressed() {
        // The back press goes through only when showRate returns false.
        if (!RateRadarWeather.build(this).showRate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A panorama capture can add an image, so the thumbnail is refreshed.
        if (requestCode == PANORAMA_REQUEST_CODE) {
            updateLatestCapturedImage()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.imv_switch_camera -> {
                mCameraLoader.switchCamera()
            }

            R.id.ll_video -> {
                // Each mode tap needs a different mode, a closed filter strip, no recording and no
                // countdown.
                if (cameraMode != CameraMode.VIDEO_MODE && !isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                    changeCameraMode(CameraMode.VIDEO_MODE)
                    updateUI()
                }
            }

            R.id.ll_photo -> {
                if (cameraMode != CameraMode.PHOTO_MODE && !isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                    changeCameraMode(CameraMode.PHOTO_MODE)
                    updateUI()
                }
            }

            R.id.ll_square -> {
                if (cameraMode != CameraMode.SQUARE_MODE && !isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                    changeCameraMode(CameraMode.SQUARE_MODE)
                    updateUI()
                }
            }

            R.id.ll_portrait -> {
                if (cameraMode != CameraMode.PORTRAIT_MODE && !isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                    changeCameraMode(CameraMode.PORTRAIT_MODE)
                    updateUI()
                }
            }

            R.id.ll_panorama -> {
                if (cameraMode != CameraMode.PANORAMA_MODE && !isFilterChooserShow && !isRecording && timeLeftToCapture == 0) {
                    changeCameraMode(CameraMode.PANORAMA_MODE)
                    updateUI()
                }
            }

            R.id.imv_filter -> {
                switchFilterChooser()
            }
            R.id.imv_shot -> {
                if (cameraMode == CameraMode.VIDEO_MODE) {
                    if (!isRecording) {
                        recordVideo()
                    } else {
                        stopRecording()
                    }
                } else {
                    // Taps during a capture are ignored. With no countdown running a tap starts
                    // one, or shoots at once when the timer is off; with one running it cancels
                    // it.
                    if (!isCapturing) {
                        if (timeLeftToCapture == 0) {
                            timeLeftToCapture = TIMER_LEFT[timerIndex]
                            if (timeLeftToCapture == 0) {
                                takePhoto()
                            } else {
                                tv_countdown.text = "$timeLeftToCapture"
                                doACountDown()
                                updateUI()
                            }
                        } else {
                            // The countdown text is cleared and its alpha reset, since the cancelled
                            // fade could have stopped partway.
                            timeLeftToCapture = 0
                            tv_countdown.text = ""
                            tv_countdown.alpha = 1f
                            tvTimerViewAnimator?.cancel()
                            updateUI()
                        }
                    }
                }
            }

            R.id.imv_default_timer_selector -> {
                // The timer and flash buttons toggle the shared option view; if it is open for any
                // setting, the tap only closes it.
                if (option_view.isShow)
                    option_view.hideOptionView()
                else
                    option_view.showOptionView(OPTION_VIEW_TYPE.OPTION_VIEW_TIMER, timerIndex)
            }

            R.id.imv_default_flash -> {
                if (option_view.isShow)
                    option_view.hideOptionView()
                else
                    option_view.showOptionView(OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, flashIndex)
            }

            R.id.ic_flash_video -> {
                if (option_view.isShow)
                    option_view.hideOptionView()
                else
                    option_view.showOptionView(OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, videoFlashIndex)
            }

            R.id.imv_gallery -> {
                val intent = Intent(this, GalleryActivity::class.java)
                startActivity(intent)
            }

            R.id.imv_default_grid -> {
                focusView.shouldDrawGridView = !focusView.shouldDrawGridView
                updateUI()

            }
        }
    }

    /**
     * Switches the torch for video mode; a null camera leaves everything untouched.
     */
    fun startFlashLight(show: Boolean, camera: Camera?) {
        val params = camera?.getParameters()
        if (show) {
            params?.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
            camera?.setParameters(params)
        } else {
            params?.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera?.setParameters(params)
        }
    }

    /**
     * Integer division rounds down: maxZoom 60 gives 30 and 59 gives 29.
     */
    fun zoomToMiddleLevelCamera() {
        if (mCameraLoader.mCameraInstance != null) {
            val cameraParams = mCameraLoader.mCameraInstance!!.getParameters()
            zoomCamera(cameraParams.maxZoom / 2)
        }
    }

    var previousZoomLevel = 1
    /**
     * Saves the current level in previousZoomLevel before applying zoomLevel, which is passed as
     * is with no clamping to 0..maxZoom. Does nothing when zoom is unsupported or no camera is
     * open.
     */
    fun zoomCamera(zoomLevel: Int) {
        if (mCameraLoader.mCameraInstance != null) {
            mCameraLoader.mCameraInstance!!.getParameters().apply {
                if (isZoomSupported) {
                    previousZoomLevel = zoom
                    zoom = zoomLevel
                    mCameraLoader.mCameraInstance?.setParameters(this)
                }
            }
        }
    }

    /**
     * Hides the mode row at once and grows the strip from its current height to the full height
     * kept in rv_filter.tag, so it can reverse a hide in progress.
     */
    private fun showFilterChooser() {
        ll_camera_mode_container.visibility = View.INVISIBLE

        filterAnimator?.cancel()
        val toHeight = (rv_filter.tag as Int).toFloat()
        filterAnimator = animate(rv_filter)
                .height(rv_filter.height.toFloat(), toHeight)
                .duration(250)
                .onStop {
                    filterAnimator = null
                }
                .start()

    }

    /**
     * The mode row comes back only once the strip has fully collapsed.
     */
    private fun hideFilterChooser() {
        filterAnimator?.cancel()
        filterAnimator = animate(rv_filter)
                .height(rv_filter.height.toFloat(), 0f)
                .duration(250)
                .onStop {
                    filterAnimator = null
                    ll_camera_mode_container.visibility = View.VISIBLE
                }
                .start()
    }

    /**
     * Without RECORD_AUDIO it only asks for the permission and returns; recording needs another
     * tap after the grant.
     */
    private fun recordVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST_CODE)
            return
        }
        if (this.isRecording)
            return
        this.isRecording = true
        runOnUiThread(RecordVideoSound)
        // The recording hint is set before the writer starts and cleared in stopRecording.
        mCameraLoader.mCameraInstance?.parameters?.apply {
            setRecordingHint(true)
            mCameraLoader.mCameraInstance?.parameters = this
        }
        currentRecordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO)
        // A new writer is made for each recording and installed behind the chosen filter before
        // startRecording. The output size is the size of the preview view.
        this.mMovieWriter = GPUImageMovieWriter()
        switchFilter(mFilterIndex)
        this.mMovieWriter.startRecording(currentRecordFile?.absolutePath, cameraPreview.width, cameraPreview.height)

        updateUI()
        recordingTime = 0
        // The first tick of the time label comes one second after the start.
        recordingHandler.postDelayed(recordingRunnable, 1000)

    }

    /**
     * Stops the tick, resets the time label, clears the hint and finishes the file, then asks the
     * media scanner to index the file so media queries can find it.
     */
    fun stopRecording() {
        if (!isRecording) return
        this.isRecording = false
        recordingHandler.removeCallbacks(recordingRunnable)
        recordingTime = 0
        updateRecordUI()
        mCameraLoader.mCameraInstance?.parameters?.apply {
            setRecordingHint(false)
            mCameraLoader.mCameraInstance?.parameters = this
        }
        this.mMovieWriter.stopRecording()
        // A fresh writer is left in place for the next recording.
        this.mMovieWriter = GPUImageMovieWriter()
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.data = Uri.fromFile(currentRecordFile)
        sendBroadcast(intent)

        runOnUiThread(StopRecordingSound)
        updateUI()
    }

    private fun switchFilterChooser() {
        isFilterChooserShow = !isFilterChooserShow
        if (isFilterChooserShow)
            showFilterChooser()
        else
            hideFilterChooser()
        updateUI()
    }

    /**
     * Synchronized on the activity so calls from different threads do not interleave the index
     * write and filter swap. In video mode the filter and movie writer form a group so recorded
     * frames carry the filter; otherwise the filter alone is set.
     */
    @Synchronized
    fun switchFilter(filterIndex: Int) {
        mFilterIndex = filterIndex
        if (cameraMode === CameraMode.VIDEO_MODE) {
            val group = GPUImageFilterGroup()
            group.addFilter(getFilterFromFilterList(baseContext, mFilterIndex))
            group.addFilter(mMovieWriter)
            mGPUImage.setFilter(group)
        } else {
            mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
        }
    }

    /**
     * Skips when getLatestImage returns empty (no permission or no images). Disk caching is off so
     * a path reused by a newer file is read again.
     */
    fun updateLatestCapturedImage() {
        Ultility.log("updateLatestCapturedImage")
        getLatestImage(baseContext)
                .takeIf { it != "" }
                ?.apply {
                    runOnUiThread {
                        Glide.with(baseContext)
                                .load(this)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .centerCrop()
                                .into(imv_gallery)
                    }
                }
    }

    /**
     * Owns the camera and a lazily started HandlerThread; open, configure, setup and preview start
     * and stop are posted to it, so they run one at a time in post order. releaseCamera and
     * switchCamera run on the caller's thread instead.
     */
    inner class CameraLoader {
        var mCameraInstance: Camera? = null
        /**
         * Index passed to CameraHelper.openCamera; switchCamera cycles it.
         */
        var mCurrentCameraId = 0
        var mCameraHandlerThread: HandlerThread? = null
        var mCameraHandler: Handler? = null

        /**
         * Set by setUpBaseCamera on the camera thread; reading it before that throws.
         */
        lateinit var mPreviewSize: Camera.Size

        /**
         * Returns null when opening fails; later steps skip their work through ?. calls.
         */
        private fun getCameraInstance(cameraId: Int): Camera? {
            var c: Camera? = null
            try {
                c = mCameraHelper.openCamera(cameraId) // attempt to get a Camera instance
            } catch (e: Exception) {
                // Camera is not available (in use or does not exist)
                e.printStackTrace()
            }
            return c // returns null if camera is unavailable
        }

        /**
         * Release the current camera instance
         */
        private fun releaseCamera() {
            Ultility.log("releaseCamera")
            // The preview callback is cleared before release.
            mCameraInstance?.setPreviewCallback(null)
            mCameraInstance?.release()        // release the mCameraInstance for other applications
            mCameraInstance = null
            Ultility.log("mark mCameraInstance to null")
        }

        @Suppress("DEPRECATION")
        fun getPreviewBufSize(): Int {
            if (mCameraInstance != null) {
                val bitsPerPixel = PixelFormat()
                PixelFormat.getPixelFormatInfo(mCameraInstance!!.parameters.previewFormat, bitsPerPixel)
                // Bytes for one frame plus 32. Example: 1920 × 1080 at 12 bits per pixel gives
                // 1920 × 1080 × 12 / 8 + 32 = 3,110,432.
                return mPreviewSize.width * mPreviewSize.height * bitsPerPixel.bitsPerPixel / 8 + 32 // plus additional space just in case
            }
            return 0
        }

        fun onPause() {
            releaseCamera()
        }

        /**
         * Does nothing without CAMERA permission. In panorama mode it returns to the previous
         * mode, which runs a full preview setup through changeCameraMode.
         */
        fun onResume() {
            if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (cameraMode == CameraMode.PANORAMA_MODE) {
                    changeCameraMode(previousCameraMode)
                } else {
                    setupPreviewWithGPUImage(mCurrentCameraId)
                }
            }
        }

        fun setUpBaseCamera(cameraId: Int) {
            // The thread and handler are made once and reused by every later call.
            if (mCameraHandlerThread == null) {
                mCameraHandlerThread = HandlerThread("CAMERA_THREAD")
                mCameraHandlerThread?.start()
                mCameraHandler = Handler(mCameraHandlerThread?.looper)
            }

            // Opening and configuring run on the camera thread in the order posted.
            mCameraHandler?.post {
                mCameraInstance = getCameraInstance(cameraId)

                mCameraInstance?.parameters?.apply {
                    // log supported preview sizes
                    for (size in supportedPreviewSizes) {
                        Ultility.log("support preview = (${size.width}, ${size.height})")
                    }
                    // Preview and picture sizes come from CameraUltils.determinSize.
                    val previewSize = CameraUltils.determinSize(this)
                    mPreviewSize = previewSize.previewSize
                    val pictureSize = previewSize.pictureSize
                    Ultility.log("mPreviewSize = (${mPreviewSize.width}, ${mPreviewSize.height})")
                    Ultility.log("mPictureSize = (${pictureSize.width}, ${pictureSize.height})")
                    val width = Ultility.getScreenWidth(baseContext)
                    // The preview size is treated as landscape, so width over height gives the
                    // tall view ratio. Example: screen width 1080 with a 1920 × 1080 preview gives
                    // 1080 × 1920 / 1080 = 1920.
                    val height = (width.toFloat() * mPreviewSize.width / mPreviewSize.height).toInt()

                    cameraPreview.layoutParams.width = width
                    cameraPreview.layoutParams.height = height

                    setPreviewSize(mPreviewSize.width, mPreviewSize.height)

                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    }

                    setPictureSize(pictureSize.width, pictureSize.height)
                    if (isVideoStabilizationSupported) {
                        videoStabilization = false
                    }

                    setRecordingHint(false)
                    // WhiteBalances
                    for (item in supportedWhiteBalance) {
                        Ultility.log("supportWhiteBalance = $item")
                        if (item == "twilight") {
                            whiteBalance = "twilight"
                        }
                    }

                    // All changes above are applied in one setParameters call.
                    mCameraInstance?.setParameters(this)
                }

            }
        }

        /**
         * The setup block is posted after setUpBaseCamera's open block on the same handler, so the
         * camera is already open, or null, when it runs. Front-facing cameras are flipped
         * horizontally.
         */
        fun setupPreviewWithGPUImage(cameraId: Int) {
            setUpBaseCamera(cameraId)
            mCameraHandler?.post {
                val cameraDisplayOrientation = mCameraHelper.getCameraDisplayOrientation(this@MainActivity, mCurrentCameraId)
                val info = CameraHelper.CameraInfo2()
                mCameraHelper.getCameraInfo(mCurrentCameraId, info)
                val flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                // Picks the filter from cameraMode the same way changeCameraMode does.
                if (cameraMode === CameraMode.VIDEO_MODE) {
                    mGPUImage.setFilter(this@MainActivity.mMovieWriter)
                } else {
                    mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
                }
                if (mCameraInstance != null) {
                    mGPUImage.setUpCamera(mCameraInstance, cameraDisplayOrientation,
                            flipHorizontal, false)
                }
            }
        }

        fun startCameraPreview() {
            mCameraHandler?.post {
                mCameraInstance?.startPreview()
            }
        }

        fun stopCameraPreview() {
            mCameraHandler?.post {
                mCameraInstance?.stopPreview()
            }
        }

        /**
         * Releases at once on the caller's thread, then queues a fresh open. Example: with 2
         * cameras the id goes 0, 1, 0.
         */
        fun switchCamera() {
            releaseCamera()
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.numberOfCameras
            setupPreviewWithGPUImage(mCurrentCameraId)
        }

    }

    /**
     * Every item routes clicks to this adapter's onClick, which finds the position from the
     * clicked view.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterVH>(), View.OnClickListener {
        override fun getItemCount() = mFilterList.size

        override fun onBindViewHolder(holder: FilterVH?, position: Int) {
            holder?.itemView?.setOnClickListener(this)
            holder?.tv_filter_name?.text = mFilterList[position].name
            // Until the background render fills filterBitmap, the unfiltered source image stands
            // in.
            if (mFilterList[position].filterBitmap == null) {
                Glide.with(baseContext)
                        .load(R.drawable.jgbebw)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder?.imv_filter_type)
            } else {
                holder?.imv_filter_type?.setImageBitmap(mFilterList[position].filterBitmap)
            }

            // Only the selected filter shows its border.
            if (mFilterIndex == position) {

                holder?.imv_filter_border?.visibility = View.VISIBLE
            } else {
                holder?.imv_filter_border?.visibility = View.GONE
            }
        }

        override fun onClick(view: View?) {
            val position = rv_filter.getChildAdapterPosition(view)
            // Refresh previous filter
            for (i in 0 until mFilterList.size) {
                if (i == mFilterIndex) {
                    rv_filter.adapter.notifyItemChanged(i)
                    break
                }
            }
            // switchFilter updates mFilterIndex before the new item is rebound, so its border
            // appears.
            switchFilter(position)
            rv_filter.adapter.notifyItemChanged(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FilterVH {
            val itemView = LayoutInflater.from(baseContext).inflate(R.layout.item_filter, parent, false)
            return FilterVH(itemView)
        }
    }

    /**
     * Looks up the three item views once per holder.
     */
    class FilterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imv_filter_type = itemView.findViewById(R.id.imv_filter_type) as CircleImageView
        val tv_filter_name = itemView.findViewById(R.id.tv_filter_name) as TextView
        val imv_filter_border = itemView.findViewById(R.id.imv_filter_border) as ImageView
    }

    /**
     * filterType renders the thumbnail; filterBitmap starts null, is filled off the UI thread and
     * is recycled in onDestroy.
     */
    data class FilterEntity(var name: String, var filterBitmap: Bitmap?, var filterType: GPUImageFilter?)

    companion object {
        /**
         * Folder under the public Pictures folder used for both photos and videos.
         */
        val CAMERA_DIR = "S9CameraDir"
    }

    /**
     * Type codes for getOutputMediaFile.
     */
    val MEDIA_TYPE_IMAGE = 1
    val MEDIA_TYPE_VIDEO = 2
}
