/*
 * Sends JSON POST requests over HTTPS to the base URL that URLInfo picks for the mode. doPost
 * turns the body into JSON, writes it, and returns the status code with the response text. Any
 * exception thrown inside its try block becomes status 999, with the exception message as the
 * text.
 */
package tech.zaltedor.android.lic.sevice

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import tech.zaltedor.android.lic.gson.Gson
import tech.zaltedor.android.lic.gson.GsonBuilder

class BaseService(
    private val mode: String
){
    /**
     * When this is not null, doPost throws it before opening a connection, so the call returns 999
     * and its message.
     */
    private var pinException:Exception? = null
    private var apiHostname = URLInfo.getHost(mode)
    private var apiBaseURL = "https://${URLInfo.get(mode)}"

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    init {
        apiHostname = URLInfo.getHost(mode)
        apiBaseURL = "https://${URLInfo.get(mode)}"
    }

    fun doPost(path:String, header:HashMap<String,String>, body: Any): Pair<Int, String?> {
        val stringUrl = "$apiBaseURL/$path"

        val url = URL(stringUrl)
        var urlConnection: HttpsURLConnection? = null

        // This runs outside the try block, so a serialization failure, like a bad URL above,
        // reaches the caller and does not become 999.
        val bodyString = gson.toJson(body)
        try {
            pinException?.let { throw it } // throw error pinning ssl

            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.requestMethod = "POST"
            // Both timeouts are in milliseconds: 5 s for reads and 10 s for connecting.
            urlConnection.readTimeout = 5000
            urlConnection.connectTimeout = 10000
            urlConnection.doOutput = true

            header.forEach { (k, v) ->
                urlConnection.addRequestProperty(k, v)
            }
            // This is added after the caller's headers, so a Content-Type the caller set is kept
            // alongside it, not replaced.
            urlConnection.addRequestProperty("Content-Type", "application/json")

            // Publish body
            val os = urlConnection.outputStream
            os.write(bodyString.toByteArray())
            os.flush()
            os.close()

            // Read status
            val status = urlConnection.responseCode

            // Non-2xx responses are read from the error stream so the server's error body is still
            // returned; an error with no body has no error stream and gives an empty body.
            val inputStream = if (status in 200..299) {
                BufferedInputStream(urlConnection.inputStream)
            } else {
                urlConnection.errorStream?.let { BufferedInputStream(it) }
            }

            val responseString = inputStream?.let { readStream(it) } ?: ""
            return Pair(status, responseString)
        } catch (e: IOException) {
            e.printStackTrace()
            // 999 is outside the HTTP status range, so callers can tell a local failure from a
            // server reply.
            return Pair(999, e.localizedMessage)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(999, e.localizedMessage)
        } finally {
            // This runs on both the normal and the error returns.
            urlConnection?.disconnect()
        }
    }

    private fun readStream(input: InputStream): String {
        val reader = BufferedReader(InputStreamReader(input))
        val result = StringBuilder()
        var line: String? = reader.readLine()
        while (line != null) {
            // trimIndent removes the raw string's blank first and last lines and the indent, along
            // with the line's own leading spaces. Lines are joined without breaks, so " a\nb"
            // becomes "ab".
            result.append("""
                $line
                """.trimIndent())
            line = reader.readLine()
        }
        reader.close()
        return result.toString()
    }
}
