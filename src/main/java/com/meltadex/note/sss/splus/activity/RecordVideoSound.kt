package com.meltadex.note.sss.splus.activity

import android.media.MediaActionSound

/**
 * Every run plays through the same MediaActionSound, so one player serves all runs, and the object
 * can be posted as a task from any thread or handler.
 */
internal object RecordVideoSound : Runnable {
    private val sound = MediaActionSound()

    override fun run() {
        sound.play(MediaActionSound.START_VIDEO_RECORDING)
    }

}
