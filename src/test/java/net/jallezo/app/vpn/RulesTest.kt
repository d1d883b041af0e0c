/*
 * Checks the small rules the plugin's jobs rely on, each against its own class without the bridge.
 * These are the saved tunnel's JSON round trip and defaults, and when a tunnel status counts as
 * stale. They also cover the bounds BypassHttp puts on urls, headers, timeouts and bodies, and how
 * AppLanguage reduces the app locale to a supported base language.
 */
package net.jallezo.app.vpn

import android.app.LocaleManager
import android.os.LocaleList
import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: saved tunnels, staleness, bypass bounds, the explicit language. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun savedTunnelRoundTripsAndDefaults() {
        val tunnel = SavedTunnel("cfg", "n1", "Berlin", listOf("a.b"), postQuantum = true)
        assertEquals(tunnel, SavedTunnel.fromJson(tunnel.toJson()))
        // A missing label and missing excludedApps default to empty, while a missing nodeId
        // throws.
        assertEquals(SavedTunnel("cfg", "n1", "", emptyList()), SavedTunnel.fromJson("""{"config":"cfg","nodeId":"n1"}"""))
        assertThrows(Exception::class.java) { SavedTunnel.fromJson("""{"config":"cfg"}""") }
    }

    @Test
    fun onlyAnUpTunnelWithoutRecentHandshakesIsStale() {
        // An up tunnel with no handshake becomes stale only past HANDSHAKE_GRACE_MS after
        // startedAt; the boundary itself still counts as fresh.
        val up = TunnelStatus(state = TunnelStatus.STATE_UP, startedAt = 0L)
        assertFalse(up.isStale(TunnelStatus.HANDSHAKE_GRACE_MS))
        assertTrue(up.isStale(TunnelStatus.HANDSHAKE_GRACE_MS + 1))
        // Once a handshake is known, staleness counts from it: at 100000 plus STALE_HANDSHAKE_MS
        // the tunnel is fresh, and one ms later it is stale.
        val shook = up.copy(lastHandshakeAt = 100_000L)
        assertFalse(shook.isStale(100_000L + TunnelStatus.STALE_HANDSHAKE_MS))
        assertTrue(shook.isStale(100_001L + TunnelStatus.STALE_HANDSHAKE_MS))
        // An up status built without startedAt is not stale even at Long.MAX_VALUE. A connecting
        // one is never stale, though it counts as active.
        assertFalse(TunnelStatus(state = TunnelStatus.STATE_UP).isStale(Long.MAX_VALUE))
        assertFalse(up.copy(state = TunnelStatus.STATE_CONNECTING).isStale(Long.MAX_VALUE))
        assertTrue(up.copy(state = TunnelStatus.STATE_CONNECTING).isActive)
    }

    @Test
    fun bypassRequestsAreBounded() {
        assertEquals("h", BypassHttp.parseUrl("https://h/p?q=1")?.host)
        // Refused: null, blank, an ftp scheme, user info, a fragment, and a url past the length
        // cap.
        for (bad in listOf(null, " ", "ftp://h/", "https://u:p@h/", "https://h/#f", "https://h/" + "a".repeat(2048))) {
            assertNull(bad, BypassHttp.parseUrl(bad))
        }
        // Names are trimmed and lower-cased; Cookie is dropped, and so is a value that is not a
        // string.
        assertEquals(mapOf("accept" to "x"), BypassHttp.sanitizeHeaders(mapOf(" Accept " to "x", "Cookie" to "c", "user-agent" to 3)))
        // No timeout gives 10 s; any other value is clamped into the range from 1 s to 20 s.
        assertEquals(listOf(10_000, 1_000, 20_000), listOf(null, -5, 60_000).map(BypassHttp::clampTimeout))
        // Exactly max bytes reads fine; one more byte throws.
        assertEquals("abc", BypassHttp.readCapped(ByteArrayInputStream("abc".toByteArray()), max = 3))
        assertThrows(IOException::class.java) { BypassHttp.readCapped(ByteArrayInputStream("abcd".toByteArray()), max = 3) }
    }

    @Test
    fun explicitLanguageIsTheSupportedBaseLanguage() {
        val app = RuntimeEnvironment.getApplication()
        val locales = app.getSystemService(LocaleManager::class.java)!!
        assertNull(AppLanguage.explicit(app))
        // de-AT reduces to its base de, while fr is unsupported and gives null.
        locales.applicationLocales = LocaleList.forLanguageTags("de-AT")
        assertEquals("de", AppLanguage.explicit(app))
        locales.applicationLocales = LocaleList.forLanguageTags("fr")
        assertNull(AppLanguage.explicit(app))
    }
}
