/*
 * Runs one deferred UI step as a no-argument function, and kind decides how payload is read. Kind
 * 0 treats payload as a link field to open, kind 1 as a field to fill from the clipboard, and any
 * other kind as update info handed to a task posted on the UI thread. A payload of the wrong type
 * for its kind fails with a cast exception only when the action is invoked.
 */
package app.bridge

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import app.task.TaskRunnable
import app.update.UpdateInfo
import com.dorvitro.rider.RiderActivity

/** Deferred activity action chosen by [kind]: open a pasted link, paste the clipboard, or post a task for the update info to the UI thread. */
class ActivityAction(
    val activity: RiderActivity,
    val payload: Any,
    val kind: Int,
) : () -> Unit {
    override fun invoke() = runAction()

    fun runAction() {
        when (kind) {
            0 -> {
                val rawUrl = (payload as EditText).text.toString()
                val extractedUrl = RiderActivity.extractUrl(rawUrl)
                // A null result means no usable link was found in the field text, so the setup
                // screen is shown with an error message instead of loading any page.
                if (extractedUrl == null) {
                    activity.showSetupScreen("ลิงก์ไม่ถูกต้อง — คัดลอกลิงก์เชิญทั้งบรรทัดจากข้อความของร้าน")
                } else {
                    activity.openPage(extractedUrl)
                }
            }
            1 -> {
                // Paste the first clipboard item as text, or clear the field if there is none.
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(activity)
                    ?.toString()
                    .orEmpty().also { (payload as EditText).setText(it) }
            }
            else -> {
                activity.runOnUiThread(
                    TaskRunnable(activity, 6, payload as UpdateInfo),
                )
            }
        }
    }
}
