/*
 * Exposes tunnel control, VPN consent and notification prompts, WireGuard key derivation, secure
 * key/value storage, theme, language, launcher icon and a few system utilities to JavaScript as
 * Capacitor plugin methods. load wires up the shared TunnelManager and a user SecureStore and
 * subscribes statusListener, so every tunnel status change is pushed to JS as a "status" event
 * until handleOnDestroy unsubscribes and shuts down the io pool. Most methods check their
 * arguments on the calling thread and reject with "invalid_argument" before doing any work.
 * Blocking work goes to io, mostly through background, and theme and language changes hop to the
 * main thread. Results reach JS as JSObject maps, with absent values written as JSON null.
 */
package net.jallezo.app.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.jallezo.app.R

/**
 * The Capacitor plugin — the JS ⇄ tunnel bridge.
 *
 * Slow or blocking calls run on [io] and call `resolve`/`reject` from that
 * thread; Capacitor allows resolving a [PluginCall] from any thread.
 */
@CapacitorPlugin(
    name = "MantelVpn",
    permissions = [
        Permission(alias = MantelVpnPlugin.NOTIFICATIONS, strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class MantelVpnPlugin : Plugin() {

    companion object {
        private const val TAG = "MantelVpnPlugin"
        /**
         * Event names passed to notifyListeners; JS listeners must subscribe with exactly these
         * strings.
         */
        const val EVENT_STATUS = "status"
        const val EVENT_SYSTEM_THEME = "systemTheme"
        const val NOTIFICATIONS = "notifications"
    }

    /**
     * Both are assigned in load; a plugin method reaching them before load runs would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var manager: TunnelManager
    private lateinit var userStore: SecureStore

    /** Background IO for plugin calls. */
    private val io: ExecutorService =
        Executors.newCachedThreadPool { runnable -> Thread(runnable, "mantel-plugin-io") }

    /**
     * Held in a field so removeListener in handleOnDestroy receives the same instance that load
     * registered. The hasListeners check skips building the JSObject when no JS subscriber exists.
     */
    private val statusListener: (TunnelStatus) -> Unit = { status ->
        if (hasListeners(EVENT_STATUS)) notifyListeners(EVENT_STATUS, status.toJs())
    }

    override fun load() {
        manager = TunnelManager.get(context)
        userStore = SecureStore(context, SecureStore.PREFS_USER)
        manager.addListener(statusListener)
    }

    /**
     * The OS configuration changed while the activity is alive: re-apply the
     * stored theme preference and tell JS when the system dark mode flipped.
     * Listeners only fire on an actual change, so the common case is a cheap diff.
     */
    override fun handleOnConfigurationChanged(newConfig: Configuration) {
        super.handleOnConfigurationChanged(newConfig)
        // Without an activity this returns early, so neither the theme re-apply nor the
        // systemTheme event happens for this change.
        val activity = activity ?: return
        // Re-apply from the stored preference on the UI thread; a failure only
        // leaves the current look and is logged.
        activity.window.decorView.post {
            runCatching { AppTheme.apply(activity, bridge?.webView, AppTheme.stored(context)) }
                .onFailure { Log.w(TAG, "theme re-apply failed", it) }
        }
        val systemDark = AppTheme.systemDark(context, newConfig)
        // lastSystemDark starts as null, so the first configuration change always emits an event,
        // even if dark mode has not changed since launch.
        if (lastSystemDark != systemDark) {
            lastSystemDark = systemDark
            notifyListeners(EVENT_SYSTEM_THEME, JSObject().put("theme", if (systemDark) AppTheme.DARK else AppTheme.LIGHT))
        }
    }

    /**
     * Null until the first configuration change; only handleOnConfigurationChanged reads or writes
     * it.
     */
    private var lastSystemDark: Boolean? = null

    override fun handleOnDestroy() {
        manager.removeListener(statusListener)
        // shutdown lets already queued tasks finish, and those may still resolve their calls, but
        // it accepts no new work.
        io.shutdown()
        super.handleOnDestroy()
    }

    /**
     * Runs [block] off the JS/UI thread and guards the promise: any Throwable
     * escaping the block becomes exactly one reject (Capacitor permits a single
     * resolve/reject per call, so the block must otherwise stay silent).
     */
    private fun background(call: PluginCall, block: () -> Unit) {
        io.execute {
            try {
                block()
            } catch (throwable: Throwable) {
                // Failures from manager futures arrive wrapped in ExecutionException; unwrapping
                // them lets a TunnelException thrown inside the tunnel code keep its own reject
                // code instead of becoming "internal".
                val cause = if (throwable is ExecutionException && throwable.cause != null) {
                    throwable.cause!!
                } else {
                    throwable
                }
                // A TunnelException's message and code go to JS unchanged and are not logged,
                // because they are expected failures.
                if (cause is TunnelException) {
                    call.reject(cause.message, cause.code)
                } else {
                    Log.w(TAG, "${call.methodName} failed", cause)
                    // Any other throwable is logged and rejected as "internal". A null message
                    // falls back to the class name, e.g. a bare NullPointerException rejects with
                    // "NullPointerException". Errors that are not Exceptions are passed without an
                    // attached exception.
                    call.reject(cause.message ?: cause.javaClass.simpleName, "internal", cause as? Exception)
                }
            }
        }
    }

    // ---- consent & permissions ------------------------------------------------

    @PluginMethod
    fun prepare(call: PluginCall) {
        // Prefer the activity context when one is attached.
        val consentIntent = try {
            // VpnService.prepare returns null when this app already holds VPN consent; otherwise
            // it returns the Intent for the system consent dialog.
            VpnService.prepare(activity ?: context)
        } catch (e: Exception) {
            // The message comes from AppLanguage.localized so it follows the in-app language
            // rather than the system locale.
            call.reject(AppLanguage.localized(context).getString(R.string.error_vpn_permission_request),
                "internal", e)
            return
        }
        if (consentIntent == null) {
            call.resolve(granted(true))
        } else {
            // The callback name must match the @ActivityCallback method, which Capacitor finds by
            // this string.
            startActivityForResult(call, consentIntent, "vpnConsentResult")
        }
    }

    @ActivityCallback
    private fun vpnConsentResult(call: PluginCall?, result: ActivityResult) {
        // Capacitor may pass no saved call, in which case there is nothing to resolve.
        call ?: return
        // prepare is checked again alongside RESULT_OK, so granted is true whenever consent is
        // actually in place, even if the dialog returned another result code.
        call.resolve(granted(result.resultCode == Activity.RESULT_OK || VpnService.prepare(context) == null))
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the call resolves
        // granted true without prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED
        ) {
            requestPermissionForAlias(NOTIFICATIONS, call, "notificationPermissionResult")
        } else {
            call.resolve(granted(true))
        }
    }

    @PermissionCallback
    private fun notificationPermissionResult(call: PluginCall) {
        val isGranted = getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED
        call.resolve(granted(isGranted))
        // Once posting is allowed, TunnelUi is re-driven with the current status.
        if (isGranted) TunnelUi.onStateChanged(context, manager.status)
    }

    // ---- tunnel ----------------------------------------------------------------

    @PluginMethod
    fun start(call: PluginCall) {
        val config = call.getString("config")
        val nodeId = call.getString("nodeId")
        // Blank strings count as missing, so "   " as config is rejected just like an absent one.
        if (config.isNullOrBlank() || nodeId.isNullOrBlank()) {
            call.reject("config und nodeId sind erforderlich.", "invalid_argument")
            return
        }
        val excluded = try {
            // A missing excludedApps defaults to an empty list. Non-string and blank entries are
            // dropped silently, e.g. ["a", 3, " "] becomes ["a"]; the catch covers a value that
            // cannot be read as an array.
            call.getArray("excludedApps", JSArray())!!.toList<Any?>()
                .mapNotNull { it as? String }
                .filter { it.isNotBlank() }
        } catch (e: Exception) {
            call.reject("excludedApps muss eine Liste von Paketnamen sein.", "invalid_argument")
            return
        }
        // `postQuantum` is optional — absent or an explicit `null` means "no".
        // Anything else that is not a Boolean is a caller bug, not a silent
        // downgrade of the flag.
        val postQuantum = call.data.opt("postQuantum")
        // opt returns null for an absent key and JSObject.NULL for an explicit JSON null. Any
        // other non-Boolean value, such as the string "true", is rejected.
        if (postQuantum != null && postQuantum != JSObject.NULL && postQuantum !is Boolean) {
            call.reject("postQuantum muss true oder false sein.", "invalid_argument")
            return
        }
        val tunnel = SavedTunnel(
            config = config,
            nodeId = nodeId,
            label = call.getString("label").orEmpty(),
            excludedApps = excluded,
            // Only a real `true` turns the offer on.
            postQuantum = postQuantum == true,
        )
        // All argument checks finish before the thread hop, so invalid input rejects at once and
        // never reaches the manager.
        background(call) {
            // get() blocks this io thread until the manager finishes; its exceptions are unwrapped
            // by background.
            val status = manager.start(tunnel).get()
            call.resolve(status.toJs())
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) = background(call) {
        // Resolves with the status returned by stop, so JS sees the state the stop produced.
        val status = manager.stop().get()
        call.resolve(status.toJs())
    }

    @PluginMethod
    fun status(call: PluginCall) {
        // Pure read of the manager's status snapshot — cheap, no thread hop needed.
        call.resolve(manager.status.toJs())
    }

    /** Forget the remembered tunnel. */
    @PluginMethod
    fun clearSavedTunnel(call: PluginCall) = background(call) {
        // Waits for the clear to finish before resolving, so a later start or status call sees
        // nothing remembered.
        manager.clearSaved().get()
        call.resolve()
    }

    // ---- keys ----------------------------------------------------------------

    @PluginMethod
    fun generateKeyPair(call: PluginCall) {
        // In-memory generation.
        val keys = KeyPair()
        // KeyPair() makes a fresh random key pair on each call, and both halves are returned to JS
        // Base64-encoded.
        call.resolve(JSObject()
            .put("privateKey", keys.privateKey.toBase64())
            .put("publicKey", keys.publicKey.toBase64()))
    }

    @PluginMethod
    fun publicKeyFromPrivate(call: PluginCall) {
        // Trimming lets pasted keys with surrounding whitespace or newlines be accepted.
        val encoded = call.getString("privateKey")?.trim()
        if (encoded.isNullOrEmpty()) {
            call.reject("privateKey fehlt.", "invalid_argument")
            return
        }
        val privateKey = try {
            // fromBase64 throws KeyFormatException when the text does not decode to a key of the
            // expected length.
            Key.fromBase64(encoded)
        } catch (e: KeyFormatException) {
            call.reject("Ungültiger privater Schlüssel (erwartet: 32 Byte, Base64, 44 Zeichen).",
                "invalid_argument")
            return
        }
        // The public key is derived from the private key, so the same private key always yields
        // the same public key.
        call.resolve(JSObject().put("publicKey", KeyPair(privateKey).publicKey.toBase64()))
    }

    // ---- secure key/value storage ------------------------------------------------
    //
    // Key/value access to the [SecureStore] instead of plaintext WebView storage.

    @PluginMethod
    fun secureGet(call: PluginCall) {
        // requireKey has already rejected the call when it returns null, so returning is all that
        // is left.
        val key = call.requireKey() ?: return
        background(call) {
            val value = userStore.get(key)
            // A missing entry resolves as an explicit JSON null under "value", not as an absent
            // key.
            call.resolve(JSObject().put("value", value ?: JSObject.NULL))
        }
    }

    @PluginMethod
    fun secureSet(call: PluginCall) {
        val key = call.requireKey() ?: return
        // getString yields null for an absent or non-string value, which is rejected; an empty
        // string is stored as given.
        val value = call.getString("value") ?: run {
            call.reject("value muss ein String sein.", "invalid_argument")
            return
        }
        background(call) {
            userStore.set(key, value)
            call.resolve()
        }
    }

    @PluginMethod
    fun secureRemove(call: PluginCall) {
        val key = call.requireKey() ?: return
        background(call) {
            userStore.remove(key)
            call.resolve()
        }
    }

    /**
     * Returns the key, or rejects the call and returns null when it is absent or empty. Callers
     * must stop at once, because the call is already settled.
     */
    private fun PluginCall.requireKey(): String? =
        getString("key")?.takeIf { it.isNotEmpty() } ?: run {
            reject("key fehlt.", "invalid_argument"); null
        }

    // ---- system VPN state (always-on / lockdown) ---------------------------------

    @PluginMethod
    fun systemVpnState(call: PluginCall) {
        // Prefer the manager's view; fall back to the Settings entries.
        val state = manager.alwaysOnState() ?: alwaysOnFromSettings()
        // supported is false only when neither the manager nor Settings gives a reading, and in
        // that case both flags report false. The Pair holds alwaysOn first and lockdown second.
        call.resolve(
            JSObject()
                .put("supported", state != null)
                .put("alwaysOn", state?.first ?: false)
                .put("lockdown", state?.second ?: false),
        )
    }

    /** Settings-based always-on/lockdown reading, or null when unavailable. */
    private fun alwaysOnFromSettings(): Pair<Boolean, Boolean>? {
        // The Settings fallback is only attempted from API 29 (Q); below that it gives no reading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val resolver = context.contentResolver
            // This app counts as always-on only when the stored always-on package name equals its
            // own package name.
            val alwaysOn = Settings.Secure.getString(resolver, "always_on_vpn_app") == context.packageName
            val lockdown = Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", 0) == 1
            // Lockdown is reported only together with always-on for this app, e.g. lockdown set to
            // 1 for another app gives (false, false).
            alwaysOn to (alwaysOn && lockdown)
        } catch (e: Exception) {
            // Only the exception class is logged, and the null result makes systemVpnState report
            // supported false.
            Log.d(TAG, "always-on settings not readable: ${e.javaClass.simpleName}")
            null
        }
    }

    // ---- shell utilities -----------------------------------------------------------

    @PluginMethod
    fun appIcon(call: PluginCall) = background(call) {
        // The icon lookup runs on io and failures are turned into a reject by background.
        call.resolve(JSObject().put("icon", AppIcon.current(context)))
    }

    /** Switch the launcher icon to one of [AppIcon.ALL]. */
    @PluginMethod
    fun setAppIcon(call: PluginCall) {
        val icon = call.getString("icon")
        // Only names listed in AppIcon.ALL are accepted; a null or unknown name rejects before any
        // work.
        if (icon == null || icon !in AppIcon.ALL) {
            call.reject("Unbekanntes App-Symbol.", "invalid_argument")
            return
        }
        background(call) {
            AppIcon.set(context, icon)
            // Resolves the icon read back after the switch, not simply the requested name.
            call.resolve(JSObject().put("icon", AppIcon.current(context)))
        }
    }

    // ---- in-app language ---------------------------------------------------------

    @PluginMethod
    fun locales(call: PluginCall) {
        val system = JSArray()
        // System locale tags are passed through in the order AppLanguage.systemLocales returns
        // them.
        for (tag in AppLanguage.systemLocales(context)) system.put(tag)
        call.resolve(
            JSObject()
                .put("system", system)
                .put("app", AppLanguage.current(context) ?: JSObject.NULL),
        )
    }

    /**
     * Apply the in-app language preference and re-drive the native surfaces
     * whose text is composed here.
     */
    @PluginMethod
    fun setAppLanguage(call: PluginCall) {
        val tag = call.getString("language")
        // && binds tighter than ||, so the call rejects when the tag is null, or when it is
        // neither SYSTEM nor in SUPPORTED.
        if (tag == null || tag != AppLanguage.SYSTEM && tag !in AppLanguage.SUPPORTED) {
            call.reject("Unknown language.", "invalid_argument")
            return
        }
        // Runs on the main thread; the icon refresh goes back to io.
        bridge.executeOnMainThread {
            try {
                AppLanguage.apply(context, tag)
                TunnelUi.onLanguageChanged(context, manager.status)
                // The icon refresh is queued without waiting, and its failures are swallowed by
                // runCatching, so the call resolves regardless of how the refresh ends.
                io.execute { runCatching { AppIcon.refreshForLanguage(context) } }
                call.resolve(JSObject().put("app", AppLanguage.current(context) ?: JSObject.NULL))
            } catch (e: Exception) {
                Log.w(TAG, "setAppLanguage failed", e)
                call.reject(e.message ?: e.javaClass.simpleName, "internal", e)
            }
        }
    }

    /**
     * Persist and apply an in-app light/dark preference on the main thread.
     * Resolves the effective mode.
     */
    @PluginMethod
    fun setAppTheme(call: PluginCall) {
        val preference = call.getString("theme")
        // Only values in AppTheme.PREFERENCES are accepted; anything else rejects before storing.
        if (preference == null || preference !in AppTheme.PREFERENCES) {
            call.reject("Unknown theme.", "invalid_argument")
            return
        }
        bridge.executeOnMainThread {
            try {
                AppTheme.store(context, preference)
                // The preference is stored before it is applied, so a failing apply still leaves
                // the new preference saved for the next handleOnConfigurationChanged.
                val dark = AppTheme.apply(activity, bridge.webView, preference)
                // Resolves the mode AppTheme.apply reports as in effect, which can differ from the
                // preference string, for example when the preference defers to the system.
                call.resolve(JSObject().put("theme", if (dark) AppTheme.DARK else AppTheme.LIGHT))
            } catch (e: Exception) {
                Log.w(TAG, "setAppTheme failed", e)
                call.reject(e.message ?: e.javaClass.simpleName, "internal", e)
            }
        }
    }

    /** Open the system "VPN" settings page. */
    @PluginMethod
    fun openVpnSettings(call: PluginCall) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed when the intent is started from the plugin context
            // rather than an activity.
            val intent = Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (activity ?: context).startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject(AppLanguage.localized(context).getString(R.string.error_open_vpn_settings),
                "internal", e)
        }
    }

    /**
     * GET through [BypassHttp]. Runs on [io]: the fetch blocks for up to the
     * timeout.
     */
    @PluginMethod
    fun bypassFetch(call: PluginCall) {
        // A URL that parseUrl does not accept rejects with "invalid" before any network work.
        val url = BypassHttp.parseUrl(call.getString("url"))
        if (url == null) {
            call.reject("Invalid URL", "invalid")
            return
        }
        // Collect the raw header values; sanitizeHeaders filters them before use.
        val headersObj = call.getObject("headers", JSObject())!!
        // Values are read with opt, so they keep whatever JSON type the caller sent until
        // sanitizeHeaders filters them.
        val rawHeaders = headersObj.keys().asSequence().associateWith { headersObj.opt(it) }
        val headers = BypassHttp.sanitizeHeaders(rawHeaders)
        // getInt gives null when timeoutMs is absent; clampTimeout turns that or an out-of-range
        // value into the timeout actually used.
        val timeoutMs = BypassHttp.clampTimeout(call.getInt("timeoutMs"))
        // This uses io directly rather than background, so every failure becomes the same generic
        // "network" reject with no detail sent to JS.
        io.execute {
            try {
                val response = BypassHttp.get(context, url, headers, timeoutMs)
                call.resolve(
                    JSObject()
                        .put("status", response.status)
                        .put("body", response.body)
                        .put("contentType", response.contentType ?: JSObject.NULL),
                )
            } catch (e: Exception) {
                // Only the exception class is logged, not the URL or the message.
                Log.d(TAG, "bypassFetch failed: ${e.javaClass.simpleName}")
                call.reject("Network error", "network")
            }
        }
    }

    /** Open an absolute https/http URL in the user's browser. */
    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        val uri = url?.let(Uri::parse)
        if (uri == null || (uri.scheme != "https" && uri.scheme != "http") || uri.host.isNullOrEmpty()) {
            call.reject("Invalid URL", "invalid")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Fall back to the plugin context when no activity is attached.
            (activity ?: context).startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // startActivity throws ActivityNotFoundException when no app handles the intent, and
            // that lands here.
            call.reject("No app can open the URL", "internal", e)
        }
    }

    /** Apps installed on the device, as listed by [InstalledApps]. */
    @PluginMethod
    fun installedApps(call: PluginCall) = background(call) {
        val apps = JSArray()
        // Apps are sent in the order InstalledApps.list returns them; a missing icon becomes JSON
        // null.
        for (app in InstalledApps.list(context)) {
            apps.put(
                JSObject()
                    .put("packageName", app.packageName)
                    .put("label", app.label)
                    .put("system", app.system)
                    .put("icon", app.icon ?: JSObject.NULL),
            )
        }
        call.resolve(JSObject().put("apps", apps))
    }

    /** App/system metadata for the about page. */
    @Suppress("DEPRECATION") // flags-object overload only exists on API 33+
    @PluginMethod
    @Throws(PackageManager.NameNotFoundException::class)
    fun appInfo(call: PluginCall) {
        // Runs on the calling thread without background, so a NameNotFoundException is not turned
        // into a reject here.
        val pm = context.packageManager
        val pkg = context.packageName
        // From API 33 the flags-object overload is used; older versions use the int-flags
        // overload.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackageInfo(pkg, 0)
        }
        call.resolve(
            JSObject()
                .put("versionName", info.versionName.orEmpty())
                .put("versionCode", PackageInfoCompat.getLongVersionCode(info))
                .put("packageName", pkg)
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("model", deviceModel())
                .put("debuggable", context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                .put(
                    "webViewVersion",
                    runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull()
                        ?: JSObject.NULL,
                ),
        )
    }

    /**
     * Puts the manufacturer in front of the model unless the model already starts with it,
     * ignoring case: manufacturer "acme" and model "X1" give "Acme X1", while model "ACME X1" is
     * returned unchanged.
     */
    private fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty().trim()
        return if (manufacturer.isEmpty() || model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model".trim()
    }

    private fun granted(value: Boolean) = JSObject().put("granted", value)

    /**
     * Each nullable field is written as JSON null, so JS always receives every key; state, byte
     * counters and quantum are always present.
     */
    private fun TunnelStatus.toJs() = JSObject()
        .put("state", state)
        .put("nodeId", nodeId ?: JSObject.NULL)
        .put("label", label ?: JSObject.NULL)
        .put("startedAt", startedAt ?: JSObject.NULL)
        .put("lastHandshakeAt", lastHandshakeAt ?: JSObject.NULL)
        .put("rxBytes", rxBytes)
        .put("txBytes", txBytes)
        .put("endpoint", endpoint ?: JSObject.NULL)
        .put("error", error ?: JSObject.NULL)
        .put("errorCode", errorCode ?: JSObject.NULL)
        .put("quantum", quantum)
}
