/*
 * Exercises the plugin's methods that do not touch the tunnel, each through the bridge, whose
 * replies carry either a data object or an error object. The data and code helpers unwrap those
 * two shapes, so a test throws a JSON exception if a call answers with the other one. Tests also
 * look past the bridge, into shared preferences, the package manager, the window, the
 * UiModeManager shadow and a local HTTP server, to confirm the side effects each reply claims.
 */
package net.jallezo.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.jallezo.app.vpn.AppLanguage
import net.jallezo.app.vpn.AppTheme
import net.jallezo.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12-J19 through the bridge: storage, icon, language, theme, system pages, bypassFetch, apps, info. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own phone.
     */
    private val phone = Phone()

    /**
     * Unwraps a successful reply and throws if the call answered with an error instead.
     */
    private fun data(method: String, options: String = "{}") = phone.call(method, options).getJSONObject("data")
    /**
     * Returns the error code and throws if the call succeeded, so each use also asserts that the
     * call failed.
     */
    private fun code(method: String, options: String) = phone.call(method, options).getJSONObject("error").getString("code")

    @Test
    fun secureStorageKeepsValuesEncrypted() {
        phone.call("secureSet", """{"key":"k","value":"v"}""")
        assertEquals("v", data("secureGet", """{"key":"k"}""").getString("value"))
        // Reads the raw store the plugin writes to, to check what is kept on disk rather than what
        // secureGet returns.
        val prefs = phone.app.getSharedPreferences("mantel_secure", Context.MODE_PRIVATE)
        // Stored as IV, ciphertext and GCM tag: 12 + 1 + 16 bytes.
        assertEquals(29, Base64.decode(prefs.getString("k", null), Base64.NO_WRAP).size)
        // A blob moved under another entry name fails its AAD check and is dropped.
        prefs.edit().putString("j", prefs.getString("k", null)).commit()
        assertTrue(data("secureGet", """{"key":"j"}""").isNull("value"))
        assertFalse(prefs.contains("j"))
        phone.call("secureRemove", """{"key":"k"}""")
        assertTrue(data("secureGet", """{"key":"k"}""").isNull("value"))
        // An empty key and a missing value are both refused with invalid_argument.
        assertEquals("invalid_argument", code("secureSet", """{"key":"","value":"v"}"""))
        assertEquals("invalid_argument", code("secureSet", """{"key":"k"}"""))
    }

    /**
     * Only an explicitly enabled state counts: a component left in its manifest default reads as
     * not enabled here.
     */
    private fun enabled(alias: String) = phone.app.packageManager.getComponentEnabledSetting(
        ComponentName(phone.app, "net.jallezo.app.$alias"),
    ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun launcherIconSwitchesToTheCalculatorOfTheLanguage() {
        assertEquals("default", data("appIcon").getString("icon"))
        // With no app language set, choosing calculator enables the plain calculator alias and not
        // the De one.
        assertEquals("calculator", data("setAppIcon", """{"icon":"calculator"}""").getString("icon"))
        assertTrue(enabled("LauncherCalculator"))
        assertFalse(enabled("LauncherCalculatorDe"))
        assertEquals("invalid_argument", code("setAppIcon", """{"icon":"clock"}"""))

        data("setAppLanguage", """{"language":"de"}""")
        // The switch to the De alias is awaited rather than asserted at once, so it may happen
        // after setAppLanguage replies.
        phone.await { if (enabled("LauncherCalculatorDe")) true else null }
        // Only the alias changes with the language; the reported icon stays calculator.
        assertFalse(enabled("LauncherCalculator") || enabled("LauncherDefault"))
        assertEquals("calculator", data("appIcon").getString("icon"))
    }

    @Test
    fun languageFollowsTheAppAndTheSystem() {
        // Robolectric's default system locale is en-US.
        assertEquals("en-US", data("locales").getJSONArray("system").getString(0))
        assertEquals("de", data("setAppLanguage", """{"language":"de"}""").getString("app"))
        assertEquals("de", data("locales").getString("app"))
        assertEquals("de", AppLanguage.explicit(phone.app))
        // The quick settings tile is relabelled in the app language at once: Getrennt is German
        // for Disconnected.
        assertEquals("Getrennt", phone.tile().qsTile.subtitle)
        // system clears the app language, which the reply reports as a null app field; fr is not a
        // supported language.
        assertTrue(data("setAppLanguage", """{"language":"system"}""").isNull("app"))
        assertEquals("invalid_argument", code("setAppLanguage", """{"language":"fr"}"""))

        assertEquals("Disconnected", phone.tile().qsTile.subtitle)
        // With the app language back on system, a German system configuration by itself turns the
        // tile German.
        phone.configure("+de")
        assertEquals("Getrennt", phone.tile().qsTile.subtitle)
    }

    @Test
    fun themeIsPaintedAndSystemFlipsAreReported() {
        // The listener's id is kept so its systemTheme events can be collected at the end.
        val listener = phone.post("addListener", """{"eventName":"systemTheme"}""")
        assertEquals("dark", data("setAppTheme", """{"theme":"dark"}""").getString("theme"))
        // Dark paints the window background with the dark canvas colour and sets the app night
        // mode; 2 is UiModeManager.MODE_NIGHT_YES.
        val dark = phone.app.getColor(R.color.mantel_canvas_dark)
        assertEquals(dark, (phone.activity.window.decorView.background as ColorDrawable).color)
        assertEquals(2, shadowOf(phone.app.getSystemService(android.app.UiModeManager::class.java)).applicationNightMode)
        assertEquals("light", data("setAppTheme", """{"theme":"light"}""").getString("theme"))
        assertEquals("invalid_argument", code("setAppTheme", """{"theme":"sepia"}"""))

        // The listener ends with exactly two events, dark then light, so the repeated night
        // configuration produces no second event.
        phone.configure("+night")
        phone.configure("+night")
        phone.configure("+notnight")
        assertEquals(listOf("dark", "light"), phone.replies(listener).map { it.getJSONObject("data").getString("theme") })
        // isDark with DARK holds whatever the system does, while SYSTEM follows the last
        // configuration, which is not night.
        assertTrue(AppTheme.isDark(phone.app, AppTheme.DARK) && !AppTheme.isDark(phone.app, AppTheme.SYSTEM))
    }

    @Test
    fun systemPagesAndUrlsOpen() {
        // The settings page opens with the platform's VPN settings action.
        phone.call("openVpnSettings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, phone.startedActivities().single().action)
        phone.call("openUrl", """{"url":"https://example.org/help"}""")
        val view = phone.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Links go out as browsable VIEW intents; a mailto or a relative url is refused with
        // invalid.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("invalid", code("openUrl", """{"url":"mailto:x"}"""))
        assertEquals("invalid", code("openUrl", """{"url":"/relative"}"""))
    }

    @Test
    fun bypassFetchGetsOutsideTheTunnelWithinBounds() {
        // Records each request's headers so the test can see what the plugin actually sent.
        val seen = mutableListOf<Map<String, List<String>>>()
        // Port 0 lets the system pick a free loopback port, which is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen += exchange.requestHeaders.toMap()
            // /big answers one byte more than 256 KiB, which the plugin must reject with a network
            // error.
            val body = if (exchange.requestURI.path == "/big") ByteArray(256 * 1024 + 1) else "ok".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val options = JSONObject().put("url", "$base/a").put("timeoutMs", 2000)
                .put("headers", JSONObject().put("Accept", "text/plain").put("X-Other", "1").put("User-Agent", "a\r\nb"))
            val reply = data("bypassFetch", options.toString())
            assertEquals(200, reply.getInt("status"))
            assertEquals("ok", reply.getString("body"))
            assertEquals("text/plain", reply.getString("contentType"))
            // The JDK server stores header names with only the first letter upper case, hence the
            // X-other and User-agent keys. Accept passes, X-Other is dropped, and the User-Agent
            // holding CR LF is not forwarded, so it cannot split into a second header.
            assertEquals(listOf("text/plain"), seen.single()["Accept"])
            assertNull(seen.single()["X-other"])
            assertFalse(seen.single()["User-agent"].orEmpty().any { "a" == it || "\n" in it })
            assertEquals("network", code("bypassFetch", """{"url":"$base/big"}"""))
            // A non-HTTP scheme is refused with invalid.
            assertEquals("invalid", code("bypassFetch", """{"url":"ftp://127.0.0.1/"}"""))
        } finally {
            // stop(0) closes at once, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun installedAppsAreListedSortedWithIcons() {
        // Labels sort with Älpha ahead of Zeta, and only the package installed as system is
        // flagged as system.
        phone.install("org.example.zeta", "Zeta")
        phone.install("org.example.alpha", "Älpha", system = true)
        val apps = data("installedApps").getJSONArray("apps")
        val list = (0 until apps.length()).map { apps.getJSONObject(it) }
        assertEquals(listOf("Älpha", "Zeta"), list.map { it.getString("label") })
        assertEquals(listOf(true, false), list.map { it.getBoolean("system") })
        // Every icon is a PNG data URL the page can show directly.
        assertTrue(list.all { it.getString("icon").startsWith("data:image/png;base64,") })
    }

    @Test
    fun appInfoDescribesTheApp() {
        val info = data("appInfo")
        assertEquals("1.0", info.getString("versionName"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("net.jallezo.app", info.getString("packageName"))
        // 35 is the SDK this runner emulates, and robolectric is the device model Robolectric
        // reports.
        assertEquals(35, info.getInt("sdkInt"))
        assertEquals("robolectric", info.getString("model"))
        assertEquals("130.0.0.0", info.getString("webViewVersion"))
    }
}
