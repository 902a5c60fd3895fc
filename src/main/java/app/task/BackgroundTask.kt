/*
 * Runs a background job picked by kind. Kind 0 builds the system emoji font config, points its
 * loader at the given executor and starts loading, and on any failure it reports to the callback
 * and shuts the executor down. Any other kind resolves the update apk address against a base,
 * queues the download with DownloadManager into the app's external downloads folder, and registers
 * a receiver holding an ActivityAction of kind 2. That action in turn posts a task for the update
 * info on the UI thread.
 */
package app.task

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.metadataLoader
import app.bridge.ActivityAction
import app.update.DownloadCompleteReceiver
import app.update.UpdateInfo
import com.dorvitro.rider.RiderActivity
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/** Runs one of two jobs chosen by [kind]: loading the EmojiCompat font metadata, or downloading an app update apk. */
class BackgroundTask(
    val context: Any,
    val payload: Any,
    val extra: Any,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val config = context as ProviderConfig
                val callback = payload as EmojiCompat.MetadataRepoLoaderCallback
                val executor = extra as ThreadPoolExecutor
                
                try {
                    // Ensure the provider is available
                    val provider = DefaultEmojiCompatConfig.create(config.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    
                    // Hand the executor to the loader
                    provider.setLoadingExecutor(executor)
                    
                    // Start loading
                    provider.metadataLoader.load(LoadCallback(callback, executor))
                } catch (t: Throwable) {
                    // Report the failure to the callback
                    callback.onFailed(t)
                    // The executor is shut down only on this failure path, so after a successful
                    // start it stays available for the load callback.
                    executor.shutdown()
                }
            }
            else -> {
                // Download the update apk and listen for the download to complete.
                val activity = context as RiderActivity
                
                var url = payload as String
                var info = extra as UpdateInfo
                val onComplete = ActivityAction(activity, info, 2)
                
                // Delete any apk left from a previous download.
                File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorvitro-rider_app-update.apk").delete()

                val apkUrl: String = info.downloadUrl
                
                // An address that does not start with "http" is taken as a path under the payload
                // base: trailing slashes are trimmed from the base and the path is appended, so
                // base "a/" plus "/b.apk" gives "a/b.apk". A full address replaces the base
                // outright.
                if (!apkUrl.startsWith("http")) {
                    val base = url.trimEnd('/')
                    url = base + apkUrl
                } else {
                    url = apkUrl
                }

                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The title is the app label plus the update version, and the notification stays
                // visible after the download completes.
                val req = DownloadManager.Request(Uri.parse(url))
                    .setTitle(activity.applicationInfo.loadLabel(activity.packageManager).toString() + " " + info.version)
                    .setMimeType("application/vnd.android.package-archive")
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "dorvitro-rider_app-update.apk")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                val enqueueResult = runCatching { dm.enqueue(req) }
                // If enqueueing throws, the job ends silently and no receiver is registered, so
                // the completion action never runs.
                val downloadId = enqueueResult.getOrNull() ?: return
                
                val complete = DownloadCompleteReceiver(downloadId, onComplete)
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                
                // Register the receiver as exported where the platform takes flags,
                // accepting the broadcast only from senders that hold the download-completed permission.
                val senderPermission = "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS"
                ContextCompat.registerReceiver(activity, complete, filter, senderPermission, null, ContextCompat.RECEIVER_EXPORTED)
            }
        }
    }
}
