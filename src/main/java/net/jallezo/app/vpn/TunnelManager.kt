package net.jallezo.app.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.StringRes

import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.crypto.Key

import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import net.jallezo.app.R
import net.jallezo.app.vpn.pq.PqCancelled
import net.jallezo.app.vpn.pq.PqConfigs
import net.jallezo.app.vpn.pq.PqErrors
import net.jallezo.app.vpn.pq.PqFailure
import net.jallezo.app.vpn.pq.PqTransport
import net.jallezo.app.vpn.pq.PqTunnelFlow
import net.jallezo.app.vpn.pq.PqTunnelOps
import net.jallezo.app.vpn.pq.VpnSocketTransport

/**
 * Wraps the WireGuard GoBackend. All tunnel operations run on a single background thread so
 * that a blocking setState() call never stalls the UI, start/stop requests run strictly in
 * call order, and the "down by us" flag used to tell our own teardown apart from an external
 * one cannot race against another operation. Observers get status updates via listeners.
 */
class TunnelManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    // User-facing errors follow the in-app language, which may differ from the system locale.
    private fun text(@StringRes id: Int, vararg args: Any): String =
        AppLanguage.localized(appContext).getString(id, *args)

    // Single shared worker thread for all tunnel operations (see class doc).
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "mantel-tunnel") }
    private val internalStore = SecureStore(appContext, SecureStore.PREFS_INTERNAL)
    private val backend: GoBackend by lazy { GoBackend(appContext) }
    private val tunnel = MantelTunnel()
    private var pollTask: ScheduledFuture<*>? = null

    @Volatile private var stopping = false // true while WE intentionally take the tunnel down or switch it, so onStateChange doesn't misread it as an external DOWN.

    private val listeners = CopyOnWriteArrayList<(TunnelStatus) -> Unit>()
    // Single writer (the worker), so a plain @Volatile read from any listener thread is enough.
    @Volatile
    var status: TunnelStatus = TunnelStatus()
        private set

    fun addListener(listener: (TunnelStatus) -> Unit) = listeners.add(listener)
    fun removeListener(listener: (TunnelStatus) -> Unit) = listeners.remove(listener)

    private fun publish(next: TunnelStatus) {
        // Compared before status is overwritten; otherwise a state change could never be detected.
        val changed = next.state != status.state
        status = next
        if (changed) {
            Log.i(TAG, "state → ${next.state}${next.error?.let { " ($it)" } ?: ""}")
        }
        for (listener in listeners) {
            try {
                listener(next)
            } catch (e: Exception) {
                Log.w(TAG, "status listener failed", e)
            }
        }
        // The UI is told separately about state changes and about stats-only updates while up.
        if (changed) {
            // TunnelUi is called on the main thread because publish runs on the worker.
            mainHandler.post { TunnelUi.onStateChanged(appContext, next) }
        } else if (next.state == TunnelStatus.STATE_UP) {
            mainHandler.post { TunnelUi.onStatsChanged(appContext, next) }
        }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun savedTunnel(): SavedTunnel? {
        val json = internalStore.get(SAVED_TUNNEL_KEY) ?: return null
        return try {
            SavedTunnel.fromJson(json)
        } catch (e: Exception) {
            Log.w(TAG, "saved tunnel unreadable, dropping", e)
            // An unreadable entry is removed so later calls don't log the same failure again and
            // hasSavedTunnel reports false.
            internalStore.remove(SAVED_TUNNEL_KEY)
            null
        }
    }

    fun hasSavedTunnel(): Boolean = savedTunnel() != null

    /** Starts (or switches to) [saved]; with [persist], stores it as the saved tunnel. */
    fun start(saved: SavedTunnel, persist: Boolean = true): Future<TunnelStatus> {
        // The stop counter is read on the calling thread before the task is queued, so a stop
        // requested after this call cancels this start even while it is still waiting on the
        // worker; a stop requested before it does not.
        val epoch = stopRequests.get()
        return worker.submit(Callable { startBlocking(saved, persist, epoch) })
    }

    /** Brings up the persisted tunnel. No-op without one. */
    fun startSaved(reason: String): Future<TunnelStatus?> {
        val epoch = stopRequests.get()
        return worker.submit(Callable { startSavedBlocking(reason, epoch) })
    }

    /** Runs on the worker thread, so check-then-act below cannot interleave with stop/clearSaved. */
    private fun startSavedBlocking(reason: String, epoch: Int): TunnelStatus? {
        val saved = savedTunnel()
        if (saved == null) {
            Log.i(TAG, "$reason: no saved tunnel, nothing to start")
            return null
        }
        // The cached status alone can lag behind the backend, so the backend state is checked too
        // before treating the tunnel as already up.
        if (status.state == TunnelStatus.STATE_UP && status.nodeId == saved.nodeId && backend.getState(tunnel) == Tunnel.State.UP) {
            Log.i(TAG, "$reason: tunnel already up")
            return status
        }
        Log.i(TAG, "$reason: starting saved tunnel for node ${saved.nodeId}")
        return try {
            // persist=false: the tunnel is already the saved one.
            startBlocking(saved, persist = false, epoch)
        } catch (e: TunnelException) {
            // The failure is reported through the status instead of being thrown.
            Log.w(TAG, "$reason: start failed: ${e.message}")
            status
        }
    }

    /**
     * Increments on every stop request; an in-flight post-quantum start captures the value up
     * front and is cancelled once it has moved. Set from the calling thread (not the worker) so
     * a stop issued while the start is still queued is already visible.
     */
    private val stopRequests = AtomicInteger(0)

    fun stop(): Future<TunnelStatus> {
        // Increment before queueing so a post-quantum start already running on the worker sees the
        // new value at its next cancellation check, without waiting for this task's turn.
        stopRequests.incrementAndGet()
        return worker.submit(Callable { stopBlocking() })
    }

    /** Drops the persisted tunnel and stops any active stack. */
    fun clearSaved(): Future<TunnelStatus> {
        // Same as stop(): the counter moves first so an in-flight post-quantum start is cancelled
        // before the saved tunnel is removed.
        stopRequests.incrementAndGet()
        return worker.submit(Callable {
            // The stack is stopped first and the saved entry removed afterwards, both on the
            // worker, so a queued startSaved either runs before the removal or finds nothing to
            // start.
            val result = stopBlocking()
            internalStore.remove(SAVED_TUNNEL_KEY)
            result
        })
    }

    /** Always-on / lockdown asked us to bring the tunnel up. */
    fun onAlwaysOnTriggered() {
        startSaved("always-on")
    }

    /** (always-on, lockdown) of this app's VPN while the tunnel is up on API 29+, otherwise null. */
    fun alwaysOnState(): Pair<Boolean, Boolean>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && status.state == TunnelStatus.STATE_UP) {
            try {
                backend.isAlwaysOn to backend.isLockdownEnabled
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

    /**
     * Runs on the worker thread, so everything that touches the backend here is serialised
     * against [stopBlocking].
     */
    private fun startBlocking(saved: SavedTunnel, persist: Boolean, epoch: Int): TunnelStatus {
        val wgConfig = try {
            buildConfig(saved.config, saved.excludedApps)
        } catch (e: TunnelException) {
            publish(status.copy(error = e.message))
            throw e
        }

        fun save() {
            if (persist) internalStore.set(SAVED_TUNNEL_KEY, saved.toJson())
        }

        if (VpnService.prepare(appContext) != null) {
            val message = text(R.string.error_vpn_permission)
            // The tunnel is stored before failing on missing VPN permission, so it can be started
            // once the user grants it.
            save()
            publish(downStatus(error = message))
            throw TunnelException("vpn_permission", message)
        }

        // Shown as the endpoint of the first peer only; null when that peer has no endpoint.
        val endpointLabel = wgConfig.peers.firstOrNull()?.endpoint?.orElse(null)?.toString()
        val previous = status
        val wasUp = previous.state == TunnelStatus.STATE_UP
        publish(TunnelStatus(
            state = TunnelStatus.STATE_CONNECTING,
            nodeId = saved.nodeId,
            label = saved.label,
            endpoint = endpointLabel,
            quantum = if (saved.postQuantum) TunnelStatus.QUANTUM_NEGOTIATING else TunnelStatus.QUANTUM_OFF,
        ))

        if (saved.postQuantum) return startPostQuantum(wgConfig, ::save, epoch)

        try {
            // Switching away from a running tunnel takes it down first; that is not an external DOWN.
            stopping = wasUp
            backend.setState(tunnel, Tunnel.State.UP, wgConfig)
        } catch (e: Exception) {
            val mapped = mapBackendException(e)
            Log.w(TAG, "start failed", e)
            // If the backend is still up, keep reporting the previous tunnel as up with the error;
            // otherwise report the tunnel as down.
            val stillUp = runCatching { backend.getState(tunnel) == Tunnel.State.UP }
                .getOrDefault(false)
            if (!stillUp) {
                // Stored on failure only when the backend ended down; when the previous tunnel is
                // still up, the saved tunnel stays the previous one.
                save()
                stopPolling()
                publish(downStatus(error = mapped.message))
            } else {
                // Keeps the previous tunnel's node and label with state "up", since that is what
                // the backend is still running.
                publish(previous.copy(state = TunnelStatus.STATE_UP, error = mapped.message))
                startPolling()
            }
            throw mapped
        } finally {
            stopping = false
        }

        save()
        // Published from the current status, which is the "connecting" status set above, so node,
        // label and endpoint carry over.
        publish(status.copy(state = TunnelStatus.STATE_UP, startedAt = System.currentTimeMillis(), error = null))
        refreshStats()
        startPolling()
        return status
    }

    /**
     * Runs the post-quantum setup through [PqTunnelFlow] on the tunnel worker; a stop request
     * cancels it between steps. On failure the stack is torn down.
     */
    private fun startPostQuantum(wgConfig: Config, save: () -> Unit, epoch: Int): TunnelStatus {
        try {
            // Set for the whole post-quantum flow, because it may apply configs several times and
            // each re-apply can pass through DOWN.
            stopping = true
            // The flow's message callback resolves reason codes through pqMessage, so user text
            // follows the in-app language.
            PqTunnelFlow(PqOps(epoch)) { pqMessage(it) }.run(wgConfig)
        } catch (e: Exception) {
            val mapped = when (e) {
                is PqFailure -> TunnelException(e.code, e.message ?: pqMessage(e.code), e)
                is PqCancelled -> null // cancelled by a stop
                else -> mapBackendException(e)
            }
            mapped?.let { Log.w(TAG, "post-quantum start failed: ${it.code}", if (e is PqFailure) null else e) }
            // Teardown is best effort: its failure is only logged so the original error (or the
            // cancellation) is still the one reported.
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }.exceptionOrNull()
                ?.let { Log.w(TAG, "tearing down after the failed PQ start failed", it) }
            // Saved even on failure or cancellation, so a later startSaved retries this tunnel.
            save()
            stopPolling()
            publish(
                downStatus(
                    error = mapped?.message,
                    errorCode = mapped?.code,
                ),
            )
            // A cancellation has no mapped error, so the published down status carries no error,
            // yet the caller still gets a failure with code "cancelled".
            throw mapped ?: TunnelException("cancelled", text(R.string.error_pq_cancelled))
        } finally {
            stopping = false
        }

        save()
        publish(status.copy(state = TunnelStatus.STATE_UP, startedAt = System.currentTimeMillis(), error = null, errorCode = null, quantum = TunnelStatus.QUANTUM_ACTIVE))
        refreshStats()
        startPolling()
        return status
    }

    /** Maps a stable post-quantum reason [code] to a localized user message. */
    internal fun pqMessage(code: String): String = when (code) {
        PqErrors.MISMATCH -> text(R.string.error_pq_mismatch)
        PqErrors.UNSUPPORTED -> text(R.string.error_pq_unsupported)
        PqErrors.NOT_ACTIVE -> text(R.string.error_pq_not_active)
        else -> text(R.string.error_pq_failed)
    }

    /** Runs on the worker thread; serialised against [startBlocking] like every other tunnel op. */
    private fun stopBlocking(): TunnelStatus {
        stopPolling()
        try {
            stopping = true
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        } catch (e: Exception) {
            Log.w(TAG, "stop failed", e)
            val mapped = mapBackendException(e)
            publish(downStatus(error = mapped.message))
            throw mapped
        } finally {
            stopping = false
        }
        publish(downStatus(error = null))
        return status
    }

    /**
     * Runs on the worker thread after the backend reported DOWN without a stop we initiated
     * (for example the VPN was revoked in system settings).
     */
    private fun reconcileUnexpectedDown() {
        // Already down, for example after our own stop, so there is nothing to reconcile and no
        // revoked-VPN error is shown.
        if (status.state == TunnelStatus.STATE_DOWN) return
        // If the VPN stack is up again, don't overwrite the status with "down".
        if (backend.getState(tunnel) == Tunnel.State.UP) return
        stopPolling()
        publish(downStatus(error = text(R.string.error_vpn_revoked)))
    }

    private fun downStatus(error: String?, errorCode: String? = null) =
        TunnelStatus(state = TunnelStatus.STATE_DOWN, error = error, errorCode = errorCode)

    /** The scheduled poll task is created and cancelled on [worker]. */
    private fun startPolling() {
        // Idempotent: a second start while polling keeps the single existing poll task.
        if (pollTask != null) return
        pollTask = worker.scheduleWithFixedDelay(::refreshStats, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
    }

    private fun stopPolling() {
        // cancel(false) lets a refresh already in progress finish instead of interrupting a
        // backend call.
        pollTask?.cancel(false)
        pollTask = null
    }

    /** Runs on the worker thread, directly or as the poll task ([startPolling]). */
    private fun refreshStats() {
        // The poll task may fire once more after the tunnel left "up"; stats are then not
        // published.
        if (status.state != TunnelStatus.STATE_UP) return
        try {
            val stats = backend.getStatistics(tunnel)
            // The newest handshake across all peers; 0 when none has happened, published as null
            // below.
            val lastHandshake = stats.peers().mapNotNull { stats.peer(it)?.latestHandshakeEpochMillis }.maxOrNull() ?: 0L
            publish(
                status.copy(
                    lastHandshakeAt = lastHandshake.takeIf { it > 0 },
                    rxBytes = stats.totalRx(),
                    txBytes = stats.totalTx(),
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "statistics failed", e)
        }
    }

    /**
     * Builds the runtime VPN config from the stored WireGuard config text, adding the apps the
     * user excludes from the tunnel. This app itself and apps that are not installed are skipped.
     */
    private fun buildConfig(text: String, excludedApps: List<String>): Config {
        val parsed = try {
            Config.parse(BufferedReader(StringReader(text)))
        } catch (e: BadConfigException) {
            // Name the section and the location of the error, not just the reason.
            val location = listOf(e.section.getName(), e.location.getName())
                .filter { it.isNotEmpty() }.joinToString(" › ")
            val reason = badConfigReason(e.reason)
            throw TunnelException("invalid_config", text(R.string.error_config_invalid_at, location, reason), e)
        } catch (e: Exception) {
            throw TunnelException("invalid_config", text(R.string.error_config_invalid), e)
        }
        if (parsed.peers.isEmpty()) {
            throw TunnelException("invalid_config", text(R.string.error_config_no_peer))
        }
        val packageManager = appContext.packageManager
        val self = appContext.packageName
        // The LinkedHashSet drops duplicates while keeping the user's order, for example ["a", "
        // a", "b"] gives [a, b].
        val excluded = excludedApps
            .asSequence()
            .map { it.trim() }
            // Never exclude ourselves, and drop names of apps that are no longer installed.
            .filter { it.isNotEmpty() && it != self }
            .filter { isInstalled(packageManager, it) }
            .toCollection(LinkedHashSet())
        // Nothing to add, so the parsed config is used as is.
        if (excluded.isEmpty()) return parsed
        // Rebuild the interface with the additional excluded apps; everything else is copied
        // from the parsed config.
        val base = parsed.`interface`
        try {
            val builder = Interface.Builder()
                .addAddresses(base.addresses)
                .addDnsServers(base.dnsServers)
                .addDnsSearchDomains(base.dnsSearchDomains)
                .excludeApplications(base.excludedApplications.filter { it != self } + excluded)
                .includeApplications(base.includedApplications)
                .setKeyPair(base.keyPair)
            // Optional fields are copied only when present so the builder keeps its own defaults
            // otherwise.
            base.listenPort.ifPresent { builder.setListenPort(it) }
            base.mtu.ifPresent { builder.setMtu(it) }
            val rebuilt = builder.build()
            return Config.Builder().setInterface(rebuilt).addPeers(parsed.peers).build()
        } catch (e: BadConfigException) {
            throw TunnelException("invalid_config", text(R.string.error_config_excluded_apps), e)
        }
    }

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getApplicationInfo(pkg, 0)
        }
        true
    } catch (e: PackageManager.NameNotFoundException) {
        Log.i(TAG, "excluded app not installed (ignored): $pkg")
        false
    }

    /** Localized description of a config parse failure reason. */
    private fun badConfigReason(reason: BadConfigException.Reason): String = when (reason) {
        BadConfigException.Reason.INVALID_KEY -> text(R.string.config_reason_invalid_key)
        BadConfigException.Reason.INVALID_NUMBER -> text(R.string.config_reason_invalid_number)
        BadConfigException.Reason.INVALID_VALUE -> text(R.string.config_reason_invalid_value)
        BadConfigException.Reason.MISSING_ATTRIBUTE -> text(R.string.config_reason_missing_attribute)
        BadConfigException.Reason.MISSING_SECTION -> text(R.string.config_reason_missing_section)
        BadConfigException.Reason.SYNTAX_ERROR -> text(R.string.config_reason_syntax_error)
        BadConfigException.Reason.UNKNOWN_ATTRIBUTE -> text(R.string.config_reason_unknown_attribute)
        BadConfigException.Reason.UNKNOWN_SECTION -> text(R.string.config_reason_unknown_section)
    }

    /**
     * Maps a backend exception to a [TunnelException] with a localized user-facing message.
     */
    private fun mapBackendException(e: Exception): TunnelException {
        if (e is TunnelException) return e
        if (e !is BackendException) {
            // Long or blank exception messages are cut to 160 characters or replaced by the class
            // name to keep the user message readable.
            val detail = e.message?.takeIf { it.isNotBlank() }?.take(160) ?: e.javaClass.simpleName
            return TunnelException("backend", text(R.string.error_start_failed_reason, detail), e)
        }
        // The first format argument, if any, is the detail shown for DNS and activation errors; it
        // may be null.
        val problem = e.format.firstOrNull()
        val message = when (e.reason) {
            BackendException.Reason.VPN_NOT_AUTHORIZED ->
                return TunnelException("vpn_permission", text(R.string.error_vpn_permission), e)
            BackendException.Reason.DNS_RESOLUTION_FAILURE ->
                text(R.string.error_dns_resolution, problem.toString())
            BackendException.Reason.TUNNEL_MISSING_CONFIG -> text(R.string.error_missing_config)
            BackendException.Reason.UNABLE_TO_START_VPN -> text(R.string.error_vpn_service_start)
            BackendException.Reason.TUN_CREATION_ERROR -> text(R.string.error_tun_creation)
            BackendException.Reason.GO_ACTIVATION_ERROR_CODE ->
                text(R.string.error_go_activation, problem.toString())
            else -> text(R.string.error_wireguard, e.reason.toString())
        }
        return TunnelException("backend", message, e)
    }

    /** Forwards state changes coming from the WireGuard library into our API. */
    private inner class MantelTunnel : Tunnel {
        override fun getName() = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            // Only an unexpected DOWN needs handling; UP and DOWN transitions caused by our own
            // setState calls are filtered by the stopping flag.
            if (newState != Tunnel.State.DOWN || stopping) return
            // Went down without a stop from us: reconcile on the worker thread.
            worker.execute { reconcileUnexpectedDown() }
        }
    }

    /** The real PQ port: every hook lands on the existing tunnel mechanics. */
    private inner class PqOps(private val epoch: Int) : PqTunnelOps {
        override fun apply(config: Config) {
            backend.setState(tunnel, Tunnel.State.UP, config)
        }

        override fun latestHandshakeMillis(peer: Key): Long =
            runCatching { backend.getStatistics(tunnel).peer(peer)?.latestHandshakeEpochMillis ?: 0L }.getOrDefault(0L)

        override fun transport(identity: PqConfigs.Identity): PqTransport =
            VpnSocketTransport(appContext, identity.tunnelIpv4) { checkCancelled() }

        /**
         * Sleeps in slices of at most 100 ms so a stop is noticed quickly; for example 350 ms runs
         * as 100, 100, 100 and 50 ms, with a cancellation check before each slice.
         */
        override fun sleep(ms: Long) {
            val deadline = System.currentTimeMillis() + ms
            while (true) {
                checkCancelled()
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                Thread.sleep(minOf(remaining, 100))
            }
        }

        override fun checkCancelled() {
            // Any stop or clearSaved since this start was requested moves the counter away from
            // the captured epoch and aborts the flow with PqCancelled.
            if (stopRequests.get() != epoch) throw PqCancelled()
        }
    }

    companion object {
        private const val TAG = "MantelTunnel"
        private const val TUNNEL_NAME = "mantel"
        private const val SAVED_TUNNEL_KEY = "saved_tunnel"
        private const val POLL_MS = 2_000L

        @Volatile
        private var instance: TunnelManager? = null

        fun get(context: Context): TunnelManager =
            instance ?: synchronized(this) {
                // Checked again under the lock so two first callers cannot create two managers
                // with separate workers.
                instance ?: TunnelManager(context.applicationContext).also { instance = it }
            }
    }
}
