package app.task3

import androidx.emoji2.text.EmojiCompat
import java.util.concurrent.ThreadPoolExecutor

/** The end of the emoji metadata load: a failure goes to [reason]; either way the loading executor is shut down. */
class LoadCallback(val reason: EmojiCompat.MetadataRepoLoaderCallback, val executor: ThreadPoolExecutor) : EmojiCompat.InitCallback() {
    override fun onInitialized() {
        executor.shutdown()
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            reason.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
