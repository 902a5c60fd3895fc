/*
 * Matches download-complete broadcasts by id; one for another download, or with no id (read as
 * -1), is ignored. On a match the receiver unregisters first, ignoring any failure, then runs
 * onComplete.
 */
package app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Runs [onComplete] once the download [id] is done, then unregisters itself. */
class DownloadCompleteReceiver(val id: Long, val onComplete: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
        runCatching { context.unregisterReceiver(this) }
        onComplete()
    }
}
