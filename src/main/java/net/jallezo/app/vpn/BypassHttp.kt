package net.jallezo.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP GET performed on a physical network outside the VPN tunnel.
 *
 * This class does no host filtering itself; it only bounds the outgoing
 * request (https/http only, no user info or fragment, a whitelist of
 * headers, a size cap on the body and a clamped timeout).
 */
object BypassHttp {

    /** Headers a caller may pass; anything else is dropped. */
    private val ALLOWED_HEADERS = setOf("authorization", "accept", "accept-language", "user-agent")

    /**
     * Byte limit on the decoded body; readCapped throws once the running total would pass it, so
     * 262144 bytes is the largest body accepted.
     */
    const val MAX_BODY_BYTES = 256 * 1024
    const val MIN_TIMEOUT_MS = 1_000
    const val MAX_TIMEOUT_MS = 20_000

    /** null unless `raw` is a plausible http(s) URL. */
    fun parseUrl(raw: String?): URL? {
        if (raw.isNullOrBlank() || raw.length > 2048) return null
        val url = try {
            URL(raw)
        } catch (_: Exception) {
            return null
        }
        if (url.protocol != "https" && url.protocol != "http") return null
        if (url.host.isNullOrEmpty()) return null
        // A URL carrying user info or a fragment is rejected outright instead of being stripped.
        if (url.userInfo != null || url.ref != null) return null
        return url
    }

    fun sanitizeHeaders(headers: Map<String, Any?>): Map<String, String> =
        headers.entries.mapNotNull { (key, value) ->
            val name = key.trim().lowercase()
            // Non-string values (numbers, null, lists) are dropped rather than converted.
            val text = value as? String ?: return@mapNotNull null
            if (name !in ALLOWED_HEADERS) return@mapNotNull null
            // A CR or LF in a value could start a new header line, so such values are dropped, as
            // are values over 4096 characters.
            if (text.length > 4096 || text.any { it == '\r' || it == '\n' }) return@mapNotNull null
            name to text
        }.toMap()

    /**
     * A missing timeout becomes 10000 ms; anything else is clamped, so 0 or a negative value gives
     * 1000 and 60000 gives 20000.
     */
    fun clampTimeout(ms: Int?): Int = (ms ?: 10_000).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)

    data class Response(val status: Int, val body: String, val contentType: String?)

    /**
     * GET `url` on a network outside the VPN. Throws on a
     * network/timeout/body-cap failure rather than returning an empty
     * response.
     */
    fun get(context: Context, url: URL, headers: Map<String, String>, timeoutMs: Int): Response {
        val network = underlyingNetwork(context)
            ?: throw IOException("no network outside the tunnel")
        val connection = network.openConnection(url) as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // Redirects are returned to the caller as 3xx statuses instead of being followed to a
            // host the caller never passed in.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            val status = connection.responseCode
            // Status 400 and above has its body on errorStream; inputStream would throw there.
            // errorStream may be null, which readCapped turns into an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return Response(status, readCapped(stream), connection.contentType)
        } finally {
            // Runs after the body is read or on any throw, so the connection is always released.
            connection.disconnect()
        }
    }

    /** A non-VPN network with internet access that is not carrying the
     *  tunnel, or null if there is none. */
    fun underlyingNetwork(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks
            .mapNotNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                // Skipping VPN transports keeps the request off the tunnel itself.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) return@mapNotNull null
                net to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            // Prefer a validated network, but fall back to any candidate.
            .let { candidates -> candidates.find { it.second }?.first ?: candidates.firstOrNull()?.first }
    }

    fun readCapped(stream: InputStream?, max: Int = MAX_BODY_BYTES): String {
        if (stream == null) return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so the buffer never grows past max; a body of exactly
                // max bytes still succeeds.
                if (output.size() + read > max) throw IOException("response too large")
                output.write(buffer, 0, read)
            }
            // Bytes are decoded as UTF-8 whatever charset the Content-Type names.
            return output.toString(Charsets.UTF_8.name())
        }
    }
}
