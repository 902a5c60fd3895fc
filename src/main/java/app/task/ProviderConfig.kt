package app.task

import android.content.Context

/**
 * What emoji2's background metadata load (BackgroundTask kind 0) reads of its loader, which the
 * library keeps package-private: the context that the default emoji font provider is looked up with.
 */
class ProviderConfig(@JvmField val context: Context)
