package com.meltadex.note.sss.splus.activity

import android.media.MediaActionSound

/**
 * Every run plays through the same MediaActionSound, so one player serves all runs, and the object
 * can be posted as a task from any thread or handler.
 */
internal object StopRecordingSound : Runnable {
    private val sound = MediaActionSound()

    override fun run() {
        sound.play(MediaActionSound.STOP_VIDEO_RECORDING)
    }

}
