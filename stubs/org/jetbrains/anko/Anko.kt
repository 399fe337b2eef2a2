// Stand-in for Anko's doAsync, uiThread and toast (the Anko library is not served here): doAsync runs
// its block on a shared background executor, uiThread posts to a live Activity's main thread, toast
// shows a short Toast.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return asyncExecutor.submit(Runnable {
        try {
            task(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    })
}

fun <T : Activity> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    activity.runOnUiThread { f(activity) }
    return true
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
