// Stand-in for the Anko library (org.jetbrains.anko): only doAsync and Context.toast, the two calls the app makes.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-doAsync").apply { isDaemon = true }
}

/** Runs [task] on a background thread; a Throwable it throws is printed, not rethrown. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> {
    val receiver = this
    return executor.submit<Unit> {
        try {
            receiver.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/** Shows [message] in a short Toast. */
fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
