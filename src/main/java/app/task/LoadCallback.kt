/*
 * Makes sure the executor behind an emoji metadata load is shut down on success or failure, after
 * the wrapped callback has been told. The finally blocks shut it down even when the wrapped
 * callback throws, and that exception still reaches the caller.
 */
package app.task

import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.ThreadPoolExecutor

/** The emoji metadata loader's callback: passes the result on to [callback], then shuts the loading executor down. */
class LoadCallback(val callback: EmojiCompat.MetadataRepoLoaderCallback, val executor: ThreadPoolExecutor) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
