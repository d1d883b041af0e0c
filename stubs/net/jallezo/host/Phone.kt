// The host's side of the app under Robolectric, shared by the start and the tests: boots the app
// (MantelApplication, MainActivity, the bridge), posts calls through Capacitor's androidBridge
// message handler exactly as the JavaScript bridge does, and plays what the phone and its user do
// (consent dialogs, tile, notification, language, dark mode, always-on, revocation, installs).
package net.jallezo.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.wireguard.android.backend.GoBackend
import net.jallezo.app.MainActivity
import net.jallezo.app.vpn.MantelTileService
import net.jallezo.app.vpn.TunnelManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var nextId = 0
    private val pluginLooper by lazy {
        (Bridge::class.java.getDeclaredField("taskHandler").apply { isAccessible = true }.get(activity.bridge) as Handler).looper
    }

    init {
        // Singletons of the app outlive a Robolectric application; each boot starts afresh.
        TunnelManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        HostWebView.replies.clear()
        HostTileService.shown = null
        HostKeyStore.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.android.webview"
            versionName = "130.0.0.0"
        })
        // The phone's own network: internet, not a VPN, validated.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = NetworkCapabilities(cm.getNetworkCapabilities(cm.activeNetwork))
        for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(caps).addCapability(c)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Posts one call as the page does; returns its callback id. */
    fun post(method: String, options: String = "{}"): String {
        val id = (++nextId).toString()
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "MantelVpn")
                .put("methodName", method).put("options", JSONObject(options)).toString(),
        )
        // The bridge's plugin thread takes the call before the host goes on.
        shadowOf(pluginLooper).idle()
        idle()
        return id
    }

    /** The replies the page got for [id] so far. */
    fun replies(id: String) = HostWebView.replies.filter { it.optString("callbackId") == id }

    /** Waits for the first reply to the call [id]. */
    fun reply(id: String): JSONObject = await { replies(id).firstOrNull() }

    /** Posts a call and waits for its first reply. */
    fun call(method: String, options: String = "{}"): JSONObject = reply(post(method, options))

    fun <T : Any> await(timeoutMs: Long = 15_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Answers the dialog the app opened (a permission request or the VPN consent), waiting for it. */
    fun answer(allow: Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 3_000
        var request = shadowOf(activity).nextStartedActivityForResult
        while (request == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
            request = shadowOf(activity).nextStartedActivityForResult
        }
        request ?: return false
        if (request.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            // The permission controller's answer, dispatched through the activity's result path.
            val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            if (allow) shadowOf(app).grantPermissions(*names)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        } else {
            if (allow) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        idle()
        return true
    }

    /** Activities the app started since the last look. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    fun tapDisconnect() {
        notification()?.actions?.firstOrNull()?.actionIntent?.send()
        idle()
    }

    /** The Quick Settings panel shows the tile (it then listens). */
    fun tile(): MantelTileService =
        HostTileService.shown as MantelTileService? ?: Robolectric.buildService(MantelTileService::class.java).create().get().also {
            HostTileService.shown = it
            it.onStartListening()
        }

    fun tapTile() {
        tile().onClick()
        idle()
    }

    /** The system language or dark mode changes: new configuration to the app and the activity. */
    fun configure(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        controller.configurationChange()
        app.onConfigurationChanged(app.resources.configuration)
        idle()
    }

    fun alwaysOn(lockdown: Boolean) {
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", app.packageName)
        Settings.Secure.putInt(app.contentResolver, "always_on_vpn_lockdown", if (lockdown) 1 else 0)
        GoBackend.triggerAlwaysOn()
    }

    fun revoke() = GoBackend.revoke()

    fun install(packageName: String, label: String, system: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
