// emoji2 keeps a config's metadata loader behind EmojiCompat.Config.getMetadataRepoLoader(),
// which is protected; from this package BackgroundTask kind 0 reads it as `metadataLoader`.
package androidx.emoji2.text

/**
 * A getter-only property: each read calls the protected getter again, and nothing is cached.
 */
val EmojiCompat.Config.metadataLoader: EmojiCompat.MetadataRepoLoader get() = metadataRepoLoader
