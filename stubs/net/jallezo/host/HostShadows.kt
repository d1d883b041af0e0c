// Host parts that Robolectric's SDK 35 lacks, as custom shadows (test/run classpath only; listed
// in src/test/resources/robolectric.properties). Each stands in for what the phone itself does.
package net.jallezo.host

import android.app.LocaleManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Network
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.service.quicksettings.TileService
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowWebView

/** The WebView provider's service worker controller: keeps the client Capacitor sets. */
@Implements(ServiceWorkerController::class)
class HostServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            // A real WebView provider returns service worker settings here; this one always
            // throws.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no service worker settings on this host")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                this.client = client
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

/** The WebView: records every script the bridge evaluates, so every reply to the page is seen. */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script.startsWith(PREFIX)) replies.add(JSONObject(script.substring(PREFIX.length, script.length - 1)))
    }

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("
        /** Every reply the bridge sent to the page, in order. */
        val replies = CopyOnWriteArrayList<JSONObject>()
    }
}

/** A network's own connection: the host has one network, so a plain connection. */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** The system UI: collapses the panel to start the tile's activity, re-listens on request. */
@Implements(TileService::class)
class HostTileService : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()

    companion object {
        /** The tile the Quick Settings panel shows, once opened. */
        var shown: TileService? = null

        /** The system answers a listening-state request by having the shown tile listen anew. */
        @JvmStatic
        @Implementation
        fun requestListeningState(context: Context, component: ComponentName) {
            val tile = shown?.takeIf { ComponentName(it, it.javaClass) == component } ?: return
            Handler(Looper.getMainLooper()).post {
                tile.onStopListening()
                tile.onStartListening()
            }
        }
    }
}

/** Android 13+ applies the per-app locale to the app's resources; Robolectric only stores it. */
@Implements(LocaleManager::class)
class HostLocaleManager : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList, fromDelegate: Boolean) {
        super.setApplicationLocales(packageName, locales, fromDelegate)
        val resources = RuntimeEnvironment.getApplication().resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocales(if (locales.isEmpty) Resources.getSystem().configuration.locales else locales)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
