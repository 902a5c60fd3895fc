package app.task

import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.ThreadPoolExecutor

/** The emoji metadata loader's callback: passes the result on to [reason], then shuts the loading executor down. */
class LoadCallback(val reason: EmojiCompat.MetadataRepoLoaderCallback, val executor: ThreadPoolExecutor) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            reason.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            reason.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
