/*
 * Asks the portal's floor endpoint of one room for the right to speak. Every call carries the
 * member's session as a bearer token; a non-2xx answer throws.
 */
package services.nedal.connect

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class FloorApi(
    private val endpoint: String,
    private val session: String,
) {
    suspend fun claim(): JSONObject = JSONObject(call("$endpoint/claim", JSONObject()))

    suspend fun release(lease: String) {
        call("$endpoint/release", JSONObject().put("lease", lease))
    }

    suspend fun state(): JSONObject = JSONObject(call(endpoint, null))

    private suspend fun call(url: String, body: JSONObject?) = httpRequest(url, session, body) { IOException("HTTP $it") }
}

/**
 * GET without a body, POST JSON with one, off the main thread. A 2xx answer returns its text; any
 * other code is turned into the exception that failure makes of it.
 */
internal suspend fun httpRequest(url: String, bearer: String?, body: JSONObject?, failure: (Int) -> Exception): String =
    withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw failure(code)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
