package com.dorvitro.rider

import app.task.TaskRunnable

/** The app's self-update: asks the shop for a newer release and downloads it (TaskRunnable kind 5). */
object OtaManager {
    // Called off the main thread.
    fun checkAndPrompt(activity: RiderActivity, host: String) = TaskRunnable(host, 5, activity).run()
}
