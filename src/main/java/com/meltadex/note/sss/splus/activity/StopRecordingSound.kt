package com.meltadex.note.sss.splus.activity

import android.media.MediaActionSound

/**
 * Each run builds a new MediaActionSound, so the object can be posted as a task from any thread or
 * handler.
 */
internal object StopRecordingSound : Runnable {
    override fun run() {
        MediaActionSound().play(MediaActionSound.STOP_VIDEO_RECORDING)
    }

}
