/*
 * Runs one of several deferred jobs picked by the integer type code, casting job and payload to
 * whatever that branch expects, so each code must be paired with matching argument types or run
 * throws ClassCastException. Code 1 hands a loaded font to its callback, and 2 schedules a profile
 * write on the main looper. Code 3 turns a barcode scan into an activity result, and 4 pushes the
 * latest location fix. Code 5 asks a release server for a newer build and, if one is found, posts
 * a BackgroundTask with the host and update info to the activity's UI thread. Any other code shows
 * an install prompt for an update file that has already been downloaded.
 */
package app.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.YuvImage
import android.os.Build
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.profileinstaller.ProfileInstaller

import app.bridge.DialogClickHandler
import app.sensor.CaptureCallback
import app.sensor.ScanResult
import app.update.UpdateInfo

import com.dorvitro.rider.LocationTrackingService
import com.dorvitro.rider.RiderActivity
import com.google.zxing.ResultMetadataType

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * The meaning of job and payload depends entirely on type; codes 2 and 4 ignore job.
 */
class TaskRunnable(val job: Any, val type: Int, val payload: Any) : Runnable {
    @OptIn(ExperimentalStdlibApi::class)
    override fun run() {
        when (type) {
            1 -> {
                val cb = job as ResourcesCompat.FontCallback
                cb.onFontRetrieved(payload as Typeface)
            }
            2 -> {
                val ctx = payload as Context
                if (Build.VERSION.SDK_INT >= 28) {
                    android.os.Handler.createAsync(Looper.getMainLooper())
                } else {
                    android.os.Handler(Looper.getMainLooper())
                }.postDelayed({ ProfileInstaller.writeProfile(ctx) }, 5000 + java.util.Random().nextInt(1000).toLong())
            }
            3 -> {
                val request = job as CaptureCallback
                val result = payload as ScanResult
                val capture = request.manager
                var path: String? = null
                var image: String? = null
                // An image file is produced only when the capture manager asks for one.
                if (capture.returnImagePath) {
                    val scanImg = result.frame
                    val yuv = scanImg.image
                    val rect = Rect(0, 0, yuv.width, yuv.height)
                    val data = yuv.data
                    val format = scanImg.format
                    val localYuvImage = YuvImage(data, format, yuv.width, yuv.height, null)
                    val localByteArrayOutputStream = ByteArrayOutputStream()
                    // BitmapFactory cannot decode raw YUV data, so the full frame is first encoded
                    // to JPEG at quality 90.
                    localYuvImage.compressToJpeg(rect, 90, localByteArrayOutputStream)
                    val arrayOfByte = localByteArrayOutputStream.toByteArray()
                    val localOptions = BitmapFactory.Options()
                    // A sample size of 2 halves each dimension, so a 1280x720 frame decodes to
                    // 640x360.
                    localOptions.inSampleSize = 2
                    var localBitmap = BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.size, localOptions)
                    val rotation = scanImg.rotation
                    if (rotation != 0) {
                        val localMatrix = Matrix()
                        localMatrix.postRotate(rotation.toFloat())
                        val width = localBitmap.width
                        val height = localBitmap.height
                        // Rotating with a matrix also swaps the size for quarter turns, so a
                        // 90-degree rotation turns 640x360 into 360x640.
                        localBitmap = Bitmap.createBitmap(localBitmap, 0, 0, width, height, localMatrix, false)
                    }
                    try {
                        // The file goes into the activity's cache directory, and createTempFile
                        // adds a unique part to the name.
                        val storeFile = File.createTempFile("barcodeimage", ".jpg", capture.activity.cacheDir)
                        val fos = java.io.FileOutputStream(storeFile)
                        localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        // path is set only after the write succeeds, so on IOException the intent
                        // carries no image path.
                        storeFile.absolutePath.also { path = it }
                        image = path
                    } catch (e: IOException) {
                        android.util.Log.w("m", "Unable to create temporary file and store bitmap! $e")
                    }
                }
                // The action and the SCAN_RESULT extra names follow ZXing's scan-intent
                // conventions.
                val i = Intent("com.google.zxing.client.android.SCAN")
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                val rawResult = result.result
                i.putExtra("SCAN_RESULT", rawResult.text)
                i.putExtra("SCAN_RESULT_FORMAT", rawResult.barcodeFormat.toString())
                val rawBytes = rawResult.rawBytes
                // A null or empty raw byte array is left out of the extras.
                if (rawBytes != null && rawBytes.size > 0) {
                    i.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = rawResult.resultMetadata
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        i.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata[ResultMetadataType.UPC_EAN_EXTENSION].toString())
                    }
                    val orientation = metadata[ResultMetadataType.ORIENTATION] as Number?
                    if (orientation != null) {
                        i.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    val ecl = metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if (ecl != null) {
                        i.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecl)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val byteSegments = metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?
                    if (byteSegments != null) {
                        // Segments are numbered from 0 in iteration order, giving keys
                        // SCAN_RESULT_BYTE_SEGMENTS_0, SCAN_RESULT_BYTE_SEGMENTS_1 and so on.
                        var i2 = 0
                        for (byteSegment in byteSegments) {
                            i.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i2++, byteSegment)
                        }
                    }
                }
                if (image != null) {
                    i.putExtra("SCAN_RESULT_IMAGE_PATH", path)
                }
                // The result is set before closeAndFinish so that it reaches the calling activity.
                capture.activity.setResult(Activity.RESULT_OK, i)
                capture.closeAndFinish()
            }
            4 -> {
                val service = payload as LocationTrackingService
                // Any failure, Errors included, is dropped silently.
                try { service.sendLatestFix() } catch (e: Throwable) {}
            }
            5 -> {
                val host = job as String
                val activity = payload as RiderActivity
                var info: UpdateInfo? = null
                try {
                    // current_version_code is sent as 3, the same constant used in the versionCode
                    // > 3 test below.
                    val query = "app_key=rider_app&platform=android&channel=stable&architecture=universal&current_version_code=3"
                    // trimEnd stops a trailing slash in host from producing a double slash before
                    // /api.
                    val uri = host.trimEnd('/') + "/api/app-releases/latest?" + query
                    val conn = java.net.URL(uri).openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Accept", "application/json")
                    var body = ""
                    val code = conn.responseCode
                    // On a non-2xx status the body stays empty, so json is null and no update is
                    // reported.
                    if (code in 200..299) {
                        body = conn.inputStream.bufferedReader().use { it.readText() }
                    } else conn.errorStream?.close()
                    conn.disconnect()
                    val json = if (body.isBlank()) null else org.json.JSONObject(body)
                    // A missing version_code reads as 0, which fails the check below.
                    val versionCode = json?.optInt("version_code") ?: 0
                    val downloadUrl = json?.optString("download_url") ?: ""
                    // All four conditions must hold; for example, ok=true, version_code 4 and a
                    // non-blank download_url produce an UpdateInfo.
                    if (json != null && json.optBoolean("ok") && versionCode > 3 && !downloadUrl.isBlank()) {
                        info = UpdateInfo(
                            version = json.optString("version"),
                            versionCode = versionCode,
                            downloadUrl = downloadUrl,
                            sha256 = json.optString("sha256").let { if (it.isBlank()) null else it },
                            mandatory = json.optBoolean("mandatory"),
                            releaseNotes = json.optString("release_notes").let { if (it.isBlank()) null else it }
                        )
                    }
                } catch (e: Exception) {}
                if (info != null) {
                    activity.runOnUiThread(BackgroundTask(activity, host, info, 1))
                }
            }
            else -> {
                val activity = job as RiderActivity
                val info = payload as UpdateInfo
                // Nothing is shown on an activity that is already finishing.
                if (!activity.isFinishing) {
                    // The prompt is held back while the job_active preference is true.
                    if (!activity.store.prefs.getBoolean("job_active", false)) {
                        var apk: java.io.File? = java.io.File(
                            activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                            "dorvitro-rider_app-update.apk"
                        )
                        // A missing or zero-length file means there is nothing to offer.
                        if (!apk!!.exists() || apk.length() == 0L) apk = null
                        else {
                            val sha = info.sha256
                            // The hash is checked only when the update info carries a sha256.
                            if (sha != null) {
                                // A read or digest failure yields null, which is treated as a
                                // mismatch.
                                val actual = kotlin.runCatching {
                                    java.io.FileInputStream(apk).use { fis ->
                                        val md = MessageDigest.getInstance("SHA-256")
                                        val buf = ByteArray(8192)
                                        while (true) {
                                            val n = fis.read(buf)
                                            // read returns -1 at end of file, which ends the loop.
                                            if (n <= 0) break
                                            md.update(buf, 0, n)
                                        }
                                        // The lowercase hex digest is compared with the published
                                        // value while ignoring case.
                                        md.digest().toHexString()
                                    }
                                }.getOrNull()
                                if (actual == null || !actual.equals(sha, ignoreCase = true)) {
                                    // A file that does not match is deleted so it is not offered
                                    // again.
                                    apk?.delete()
                                    apk = null
                                }
                            }
                        }
                        if (apk != null) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("มีแอปรุ่นใหม่ ${info.version}")
                            val notes = info.releaseNotes
                            val msg = if (notes != null) notes else "ติดตั้งเพื่อใช้งานรุ่นล่าสุด"
                            builder.setMessage(msg)
                            builder.setPositiveButton("ติดตั้ง", DialogClickHandler(activity, apk, 1))
                            // A mandatory update gets no negative button and cannot be cancelled,
                            // so installing is the only action left.
                            builder.setNegativeButton(if (info.mandatory) null else "ภายหลัง", null)
                            builder.setCancelable(!info.mandatory)
                            builder.create().show()
                        }
                    }
                }
            }
        }
    }
}
