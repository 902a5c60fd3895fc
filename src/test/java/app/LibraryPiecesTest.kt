/*
 * Runs single library pieces under Robolectric with the main looper paused. Each test idles that
 * looper by hand around the call it checks. The pieces are: task runnables picked by a number
 * (toolbar overflow, font callback, profile installer), the emoji font loader on a given executor,
 * Kotlin array-copy helpers fed a collection whose size is wrong, value helpers, and notification
 * channel setters.
 */
package app

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import androidx.profileinstaller.ProfileInstallerInitializer
import app.compat.SuppressedMethods
import app.notification.NotificationChannels
import app.task.BackgroundTask
import app.task.ProviderConfig
import app.task.TaskRunnable
import app.task.TickTask
import app.telemetry.ValueUtils
import collections.copyToArrayImpl
import collections.toTypedArrayImpl
import com.dorvitro.rider.RiderActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    // A collection whose size is told before iterating, then changes while it is copied.
    private class Drifting(val told: Int, val items: List<Any?>) : AbstractCollection<Any?>() {
        /**
         * size returns told rather than items.size, so a copy helper that sizes its array from
         * size has to cope with the iterator yielding more or fewer elements.
         */
        override val size get() = told
        override fun iterator() = items.iterator()
    }

    @Test
    fun toolbarTaskShowsTheOverflowMenu() {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view.
        val a = Robolectric.buildActivity(RiderActivity::class.java).setup().get()
        val toolbar = Toolbar(a).apply { menu.add("ออกจากระบบ") }
        a.setContentView(toolbar)
        // The first idle lets the toolbar with its one menu item settle. The second idle lets any
        // work the task posted to the main looper run before the overflow is checked.
        shadowOf(Looper.getMainLooper()).idle()
        TickTask(3, toolbar).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(toolbar.isOverflowMenuShowing)
    }

    @Test
    fun fontAndProfileTasks() {
        var got: Typeface? = null
        TaskRunnable(object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { got = typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, 1, Typeface.MONOSPACE).run()
        // No idle is needed here: the callback has already had the typeface when run returns.
        assertSame(Typeface.MONOSPACE, got)

        val main = shadowOf(Looper.getMainLooper())
        // idle runs only what is due now. A task posted with a delay stays queued, so
        // nextScheduledTaskTime can be read for it.
        main.idle()
        TaskRunnable(ProfileInstallerInitializer(), 2, RuntimeEnvironment.getApplication()).run()
        // The delay is taken against uptime, the clock the looper schedules on. The range allows
        // anything from 5,000 to 5,999 ms.
        val delay = main.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
        assertTrue("$delay", delay in 5_000L..5_999L)
    }

    @Test
    fun emojiLoadReportsEachFailureThroughItsCallbackAndShutsItsExecutor() {
        val failures = mutableListOf<String?>()
        val callback = object : EmojiCompat.MetadataRepoLoaderCallback() {
            override fun onLoaded(metadataRepo: MetadataRepo) {}
            // The list is guarded because onFailed may be called on the executor's thread rather
            // than the test thread.
            override fun onFailed(throwable: Throwable?) { synchronized(failures) { failures += throwable?.message } }
        }
        // Zero core threads and one maximum thread give one worker that may time out.
        // awaitTermination returns true only after the executor has been shut down and emptied, so
        // each load also checks that the task shut the executor it was given.
        fun load() = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).let {
            BackgroundTask(ProviderConfig(RuntimeEnvironment.getApplication()), callback, it, 0).run()
            assertTrue(it.awaitTermination(5, TimeUnit.SECONDS))
        }
        val unavailable = "EmojiCompat font provider not available on this device."
        load()
        // With no provider installed, one load gives exactly one failure, carrying the unavailable
        // message.
        assertEquals(listOf(unavailable), failures)
        // A system package's provider answers the emoji font intent: the config's own loader runs, and fails to fetch.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val fonts = ComponentName("fonts.system", "Fonts")
        // The package is marked as a system app and given a signature, so the provider below
        // belongs to a system package that has a certificate.
        pm.installPackage(PackageInfo().apply {
            packageName = fonts.packageName
            applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
            signatures = arrayOf(Signature("00"))
        })
        pm.addOrUpdateProvider(ProviderInfo().apply { packageName = fonts.packageName; name = fonts.className; authority = "fonts.emoji" })
        pm.addIntentFilterForProvider(fonts, IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        load()
        load()
        // The two loads after the install each add one failure, making three. drop(1) shows that
        // neither of them carries the unavailable message.
        assertEquals(3, failures.size)
        assertFalse(unavailable in failures.drop(1))
    }

    @Test
    fun kotlinPieces() {
        // The helper must hold the same reflective Method as a direct lookup of
        // Throwable.addSuppressed(Throwable).
        assertEquals(Throwable::class.java.getMethod("addSuppressed", Throwable::class.java), SuppressedMethods.addSuppressedMethod)
        // Told size 2 but three items: the copy follows the iterator and grows to hold all three.
        // The next line has told size 3 but one item, and the result shrinks to one.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), copyToArrayImpl(Drifting(2, listOf(1, 2, 3))))
        assertArrayEquals(arrayOf<Any?>(1), copyToArrayImpl(Drifting(3, listOf(1))))
        // A four-slot array is prefilled with "old" so it shows which slots the copy writes.
        val into = arrayOfNulls<Any?>(4).also { it.fill("old") }
        assertSame(into, toTypedArrayImpl(Drifting(2, listOf("a", "b")), into))
        // Two items fit, so the same array comes back. The slot after the last item is set to null
        // and slot 3 keeps "old".
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "old"), into)
        // A one-slot array cannot hold three items, so a new array with all three comes back.
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), toTypedArrayImpl(Drifting(1, listOf("a", "b", "c")), arrayOfNulls<Any?>(1)))
    }

    @Test
    fun valueAndChannelHelpers() {
        assertEquals(2L, ValueUtils.mapIndexToValue(3))
        assertTrue(runCatching { ValueUtils.mapIndexToValue(6) }.exceptionOrNull() is NullPointerException)
        // Passing 300 adds 2, and 1, 2 and 3 add themselves, for a total of 8.
        assertEquals(2 + 1 + 2 + 3, ValueUtils.sumOf(300, 1, 2, 3))
        assertEquals("n7x", ValueUtils.appendAll("n", 7, "x").toString())
        // A null middle argument is joined as the text "null".
        assertEquals("anull" + "c", ValueUtils.concat3("a", null, "c"))
        // Passing a String where the helper casts fails with ClassCastException.
        assertTrue(runCatching { ValueUtils.requireNullAny("x") }.exceptionOrNull() is ClassCastException)

        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        // The helpers change the channel object before createNotificationChannel registers it. The
        // read-back below therefore shows the lights and the private lockscreen setting as well as
        // the high importance.
        val alerts = NotificationChannels.createJobAlertChannel()
        NotificationChannels.enableLights(alerts)
        NotificationChannels.setLockscreenPrivate(alerts)
        nm.createNotificationChannel(alerts)
        val made = NotificationChannels.getJobAlertChannel(nm)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, made.importance)
        assertTrue(made.shouldShowLights())
        assertEquals(android.app.Notification.VISIBILITY_PRIVATE, made.lockscreenVisibility)
        // Only the job alert channel was created, so the availability channel lookup gives null.
        assertEquals(null, NotificationChannels.getAvailabilityChannel(nm))
        val config = Configuration().apply { colorMode = Configuration.COLOR_MODE_HDR_YES }
        // colorMode starts with the HDR bits set. After the call it equals the wide-gamut value
        // exactly, so the setter replaces the whole field rather than merging bits.
        NotificationChannels.setColorMode(config, Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_NO)
        assertEquals(Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_NO, config.colorMode)
    }
}
