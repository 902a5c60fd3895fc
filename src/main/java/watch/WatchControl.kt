/*
 * Gives Java callers static calls for the job watch service. Starting goes through the service's
 * own start helper, and stopping sends stopService with an intent naming the service class.
 */
package watch

import android.content.Context
import android.content.Intent
import com.dorvitro.rider.JobWatchService

/** Starts and stops the job watch. */
object WatchControl {
    @JvmStatic
    fun startWatch(context: Context) = JobWatchService.start(context)

    // The service's onDestroy ends the poll loop, the notification and the network callback.
    @JvmStatic
    fun stopWatch(context: Context) = context.stopService(Intent(context, JobWatchService::class.java))
}
