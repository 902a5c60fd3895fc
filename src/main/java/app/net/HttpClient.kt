/*
 * Makes one blocking request per call and folds every outcome into an ApiResponse, so callers
 * branch only on its code. A 2xx body is read from the input stream and any other from the error
 * stream. An IOException at any step yields an empty body with code 0.
 */
package app.net

import app.bridge.ApiResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP to the shop. The token goes in an "Authorization: Bearer" header; code 0 means no answer came. */
object HttpClient {
    fun request(url: String, method: String, token: String?, body: String?): ApiResponse = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = method
        conn.setRequestProperty("Accept", "application/json")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream is null when no error body came; the text is then empty.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        ApiResponse(text, code)
    } catch (e: IOException) {
        ApiResponse("", 0)
    }
}
