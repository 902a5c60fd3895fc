// Stand-in for the shop's server, which is not in this repository: a small HTTP server on this
// machine's loopback that serves only what the rider app calls. It keeps its state in memory
// (riders' tokens, jobs, the fixes it received, the app release) and answers from it.
//   POST /api/rider/location      a fix while the rider has a job on the road (401 unknown token, 409 none on the road)
//   GET  /api/rider/feed          {"jobs":[{id, order_number, status, pay}]}: the open jobs and this rider's own
//   GET  /api/app-releases/latest the release it was given, with the sha256 of its apk file
//   GET  /downloads/<name>        that apk file
// Tests set the state through its own calls; the start command from a JSON file (see load).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class ShopServer(port: Int = 0) {
    class Job(val id: Int, val orderNumber: String, var status: String, var riderToken: String? = null, val pay: Int = 0)
    class Release(val version: String, val versionCode: Int, val apk: File, val mandatory: Boolean, val notes: String?)

    val riders = mutableSetOf<String>()
    val jobs = mutableListOf<Job>()
    // Each fix received, with the token that sent it.
    val fixes = mutableListOf<Pair<String, JSONObject>>()
    var release: Release? = null

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { ex -> try { synchronized(this) { handle(ex) } } finally { ex.close() } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/app-releases/latest" -> {
                val r = release ?: return reply(ex, 200, JSONObject().put("ok", false))
                val sha = MessageDigest.getInstance("SHA-256").digest(r.apk.readBytes()).joinToString("") { "%02x".format(it) }
                reply(ex, 200, JSONObject().put("ok", true).put("version", r.version).put("version_code", r.versionCode)
                    .put("download_url", "/downloads/" + r.apk.name).put("sha256", sha)
                    .put("mandatory", r.mandatory).put("release_notes", r.notes ?: ""))
            }
            path.startsWith("/downloads/") && path.removePrefix("/downloads/") == release?.apk?.name -> {
                val bytes = release!!.apk.readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            path.startsWith("/api/rider/") -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token == null || token !in riders) return reply(ex, 401, JSONObject().put("error", "unauthorized"))
                val own = jobs.filter { it.riderToken == token }
                when {
                    path == "/api/rider/location" && ex.requestMethod == "POST" -> {
                        if (own.none { it.status == "picked_up" || it.status == "arrived" }) {
                            return reply(ex, 409, JSONObject().put("error", "no job on the road"))
                        }
                        fixes += token to JSONObject(ex.requestBody.reader().readText())
                        reply(ex, 200, JSONObject().put("ok", true))
                    }
                    path == "/api/rider/feed" -> {
                        val visible = jobs.filter { it.status == "open" } + own
                        reply(ex, 200, JSONObject().put("jobs", JSONArray(visible.map {
                            JSONObject().put("id", it.id).put("order_number", it.orderNumber).put("status", it.status).put("pay", it.pay)
                        })))
                    }
                    else -> reply(ex, 404, JSONObject().put("error", "not found"))
                }
            }
            else -> reply(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        // State file: {"riders": [token], "jobs": [{id, order_number, status, rider, pay}],
        //              "release": {version, version_code, apk, mandatory, release_notes}} (apk relative to the file).
        fun load(file: File, port: Int): ShopServer = ShopServer(port).apply {
            val o = JSONObject(file.readText())
            o.optJSONArray("riders")?.let { a -> (0 until a.length()).forEach { riders += a.getString(it) } }
            o.optJSONArray("jobs")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.forEach {
                    jobs += Job(it.getInt("id"), it.getString("order_number"), it.getString("status"),
                        it.optString("rider").ifEmpty { null }, it.optInt("pay"))
                }
            }
            o.optJSONObject("release")?.let {
                release = Release(it.getString("version"), it.getInt("version_code"), File(file.parentFile, it.getString("apk")),
                    it.optBoolean("mandatory"), it.optString("release_notes").ifEmpty { null })
            }
        }
    }
}
