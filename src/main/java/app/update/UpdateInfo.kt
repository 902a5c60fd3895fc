package app.update

/** A release that the shop offers: newer than this build, with the apk to download. */
data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String?,
    val mandatory: Boolean,
    val releaseNotes: String?,
)
